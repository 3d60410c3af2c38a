/*
 * Signs a user in either with email and password or with a Facebook access token. Both paths post
 * a JSON body to the REST API. When the response parses to a user, the code stores that user, the
 * login kind and the config through UserService, then opens BannerActivity and finishes. Facebook
 * results reach the login button callback through callbackManager, fed from onActivityResult. A
 * new token seen by the token tracker, or a token already present in onStart, starts fbLogin
 * unless a user is stored. The tracker is started in onStart and stopped in onDestroy.
 */
package com.quamefen.quamefen.Presentation.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ConfigResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import io.victoralbertos.jolyglot.GsonSpeaker;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Locale;

import org.fuckboilerplate.rx_social_connect.RxSocialConnect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    /**
     * Receives Facebook login results only through the onActivityResult forwarding below; without
     * it the callback registered on loginButton never runs.
     */
    private CallbackManager callbackManager;
    /**
     * Created in onCreate, started in every onStart and stopped in onDestroy, so it only reacts to
     * token changes while the activity exists.
     */
    private AccessTokenTracker accessTokenTracker;
    protected EditText et_email, et_password;
    protected Button bt_login, bt_sign_up, bt_recover_password;
    protected RelativeLayout vg_root;
    protected LoginButton loginButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        vg_root = findViewById(R.id.vg_root);
        bt_sign_up = findViewById(R.id.bt_sign_up);
        bt_recover_password = findViewById(R.id.bt_recover_password);
        bt_login = findViewById(R.id.bt_login);
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.login_button);
        // The token obtained by the button carries the email and public_profile read permissions
        // requested here.
        loginButton.setReadPermissions(Arrays.asList("email", "public_profile"));

        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        // These callbacks only log. The server login is driven by the token tracker and by
        // onStart, not by onSuccess.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("facebookToken", "success");
            }

            @Override
            public void onCancel() {
                Log.d("facebookToken", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("facebookToken", exception.toString());
            }
        });

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // The current token is null after a Facebook logout
                if (currentAccessToken == null) {
                    return;
                }
                String token = currentAccessToken.getToken();
                // A server login is requested only when no user is stored yet, so an existing
                // stored user does not trigger a second request on a token refresh.
                NewUser user = UserService.getNewUser(LoginActivity.this);
                if (user == null) {
                    fbLogin(token);
                }

                Log.d("facebookToken 2", "changed");

            }
        };

        // Moving focus to the root view keeps the email field from starting focused when the
        // screen opens.
        vg_root.requestFocus();
        et_email.clearFocus();


        // Registers RxSocialConnect with the application and a Gson-based serializer, then
        // subscribes to closeConnections without using its result.
        RxSocialConnect.register(getApplication(), "YOUR_ENCRYPTION_KEY")
                .using(new GsonSpeaker());
        RxSocialConnect.closeConnections().subscribe();


        bt_login.setOnClickListener(v -> login());
        bt_recover_password.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, RecoverPasswordActivity.class)));
        bt_sign_up.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding comes first so the FacebookCallback above receives the login button's
        // outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the tracker prevents fbLogin from being called after the activity is gone.
        accessTokenTracker.stopTracking();
    }


    /**
     * Reads both fields exactly as typed and adds clon 1 and the device language code, e.g. "en".
     * A progress indicator is shown until either callback dismisses it.
     */
    public void login() {
        String email = et_email.getEditableText().toString();
        String password = et_password.getEditableText().toString();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("email", email);
        jsonObj.addProperty("password", password);
        jsonObj.addProperty("clon", 1);
        jsonObj.addProperty("lang", Locale.getDefault().getLanguage());
        showProgress();
        new RestClient().getApiService().login(jsonObj).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // Retrofit leaves the body null for a non-success status, so that case goes to
                // parseErrorMessage with the error body.
                if (response.body() != null) {
                    String respuesta = response.body().toString();
                    Type metodo = new TypeToken<NewUser>() {
                    }.getType();
                    // The same body text is parsed twice: once as NewUser here and once as
                    // ConfigResponse below for its config.
                    NewUser newUser = new Gson().fromJson(respuesta, metodo);
                    // If Gson yields no user, nothing is stored and the screen stays open with
                    // progress already dismissed.
                    if (newUser != null) {
                        UserService.setNewUser(LoginActivity.this, newUser);
                        // False marks a password login, which lets onStart skip to banners later
                        // even when no Facebook token exists.
                        UserService.setLoggedWithFacebook(LoginActivity.this, false);
                        UserService.setConfig(LoginActivity.this, new Gson().fromJson(respuesta, ConfigResponse.class).getConfig());
                        goToBanners();
                    }
                } else {
                    parseErrorMessage(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures, such as no connection, show the throwable's text in an
                // alert.
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }


    /**
     * Follows the same flow as login, but sends the Facebook token with apiVersion 2.5 instead of
     * credentials and records the login as a Facebook one.
     */
    public void fbLogin(String token) {
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("token", token);
        jsonObj.addProperty("clon", 1);
        jsonObj.addProperty("apiVersion", 2.5);
        jsonObj.addProperty("lang", Locale.getDefault().getLanguage());
        showProgress();
        new RestClient().getApiService().fbLogin(jsonObj).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() != null) {
                    String respuesta = response.body().toString();
                    Type metodo = new TypeToken<NewUser>() {
                    }.getType();
                    NewUser newUser = new Gson().fromJson(respuesta, metodo);
                    if (newUser != null) {
                        UserService.setNewUser(LoginActivity.this, newUser);
                        // True means that, once the Facebook token is gone, onStart no longer
                        // skips to banners on the stored user alone.
                        UserService.setLoggedWithFacebook(LoginActivity.this, true);
                        UserService.setConfig(LoginActivity.this, new Gson().fromJson(respuesta, ConfigResponse.class).getConfig());
                        goToBanners();
                    }
                } else {
                    parseErrorMessage(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();


        // Tracking starts before the current token is checked, so later token changes also reach
        // the tracker.
        accessTokenTracker.startTracking();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Token present and a stored user with an id: go to banners. Token present but no such
        // user: log in with the token. No token and the last login was not Facebook: go to banners
        // if a user with an id is stored. Otherwise the screen stays.
        if (accessToken != null) {
            NewUser user = UserService.getNewUser(LoginActivity.this);
            if (user != null && user.getId() != null) {
                goToBanners();
            } else {
                String token = accessToken.getToken();
                fbLogin(token);
                Log.d("facebookToken", "current token found");
            }
        } else if (!UserService.getLoggedWithFacebook(LoginActivity.this)) {
            NewUser user = UserService.getNewUser(LoginActivity.this);
            if (user != null && user.getId() != null) {
                goToBanners();
            }
        }
    }


    public void goToBanners() {
        startActivity(new Intent(this, BannerActivity.class));
        // Finishing removes the login screen from the back stack, so back from the banners does
        // not return here.
        finish();
    }

}
