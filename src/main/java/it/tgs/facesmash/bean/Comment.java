/*
 * Holds one comment on a video: its author, text, image, locale and soft-deletion state. Identity
 * is the comment id alone, because equals and hashCode ignore every other field. A comment
 * reloaded with changed content therefore still matches the copy already held in a set or list.
 */
package it.tgs.facesmash.bean;

/**
 * Represents video comments
 */
public class Comment {

	private long commentId;
	private long creationDate;
	private long deletionDate;
	private boolean isDeleted;
	private long videoId;
	private String username;
	private long userId;
	private String content;
	private String imageUrl;
	private String preferredLocaleCode;

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setVideoId(long videoId) {
		this.videoId = videoId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setDeletionDate(long deletionDate) {
		this.deletionDate = deletionDate;
	}

	public void setPreferredLocaleCode(String preferredLocaleCode) {
		this.preferredLocaleCode = preferredLocaleCode;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public long getCommentId() {
		return commentId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public long getVideoId() {
		return videoId;
	}

	public String getUsername() {
		return username;
	}

	public long getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public long getDeletionDate() {
		return deletionDate;
	}

	public String getPreferredLocaleCode() {
		return preferredLocaleCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o){
			return true;
		}

		// getClass rather than instanceof means an instance of a subclass is never equal to a
		// plain Comment, even when the ids match.
		if (o == null || getClass() != o.getClass()){
			return false;
		}

		Comment comment = (Comment) o;
		return commentId == comment.commentId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the same way Long.hashCode does, which keeps it
		// consistent with equals. For id 5 the high half is zero, so the hash is 5.
		return (int) (commentId ^ (commentId >>> 32));
	}
}
