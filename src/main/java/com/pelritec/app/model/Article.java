/*
 * Holds one article as Gson reads it from JSON, each public field bound to the snake_case key in
 * its SerializedName annotation.
 */
package com.pelritec.app.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Article {
    @SerializedName("article_id")
    public int articleId;
    @SerializedName("article_title")
    public String title;
    @SerializedName("article_desc")
    public String desc;
    @SerializedName("article_date")
    public String date;
    @SerializedName("article_content")
    public String content;
    @SerializedName("like_count")
    public int likeCount;
    /**
     * Kept as an int rather than a boolean, so the JSON must send a number here.
     */
    @SerializedName("is_liked")
    public int isLiked;
    @SerializedName("view_count")
    public int viewCount;
    @SerializedName("comment_count")
    public int commentCount;
}
