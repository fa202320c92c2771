package it.tgs.facesmash.model;

import it.tgs.library.model.Annotation;
import it.tgs.library.model.Column;
import it.tgs.library.model.Entity;

/**
 * Binds the class to the table named model, with ModelDAO as its data-access class; each annotated
 * field below declares its column name and value type.
 */
@Annotation.Table(name = "model",
        daoClass = ModelDAO.class,
        fromVersion = 1)
public class ModelEntity extends Entity {

    /**
     * Type groups used for membership checks; a Type may sit in several groups, for example IMAGE
     * is in MASK_TYPES, DFD_MASK_TYPES and GET_MASK_LIST_TYPES, while ACCESSORY appears only in
     * ACCESSORY_TYPES.
     */
    public static final Type[] ACCESSORY_TYPES = new Type[]{Type.ACCESSORY};
    public static final Type[] EFFECT_TYPES = new Type[]{Type.AUDIO, Type.TEXT};
    public static final Type[] MASK_TYPES = new Type[]{Type.ANIMATED, Type.MODEL_3D, Type.IMAGE, Type.MOVIE};
    public static final Type[] DFD_MASK_TYPES = new Type[]{Type.IMAGE, Type.ANIMATED_DFD};
    /**
     * Holds the four MASK_TYPES followed by the two EFFECT_TYPES, in the same order; it is a
     * separate array, so edits to those groups do not reach it.
     */
    public static final Type[] GET_MASK_LIST_TYPES = new Type[]{Type.ANIMATED, Type.MODEL_3D, Type.IMAGE, Type.MOVIE, Type.AUDIO, Type.TEXT};

    /**
     * Stored through the ENUM column type; it stays null until setType is called, and then isMask
     * and isEffect both return false.
     */
    @Annotation.Column(name = "type", type = Column.Type.ENUM)
    private Type type;

    @Annotation.Column(name = "CreationDate", type = Column.Type.STRING)
    private String CreationDate;
    @Annotation.Column(name = "DeletionDate", type = Column.Type.STRING)
    private String DeletionDate;
    @Annotation.Column(name = "IndexOrder", type = Column.Type.INTEGER)
    private int IndexOrder;
    @Annotation.Column(name = "IsCustom", type = Column.Type.BOOLEAN)
    private boolean IsCustom;
    @Annotation.Column(name = "IsDeleted", type = Column.Type.BOOLEAN)
    private boolean IsDeleted;
    @Annotation.Column(name = "IsPremium", type = Column.Type.BOOLEAN)
    private boolean IsPremium;
    @Annotation.Column(name = "ModelName", type = Column.Type.STRING)
    private String ModelName;
    @Annotation.Column(name = "OwnerId", type = Column.Type.LONG)
    private long OwnerId;
    @Annotation.Column(name = "AttachmentId", type = Column.Type.LONG)
    private long AttachmentId;
    @Annotation.Column(name = "durationDesc", type = Column.Type.STRING)
    private String durationDesc;
    @Annotation.Column(name = "idCategory", type = Column.Type.LONG)
    private long idCategory;
    @Annotation.Column(name = "purchasePackageAND", type = Column.Type.STRING)
    private String purchasePackageAND;
    @Annotation.Column(name = "purchasePackageIOS", type = Column.Type.STRING)
    private String purchasePackageIOS;
    @Annotation.Column(name = "tags", type = Column.Type.STRING)
    private String tags;
    @Annotation.Column(name = "isGifPresent", type = Column.Type.BOOLEAN)
    private boolean isGifPresent;
    @Annotation.Column(name = "copyright", type = Column.Type.STRING)
    private String copyright;
    @Annotation.Column(name = "lastUpdateDate", type = Column.Type.LONG)
    private long lastUpdateDate;
    @Annotation.Column(name = "TrackingMode", type = Column.Type.INTEGER)
    private int TrackingMode;


    /**
     * Scans MASK_TYPES in order and stops at the first match. The entity itself must not be null,
     * because entity.type is read directly, but calling equals on the array element means a null
     * type gives false instead of an exception. Example: MOVIE returns true, while AUDIO,
     * ACCESSORY or ANIMATED_DFD return false.
     */
    public static boolean isMask(ModelEntity entity) {

        boolean found = false;
        for (Type maskType : MASK_TYPES) {
            if (maskType.equals(entity.type)) {
                found = true;
                break;
            }
        }

        return found;

    }

