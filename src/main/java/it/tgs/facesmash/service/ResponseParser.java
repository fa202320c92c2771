/*
 * Fills app beans and database entities from server JSON objects. Each parse method writes fields
 * into the instance it is given and returns that same instance, so callers pass a fresh object.
 * Keys read with get are required: a missing key or wrong type throws JSONException and stops the
 * parse. Keys read with opt fall back to 0, false or an empty string, unless a default is given.
 */
package it.tgs.facesmash.service;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.bean.Activity;
import it.tgs.facesmash.bean.Comment;
import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.model.CategoryEntity;
import it.tgs.facesmash.model.ModelEffectRelation;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.model.VideoEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    public static ModelEntity parseModel (ModelEntity model, JSONObject jo) throws JSONException {
        model.set_id(jo.getLong("ModelId"));
        model.setAttachmentId(jo.getLong("AttachmentId"));
        model.setCreationDate(jo.getString("CreationDate"));
        model.setDeletionDate(jo.getString("DeletionDate"));
        model.setDurationDesc(jo.getString("durationDesc"));
        model.setIdCategory(jo.getLong("idCategory"));
        model.setIndexOrder(jo.getInt("IndexOrder"));
        model.setIsCustom(jo.getBoolean("IsCustom"));
        model.setIsDeleted(jo.getBoolean("IsDeleted"));
        model.setIsGifPresent(jo.optBoolean("isGifPresent"));
        model.setIsPremium(jo.getBoolean("IsPremium"));
        model.setModelName(jo.getString("ModelName"));
        model.setOwnerId(jo.getLong("OwnerId"));
        model.setPurchasePackageAND(jo.getString("purchasePackageAND"));
        model.setPurchasePackageIOS(jo.getString("purchasePackageIOS"));
        model.setTrackingMode(jo.getInt("TrackingMode"));
        model.setType(ModelEntity.Type.valueOf(jo.getString("Type")));
        model.setTags(jo.optString("tags"));
        model.setCopyright(jo.optString("copyright"));
        model.setLastUpdateDate(jo.optLong("lastUpdateDate", 0));

        return model;
    }

    /**
     * ParentID, categoryImageUrl and isDeleted are optional. A missing ParentID becomes 0 and a
     * missing isDeleted becomes false.
     */
    public static CategoryEntity parseCategory (CategoryEntity category, JSONObject jo) throws JSONException {
        category.set_id(jo.getLong("IDcategory"));
        category.setDescription(jo.getString("description"));
        category.setLevel(jo.getInt("level"));
        category.setOrder(jo.getInt("order"));
        category.setParentID(jo.optLong("ParentID"));
        category.setModelCount(jo.getInt("modelCount"));
        category.setImageUrl(jo.optString("categoryImageUrl"));
        category.setIsDeleted(jo.optBoolean("isDeleted"));

        return category;
    }

    /**
     * Maps a mask-to-audio link row into a generic model/effect relation, taking the effect id
     * from "audio_id".
     */
    public static ModelEffectRelation parseModelAudio (ModelEffectRelation rel, JSONObject jo) throws JSONException {
        rel.set_id(jo.getLong("id"));
        rel.setModelId(jo.getLong("mask_id"));
        rel.setEffectId(jo.getLong("audio_id"));
        return rel;
    }

    /**
     * Same shape as parseModelAudio, but the effect id comes from "text_id", so both link types
     * share one relation class.
     */
    public static ModelEffectRelation parseModelPhrase (ModelEffectRelation rel, JSONObject jo) throws JSONException {
        rel.set_id(jo.getLong("id"));
        rel.setModelId(jo.getLong("mask_id"));
        rel.setEffectId(jo.getLong("text_id"));
        return rel;
    }

    /**
     * Every user field is required, so a response lacking any one of them, even an
     * optional-looking one like MobileNumber, makes the whole parse throw.
     */
    public static User parseUser(User user, JSONObject jo) throws JSONException {

        user.setId(jo.getLong("UserId"));
        user.setUserName(jo.getString("Username"));
        user.setEmail(jo.getString("Email"));
        user.setImageUrl(jo.getString("ImageUrl"));
        user.setBirthDate(jo.getString("BirthDate"));
        user.setCountry(jo.getString("Country"));
        user.setLocaleCode(jo.getString("LocaleCode"));
        user.setFirstname(jo.getString("FirstName"));
        user.setLastname(jo.getString("LastName"));
        user.setGender(jo.getString("Sex"));
        user.setPhone(jo.getString("MobileNumber"));

        return user;
    }

    /**
     * Only likeTotal, isLikedByMe and resmashedByUserId are optional. A missing like count reads
     * as 0, while a missing resmasher id reads as -1. That -1 lets a non-resmashed video be told
     * apart from a real id, yet resmashedByUserName and resmashedOnDate are still required.
     */
    public static VideoEntity parseVideo(VideoEntity video, JSONObject jo) throws JSONException {

        video.set_id(jo.getLong("VideoId"));
        video.setUserId(jo.getLong("OwnerId"));
        video.setTitle(jo.getString("Title"));
        video.setLanguageCode(jo.getString("Language"));
        video.setLikeTotal(jo.optInt("likeTotal"));
        video.setIsLikedByMe(jo.optBoolean("isLikedByMe"));
        video.setViewedTotal(jo.getInt("viewedTotal"));
        video.setResmashTotal(jo.getInt("resmashTotal"));
        video.setLastViewDate(jo.getLong("lastViewDate"));
        video.setVideoPreview(jo.getString("videoPreview"));
        video.setVideoUrl(jo.getString("videoURL"));
        video.setAuthorName(jo.getString("OwnerName"));
        video.setAuthorImageURL(jo.getString("OwnerAvatarURL"));
        video.setHashtags(jo.getString("Hashtags"));
        video.setIsDeleted (jo.getBoolean("IsDeleted"));
        video.setCreationDate(jo.getLong("CreationDate"));
        video.setResmashedByUserId(jo.optLong("resmashedByUserId", -1));
        video.setResmashedByUsername(jo.getString("resmashedByUserName"));
        video.setResmashedOnDate(jo.getLong("resmashedOnDate"));
        video.setCommentTotal(jo.getLong("commentTotal"));
        return video;
    }

    /**
     * Only UserId is required. The other fields default to 0 or an empty string, so a missing
     * FollowUserId yields 0.
     */
    public static Follower parseFollower (Follower follower, JSONObject jo) throws JSONException {
        follower.setUserId(jo.getLong("UserId"));
        follower.setFollowUserId(jo.optLong("FollowUserId"));
        follower.setCreationDate(jo.optLong("CreationDate"));
        follower.setUsername(jo.optString("Username"));
        follower.setImageUrl(jo.optString("imageUrl"));
        follower.setPreferredLocaleCode(jo.optString("PreferredLocaleCode"));

        return follower;
    }


    /**
     * VideoId is set before the preview URL is derived from it. An absent VideoId reads as 0, and
     * any id not above 0 gets a null preview URL instead of calling FaceSmashApp.
     */
    public static Activity parseActivity (Activity activity, JSONObject jo) throws JSONException {

        activity.setActionText(jo.getString("ActionText"));
        activity.setCreationDate(jo.getLong("CreationDate"));
        activity.setUserId(jo.getLong("UserId"));
        activity.setVideoId(jo.optLong("VideoId"));
        activity.setVideoPreviewUrl(activity.getVideoId() > 0 ? FaceSmashApp.getVideoPreviewUrl(activity.getVideoId()) : null);
        activity.setUsername(jo.getString("Username"));
        activity.setActionType(jo.getString("ActionType"));

        return activity;
    }

    /**
     * DeletionDate is the only optional key and defaults to 0. Every other comment field is
     * required.
     */
    public static Comment parseComment (Comment comment, JSONObject jo) throws JSONException {

        comment.setCommentId(jo.getLong("CommentId"));
        comment.setVideoId(jo.getLong("VideoId"));
        comment.setUserId(jo.getLong("UserId"));
        comment.setUsername(jo.getString("Username"));
        comment.setContent(jo.getString("Content"));
        comment.setImageUrl(jo.getString("imageUrl"));
        comment.setPreferredLocaleCode(jo.getString("PreferredLocaleCode"));
        comment.setDeletionDate(jo.optLong("DeletionDate"));
        comment.setCreationDate(jo.getLong("CreationDate"));
        comment.setIsDeleted(jo.getBoolean("IsDeleted"));



        return comment;
    }

    /**
     * Splits on runs of whitespace and returns the first token that is not exactly "A" or "a". For
     * example, "a bob liked" gives "bob". Leading whitespace produces an empty first token, so "
     * bob" gives "". A text of only "a" or "A" tokens gives null, and a null input throws
     * NullPointerException.
     */
    static String getUsernameFromActionText (String actionText) {
        String username = null;

        String[] words = actionText.split("\\s+");
        for (String word : words) {
            if (word.equals("A") || word.equals("a")) {
                continue;
            } else {
                username = word;
                break;
            }
        }
        return username;
    }
}
