/*
 * Holds one category as the server describes it: a description, an image address, its type, a
 * position index and an optional parent category.
 */
package it.tgs.facesmash.bean;

/**
 * Represents a Category on server
 */
public class Category extends Bean {

	/**
	 * Same names as CategoryEntity.Type, since they are converted by name.
	 */
	public enum Type {
		MASK, ACCESSORY
	}

	private String description;
	private String imageUrl;
	private Type type;
	private int index;
	/**
	 * The enclosing category, or null at the top level; toString leaves it out, so printing never
	 * walks up the parent chain.
	 */
	private Category parent;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * The index has no getter; toString is the only code shown here that reads it.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public Category getParent() {
		return parent;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return "Category{" + "id=" + id + ", description='" + description + '\''
				+ ", type=" + type + ", index=" + index + ", imageUrl='" + imageUrl + '\'' + '}';
	}
}
