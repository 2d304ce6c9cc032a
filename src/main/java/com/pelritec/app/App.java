/*
 * Holds the process-wide Application instance and one private SharedPreferences file, and exposes
 * it through static typed getters and setters that TokenManager and other callers use. onCreate
 * must run first: it assigns both static fields before letting TokenManager and the ad config
 * manager start, so those can already read preferences.
 */
package com.pelritec.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.pelritec.app.api.TokenManager;
import com.pelritec.app.manager.AdConfigManager;

public class App extends Application {
    
    private static App instance;
    /**
     * Null until onCreate runs, so every static put and get below throws NullPointerException if
     * called earlier.
     */
    private static SharedPreferences sp;
    
    // API基础地址; the system property pelritec.base_url points it elsewhere (the stand-in server)
    public static final String BASE_URL = System.getProperty("pelritec.base_url", "https://www.api-host.example/");
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sp = getSharedPreferences("pelritec", MODE_PRIVATE);
        
        // 初始化 TokenManager
        TokenManager.init(this);
        
        // 加载广告配置
        AdConfigManager.getInstance().loadConfig(this);
    }
    
    public static App getInstance() {
        return instance;
    }
    
    public static SharedPreferences getSp() {
        return sp;
    }
    
    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so a
     * following get already sees the new value.
     */
    public static void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
    
    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }
    
    public static void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
    
    public static int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }
    
    public static void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
    
    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }
}
