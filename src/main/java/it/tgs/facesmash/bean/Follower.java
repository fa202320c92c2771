/*
 * Holds one follow relation: the two user ids, the creation time, and a username, image URL and
 * locale. It can be written with Java serialization. Two instances are equal when their
 * followUserId matches, whatever their userId, so a set of Followers keeps at most one entry per
 * followUserId.
 */
package it.tgs.facesmash.bean;

import java.io.Serializable;

public class Follower implements Serializable {
	private long userId;
	private long followUserId;
	private long creationDate;
	private String username;
	private String imageUrl;
	private String preferredLocaleCode;

	public Follower(long userId, long followUserId, long creationDate, String username, String imageUrl, String preferredLocaleCode) {
		this.userId = userId;
		this.followUserId = followUserId;
		this.creationDate = creationDate;
		this.username = username;
		this.imageUrl = imageUrl;
		this.preferredLocaleCode = preferredLocaleCode;
	}

	/**
	 * Leaves both ids and creationDate at 0 and all strings null, for callers that fill the fields
	 * through the setters.
	 */
	public Follower() {}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getFollowUserId() {
		return followUserId;
	}

	public void setFollowUserId(long followUserId) {
		this.followUserId = followUserId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPreferredLocaleCode() {
		return preferredLocaleCode;
	}

	public void setPreferredLocaleCode(String preferredLocaleCode) {
		this.preferredLocaleCode = preferredLocaleCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o){
			return true;
		}

		if (o == null || getClass() != o.getClass()){
			return false;
		}

		Follower follower = (Follower) o;
		// Only followUserId is compared; userId, creationDate and the text fields play no part.
		return followUserId == follower.followUserId;
	}

	@Override
	public int hashCode() {
		// Uses the same 64-to-32-bit fold as Long.hashCode, matching equals. For followUserId
		// 4294967297 (2^32 + 1), the low word 1 XOR the high word 1 gives a hash of 0.
		return (int) (followUserId ^ (followUserId >>> 32));
	}

	@Override
	public String toString() {
		return "Follower{" +
				", username='" + username + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", userId=" + userId +
				", followUserId=" + followUserId +
				", creationDate=" + creationDate +
				", preferredLocaleCode='" + preferredLocaleCode + '\'' +
				'}';
	}
}
