/*
 * Builds a new Retrofit instance per call on an OkHttp client allowing four minutes to connect and
 * 150 seconds per read or write, with Gson for JSON. Relative paths in interfaces like
 * UploadService resolve against the base URL, whose trailing slash Retrofit requires.
 */
package com.brabenia.streampat.api;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static Retrofit createClient() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(4, TimeUnit.MINUTES);
        okHttpClientBuilder.readTimeout(150, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(150, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://audio-host.example/app_reloaded/");
        retrofitBuilder.client(okHttpClient);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        return retrofitBuilder.build();
    }
}
