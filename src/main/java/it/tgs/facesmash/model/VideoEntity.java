/*
 * Holds one row of the video table (author, texts, counters, flags, long dates and resmash
 * details) and can travel between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor move every column plus the inherited _id in one fixed order, and
 * CREATOR calls that constructor when a parcel is read back. Equality and hashing depend only on
 * _id and resmashedByUserId, so changes to counters or texts do not affect set or map membership.
 */
package it.tgs.facesmash.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.tgs.library.model.Annotation;
import it.tgs.library.model.Column;
import it.tgs.library.model.Entity;

@Annotation.Table(name = "video",
        daoClass = VideoDAO.class,
        fromVersion = 8)
public class VideoEntity extends Entity implements Parcelable {

    /**
     * Required by the Parcelable contract to rebuild instances; newArray only allocates, leaving
     * every slot null.
     */
    public static final Parcelable.Creator<VideoEntity> CREATOR = new Parcelable.Creator<VideoEntity>() {
        @Override
        public VideoEntity createFromParcel(final Parcel source) {

            return new VideoEntity(source);
        }

        @Override
        public VideoEntity[] newArray(final int size) {

            return new VideoEntity[size];
        }
    };

    @Annotation.Column(name = "userId", type = Column.Type.LONG)
    private long userId;

    /**
     * Shares its column name with ModelEntity's CreationDate but is stored as LONG here, not
     * STRING.
     */
    @Annotation.Column(name = "CreationDate", type = Column.Type.LONG)
    private long creationDate;

    @Annotation.Column(name = "authorImageURL", type = Column.Type.STRING)
    private String authorImageURL;

    @Annotation.Column(name = "authorName", type = Column.Type.STRING)
    private String authorName;

    @Annotation.Column(name = "hashtags", type = Column.Type.STRING)
    private String hashtags;

    @Annotation.Column(name = "languageCode", type = Column.Type.STRING)
    private String languageCode;

    @Annotation.Column(name = "isLikedByMe", type = Column.Type.BOOLEAN)
    private boolean isLikedByMe;

    @Annotation.Column(name = "IsDeleted", type = Column.Type.BOOLEAN)
    private boolean isDeleted;

    @Annotation.Column(name = "likeTotal", type = Column.Type.INTEGER)
    private int likeTotal;

    @Annotation.Column(name = "smashTotal", type = Column.Type.INTEGER)
    private int smashTotal;

    @Annotation.Column(name = "viewedTotal", type = Column.Type.INTEGER)
    private int viewedTotal;

    @Annotation.Column(name = "fileSize", type = Column.Type.LONG)
    private long fileSize;

    @Annotation.Column(name = "title", type = Column.Type.STRING)
    private String title;

    @Annotation.Column(name = "resmashTotal", type = Column.Type.INTEGER)
    private int resmashTotal;

    @Annotation.Column(name = "lastViewDate", type = Column.Type.LONG)
    private long lastViewDate;

    @Annotation.Column(name = "videoPreview", type = Column.Type.STRING)
    private String videoPreview;

    @Annotation.Column(name = "videoUrl", type = Column.Type.STRING)
    private String videoUrl;

    @Annotation.Column(name = "resmashedByUserId", type = Column.Type.LONG)
    private long resmashedByUserId;

    @Annotation.Column(name = "resmashedByUsername", type = Column.Type.STRING)
    private String resmashedByUsername;

    @Annotation.Column(name = "resmashedOnDate", type = Column.Type.LONG)
    private long resmashedOnDate;

    /**
     * Stored and parcelled as a long, unlike the other totals, which are int.
     */
    @Annotation.Column(name = "commentTotal", type = Column.Type.LONG)
    private long commentTotal;

