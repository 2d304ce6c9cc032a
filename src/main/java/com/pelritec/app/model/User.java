/*
 * Holds a user's profile, login token and activity counts as Gson reads them from JSON, each field
 * bound to the key in its SerializedName annotation.
 */
package com.pelritec.app.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class User {
    @SerializedName("user_id")
    public int userId;
    @SerializedName("token")
    public String token;
    @SerializedName("user_account")
    public String account;
    @SerializedName("user_nickname")
    public String nickname;
    @SerializedName("user_motto")
    public String motto;
    @SerializedName("user_signature")
    public String signature;
    @SerializedName("user_thumbnail")
    public String thumbnail;
    /**
     * The int flags and counts from here on read as 0, and strings as null, when the JSON omits
     * their key.
     */
    @SerializedName("visit_scope")
    public int visitScope;
    @SerializedName("is_self")
    public int isSelf;
    @SerializedName("visit_count")
    public int visitCount;
    @SerializedName("user_privacy")
    public int privacy;
    @SerializedName("unread_count")
    public int unreadCount;
    @SerializedName("diary_count")
    public int diaryCount;
    @SerializedName("display_diary_count")
    public int displayDiaryCount;
    /**
     * The Java name differs from its key, so code reading likeCount gets the diary_like_count
     * value.
     */
    @SerializedName("diary_like_count")
    public int likeCount;
    /**
     * Kept as raw text; nothing here parses it into a date.
     */
    @SerializedName("update_diary_date")
    public String updateDate;
}
