/*
 * Holds one diary entry as Gson reads it from JSON, carrying its author's id, nickname and
 * thumbnail alongside the entry itself.
 */
package com.pelritec.app.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Diary {
    @SerializedName("diary_id")
    public int diaryId;
    @SerializedName("diary_title")
    public String title;
    @SerializedName("user_id")
    public int userId;
    @SerializedName("user_nickname")
    public String userNickname;
    @SerializedName("user_thumbnail")
    public String userThumbnail;
    @SerializedName("diary_content")
    public String content;
    /**
     * One string, not a list, so any several tags must arrive already joined.
     */
    @SerializedName("diary_tag")
    public String tag;
    @SerializedName("diary_date")
    public String date;
    @SerializedName("like_count")
    public int likeCount;
    /**
     * Numeric like flag; a missing key leaves it at 0.
     */
    @SerializedName("is_liked")
    public int isLiked;
}