    /**
     * Declaring the Parcel constructor removes Java's implicit no-argument constructor, so this
     * empty one keeps new VideoEntity() available; every field starts at zero, false or null.
     */
    public VideoEntity() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so changing one order without the other shifts every later value into the wrong
     * field.
     */
    private VideoEntity(Parcel in) {

        this.userId = in.readLong();
        this.title = in.readString();
        this.resmashTotal = in.readInt();
        this.lastViewDate = in.readLong();
        this.videoPreview = in.readString();
        this.videoUrl = in.readString();
        this.creationDate = in.readLong();
        this.authorImageURL = in.readString();
        this.authorName = in.readString();
        this.hashtags = in.readString();
        this.languageCode = in.readString();
        // Booleans travel as one byte each; any nonzero byte reads as true, matching the 1 and 0
        // written.
        this.isLikedByMe = in.readByte() != 0;
        this.isDeleted = in.readByte() != 0;
        this.likeTotal = in.readInt();
        this.smashTotal = in.readInt();
        this.viewedTotal = in.readInt();
        this.fileSize = in.readLong();
        this.resmashedByUserId = in.readLong();
        this.resmashedByUsername = in.readString();
        this.resmashedOnDate = in.readLong();
        this.commentTotal = in.readLong();
        // readValue returns Object, hence the cast; because the id was written with writeValue, a
        // null id comes back as null.
        this._id = (Long) in.readValue(Long.class.getClassLoader());
    }

    public long getUserId() {

        return userId;
    }

    public void setUserId(final long userId) {

        this.userId = userId;
    }


    public long getCreationDate() {

        return creationDate;
    }

    public void setCreationDate(final long creationDate) {

        this.creationDate = creationDate;
    }

    public String getAuthorImageURL() {

        return authorImageURL;
    }

    public void setAuthorImageURL(final String authorImageURL) {

        this.authorImageURL = authorImageURL;
    }

    public String getAuthorName() {

        return authorName;
    }

    public void setAuthorName(final String authorName) {

        this.authorName = authorName;
    }

    public String getHashtags() {

        return hashtags;
    }

    public void setHashtags(final String hashtag) {

        this.hashtags = hashtag;
    }

    public String getLanguageCode() {

        return languageCode;
    }

    public void setLanguageCode(final String languageCode) { this.languageCode = languageCode; }

    public boolean isLikedByMe() {

        return isLikedByMe;
    }

    public boolean isDeleted() {

        return isDeleted;
    }

    public void setIsDeleted(final boolean isDeleted) {

        this.isDeleted = isDeleted;
    }

    public void setIsLikedByMe(final boolean isLikedByMe) {

        this.isLikedByMe = isLikedByMe;
    }

    public int getLikeTotal() {

        return likeTotal;
    }

    public void setLikeTotal(final int likeTotal) {

        this.likeTotal = likeTotal;
    }

    public int getSmashTotal() {

        return smashTotal;
    }

    public void setSmashTotal(final int smashTotal) {

        this.smashTotal = smashTotal;
    }

    public int getViewedTotal() {

        return viewedTotal;
    }

    public void setViewedTotal(final int viewedTotal) {

        this.viewedTotal = viewedTotal;
    }

    public long getFileSize() {

        return fileSize;
    }

    public void setFileSize(final long fileSize) {

        this.fileSize = fileSize;
    }

    public String getTitle() {

        return title;
    }

    public void setTitle(final String title) {

        this.title = title;
    }

    public int getResmashTotal() {

        return resmashTotal;
    }

    public void setResmashTotal(final int resmashTotal) {

        this.resmashTotal = resmashTotal;
    }

    public long getLastViewDate() {

        return lastViewDate;
    }

    public void setLastViewDate(final long lastViewDate) {

        this.lastViewDate = lastViewDate;
    }

    public String getVideoPreview() {

        return videoPreview;
    }

    public void setVideoPreview(final String videoPreview) {

        this.videoPreview = videoPreview;
    }

    public String getVideoUrl() {

        return videoUrl;
    }

    public void setVideoUrl(final String videoUrl) {

        this.videoUrl = videoUrl;
    }

    public long getResmashedByUserId() {

        return resmashedByUserId;
    }

    public void setResmashedByUserId(final long resmashedByUserId) {

        this.resmashedByUserId = resmashedByUserId;
    }

