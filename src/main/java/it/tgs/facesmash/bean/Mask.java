/*
 * Describes a mask offered by the server: preview, text fields, category, purchase SKU, premium
 * and GIF flags, and a rendering type from ModelEntity.Type. Two helpers derive facts from that
 * state. A negative id marks the mask as the user's own, and three of the types count as animated.
 */
package it.tgs.facesmash.bean;

import it.tgs.facesmash.model.ModelEntity;

/**
 * Represents a Mask on server
 */
public class Mask extends Bean {

	private String previewURL;
	private String description;
	private String tags;
	private String copyright;
	private String purchaseSKU;
	private long idCategory;
	private boolean isGifPresent;
	private boolean isPremium;
	private ModelEntity.Type type;

	public String getPreviewURL() {
		return previewURL;
	}

	public void setPreviewURL(String previewURL) {
		this.previewURL = previewURL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getIdCategory() {
		return idCategory;
	}

	public void setIdCategory(long idCategory) {
		this.idCategory = idCategory;
	}

	public boolean isGifPresent() {
		return isGifPresent;
	}

	public void setGifPresent(boolean isGifPresent) {
		this.isGifPresent = isGifPresent;
	}

	public ModelEntity.Type getType() {
		return type;
	}

	public void setType(ModelEntity.Type type) {
		this.type = type;
	}

	public void setType(String type) {
		// Scans every ModelEntity.Type for an exact, case-sensitive name match. With no match the
		// previous type stays, and a null argument throws NullPointerException.
		for (ModelEntity.Type t : ModelEntity.Type.values()) {
			if(type.equals(t.name())){
				this.type = t;
			}
		}
	}

	public boolean isPremium() {
		return isPremium;
	}

	public void setPremium(boolean isPremium) {
		this.isPremium = isPremium;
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

	public boolean isMyMask(){
		// id comes from Bean. Any value below zero, such as -3, counts as the user's own mask,
		// while 0 and positive ids do not.
		return id < 0;
	}

	public String getPurchaseSKU() {
		return purchaseSKU;
	}

	public void setPurchaseSKU(String purchaseSKU) {
		this.purchaseSKU = purchaseSKU;
	}

	public boolean isAnimated() {
		// Exactly these three types count as animated. Any other type returns false, and so does a
		// type never set.
		return type == ModelEntity.Type.ANIMATED || type == ModelEntity.Type.MODEL_3D || type == ModelEntity.Type.ANIMATED_DFD;
	}

	@Override
	public String toString() {
		return "Mask{" + "previewURL='" + previewURL + '\'' + ", description='"
				+ description + '\'' + ", tags='" + tags + '\'' + ", copyright='"
				+ copyright + '\'' + ", idCategory=" + idCategory
				+ ", isGifPresent=" + isGifPresent + ", isPremium=" + isPremium
				+ ", type=" + type + ", purchaseSKU='" + purchaseSKU + '\'' + '}';
	}
}
