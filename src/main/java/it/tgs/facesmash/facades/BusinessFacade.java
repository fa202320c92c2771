/*
 * Reads categories, masks, accessories, audio and text effects, and videos from the app's local
 * database, and inserts or deletes model rows, all through static methods. Each query method
 * builds a selection through a QueryBuilder on a data access object, runs it, and hands the Cursor
 * to a matching parse method that turns every row into a bean array and closes the cursor. The
 * three data access objects are created lazily on first use and then kept in static fields, so
 * every later call shares them. Category parsing calls back into getCategoryById to attach each
 * parent, so one category read can trigger further queries.
 */
package it.tgs.facesmash.facades;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.bean.Accessory;
import it.tgs.facesmash.bean.AudioEffect;
import it.tgs.facesmash.bean.Category;
import it.tgs.facesmash.bean.Effect;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.bean.PhraseEffect;
import it.tgs.facesmash.model.CategoryEntity;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.model.ModelDAO;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.model.QueryBuilder;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.library.model.DataAccessObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless apart from the three cached DAO fields; every member is static, so callers never
 * create an instance.
 */
public class BusinessFacade {

    /**
     * Cached per entity type; null until the matching accessor below first runs, then reused for
     * the life of the process.
     */
    private static DataAccessObject<CategoryEntity> _categoryDAO;
    private static DataAccessObject<ModelEntity> _modelDAO;
    private static DataAccessObject<VideoEntity> _videoDAO;

    /**
     * Builds the category DAO from the helper the first time, using whatever context that first
     * caller passed; later calls return the same object and ignore their context.
     */
    private static DataAccessObject<CategoryEntity> categoryDAO(Context context) {
        if (_categoryDAO == null) {
            DatabaseHelper helper = DatabaseHelper.instance(context);
            _categoryDAO = helper.getDAO(CategoryEntity.class);
        }
        return _categoryDAO;
    }

    /**
     * Same lazy pattern as categoryDAO, for the model table that holds masks, accessories and
     * effects.
     */
    private static DataAccessObject<ModelEntity> modelDAO(Context context) {
        if (_modelDAO == null) {
            DatabaseHelper helper = DatabaseHelper.instance(context);
            _modelDAO = helper.getDAO(ModelEntity.class);
        }
        return _modelDAO;
    }

    /**
     * Same lazy pattern as categoryDAO, for the video table.
     */
    private static DataAccessObject<VideoEntity> videoDAO(Context context) {
        if (_videoDAO == null) {
            DatabaseHelper helper = DatabaseHelper.instance(context);
            _videoDAO = helper.getDAO(VideoEntity.class);
        }
        return _videoDAO;
    }

    /**
     * Get category by id
     *
     * @param idCategory
     * @param context
     */
    public static Category getCategoryById(long idCategory, Context context) {
        //build query
        Cursor cursor = categoryDAO(context).queryById(idCategory);
        // Returns null when no row has this id, because parseFirstCategory yields null on an empty
        // result.
        return parseFirstCategory(cursor, context);

    }

    /**
     * Returns categories of one type, sorted by order_index ascending, leaving out any row whose
     * _id is zero or negative.
     */
    public static Category[] getCategoriesByType(Context context, Category.Type type) {
        //build query
        QueryBuilder<CategoryEntity> builder = new QueryBuilder<CategoryEntity>(categoryDAO(context));
        // The type is inlined as its enum constant name in quotes, so the stored type column must
        // hold exactly that name, for example 'MASK' for a Type.MASK constant.
        builder.setSelection("_id > 0 and type = '" + type.name() + "'").orderBy(QueryBuilder.Order.ASC, "order_index");
        //query
        Cursor cursor = builder.query();
        return parseCategory(cursor, context);
    }

    /**
     * Returns every category, of any type, sorted by order_index ascending; unlike
     * getCategoriesByType, no _id filter is applied.
     */
    public static Category[] getCategories(Context context) {
        //build query
        QueryBuilder<CategoryEntity> builder = new QueryBuilder<CategoryEntity>(categoryDAO(context));
        // order_index is the column that parseCategory later reads into the category index.
        builder.orderBy(QueryBuilder.Order.ASC, "order_index");
        //query
        Cursor cursor = builder.query();
        return parseCategory(cursor, context);
    }

