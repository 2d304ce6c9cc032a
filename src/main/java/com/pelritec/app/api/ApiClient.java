/*
 * Lazily builds one shared Retrofit ApiService for the whole app. Double-checked locking on the
 * volatile field makes concurrent first callers create it only once. Each request passes through
 * HttpInterceptor and then a body-level logging interceptor, with the same Timeouts value for
 * connect, read and write. Relative endpoint paths resolve against App.BASE_URL.
 */
package com.pelritec.app.api;

import com.pelritec.app.App;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import httputil.Timeouts;

import interceptor.HttpInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    
    private static volatile ApiService apiService;
    
    public static ApiService getService() {
        if (apiService == null) {
            synchronized (ApiClient.class) {
                if (apiService == null) {
                    // Gson配置
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();
                    
                    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                    
                    // OkHttp客户端：添加拦截器并设置超时
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // Application interceptors run in the order they are added, so the logger sees
                    // each request after HttpInterceptor has handled it.
                    builder.addInterceptor(new HttpInterceptor(0));
                    builder.addInterceptor(loggingInterceptor);
                    builder.connectTimeout(Timeouts.defaultTimeout());
                    builder.readTimeout(Timeouts.defaultTimeout());
                    builder.writeTimeout(Timeouts.defaultTimeout());
                    OkHttpClient client = builder.build();
                    
                    // Retrofit
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(App.BASE_URL)
                            .client(client)
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .build();
                    
                    // The date pattern set above applies to any java.util.Date fields Gson reads
                    // or writes through this service.
                    apiService = retrofit.create(ApiService.class);
                }
            }
        }
        return apiService;
    }
}
