/*
 * Builds one Retrofit client with a default OkHttp client and Gson conversion, and hands out the
 * ApiService created from it.
 */
package com.quamefen.quamefen.Data;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GarminClient {
    private ApiService apiService;
    public static final String GARMIN_URL = "https://app-backend.example/garmin/";

    public GarminClient() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        // A system property, when set, overrides the constant base URL. Retrofit throws
        // IllegalArgumentException here if the chosen URL does not end in a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("quamefen.server", GARMIN_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
