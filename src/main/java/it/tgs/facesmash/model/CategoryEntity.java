/*
 * Category row mapped to the table category through annotations, available from schema version 1,
 * with CategoryDAO as its DAO. Each annotated field names its column and storage type. IsDeleted
 * has no column annotation, unlike the other fields. getMyMasksCategory builds a category in
 * memory for the user's own masks; it is not saved here.
 */
package it.tgs.facesmash.model;

import android.content.Context;

import it.tgs.facesmash.R;
import it.tgs.library.model.Annotation;
import it.tgs.library.model.Column;
import it.tgs.library.model.Entity;

@Annotation.Table(fromVersion = 1, name = "category", daoClass = CategoryDAO.class)
public class CategoryEntity extends Entity {
    /**
     * This is the id given to the custom-masks category by getMyMasksCategory.
     */
    public final static long MY_CATEGORY_ID = 0;

    /**
     * Queries compare the type column with the constant names in quotes, for example type =
     * 'MASK'. DatabaseHelper fills this column with MASK's name for older rows.
     */
    public enum Type {MASK, ACCESSORY}

    @Annotation.Column(name = "order_index", type = Column.Type.INTEGER)
    private int order;
    @Annotation.Column(name = "level", type = Column.Type.INTEGER)
    private int level;
    @Annotation.Column(name = "description", type = Column.Type.STRING)
    private String description;
    @Annotation.Column(name = "children",type = Column.Type.INTEGER)
    private int children;
    @Annotation.Column(name = "modelCount",type = Column.Type.INTEGER)
    private int modelCount;
    /**
     * A boxed Long, so the value can be null. getMyMasksCategory sets it to 0L.
     */
    @Annotation.Column(name = "parentID", type = Column.Type.LONG)
    private Long parentID;
    @Annotation.Column(name = "type", type = Column.Type.ENUM)
    private Type type;
    /**
     * The Java field is named imageUrl but the column is categoryImageUrl. DatabaseHelper adds
     * this column with an empty default when upgrading from version 6 or lower.
     */
    @Annotation.Column(name = "categoryImageUrl",type = Column.Type.STRING)
    private String imageUrl;

    private boolean IsDeleted;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public void setModelCount(int modelCount) {
        this.modelCount = modelCount;
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    public int getLevel() {
        return level;
    }

    public int getOrder() {
        return order;
    }

    public String getDescription() {
        return description;
    }

    public int getChildren() {
        return children;
    }

    public int getModelCount() {
        return modelCount;
    }

    public Long getParentID() {
        return parentID;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean deleted) {
        IsDeleted = deleted;
    }

    @Override
    public String toString() {
        return "CategoryEntity{" +
                "level=" + level +
                ", order=" + order +
                ", description='" + description + '\'' +
                ", children=" + children +
                ", modelCount=" + modelCount +
                ", parentID=" + parentID +
                ", type=" + type +
                ", imageUrl='" + imageUrl + '\'' +
                ", IsDeleted=" + IsDeleted +
                '}';
    }

    /**
     * Returns a new category with _id 0, type MASK, level, order, children and modelCount all 0,
     * parentID 0L and the category_custom_mask text as its description. imageUrl stays null and
     * IsDeleted stays false.
     */
    public static CategoryEntity getMyMasksCategory(Context context){
        CategoryEntity categoryEntity=new CategoryEntity();
        categoryEntity.set_id(MY_CATEGORY_ID);
        categoryEntity.setOrder(0);
        categoryEntity.setDescription(context.getString(R.string.category_custom_mask));
        categoryEntity.setModelCount(0);
        categoryEntity.setType(Type.MASK);
        categoryEntity.setLevel(0);
        categoryEntity.setChildren(0);
        categoryEntity.setParentID(0L);

        return categoryEntity;
    }
}
