/*
 * Builds a Retrofit client whose base URL is the "quamefen.server" system property, falling back
 * to QUIRON_URL, and exposes the generated ApiService proxy.
 */
package com.quamefen.quamefen.Data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class QuironRestClient {
    private ApiService apiService;
    public static final String QUIRON_URL = "https://clinic.example/";

    public QuironRestClient() {
        Gson gson = new GsonBuilder()
        .setDateFormat("yyyy'-'MM'-'dd' HH':'mm':'ss'")
        .create();
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // The OkHttp client keeps the library's default timeouts, unlike RestClient, which raises
        // them to 60 seconds.
        OkHttpClient client = httpClient.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("quamefen.server", QUIRON_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Every new QuironRestClient builds its own OkHttpClient and proxy, so callers that want
        // to share connections must keep one instance.
        apiService = retrofit.create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
