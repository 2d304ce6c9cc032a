/*
 * Declares the app's HTTP endpoints for Retrofit, grouped into authentication, user, diary, public
 * diary, article, social, check-in, config and compliance calls. ApiClient.getService turns the
 * interface into an implementation. Each method returns an unexecuted Call that the caller runs
 * with execute or enqueue, and Gson decodes the JSON body into ApiResponse with the declared type
 * argument. FormUrlEncoded methods send their Field values as a form body, GET methods append
 * Query values to the URL, and every path is relative to App.BASE_URL.
 */
package com.pelritec.app.api;

import com.pelritec.app.model.Article;
import com.pelritec.app.model.Diary;
import com.pelritec.app.model.PageData;
import com.pelritec.app.model.User;

import okhttp3.MultipartBody;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {
    
    // ========== 认证接口 ==========
    
    @POST("api/app_auth/sendcode")
    @FormUrlEncoded
    Call<ApiResponse<Object>> sendCode(@Field("email") String email);
    
    /**
     * Both password fields are sent exactly as passed; nothing in this interface compares them
     * before the request.
     */
    @POST("api/app_auth/register")
    @FormUrlEncoded
    Call<ApiResponse<Object>> register(
            @Field("username") String username,
            @Field("password") String password,
            @Field("password_assume") String passwordAssume,
            @Field("code") String code
    );
    
    /**
     * Unlike the other auth calls, the response data here is decoded as User rather than left as
     * Object.
     */
    @POST("api/app_auth/login")
    @FormUrlEncoded
    Call<ApiResponse<User>> login(
            @Field("username") String username,
            @Field("password") String password
    );
    
    @POST("api/app_auth/sendresetcode")
    @FormUrlEncoded
    Call<ApiResponse<Object>> sendResetCode(@Field("email") String email);
    
    @POST("api/app_auth/resetpassword")
    @FormUrlEncoded
    Call<ApiResponse<Object>> resetPassword(
            @Field("email") String email,
            @Field("password") String password,
            @Field("code") String code
    );
    
    // ========== 用户接口 ==========
    
    @GET("api/app_user/userinfo")
    Call<ApiResponse<User>> getUserInfo();
    
    /**
     * Retrofit omits a Field whose argument is null, so passing null for one value leaves that key
     * out of the form entirely.
     */
    @POST("api/app_user/updateprofile")
    @FormUrlEncoded
    Call<ApiResponse<Object>> updateProfile(
            @Field("user_nickname") String nickname,
            @Field("user_motto") String motto
    );
    
    /**
     * Multipart request: the caller builds the Part, including its form name and file name, and
     * the response data decodes to a string-to-string map.
     */
    @Multipart
    @POST("api/app_user/uploadavatar")
    Call<ApiResponse<Map<String, String>>> uploadAvatar(
            @Part MultipartBody.Part avatar
    );
    
    @POST("api/app_user/changepassword")
    @FormUrlEncoded
    Call<ApiResponse<Object>> changePassword(
            @Field("old_password") String oldPassword,
            @Field("new_password") String newPassword
    );
    
    /**
     * These paths use camel case, unlike the lower-case paths elsewhere, so they must be copied
     * exactly.
     */
    @POST("api/app_user/sendNewAccountCode")
    @FormUrlEncoded
    Call<ApiResponse<Object>> sendNewAccountCode(@Field("email") String email);
    
    @POST("api/app_user/changeAccount")
    @FormUrlEncoded
    Call<ApiResponse<Object>> changeAccount(
            @Field("email") String email,
            @Field("code") String code,
            @Field("password") String password
    );
    
    /**
     * user_id is a primitive int, so it always appears in the URL, even when it is zero.
     */
    @GET("api/app_user/userhome")
    Call<ApiResponse<User>> getUserHome(@Query("user_id") int userId);
    
    /**
     * Paged like the other list calls here: page and page_size go in the query string, and the
     * result is a PageData wrapping Diary items.
     */
    @GET("api/app_user/userdiaries")
    Call<ApiResponse<PageData<Diary>>> getUserDiaries(
            @Query("user_id") int userId,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    @GET("api/app_user/recentusers")
    Call<ApiResponse<List<User>>> getRecentUsers();
    
    /**
     * visit_scope is sent as an int, while updatePrivacy sends user_privacy as a string.
     */
    @POST("api/app_user/updatevisitscope")
    @FormUrlEncoded
    Call<ApiResponse<Object>> updateVisitScope(@Field("visit_scope") int visitScope);
    
    @POST("api/app_user/updateprivacy")
    @FormUrlEncoded
    Call<ApiResponse<Object>> updatePrivacy(@Field("user_privacy") String privacy);
    
    // ========== 日记接口 ==========
    
    @GET("api/app_diary/mydiaries")
    Call<ApiResponse<PageData<Diary>>> getMyDiaries(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    /**
     * Looks a diary up by diary_id; getPublicDiaryDetail below uses a separate path for the public
     * view of a diary.
     */
    @GET("api/app_diary/diarydetail")
    Call<ApiResponse<Diary>> getDiaryDetail(@Query("diary_id") int diaryId);
    
    /**
     * The response data is a map of string keys to integers rather than a Diary object.
     */
    @POST("api/app_diary/adddiary")
    @FormUrlEncoded
    Call<ApiResponse<Map<String, Integer>>> addDiary(
            @Field("diary_title") String title,
            @Field("diary_content") String content,
            @Field("diary_tag") String tag
    );
    
    @POST("api/app_diary/deletediary")
    @FormUrlEncoded
    Call<ApiResponse<Object>> deleteDiary(@Field("diary_id") int diaryId);
    
    /**
     * Unlike the other paged calls, only page is sent here, with no page_size parameter; a null
     * keyword or tag is left out of the query.
     */
    @GET("api/app_diary/searchdiary")
    Call<ApiResponse<PageData<Diary>>> searchDiary(
            @Query("keyword") String keyword,
            @Query("tag") String tag,
            @Query("page") int page
    );
    
    /**
     * The response data is a map whose values are lists of strings.
     */
    @GET("api/app_diary/gettags")
    Call<ApiResponse<Map<String, List<String>>>> getDiaryTags(@Query("user_id") int userId);
    
    // ========== 撕言挖语公共日记接口 ==========
    
    @GET("api/app_diary/publicdiarylist")
    Call<ApiResponse<PageData<Diary>>> getPublicDiaryList(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    @GET("api/app_diary/publicdiarydetail")
    Call<ApiResponse<Diary>> getPublicDiaryDetail(@Query("diary_id") int diaryId);
    
    /**
     * likeDiary and unlikeDiary have the same shape: each posts one diary_id and gets back a
     * string-to-integer map.
     */
    @POST("api/app_diary/likediary")
    @FormUrlEncoded
    Call<ApiResponse<Map<String, Integer>>> likeDiary(@Field("diary_id") int diaryId);
    
    @POST("api/app_diary/unlikediary")
    @FormUrlEncoded
    Call<ApiResponse<Map<String, Integer>>> unlikeDiary(@Field("diary_id") int diaryId);
    
    // ========== 文章接口 ==========
    
    @GET("api/app_article/articlelist")
    Call<ApiResponse<PageData<Article>>> getArticleList(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    @GET("api/app_article/articledetail")
    Call<ApiResponse<Article>> getArticleDetail(@Query("article_id") int articleId);
    
    /**
     * Comments come back as generic maps rather than a model class, so callers read their fields
     * by key.
     */
    @GET("api/app_article/articlecomments")
    Call<ApiResponse<PageData<Map<String, Object>>>> getArticleComments(
            @Query("article_id") int articleId,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    @POST("api/app_article/addcomment")
    @FormUrlEncoded
    Call<ApiResponse<Object>> addComment(
            @Field("article_id") int articleId,
            @Field("content") String content
    );
    
    @POST("api/app_article/deletecomment")
    @FormUrlEncoded
    Call<ApiResponse<Object>> deleteComment(@Field("comment_id") int commentId);
    
    @POST("api/app_article/articlelike")
    @FormUrlEncoded
    Call<ApiResponse<Map<String, Integer>>> articleLike(@Field("article_id") int articleId);
    
    // ========== 社交接口 ==========
    
    @GET("api/app_social/searchusers")
    Call<ApiResponse<PageData<User>>> searchUsers(
            @Query("keyword") String keyword,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    /**
     * Items decode as User, the same element type that searchUsers returns.
     */
    @GET("api/app_social/momentlist")
    Call<ApiResponse<PageData<User>>> getMomentList(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    /**
     * getMyMessages and getMySentMessages differ only in path, mymessages versus getmymessages,
     * and both return paged maps.
     */
    @GET("api/app_social/mymessages")
    Call<ApiResponse<PageData<Map<String, Object>>>> getMyMessages(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    @GET("api/app_social/getmymessages")
    Call<ApiResponse<PageData<Map<String, Object>>>> getMySentMessages(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    @GET("api/app_social/usermessages")
    Call<ApiResponse<PageData<Map<String, Object>>>> getUserMessages(
            @Query("user_id") int userId,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    @POST("api/app_social/sendmessage")
    @FormUrlEncoded
    Call<ApiResponse<Object>> sendMessage(
            @Field("to_user_id") int toUserId,
            @Field("content") String content
    );
    
    @POST("api/app_social/deletemessage")
    @FormUrlEncoded
    Call<ApiResponse<Object>> deleteMessage(@Field("message_id") int messageId);
    
    @GET("api/app_social/unreadcount")
    Call<ApiResponse<Map<String, Integer>>> getUnreadCount();
    
    /**
     * A POST with no parameters, like checkin below, so Retrofit sends an empty request body.
     */
    @POST("api/app_social/markmessagesread")
    Call<ApiResponse<Object>> markMessagesRead();
    
    // ========== 签到接口 ==========
    
    @POST("api/app_checkin/checkin")
    Call<ApiResponse<Map<String, Integer>>> checkin();
    
    @GET("api/app_checkin/checkininfo")
    Call<ApiResponse<Map<String, Object>>> getCheckinInfo();
    
    /**
     * year and month are passed as given, with no range check on the client.
     */
    @GET("api/app_checkin/checkindays")
    Call<ApiResponse<Map<String, Object>>> getCheckinDays(
            @Query("year") int year,
            @Query("month") int month
    );
    
    // ========== 配置接口 ==========
    
    @GET("api/app_config/getappconfig")
    Call<ApiResponse<Map<String, Object>>> getAppConfig();
    
    /**
     * current_version is sent as a string in the query, and the result comes back only as a
     * generic map.
     */
    @GET("api/app_config/checkupdate")
    Call<ApiResponse<Map<String, Object>>> checkUpdate(@Query("current_version") String currentVersion);
    
    @GET("api/app_config/getadconfig")
    Call<ApiResponse<Map<String, Object>>> getAdConfig();
    
    /**
     * type selects the policy; a null type drops the query parameter entirely.
     */
    @GET("api/app_config/getpolicy")
    Call<ApiResponse<Map<String, Object>>> getPolicy(@Query("type") String type);
    
    // ========== 合规接口 ==========
    
    @GET("api/app_compliance/contactchannels")
    Call<ApiResponse<Map<String, Object>>> getContactChannels();
    
    @GET("api/app_compliance/permissionlist")
    Call<ApiResponse<Map<String, Object>>> getPermissionList();
    
    /**
     * The only compliance call whose data is a list, holding one map per complaint.
     */
    @GET("api/app_compliance/mycomplaints")
    Call<ApiResponse<List<Map<String, Object>>>> myComplaints();
    
    /**
     * target_id is an int and is always sent, while a null type, reason or description is omitted
     * from the form.
     */
    @POST("api/app_compliance/submitcomplaint")
    @FormUrlEncoded
    Call<ApiResponse<Object>> submitComplaint(
            @Field("type") String type,
            @Field("target_id") int targetId,
            @Field("reason") String reason,
            @Field("description") String description
    );
}
