/*
 * Shows the user passed in the "user" intent extra (full name and photo) and lets the signed-in
 * user send that person a follow request. onCreate reads the extra into partner, fills the views
 * and wires tv_request to sendRequest. sendRequest posts both user ids to requestFollower and
 * shows the server's "Message" field or the failure text in a dialog.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDetailActivity extends BaseActivity {

    // MARK: - Attributes
    private ImageView iv_user;
    private Toolbar toolbar;
    private TextView tv_name;
    private TextView tv_request;
    /**
     * Null when the intent has no "user" extra; then the name and photo stay empty and sendRequest
     * returns at once.
     */
    private NewUser partner;

    // MARK: - Activity life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM swaps the default title for the custom_toolbar layout, and the
        // home-as-up arrow is answered by onSupportNavigateUp.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get partner
        partner = (NewUser) getIntent().getSerializableExtra("user");
        tv_name = findViewById(R.id.tv_name);
        tv_request = findViewById(R.id.tv_request);
        iv_user = findViewById(R.id.iv_user);
        tv_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });

        if (partner != null) {
            tv_name.setText(partner.getNombre() + " " + partner.getApellidos());
            // A photo is loaded only for a non-null, non-empty URL; otherwise iv_user keeps
            // whatever the layout gives it.
            if (partner.getImagen() != null && !partner.getImagen().equals("")) {
                Glide.with(this)
                        .load(partner.getImagen())
                        .into(iv_user);
            }
        }
    }

    // MARK: - ToolBar Actionbar
    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen and returns to the one that started it.
        finish();
        return true;
    }

    // MARK: - Methods
    public void sendRequest() {
        // Without the "user" extra there is no one to ask.
        if (partner == null) {
            return;
        }
        // The sender is the user stored by UserService, not anything taken from the intent.
        NewUser currentUser = UserService.getNewUser(this);
        // JSON object
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("userId", currentUser.getId());
            jsonObject.addProperty("partnerId", partner.getId());
            // Every request in this code sends the same constant "lang" and "clon" pair.
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("clon", 1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // show progress
        showProgress();

        // services connection
        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().requestFollower(jsonObject);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // An error status leaves body() null, so the error body goes to parseErrorMessage
                // instead.
                if (response.body() == null) {
                    dismissProgress();
                    parseErrorMessage(response.errorBody());
                } else {
                    // dismiss progress
                    dismissProgress();
                    try {
                        // The Gson JsonObject is turned into text and parsed again with org.json
                        // to read "Message"; if the key is missing, getString throws, the
                        // exception is only printed and no dialog appears.
                        String json = response.body().toString();
                        JSONObject jsonObject = null;

                        jsonObject = new JSONObject(json);
                        String Message = jsonObject.getString("Message");
                        showAlertDialog(Message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // dismiss progress
                dismissProgress();
                Log.e("onFailure", t.toString());
                // Transport or conversion failures show the raw throwable text to the user.
                showAlertDialog(t.toString());
            }
        });
    }
}