    /**
     * Same scan over EFFECT_TYPES, so only AUDIO and TEXT give true; no type makes both this and
     * isMask true, since the two groups share no value.
     */
    public static boolean isEffect(ModelEntity entity) {

        boolean found = false;
        for (Type effectType : EFFECT_TYPES) {
            if (effectType.equals(entity.type)) {
                found = true;
                break;
            }
        }

        return found;

    }

    public void setTrackingMode(int TrackingMode) {
        this.TrackingMode = TrackingMode;
    }

    public void setPurchasePackageAND(String purchasePackageAND) {
        this.purchasePackageAND = purchasePackageAND;
    }

    public void setAttachmentId(long AttachmentId) {
        this.AttachmentId = AttachmentId;
    }

    public void setIsCustom(boolean IsCustom) {
        this.IsCustom = IsCustom;
    }

    public void setType(Type Type) {
        this.type = Type;
    }

    public void setDeletionDate(String DeletionDate) {
        this.DeletionDate = DeletionDate;
    }

    public void setOwnerId(long OwnerId) {
        this.OwnerId = OwnerId;
    }

    public void setCreationDate(String CreationDate) {
        this.CreationDate = CreationDate;
    }

    public void setIndexOrder(int IndexOrder) {
        this.IndexOrder = IndexOrder;
    }

    public void setDurationDesc(String durationDesc) {
        this.durationDesc = durationDesc;
    }

    public void setIdCategory(long idCategory) {
        this.idCategory = idCategory;
    }

    public void setModelName(String ModelName) {
        this.ModelName = ModelName;
    }

    public void setPurchasePackageIOS(String purchasePackageIOS) {
        this.purchasePackageIOS = purchasePackageIOS;
    }

    public void setIsGifPresent(boolean isGifPresent) {
        this.isGifPresent = isGifPresent;
    }

    public void setIsDeleted(boolean IsDeleted) {
        this.IsDeleted = IsDeleted;
    }

    public void setIsPremium(boolean IsPremium) {
        this.IsPremium = IsPremium;
    }

    public int getTrackingMode() {
        return TrackingMode;
    }

    public String getPurchasePackageAND() {
        return purchasePackageAND;
    }

    public long getAttachmentId() {
        return AttachmentId;
    }

    public boolean isCustom() {
        return IsCustom;
    }

    public Type getType() {
        return type;
    }

    public String getDeletionDate() {
        return DeletionDate;
    }

    public long getOwnerId() {
        return OwnerId;
    }

    public String getCreationDate() {
        return CreationDate;
    }

    public int getIndexOrder() {
        return IndexOrder;
    }

    public String getDurationDesc() {
        return durationDesc;
    }

    public long getIdCategory() {
        return idCategory;
    }

    public String getModelName() {
        return ModelName;
    }

    public String getPurchasePackageIOS() {
        return purchasePackageIOS;
    }

    public boolean isGifPresent() {
        return isGifPresent;
    }

    public boolean isDeleted() {
        return IsDeleted;
    }

    public boolean isPremium() {
        return IsPremium;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * Negates the current time in milliseconds, so the result is negative and cannot equal any
     * positive id; two calls within the same millisecond return the same value.
     */
    public static long generateRandomId() {
        return -System.currentTimeMillis();
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    @Override
    public String toString() {
        // Prints only type, name, category and lastUpdateDate, so two rows that differ in other
        // columns print alike.
        return "ModelEntity{" +
                "type=" + type +
                ", ModelName='" + ModelName + '\'' +
                ", idCategory=" + idCategory +
                ", lastUpdateDate='" + lastUpdateDate + '\'' +
                '}';
    }

    /**
     * Every constant belongs to at least one of the static groups above; ANIMATED_DFD is only in
     * DFD_MASK_TYPES, and ACCESSORY only in ACCESSORY_TYPES.
     */
    public enum Type {MODEL_3D, IMAGE, MOVIE, AUDIO, TEXT, ANIMATED, ACCESSORY, ANIMATED_DFD}


}
