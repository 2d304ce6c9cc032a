package com.pelritec.app.manager;

import android.content.Context;

import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the ad config that the server gives (getadconfig). Ads stay off until it has loaded:
 * ad_app_diary turns the ad rows of the public diary list on, ad_interval sets how many diaries
 * come between two of them.
 */
public class AdConfigManager {
    private static final AdConfigManager INSTANCE = new AdConfigManager();

    private volatile boolean adAppDiaryEnabled = false;
    private volatile int adInterval = 0;

    public static AdConfigManager getInstance() {
        return INSTANCE;
    }

    public void loadConfig(Context context) {
        ApiClient.getService().getAdConfig().enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                ApiResponse<Map<String, Object>> body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess() && body.data != null) {
                    adAppDiaryEnabled = toInt(body.data.get("ad_app_diary")) == 1;
                    adInterval = toInt(body.data.get("ad_interval"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
            }
        });
    }

    private static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean isAdAppDiaryEnabled() {
        return adAppDiaryEnabled;
    }

    public int getAdInterval() {
        return adInterval;
    }
}
