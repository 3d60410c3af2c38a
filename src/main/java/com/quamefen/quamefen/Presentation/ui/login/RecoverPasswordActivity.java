/*
 * Asks the REST API to start password recovery for an entered email. The server's "message" field
 * is shown as a toast, HTTP errors go to parseErrorMessage, and transport failures show an alert.
 */
package com.quamefen.quamefen.Presentation.ui.login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecoverPasswordActivity extends BaseActivity {

    private EditText et_recover_password;
    private TextView back_tv;
    private Button bt_recover_password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);

        et_recover_password = (EditText) findViewById(R.id.et_recover_password);
        bt_recover_password = (Button) findViewById(R.id.bt_recover_password);
        back_tv = (TextView) findViewById(R.id.back_tv);

        // The back text simply finishes this screen.
        back_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        bt_recover_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is sent exactly as typed, with no format check, along with clon 1 and
                // the device language code.
                String email = et_recover_password.getText().toString();
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("email", email);
                jsonObj.addProperty("clon", 1);
                jsonObj.addProperty("lang", Locale.getDefault().getLanguage());
                showProgress();
                new RestClient().getApiService().recoverPassword(jsonObj).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        if (response.body() != null) {
                            // The Gson body is turned back into text so org.json can read its
                            // "message" string.
                            String message = response.body().toString();

                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                String message_str = jsonObject.getString("message");
                                Toast.makeText(RecoverPasswordActivity.this, message_str, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else {
                            // A non-success status leaves the body null, so the error body is
                            // handed to the BaseActivity parser.
                            parseErrorMessage(response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Progress is dismissed on both paths so the indicator never stays up
                        // after the call ends.
                        dismissProgress();
                        showAlertDialog(t.toString());
                        Log.e("onFailure", t.toString());
                    }
                });
            }
        });
    }


}
