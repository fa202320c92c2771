/*
 * Holds one entry of a user's activity feed: the user, the video or user it concerns, when it
 * happened, the text to show and a one-letter action type. It does not extend Bean and overrides
 * neither equals nor hashCode, so two instances compare by identity.
 */
package it.tgs.facesmash.bean;

/**
 * The bean representing user activities
 * 
 */
public class Activity {

	/**
	 * These one-letter codes are the values actionType is compared against. setActionType does not
	 * check its argument, so any other string, or null, is stored as given.
	 */
	public static final String TAG = "t";// tag in video
	public static final String RESMASH = "r";// resmash on video
	public static final String COMMENT = "c";// comment on video
	public static final String FOLLOW = "f";// user followed by some one else
	public static final String RELATED_COMMENT = "k";// a comment on video where you had commented before

	private String actionText;
	private String actionType;
	private String username;
	private String videoPreviewUrl;
	private long creationDate;
	private long videoId;
	private long userId;

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public void setVideoId(long videoId) {
		this.videoId = videoId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getActionText() {
		return actionText;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public long getVideoId() {
		return videoId;
	}

	public long getUserId() {
		return userId;
	}

	public String getVideoPreviewUrl() {
		return videoPreviewUrl;
	}

	public void setVideoPreviewUrl(String videoPreviewUrl) {
		this.videoPreviewUrl = videoPreviewUrl;
	}

	/**
	 * The value is kept as a raw string rather than an enum, so callers compare it with equals
	 * against the constants above.
	 */
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionType() {
		return actionType;
	}

	@Override
	public String toString() {
		return "Activity{" + "actionText='" + actionText + '\'' + ", username='" + username + '\'' + ", videoPreviewUrl='" + videoPreviewUrl
				+ '\'' + ", creationDate=" + creationDate + ", videoId=" + videoId + ", userId=" + userId + '}';
	}
}
