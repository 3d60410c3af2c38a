/*
 * Reacts to a refreshed Firebase messaging token by saving it in the default shared preferences
 * under "refreshedFcmToken". When UserService holds a user, it also sends the user id, the
 * platform "android", the token and a user type of "1" to the server through RestClient's
 * updateToken call. The preference is written first, so the token is kept even when no user is
 * present. The server call runs asynchronously, and its outcome is only logged.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.Firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.JsonArray;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyRefreshedToken", "token refreshed");

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putString("refreshedFcmToken", token);
        // commit writes synchronously, so the token is stored before the server call is built.
        editor.commit();

        // With no stored user there is no id to attach, so the refresh ends after saving the token
        // locally.
        if(UserService.getNewUser(getApplicationContext()) == null){
            return;
        }else{
            NewUser newUser = UserService.getNewUser(getApplicationContext());
            if(newUser == null) return;
            Call<JsonArray> call;
            Map<String, RequestBody> mapReq = new HashMap<>();
            // Each field becomes a plain-text request body. They are passed to updateToken in the
            // order id, platform, token, type, which differs from the order they are built here.
            RequestBody id  = RequestBody.create(MediaType.parse("text/plain"), newUser.getId());
            RequestBody tok = RequestBody.create(MediaType.parse("text/plain"), token);
            RequestBody pl = RequestBody.create(MediaType.parse("text/plain"), "android");
            RequestBody newUserType = RequestBody.create(MediaType.parse("text/plain"), "1");

            RestClient rc= new RestClient();

            call = rc.getApiService().updateToken(id, pl, tok, newUserType);
            // enqueue returns at once, and both callbacks only log, so a failed update is not
            // retried here.
            call.enqueue(new Callback<JsonArray>() {
                @Override
                public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                    if (response != null) {
                        Log.e("onFailure", response.toString());
                    }
                }
                @Override
                public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable throwable) {
                    Log.e("onFailure", throwable.toString());
                }
            });
        }

    }
}
