/*
 * Builds the main Retrofit client with OkHttp timeouts of 60 seconds and a base URL taken from the
 * "quamefen.server" system property, or BASE_URL when that property is unset. Callers construct it
 * once and use getApiService for the generated proxy.
 */
package com.quamefen.quamefen.Data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
  public static final String API_KEY = "";
  private ApiService apiService;
  public static final int CLON = 1;

  public static final String BASE_URL = "https://api.example/api/v2/";

  // pass our URL and OkHttp client
  public RestClient() {
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd' HH':'mm':'ss'")
            .create();
    // OkHttp client
    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    // Write, read and connect timeouts are all raised from OkHttp's 10-second default to 60
    // seconds, which leaves time for slow multipart uploads.
    httpClient.writeTimeout(60, TimeUnit.SECONDS);
    httpClient.readTimeout(60, TimeUnit.SECONDS);
    httpClient.connectTimeout(60, TimeUnit.SECONDS);

    OkHttpClient client = httpClient.build();

    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(System.getProperty("quamefen.server", BASE_URL))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build();
    apiService = retrofit.create(ApiService.class);
  }

  public ApiService getApiService() {
    return apiService;
  }
}