    /**
     * Unlike getCategoriesByType, this overload keeps rows with _id of zero or less; only the type
     * filter and the order_index sort apply.
     */
    public static Category[] getCategories(Context context, Category.Type type) {
        //build query
        QueryBuilder<CategoryEntity> builder = new QueryBuilder<CategoryEntity>(categoryDAO(context));
        builder.orderBy(QueryBuilder.Order.ASC, "order_index");
        // Setting the selection after orderBy is fine here, because the query only runs later, in
        // builder.query().
        builder.setSelection("type = '" + type.name() + "'");
        //query
        Cursor cursor = builder.query();
        return parseCategory(cursor, context);
    }

    /**
     * Get Model of type {@link it.tgs.facesmash.model.ModelEntity.Type#ACCESSORY}
     * order by  idCategory ,  IndexOrder
     *
     */
    public static Accessory[] getAccessoriesByCategory(Context context, long idCategory, boolean onlyNotPremium) {
        //build query
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context));
        // Combines the category id, the shared accessory clause from ModelDAO and, when
        // onlyNotPremium is true, an isPremium = 0 filter; with false, premium and free
        // accessories both come back.
        builder.setSelection(
                "idCategory = " + String.valueOf(idCategory) + " and " +
                        ModelDAO.IS_ACCESSORY_CLAUSOLE +
                        (onlyNotPremium ? " and isPremium = 0" : ""));
        // Rows are sorted by idCategory and then IndexOrder; inside a single category this amounts
        // to IndexOrder order.
        builder.orderBy(QueryBuilder.Order.ASC, "idCategory", "IndexOrder");
        //query
        Cursor cursor = builder.query();
        // parseAccessory closes the cursor, so nothing here needs to.
        return parseAccessory(cursor);
    }


    /**
     * Get Model of type {@link it.tgs.facesmash.model.ModelEntity.Type#ACCESSORY}
     * order by  idCategory ,  IndexOrder
     */
    public static Accessory[] getAccessories(Context context, @Nullable Boolean premium) {
        //build query
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context));
        // A null premium adds no premium filter at all; true appends isPremium = 1 and false
        // appends isPremium = 0 after the accessory clause.
        builder.setSelection(ModelDAO.IS_ACCESSORY_CLAUSOLE +
                (premium != null ? "and isPremium = " + (premium ? "1" : "0") : ""));
        builder.orderBy(QueryBuilder.Order.ASC, "idCategory", "IndexOrder");
        //query
        Cursor cursor = builder.query();
        return parseAccessory(cursor);
    }

    /**
     * Retrieve all purchable accessory from database
     */
    public static Accessory[] getOnlyPurchableAccessories(Context context) {
        //build query
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context));
        // The selection keeps only accessories whose purchasePackageAND is neither empty nor the
        // literal text 'null'. Grouping by that column returns one row for each distinct package
        // value.
        builder.setSelection(
                ModelDAO.IS_ACCESSORY_CLAUSOLE + "and purchasePackageAND not in ('null','')")
                .setGroupBy("purchasePackageAND");
        //query
        Cursor cursor = builder.query();
        return parseAccessory(cursor);
    }

    /**
     * Retrieve all purchable mask from database
     */
    public static Mask[] getOnlyPurchableMasks(Context context) {
        //build query
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context));
        // Same purchasable filter and grouping as getOnlyPurchableAccessories, but over masks, so
        // the result holds one mask per distinct purchasePackageAND value.
        builder.setSelection(
                ModelDAO.IS_MASK_CLAUSOLE + "and purchasePackageAND not in ('null','')")
                .setGroupBy("purchasePackageAND");
        //query
        Cursor cursor = builder.query();
        return parseMask(context, cursor);
    }

    /**
     * Get Model of type {@link it.tgs.facesmash.model.ModelEntity.Type#ACCESSORY}
     * order by  idCategory ,  IndexOrder
     *
     */
    public static Accessory[] getAccessoriesByCategory(Context context, long idCategory) {
        // Delegates with onlyNotPremium false, so premium accessories are included.
        return getAccessoriesByCategory(context,idCategory,false);
    }


    /**
     * Package-private, so getMasksByCategoryId and getMaskCountByCategoryId run the exact same
     * selection and ordering, and the count always matches the length of the list.
     */
    static QueryBuilder<ModelEntity> getMaskByCategoryIdQB(Context context, long idCategory) {
        //build query
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context));
        builder.setSelection("idCategory = " + String.valueOf(idCategory) + " and " + ModelDAO.IS_MASK_CLAUSOLE);
        builder.orderBy(QueryBuilder.Order.ASC, "idCategory", "IndexOrder");
        return builder;
    }


    /**
     * Get Mask of type {@link it.tgs.facesmash.model.ModelEntity.Type#MASK} by idCategory
     *
     * @param context
     * @param idCategory
     */
    public static Mask[] getMasksByCategoryId(Context context, long idCategory) {
        //build query
        QueryBuilder<ModelEntity> builder = getMaskByCategoryIdQB(context, idCategory);
        //query
        Cursor cursor = builder.query();
        return parseMask(context, cursor);
    }


    /**
     * Count Mask of type {@link it.tgs.facesmash.model.ModelEntity.Type#MASK} by idCategory
     *
     * @param context
     * @param idCategory
     */
    public static int getMaskCountByCategoryId(Context context, long idCategory) {
        //build query
        QueryBuilder<ModelEntity> builder = getMaskByCategoryIdQB(context, idCategory);
        //query
        Cursor cursor = builder.query();
        // The count comes straight from the cursor's row count without reading any row; finally
        // closes the cursor even if getCount throws.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
    //region 'VIDEO'
    public static VideoEntity[] getVideoFromOwnerId(Context context, Long userId) {
        //todo: non voglio tutti i video ma solo quelli dell'owner
        //build query
        QueryBuilder<VideoEntity> builder = new QueryBuilder<VideoEntity>(videoDAO(context));
        //query
        Cursor cursor = builder.query();
        // No selection is set on the builder, so the result holds every row of the video table and
        // the userId argument is never used.
        return parseVideo(cursor);
    }
    //endregion


    /**
     * Get Model of type {@link it.tgs.facesmash.model.ModelEntity.Type#MASK}
     * order by  idCategory ,  IndexOrder
     */
    public static Mask[] getMasks(Context context) {
        //build query
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context));
        // Returns every mask regardless of category or premium flag, ordered first by idCategory
        // and then by IndexOrder.
        builder.setSelection(ModelDAO.IS_MASK_CLAUSOLE);
        builder.orderBy(QueryBuilder.Order.ASC, "idCategory", "IndexOrder");
        //query
        Cursor cursor = builder.query();
        return parseMask(context, cursor);
    }


    /**
     * Get Mask of type {@link it.tgs.facesmash.model.ModelEntity.Type#MASK} by id
     *
     * @param context
     * @param idMask
     */
    public static Mask getMask(Context context, long idMask) {
        //query
        Cursor cursor = modelDAO(context).queryById(idMask);
        // Returns null when no model has this id; a row with that id is parsed as a mask even if
        // it is some other model type, since queryById does not filter on type.
        return parseFirstMask(context, cursor);
    }

    /**
     * Insert mask into db
     *
     * @param context
     * @param mask
     */
    public static long insertMask(Context context, Mask mask) {
        // Builds a new entity from the mask's id, type, tags, description and category. No
        // premium, gif or purchase fields are copied, so those are left at the entity's defaults.
        ModelEntity entity = new ModelEntity();
        entity.set_id(mask.getId());
        entity.setType(mask.getType());
        entity.setTags(mask.getTags());
        entity.setModelName(mask.getDescription());
        entity.setIdCategory(mask.getIdCategory());
        // Stores the wall-clock time in milliseconds since the epoch, as decimal text.
        entity.setCreationDate(String.valueOf(System.currentTimeMillis()));
        // Returns whatever the DAO insert returns for this entity.
        return modelDAO(context).insert(entity);
    }

    //region 'EFFECT'
    public static Effect[] getEffects(Context context, long idAttachment) {
        // Audio effects come first and phrase effects after them, each group keeping its own query
        // order; an attachment with 2 audio and 1 text effect yields 3 elements with the text one
        // last.
        List<Effect> effectList = new ArrayList<Effect>();
        effectList.addAll(Arrays.asList(getAudioEffects(context, idAttachment)));
        effectList.addAll(Arrays.asList(getPhraseEffect(context, idAttachment)));

        // Passing an array already sized to the list lets toArray fill it in place.
        return effectList.toArray(new Effect[effectList.size()]);
    }

    public static AudioEffect[] getAudioEffects(Context context, long idAttachment) {
        //build query
        String effectTable = "MODEL INNER JOIN MODEL_EFFECT ON MODEL._ID = MODEL_EFFECT.effectId";
        // The two ? placeholders are bound in order by the query call, first the effect type name
        // and then the attachment id as text.
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context))
                .setTable(effectTable)
                .setColumns("MODEL.*")
                .setSelection("type = ? and modelId = ?");
        //query
        Cursor cursor = builder.query(Effect.Type.AUDIO.name(), String.valueOf(idAttachment));
        // Only rows whose type equals AUDIO reach the parser, which then closes the cursor.
        return parseAudioEffect(cursor);
    }

    public static PhraseEffect[] getPhraseEffect(Context context, long idAttachment) {

        //build query
        QueryBuilder<ModelEntity> builder = new QueryBuilder<ModelEntity>(modelDAO(context))
                .setTable("MODEL INNER JOIN MODEL_EFFECT ON MODEL._ID = MODEL_EFFECT.effectId")
                .setColumns("MODEL.*")
                .setSelection("type = ? and modelId = ?");
        //query
        Cursor cursor = builder.query(Effect.Type.TEXT.name(), String.valueOf(idAttachment));
        // Same join and bound parameters as getAudioEffects, but filtering on the TEXT type name.
        return parsePhraseEffect(cursor);
    }
    //endregion


    public static boolean deleteModel(Context context, long modelId) {
        // The row is deleted first; because && short-circuits, the model folder is only removed
        // when the database delete reported success.
        boolean deleted = modelDAO(context).delete(modelId);
        // Returns true only when both the row and the folder were deleted. A failed row delete
        // leaves the folder untouched, but a failed folder delete still leaves the row already
        // gone.
        return deleted && ContentFacade.deleteModelFolder(context, modelId);
    }

    //region 'PARSER'
    private static Accessory[] parseAccessory(Cursor cursor) {
        // Reads each accessory row in turn and always closes the cursor, both on success and when
        // a read throws.
        try {
            //columns index
            int idIdx = cursor.getColumnIndex("_id");
            // Column indexes are looked up once before the loop rather than on every row. Each
            // name must match the query's column exactly, since getColumnIndex returns -1 for an
            // unknown name.
            int attachmentIdIdx = cursor.getColumnIndex("AttachmentId");
            int modelNameIdx = cursor.getColumnIndex("ModelName");
            int isPremiumIdx = cursor.getColumnIndex("IsPremium");
            int purchaseSkuIdx = cursor.getColumnIndex("purchasePackageAND");

            // An empty cursor leaves this list empty, so the method returns a zero-length array,
            // never null.
            List<Accessory> list = new ArrayList<Accessory>();
            //parsing
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                String modelName = cursor.getString(modelNameIdx);
                long attachmentId = cursor.getLong(attachmentIdIdx);
                String purchaseSku = cursor.getString(purchaseSkuIdx);
                // Any positive stored IsPremium value counts as premium; 0 means free.
                boolean isPremium = cursor.getInt(isPremiumIdx) > 0;
                // The preview is always a remote URL built from the service host and the row id;
                // for id 42 the query string ends in getModelPreview?ModelId=42.
                String previewUrl = "https://" + FaceSmashApp.serviceHost() + "/Utility/getModelPreview?ModelId=" + id;
                Accessory accessory = new Accessory();
                accessory.setId(id);
                accessory.setPreviewUrl(previewUrl);
                accessory.setDescription(modelName);
                accessory.setIsPremium(isPremium);
                accessory.setAttachmentId(attachmentId);
                accessory.setPurchaseSKU(purchaseSku);
                list.add(accessory);
            }
            // The array keeps the cursor's row order, so any ordering the query set is preserved.
            return list.toArray(new Accessory[list.size()]);
        } finally {
            // The cursor is closed here in every case, so a caller must not touch it again after
            // calling this parser.
            cursor.close();
        }
    }

    /**
     * Parses every row and keeps only the first one; returns null when the cursor held no rows.
     */
    private static Mask parseFirstMask(Context context, Cursor cursor) {
        Mask masks[] = parseMask(context, cursor);
        // With queryById at most one row is expected, so taking index 0 returns that row.
        return masks.length == 0 ? null : masks[0];
    }


    /**
     * Turns model rows into masks, choosing each preview source from the id and the gif flag, and
     * closes the cursor when done.
     */
    private static Mask[] parseMask(Context context, Cursor cursor) {
        try {
            //columns index
            int idIdx = cursor.getColumnIndex("_id");
            int idCategoryIdx = cursor.getColumnIndex("idCategory");
            int modelNameIdx = cursor.getColumnIndex("ModelName");
            int isGifPresentIdx = cursor.getColumnIndex("isGifPresent");
            int typeIdx = cursor.getColumnIndex("type");
            int isPremiumIdx = cursor.getColumnIndex("IsPremium");
            int tagsIdx = cursor.getColumnIndex("tags");
            int copyrightIdx = cursor.getColumnIndex("copyright");
            // purchasePackageAND is read as plain text; the purchasable queries above already drop
            // rows where it is empty or 'null'.
            int purchaseSKUIdx = cursor.getColumnIndex("purchasePackageAND");
            List<Mask> list = new ArrayList<Mask>();
            //parsing
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                long idCategory = cursor.getLong(idCategoryIdx);
                String modelName = cursor.getString(modelNameIdx);
                // Nonzero values mean the model has a gif, and that flag picks which remote URL is
                // built further down.
                boolean isGifPresent = cursor.getInt(isGifPresentIdx) > 0;
                String type = cursor.getString(typeIdx);
                boolean isPremium = cursor.getInt(isPremiumIdx) > 0;
                String tags = cursor.getString(tagsIdx);
                String copyright = cursor.getString(copyrightIdx);
                String purchaseSku = cursor.getString(purchaseSKUIdx);
                String previewUrl = null;
                // A negative id marks a model stored on the device, so the preview is a local file
                // path. For id -3, the IMAGE file from ContentFacade is used, and the preview
                // stays null when no file is returned.
                if (id < 0) {//local model
                    File modelFile = ContentFacade.getModelFile(context, id, ModelEntity.Type.IMAGE);
                    if (modelFile != null) {
                        previewUrl = modelFile.getAbsolutePath();
                    }
                } else {//server model
                    // Positive and zero ids are remote. With isGifPresent true, id 7 gives a
                    // getModelGif?ModelId=7 URL; otherwise it gives the getModelPreview URL.
                    if (isGifPresent) {//gif-model
                        previewUrl = "https://" + FaceSmashApp.serviceHost() + "/Utility/getModelGif?ModelId=" + id;
                    } else {//mask-model
                        previewUrl = "https://" + FaceSmashApp.serviceHost() + "/Utility/getModelPreview?ModelId=" + id;
                    }
                }
                //TODO: non gestito il caso in cui il modello non è reperibile

                Mask mask = new Mask();
                mask.setId(id);
                mask.setIdCategory(idCategory);
                // previewUrl may be null here for a local model whose image file was not found.
                mask.setPreviewURL(previewUrl);
                mask.setDescription(modelName);
                mask.setGifPresent(isGifPresent);
                // The type is kept as the raw stored string; unlike categories, it is not turned
                // into an enum here.
                mask.setType(type);
                mask.setPremium(isPremium);
                mask.setTags(tags);
                mask.setCopyright(copyright);
                mask.setPurchaseSKU(purchaseSku);
                list.add(mask);
            }
            return list.toArray(new Mask[list.size()]);
        } finally {
            cursor.close();
        }
    }


    /**
     * Returns the first parsed category, with its parent already attached, or null when the cursor
     * was empty.
     */
    private static Category parseFirstCategory(Cursor cursor, Context context) {
        Category category[] = parseCategory(cursor, context);
        return category.length == 0 ? null : category[0];
    }

    /**
     * Parses category rows in cursor order and, for each row that has a parent id, attaches the
     * parent. The cursor is closed once the loop ends or fails.
     */
    private static Category[] parseCategory(Cursor cursor, Context context) {
        try {
            //columns index
            int idIdx = cursor.getColumnIndex("_id");
            int descriptionIdx = cursor.getColumnIndex("description");
            int parentIDIdx = cursor.getColumnIndex("parentID");
            // The variable is named for a type, but it holds the order_index column, which becomes
            // the category's index.
            int indexTypeIdx = cursor.getColumnIndex("order_index");
            int typeIdx = cursor.getColumnIndex("type");
            int imageUrlIdx = cursor.getColumnIndex("categoryImageUrl");

            List<Category> list = new ArrayList<Category>();
            //parsing
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                long parentId = cursor.getLong(parentIDIdx);
                String description = cursor.getString(descriptionIdx);
                String type =  cursor.getString(typeIdx);
                String imageURL = cursor.getString(imageUrlIdx);
                int index = cursor.getInt(indexTypeIdx);

                Category category = new Category();
                category.setId(id);
                category.setDescription(description);
                // The stored text must match a Category.Type constant name exactly. Enum valueOf
                // throws IllegalArgumentException for any other text and NullPointerException for
                // null, which aborts the whole parse after the finally closes the cursor.
                category.setType(Category.Type.valueOf(type));
                category.setIndex(index);
                // A parent id of 0 means the category has no parent, so no lookup is made.
                if (parentId != 0) {
                    // Each parent is fetched by a separate query while this cursor is still open,
                    // and that lookup parses its own parent in turn. A three-level chain therefore
                    // runs two extra queries for its deepest row.
                    Category parent = getCategoryById(parentId, context);//TODO:recursive
                    category.setParent(parent);
                }
                // The image URL is copied exactly as stored; no host is added, unlike mask and
                // accessory previews.
                category.setImageUrl(imageURL);
                list.add(category);
            }
            return list.toArray(new Category[list.size()]);
        } finally {
            cursor.close();
        }


    }

    /**
     * Maps joined MODEL rows to audio effects, taking the duration text from durationDesc. The
     * cursor is always closed before the method returns.
     */
    private static AudioEffect[] parseAudioEffect(Cursor cursor) {
        try {
            //columns index
            int _idIdx = cursor.getColumnIndex("_id");
            int modelNameIdx = cursor.getColumnIndex("ModelName");
            int ownerIdIdx = cursor.getColumnIndex("OwnerId");
            int typeIdx = cursor.getColumnIndex("type");
            int isDeletedIdx = cursor.getColumnIndex("IsDeleted");
            int isCustomIdx = cursor.getColumnIndex("IsCustom");
            int isPremiumIdx = cursor.getColumnIndex("IsPremium");
            int creationDateIdx = cursor.getColumnIndex("CreationDate");
            int purchasePackageANDIdx = cursor.getColumnIndex("purchasePackageAND");
            int purchasePackageIOSIdx = cursor.getColumnIndex("purchasePackageIOS");
            int durationIdx = cursor.getColumnIndex("durationDesc");

            List<AudioEffect> list = new ArrayList<AudioEffect>();
            //parsing
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(_idIdx);
                String modelName = cursor.getString(modelNameIdx);
                long ownerId = cursor.getLong(ownerIdIdx);
                String type = cursor.getString(typeIdx);
                // All three flags treat any positive stored integer as true and 0 as false.
                boolean isDeleted = cursor.getInt(isDeletedIdx) > 0;
                boolean isCustom = cursor.getInt(isCustomIdx) > 0;
                boolean isPremium = cursor.getInt(isPremiumIdx) > 0;
                // CreationDate is read as a number here; a value stored as digit text is converted
                // by the cursor's getLong.
                long creationDate = cursor.getLong(creationDateIdx);
                String purchasePackageAND = cursor.getString(purchasePackageANDIdx);
                String purchasePackageIOS = cursor.getString(purchasePackageIOSIdx);
                // durationDesc is the one column that this parser reads and parsePhraseEffect does
                // not.
                String  duration = cursor.getString(durationIdx);

                AudioEffect effect = new AudioEffect();
                effect.setId(_id);
                effect.setName(modelName);
                effect.setOwnerId(ownerId);
                effect.setType(type);
                effect.setDeleted(isDeleted);
                effect.setCustom(isCustom);
                effect.setPremium(isPremium);
                effect.setCreationDate(creationDate);
                effect.setPurchasePackageAND(purchasePackageAND);
                effect.setPurchasePackageIOS(purchasePackageIOS);
                effect.setDuration(duration);
                list.add(effect);
            }
            // Rows come back in whatever order the join query produced, because getAudioEffects
            // sets no ordering.
            return list.toArray(new AudioEffect[list.size()]);
        } finally {
            cursor.close();
        }
    }

    /**
     * Same mapping as parseAudioEffect, but with no duration, building phrase effects from the
     * joined MODEL columns.
     */
    private static PhraseEffect[] parsePhraseEffect(Cursor cursor) {
        try {
            //columns index
            int _idIdx = cursor.getColumnIndex("_id");
            int modelNameIdx = cursor.getColumnIndex("ModelName");
            int ownerIdIdx = cursor.getColumnIndex("OwnerId");
            int typeIdx = cursor.getColumnIndex("type");
            int isDeletedIdx = cursor.getColumnIndex("IsDeleted");
            int isCustomIdx = cursor.getColumnIndex("IsCustom");
            int isPremiumIdx = cursor.getColumnIndex("IsPremium");
            int creationDateIdx = cursor.getColumnIndex("CreationDate");
            int purchasePackageANDIdx = cursor.getColumnIndex("purchasePackageAND");
            int purchasePackageIOSIdx = cursor.getColumnIndex("purchasePackageIOS");


            List<PhraseEffect> list = new ArrayList<PhraseEffect>();
            //parsing
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(_idIdx);
                String modelName = cursor.getString(modelNameIdx);
                long ownerId = cursor.getLong(ownerIdIdx);
                String type = cursor.getString(typeIdx);
                // Flags follow the same rule as the audio parser, where any positive value is
                // true.
                boolean isDeleted = cursor.getInt(isDeletedIdx) > 0;
                boolean isCustom = cursor.getInt(isCustomIdx) > 0;
                boolean isPremium = cursor.getInt(isPremiumIdx) > 0;
                long creationDate = cursor.getLong(creationDateIdx);
                String purchasePackageAND = cursor.getString(purchasePackageANDIdx);
                String purchasePackageIOS = cursor.getString(purchasePackageIOSIdx);

                PhraseEffect effect = new PhraseEffect();
                effect.setId(_id);
                effect.setName(modelName);
                effect.setOwnerId(ownerId);
                effect.setType(type);
                effect.setDeleted(isDeleted);
                effect.setCustom(isCustom);
                effect.setPremium(isPremium);
                effect.setCreationDate(creationDate);
                effect.setPurchasePackageAND(purchasePackageAND);
                effect.setPurchasePackageIOS(purchasePackageIOS);
                list.add(effect);
            }
            // Returns a zero-length array when no text effects are attached to the model.
            return list.toArray(new PhraseEffect[list.size()]);
        } finally {
            cursor.close();
        }
    }

    /**
     * Public, unlike the other parsers, so callers outside this class can turn any video-table
     * cursor into entities; it still closes the cursor they pass in.
     */
    public static VideoEntity[] parseVideo(Cursor cursor) {
        try {
            //columns index
            int idIdx = cursor.getColumnIndex("_id");
            int userIdIdx = cursor.getColumnIndex("userId");
            int titleIdx = cursor.getColumnIndex("title");
            int resmashTotalIdx = cursor.getColumnIndex("resmashTotal");
            int lastViewDateIdx = cursor.getColumnIndex("lastViewDate");
            int videoPreviewIdx = cursor.getColumnIndex("videoPreview");
            int videoUrlIdx = cursor.getColumnIndex("videoUrl");
            int creationDateIdx = cursor.getColumnIndex("CreationDate");
            int authorImageURLIdx = cursor.getColumnIndex("authorImageURL");
            int authorNameIdx = cursor.getColumnIndex("authorName");
            int hashtagsIdx = cursor.getColumnIndex("hashtags");
            int languageCodeIdx = cursor.getColumnIndex("languageCode");
            int isLikedByMeIdx = cursor.getColumnIndex("isLikedByMe");
            int isDeletedIdx = cursor.getColumnIndex("IsDeleted");
            int likeTotalIdx = cursor.getColumnIndex("likeTotal");
            int smashTotalIdx = cursor.getColumnIndex("smashTotal");
            int viewedTotalIdx = cursor.getColumnIndex("viewedTotal");
            int fileSizeIdx = cursor.getColumnIndex("fileSize");
            int resmashedByUserIdIdx = cursor.getColumnIndex("resmashedByUserId");
            int resmashedByUsernameIdx = cursor.getColumnIndex("resmashedByUsername");
            int resmashedOnDateIdx = cursor.getColumnIndex("resmashedOnDate");
            // Column indexes come from the exact stored names, so CreationDate and IsDeleted must
            // keep their capitalised spelling.
            int commentTotalIdx= cursor.getColumnIndex("commentTotal");

            List<VideoEntity> list = new ArrayList<VideoEntity>();
            //parsing
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                long userId = cursor.getLong(userIdIdx);
                String title = cursor.getString(titleIdx);
                String videoPreview = cursor.getString(videoPreviewIdx);
                String videoURL = cursor.getString(videoUrlIdx);
                String authorImageURL = cursor.getString(authorImageURLIdx);
                String authorName = cursor.getString(authorNameIdx);
                String hashtags =cursor.getString(hashtagsIdx);
                String languageCode = cursor.getString(languageCodeIdx);
                // isLikedByMe and IsDeleted treat any positive stored value as true.
                boolean isLikedByMe =cursor.getInt(isLikedByMeIdx)>0;
                boolean isDeleted =cursor.getInt(isDeletedIdx)>0;

                // The four totals are read as int, whereas commentTotal below is read as long.
                int resmashTotal =cursor.getInt(resmashTotalIdx);
                int likeTotal=cursor.getInt(likeTotalIdx);
                int smashTotal=cursor.getInt(smashTotalIdx);
                int viewedTotal=cursor.getInt(viewedTotalIdx);

                // The date columns are read as long numbers, along with fileSize and the resmash
                // user id.
                long lastViewDate = cursor.getLong(lastViewDateIdx);
                long creationDate = cursor.getLong(creationDateIdx);
                long fileSize=cursor.getLong(fileSizeIdx);
                long resmashedByUserId=cursor.getLong(resmashedByUserIdIdx);
                String resmashedByUserName = cursor.getString(resmashedByUsernameIdx);
                long resmashedOnDate = cursor.getLong(resmashedOnDateIdx);
                // commentTotal is read as long, unlike the other totals, and passed straight to
                // the entity.
                long commentTotal = cursor.getLong(commentTotalIdx);

                VideoEntity videoEntity = new VideoEntity();
                videoEntity.set_id(id);
                videoEntity.setUserId(userId);
                videoEntity.setTitle(title);
                videoEntity.setVideoPreview(videoPreview);
                videoEntity.setVideoUrl(videoURL);
                videoEntity.setAuthorImageURL(authorImageURL);
                videoEntity.setAuthorName(authorName);
                videoEntity.setHashtags(hashtags);
                videoEntity.setLanguageCode(languageCode);
                videoEntity.setIsLikedByMe(isLikedByMe);
                videoEntity.setIsDeleted(isDeleted);
                videoEntity.setResmashTotal(resmashTotal);
                videoEntity.setLikeTotal(likeTotal);
                videoEntity.setSmashTotal(smashTotal);
                videoEntity.setViewedTotal(viewedTotal);
                videoEntity.setLastViewDate(lastViewDate);
                videoEntity.setCreationDate(creationDate);
                videoEntity.setFileSize(fileSize);
                videoEntity.setResmashedByUserId(resmashedByUserId);
                videoEntity.setResmashedByUsername(resmashedByUserName);
                videoEntity.setResmashedOnDate(resmashedOnDate);
                videoEntity.setCommentTotal(commentTotal);

                list.add(videoEntity);
            }
            // Every row becomes one entity in cursor order; an empty table yields a zero-length
            // array.
            return list.toArray(new VideoEntity[list.size()]);
        } finally {
            cursor.close();
        }
    }
    //endregion

}
