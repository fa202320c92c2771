/*
 * Describes an audio or text asset stored on the server, with owner and attachment ids, deletion,
 * custom and premium flags, timestamps, and two separate purchase package names. The type can be
 * set directly as the enum or from its string form. setType(String) maps that string onto the enum
 * by exact name.
 */
package it.tgs.facesmash.bean;

import it.tgs.facesmash.R;

/**
 * Represents asset type on server
 */
public class Effect extends Bean {

	/**
	 * Each kind carries the string resource id used to label it in the interface. textId is an
	 * R.string id, not the text itself, so it must be resolved through a Context.
	 */
	public enum Type {
		AUDIO(R.string.effect_audio),
		TEXT(R.string.effect_text);

		public final int textId;

		Type(int textId) {
			this.textId = textId;
		}
	}

	private long ownerId;
	private long attachmentId;
	private Type type;
	private String name;
	private boolean isDeleted;
	private boolean isCustom;
	private boolean isPremium;
	private long deletionDate;
	private long creationDate;
	private String purchasePackageAND;
	private String purchasePackageIOS;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Matches the exact, case-sensitive enum name. "AUDIO" gives AUDIO, while "audio" or any other
	 * value leaves the previous type in place, which is null on a new object. A null argument
	 * throws NullPointerException at the first equals call.
	 */
	public void setType(String type) {
		if (type.equals(Type.AUDIO.name())) {
			this.type = Type.AUDIO;
		}
		if (type.equals(Type.TEXT.name())) {
			this.type = Type.TEXT;
		}
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public void setCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}

	public boolean isPremium() {
		return isPremium;
	}

	public void setPremium(boolean isPremium) {
		this.isPremium = isPremium;
	}

	public long getDeletionDate() {
		return deletionDate;
	}

	public void setDeletionDate(long deletionDate) {
		this.deletionDate = deletionDate;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public String getPurchasePackageAND() {
		return purchasePackageAND;
	}

	public void setPurchasePackageAND(String purchasePackageAND) {
		this.purchasePackageAND = purchasePackageAND;
	}

	public String getPurchasePackageIOS() {
		return purchasePackageIOS;
	}

	public void setPurchasePackageIOS(String purchasePackageIOS) {
		this.purchasePackageIOS = purchasePackageIOS;
	}

	@Override
	public String toString() {
		return "Effect{" + "ownerId=" + ownerId + ", attachmentId="
				+ attachmentId + ", type=" + type + ", name='" + name + '\''
				+ ", isDeleted=" + isDeleted + ", isCustom=" + isCustom
				+ ", isPremium=" + isPremium + ", deletionDate=" + deletionDate
				+ ", creationDate=" + creationDate + ", purchasePackageAND='"
				+ purchasePackageAND + '\'' + ", purchasePackageIOS='"
				+ purchasePackageIOS + '\'' + '}';
	}
}
