/*
 * Holds one accessory as received from the server: a description, preview URL, purchase SKU,
 * premium flag and attachment id. Each field is read and written through a plain getter and setter
 * pair, and toString renders them all for logging.
 */
package it.tgs.facesmash.bean;

/**
 * Represents an accessory provided by server
 */
public class Accessory extends Bean {

	private String description;
	private String previewUrl;
	private String purchaseSKU;
	private boolean isPremium;
	private long attachmentId;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public boolean isPremium() {
		return isPremium;
	}

	public void setIsPremium(boolean isPremium) {
		this.isPremium = isPremium;
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getPurchaseSKU() {
		return purchaseSKU;
	}

	public void setPurchaseSKU(String purchaseSKU) {
		this.purchaseSKU = purchaseSKU;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes, so a null field prints as 'null' inside
		// quotes, for example description='null'.
		return "Accessory{" + "description='" + description + '\''
				+ ", previewUrl='" + previewUrl + '\'' + ", purchaseSKU='"
				+ purchaseSKU + '\'' + ", isPremium=" + isPremium
				+ ", attachmentId=" + attachmentId + '}';
	}
}
