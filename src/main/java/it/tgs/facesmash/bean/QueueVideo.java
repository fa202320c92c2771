/*
 * Holds one queued video: request and owner ids, locale, title, hashtags, file path and a retry
 * counter. It travels between Android components as a Parcelable. writeToParcel flattens it, and
 * CREATOR rebuilds it through the protected Parcel constructor.
 */
package it.tgs.facesmash.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class QueueVideo implements Parcelable {

	private long requestId;
	private long ownerId;
	private String title;
	private String hashtags;
	private String videoPath;
	private int retryCount;
	private String localeCode;

	/**
	 * retryCount is not a parameter and starts at 0. The locale comes before title in the argument
	 * list, so the argument order differs from the field declarations.
	 */
	public QueueVideo(long requestId, long ownerId, String localeCode, String title,
	                  String hashtags, String videoPath) {
		this.requestId = requestId;
		this.ownerId = ownerId;
		this.title = title;
		this.hashtags = hashtags;
		this.videoPath = videoPath;
		this.localeCode = localeCode;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHashtags() {
		return hashtags;
	}

	public void setHashtags(String hashtags) {
		this.hashtags = hashtags;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

	@Override
	public String toString() {
		return "QueueVideo{" + "requestId=" + requestId + ", ownerId="
				+ ownerId + ", title='" + title + '\'' + ", hashtags='" + hashtags
				+ '\'' + ", videoPath='" + videoPath + '\'' + '}';
	}

	@Override
	public int describeContents() {
		// Zero says none of the written values are file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly: two longs, then the four
		// strings in locale, title, hashtags, path order, then the int. Reordering either side
		// shifts every later read.
		dest.writeLong(this.requestId);
		dest.writeLong(this.ownerId);
		dest.writeString(this.localeCode);
		dest.writeString(this.title);
		dest.writeString(this.hashtags);
		dest.writeString(this.videoPath);
		dest.writeInt(this.retryCount);
	}

	/**
	 * Reads fields back in the order they were written. writeString and readString round-trip
	 * null, so unset strings come back null.
	 */
	protected QueueVideo(Parcel in) {
		this.requestId = in.readLong();
		this.ownerId = in.readLong();
		this.localeCode = in.readString();
		this.title = in.readString();
		this.hashtags = in.readString();
		this.videoPath = in.readString();
		this.retryCount = in.readInt();
	}

	public static final Parcelable.Creator<QueueVideo> CREATOR = new Parcelable.Creator<QueueVideo>() {
		@Override
		public QueueVideo createFromParcel(Parcel source) {
			return new QueueVideo(source);
		}

		@Override
		public QueueVideo[] newArray(int size) {
			// Returns an array of nulls for the framework to fill.
			return new QueueVideo[size];
		}
	};
}
