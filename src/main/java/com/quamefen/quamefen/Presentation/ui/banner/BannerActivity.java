/*
 * Shows a banner screen at startup and then hands off to the dashboard. onCreate asks for location
 * permission if needed and sends the installed version name to getBanner. getBanner parses the
 * server reply into a Banner and passes it to showBanner. showBanner may show an update dialog,
 * loads the banner image, and makes the image open a link after posting a click event through
 * analyticsBanner. Both the close button and a null banner lead to goToDashboard, which finishes
 * this activity.
 */
package com.quamefen.quamefen.Presentation.ui.banner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Banner;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BannerActivity extends BaseActivity {

    protected ImageView iv_banner;
    private Button bt_close;
    protected ImageView bg_iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_banner);

        // Permission is requested only when neither fine nor coarse location is granted, so having
        // either one skips the request; the meaning of the true argument lives in the base-class
        // helper.
        if (
            ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            super.requestSimpleLocationPermission(true);
        }

        iv_banner = findViewById(R.id.iv_banner);
        bt_close = findViewById(R.id.bt_close);

        //BACKGROUND IMAGE
        bg_iv = findViewById(R.id.bg_iv);
        // The background follows a global config flag, not anything in the banner response.
        bg_iv.setVisibility(MyConfig.showBgImage() ? View.VISIBLE : View.GONE);

        // If the package lookup fails, no banner request is made and only the close button does
        // anything on this screen.
        try {
            String currentVErsion = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            getBanner(currentVErsion);
            Log.d("currentVErsion",currentVErsion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Close goes to the dashboard whether or not a banner was shown or is still loading.
        bt_close.setOnClickListener(view -> {
            goToDashboard();
        });
    }

    public void getBanner(String currentVersion) {
        showProgress();
        RestClient apiService =  new RestClient();
        Call<JsonObject> call = apiService.getApiService().getBanners("",1,"android",currentVersion);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // A present body is re-serialised and parsed into Banner; a null parse result
                // leaves the screen unchanged. A missing body means an error status, whose error
                // body the base class turns into a message.
                if (response.body() != null) {
                    String jsonResult = response.body().toString();

                    // Parse Model
                    Type type = new TypeToken<Banner>() {
                    }.getType();
                    Banner selection = new Gson().fromJson(jsonResult, type);

                    if (selection != null) {
                        showBanner(selection);
                    }
                } else {
                    parseErrorMessage(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure only an alert is shown, so the user continues with the
                // close button.
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * A null banner skips straight to the dashboard; otherwise the update prompt and the image are
     * handled independently, so both can appear together.
     */
    public void showBanner(Banner banner){

        if(banner == null){
            goToDashboard();
            return;
        }

        // A non-empty update URL shows a dialog whose Ok opens that URL externally; this activity
        // stays open behind it.
        if(banner.getUpdateUrl()!=null && !banner.getUpdateUrl().equals("")){
            new AlertDialog.Builder(BannerActivity.this, R.style.AlertDialogCustom)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(banner.getUpdateText())
                    .setPositiveButton("Ok", new
                        DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchWeb(banner.getUpdateUrl());
                        }
                    }).show();
        }

        // An empty image URL stops here, possibly after the update dialog is already up, so no
        // image or tap handler is set.
        if(banner.getUrlImage().isEmpty()) return;

        Glide.with(BannerActivity.this).load(banner.getUrlImage()).into(iv_banner);
        // The tap handler is attached only when a link exists; the analytics post is asynchronous,
        // so the browser opens without waiting for it.
        if (!TextUtils.isEmpty(banner.getUrl())){
            iv_banner.setOnClickListener(view -> {
                analyticsBanner(banner);
                launchWeb(banner.getUrl());
            });
        }
    }

    /**
     * Posts a banner-click event with the current user id and the banner id, leaving the other ids
     * empty and clon set to 1; both callbacks are empty, so any failure is silent.
     */
    public void analyticsBanner(Banner banner) {

        //Post params
        JsonObject params = new JsonObject();
        // UserService.getNewUser is dereferenced directly, so a user must already be stored when a
        // banner is tapped.
        params.addProperty("idUser",UserService.getNewUser(this).getId());
        params.addProperty("idpunto","");
        params.addProperty("idbanner",banner.getId());
        params.addProperty("idruta","");
        params.addProperty("idevento","");
        params.addProperty("idviaje","");
        params.addProperty("clon",1);

        RestClient apiService = new RestClient();
        Call<JsonObject> call = apiService.getApiService().analytics(params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * finish() removes this screen from the back stack, so Back from the dashboard does not return
     * to the banner.
     */
    public void goToDashboard() {
        Intent intent = new Intent(BannerActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A null or empty URL does nothing; any other value goes to the system as an ACTION_VIEW
     * intent.
     */
    private void launchWeb(String url) {
        if (TextUtils.isEmpty(url)) return;

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

}