    public String getResmashedByUsername() {

        return resmashedByUsername;
    }

    public void setResmashedByUsername(final String resmashedByUsername) {

        this.resmashedByUsername = resmashedByUsername;
    }

    public long getResmashedOnDate() {

        return resmashedOnDate;
    }

    public void setResmashedOnDate(final long resmashedOnDate) {

        this.resmashedOnDate = resmashedOnDate;
    }

    public long getCommentTotal() {

        return commentTotal;
    }

    public void setCommentTotal(final long commentTotal) {

        this.commentTotal = commentTotal;
    }

    /**
     * Two videos are equal when their resmashedByUserId values match and their _id values are both
     * null or equal; titles, counters and all other fields are ignored. Example: the same _id
     * resmashed by users 5 and 9 gives two unequal entities, while a copy with a newer likeTotal
     * stays equal. The exact class check rejects subclasses as well as other types.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoEntity that = (VideoEntity) o;

        // The negated ternary is a null-safe id comparison: with a non-null _id it tests equals,
        // otherwise it requires that._id to be null too.
        return resmashedByUserId == that.resmashedByUserId && !(_id != null ? !_id.equals(that._id) : that._id != null);

    }

    /**
     * Uses the same two fields as equals, so equal entities hash alike. The long is folded into an
     * int by XOR of its high and low halves: resmashedByUserId 0x100000002 with a null _id gives
     * 31*0 + (int)(0x100000002 ^ 0x1) = 3.
     */
    @Override
    public int hashCode() {

        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (int) (resmashedByUserId ^ (resmashedByUserId >>> 32));
        return result;
    }

    /**
     * Lists the id first and then every column in the same order the parcel uses.
     */
    @Override
    public String toString() {

        return "VideoEntity{" +
                "Id=" + _id +
                ", userId=" + userId +
                ", title='" + title + '\'' +
                ", resmashTotal=" + resmashTotal +
                ", lastViewDate=" + lastViewDate +
                ", videoPreview='" + videoPreview + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", creationDate=" + creationDate +
                ", authorImageURL='" + authorImageURL + '\'' +
                ", authorName='" + authorName + '\'' +
                ", hashtags='" + hashtags + '\'' +
                ", languageCode='" + languageCode + '\'' +
                ", isLikedByMe=" + isLikedByMe +
                ", isDeleted=" + isDeleted +
                ", likeTotal=" + likeTotal +
                ", smashTotal=" + smashTotal +
                ", viewedTotal=" + viewedTotal +
                ", fileSize=" + fileSize +
                ", resmashedByUserId=" + resmashedByUserId +
                ", resmashedByUsername='" + resmashedByUsername + '\'' +
                ", resmashedOnDate=" + resmashedOnDate +
                ", commentTotal=" + commentTotal +
                '}';
    }

    /**
     * Zero tells the framework that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * This write order is the format the private constructor reads back, so a new field must go at
     * the same position in both; flags is not consulted.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeLong(this.userId);
        dest.writeString(this.title);
        dest.writeInt(this.resmashTotal);
        dest.writeLong(this.lastViewDate);
        dest.writeString(this.videoPreview);
        dest.writeString(this.videoUrl);
        dest.writeLong(this.creationDate);
        dest.writeString(this.authorImageURL);
        dest.writeString(this.authorName);
        dest.writeString(this.hashtags);
        dest.writeString(this.languageCode);
        dest.writeByte(this.isLikedByMe ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        dest.writeInt(this.likeTotal);
        dest.writeInt(this.smashTotal);
        dest.writeInt(this.viewedTotal);
        dest.writeLong(this.fileSize);
        dest.writeLong(this.resmashedByUserId);
        dest.writeString(this.resmashedByUsername);
        dest.writeLong(this.resmashedOnDate);
        dest.writeLong(this.commentTotal);
        // writeValue tags the value with its type, which lets a null _id round-trip; a plain
        // writeLong could not represent null.
        dest.writeValue(_id);
    }
}
