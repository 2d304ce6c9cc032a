/*
 * Keeps the logged-in user's token, id, nickname and avatar in App's shared preferences under one
 * key each, plus a login flag. saveLoginInfo sets the flag to true, clear resets every value
 * instead of removing the keys, and isLogin needs both the flag and a non-empty token.
 */
package com.pelritec.app.api;

import android.content.Context;

import com.pelritec.app.App;

public class TokenManager {
    
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_IS_LOGIN = "is_login";
    
    public static void init(Context context) {
        // SharedPreferences 已在 App 中初始化
    }
    
    public static void saveLoginInfo(String token, int userId, String nickname, String avatar) {
        App.putString(KEY_TOKEN, token);
        App.putInt(KEY_USER_ID, userId);
        App.putString(KEY_NICKNAME, nickname);
        App.putString(KEY_AVATAR, avatar);
        App.putBoolean(KEY_IS_LOGIN, true);
    }
    
    /**
     * Stores empty strings, zero and false, which match the getters' defaults, so a cleared state
     * reads the same as one that was never saved.
     */
    public static void clear() {
        App.putString(KEY_TOKEN, "");
        App.putInt(KEY_USER_ID, 0);
        App.putString(KEY_NICKNAME, "");
        App.putString(KEY_AVATAR, "");
        App.putBoolean(KEY_IS_LOGIN, false);
    }
    
    public static String getToken() {
        return App.getString(KEY_TOKEN, "");
    }
    
    public static int getUserId() {
        return App.getInt(KEY_USER_ID, 0);
    }
    
    public static String getNickname() {
        return App.getString(KEY_NICKNAME, "");
    }
    
    public static String getAvatar() {
        return App.getString(KEY_AVATAR, "");
    }
    
    /**
     * A flag left true with an empty token, for example after saveLoginInfo is given an empty
     * token, still counts as logged out.
     */
    public static boolean isLogin() {
        return App.getBoolean(KEY_IS_LOGIN, false) && !getToken().isEmpty();
    }
}
