/*
 * Registers a new account from a form. The terms checkbox must be toggled on and the email and
 * password must each match their confirmation before a request is sent. The checkbox state lives
 * in checked_terms, which the click listener set in onResume toggles and the sign-up click reads.
 * A successful response is parsed into a user and a config, both stored through UserService, and
 * then the banners screen opens and this one finishes.
 */
package com.quamefen.quamefen.Presentation.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ConfigResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.UserSignUp;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity {
    private EditText et_email, et_email_confirm, et_password, et_confirm_password,
            et_name, et_last_name, et_country, et_zip_code;
    private FrameLayout check_layout;
    private Button bt_sign_up;
    private Spinner spinner_provinces;
    private View iv_province;
    private TextView back_tv, terms_tv;
    private LinearLayout terms_layout;
    private ImageView iv_bg_checked;

    /**
     * Sent as the province string, so the default 1 becomes "1".
     */
    int provinceSelected = 1;
    /**
     * Starts unchecked, so the first sign-up tap shows the accept-terms alert until the box is
     * toggled.
     */
    private boolean checked_terms = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        et_email = (EditText) findViewById(R.id.et_email);
        et_email_confirm = (EditText) findViewById(R.id.et_email_confirm);
        et_password = (EditText) findViewById(R.id.et_password);
        et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
        et_name = (EditText) findViewById(R.id.et_name);
        et_last_name = (EditText) findViewById(R.id.et_last_name);
        et_country = (EditText) findViewById(R.id.et_country);
        et_zip_code = (EditText) findViewById(R.id.et_zip_code);
        check_layout = (FrameLayout) findViewById(R.id.check_layout);
        iv_bg_checked = (ImageView) findViewById(R.id.iv_bg_checked);
        terms_tv = (TextView) findViewById(R.id.terms_tv);
        back_tv = (TextView) findViewById(R.id.back_tv);
        back_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        bt_sign_up = (Button) findViewById(R.id.bt_sign_up);
        bt_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: terms, then email match, then password match. Only the
                // first failing one is reported.
                if (!checked_terms) {
                    showAlertDialog(getResources().getString(R.string.acepta_terminos));
                } else {
                    // Values are read exactly as typed. Each confirmation must match its field
                    // before a request is sent.
                    String email = et_email.getText().toString();
                    String email_confirm = et_email_confirm.getText().toString();
                    String password = et_password.getText().toString();
                    String password_confirm = et_confirm_password.getText().toString();
                    String name = et_name.getText().toString();
                    String last_name = et_last_name.getText().toString();
                    String country = et_country.getText().toString();
                    String zip_code = et_zip_code.getText().toString();
                    // String concatenation turns the int into text, e.g. 1 becomes "1".
                    String province = provinceSelected + "";
                    // equals compares the exact typed text, so a case difference or extra space
                    // counts as a mismatch.
                    if (!email.equals(email_confirm)) {
                        showAlertDialog(getResources().getString(R.string.emailsNotMatch));
                    } else if (!password.equals(password_confirm)) {
                        showAlertDialog(getResources().getString(R.string.passwordsNotMatch));
                    } else {
                        UserSignUp user = new UserSignUp(email, password, name, last_name, country, zip_code, email_confirm, password_confirm, province);
                        signUp(user);
                    }
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // These listeners are set again on each resume. setOnClickListener replaces the previous
        // listener, so taps are not handled twice.
        check_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checked_terms) {
                    checked_terms = false;
                    // A null background shows the unchecked state and the point_over_bg drawable
                    // shows the checked one. The drawable always mirrors checked_terms.
                    iv_bg_checked.setBackground(null);
                } else {
                    checked_terms = true;
                    iv_bg_checked.setBackground(getResources().getDrawable(R.drawable.point_over_bg));
                }

            }
        });

        terms_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the web page to whatever app handles the URI, such as a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacidad"));
                startActivity(intent);
            }
        });
    }


    /**
     * Shows progress and calls register with separate parameters taken from the UserSignUp,
     * followed by the fixed values "android", an empty string, the device language code and 1.
     */
    private void signUp(UserSignUp user) {
        showProgress();
        new RestClient().getApiService().register(user.getEmail(), user.getPassword(), user.getName(), user.getLastName(),
                user.getMunicipio(), "android", "", Locale.getDefault().getLanguage(), 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() != null) {
                    String respuesta = response.body().toString();
                    Type metodo = new TypeToken<NewUser>() {
                    }.getType();
                    // The body is parsed as NewUser here and again as ConfigResponse below.
                    // Nothing is stored if Gson yields no user.
                    NewUser newUser = new Gson().fromJson(respuesta, metodo);
                    if (newUser != null) {
                        UserService.setNewUser(RegisterActivity.this, newUser);
                        UserService.setConfig(RegisterActivity.this, new Gson().fromJson(respuesta, ConfigResponse.class).getConfig());
                        goToBanners();
                    }
                } else {
                    // Retrofit gives a null body for a non-success status, so the error body is
                    // passed to parseErrorMessage.
                    parseErrorMessage(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Transport failures show the throwable's text in an alert and log it.
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }


    public void goToBanners() {
        startActivity(new Intent(this, BannerActivity.class));
        // Finishing removes the registration screen from the back stack once the user is stored.
        finish();
    }


}
