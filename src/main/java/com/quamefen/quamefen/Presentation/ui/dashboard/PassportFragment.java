/*
 * Shows the user's passport state and lets the user activate a passport by sending a code to the
 * server. onCreateView reads the stored user and shows either the active panel, with expiry date
 * and code, or the inactive panel, with the code field. The send button calls sendCode, which
 * posts the user id and typed code; a response carrying a date fills in the active panel, saves
 * the updated user and switches panels. The user loaded in onCreateView is shared with sendCode
 * and must be loaded before the button can be pressed.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ActivePassportResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PassportFragment extends BaseFragment{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private LinearLayout active_ll;
    private LinearLayout inactive_ll;
    private TextView welcome_tv;
    private TextView passport_tv;
    private TextView date_tv;
    private TextView code_tv;
    private TextView title_tv;
    private TextView send_tv;
    private EditText code_et;
    private ImageView passport_iv;
    private NewUser user;

    /**
     * Stores both strings in the argument bundle so they survive re-creation; onCreate reads them
     * back.
     */
    public static PassportFragment newInstance(String param1, String param2) {
        PassportFragment fragment = new PassportFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reloaded each time the view is created, so the panels reflect the latest saved passport
        // state.
        user = UserService.getNewUser(getActivity());
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_passport, container, false);
        active_ll = v.findViewById(R.id.active_ll);
        inactive_ll = v.findViewById(R.id.inactive_ll);
        welcome_tv = v.findViewById(R.id.welcome_tv);
        passport_tv = v.findViewById(R.id.passport_tv);
        date_tv = v.findViewById(R.id.date_tv);
        code_tv = v.findViewById(R.id.code_tv);
        title_tv = v.findViewById(R.id.title_tv);
        send_tv = v.findViewById(R.id.send_tv);
        code_et = v.findViewById(R.id.code_et);
        passport_iv = v.findViewById(R.id.passport_iv);
        // The active panel needs both the active flag and a finish date; an active user without a
        // date sees the inactive panel.
        if (user.isPassportActive() && user.getPassportDateFinish() != null) {
            inactive_ll.setVisibility(View.GONE);
            active_ll.setVisibility(View.VISIBLE);
            String s = getActivity().getResources().getString(R.string.passport_date);
            date_tv.setText(s + " " + user.getPassportDateFinish());
            // Without a stored code, the code view keeps whatever text the layout gives it.
            if ( user.getPassportCode() != null)
                code_tv.setText(user.getPassportCode());
        } else {
            active_ll.setVisibility(View.GONE);
            inactive_ll.setVisibility(View.VISIBLE);
        }

        send_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });

        return v;
    }

    /**
     * Four plain-text parts are sent in the order activePassport takes them: the typed code, the
     * user id, then the fixed values "es" and "1". An empty code field is sent as an empty part.
     */
    public void sendCode() {
        String user_id = user.getId();
        String passport_code = code_et.getText().toString();
        RequestBody bodyType = RequestBody.create(MediaType.parse("text/plain"), user_id);
        RequestBody bodyMsgId = RequestBody.create(MediaType.parse("text/plain"), passport_code);
        RequestBody bodyMsgType= RequestBody.create(MediaType.parse("text/plain"), "es");
        RequestBody bodyPage = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(1));

        // Both callbacks call dismissProgress, so every outcome, success or failure, hides the
        // progress again.
        showProgress();
        new RestClient().getApiService().activePassport(bodyMsgId, bodyType, bodyMsgType, bodyPage).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("onResponse", response.toString());
                dismissProgress();
                // Returns once the fragment is detached, before any resources or views are
                // touched; the progress is already dismissed by then.
                if (getActivity() == null) return;
                if (response.body() != null) {
                    // The JSON body is turned back into text and parsed into
                    // ActivePassportResponse by Gson, so its field names must match that class.
                    String json = response.body().toString();
                    Gson gson = new Gson();
                    Type type = new TypeToken<ActivePassportResponse>(){}.getType();
                    ActivePassportResponse obj = gson.fromJson(json, type);
                    if (obj != null) {
                        // A date marks success: the panels switch, and the user is updated in
                        // memory and saved with UserService, so the next onCreateView shows the
                        // active panel.
                        if (obj.getDate() != null) {
                            String s = getActivity().getResources().getString(R.string.passport_date);
                            date_tv.setText(s + " " + obj.getDate());
                            code_tv.setText(obj.getPassportCode());
                            user.setPassportActive(true);
                            user.setPassportDateFinish(obj.getDate());
                            user.setPassportCode(obj.getPassportCode());
                            UserService.setNewUser(getActivity(), user);
                            active_ll.setVisibility(View.VISIBLE);
                            inactive_ll.setVisibility(View.GONE);
                        }
                        // Message and error are checked independently, so a response carrying both
                        // shows two toasts.
                        if (obj.getMessage() != null)
                            Toast.makeText(getActivity(), obj.getMessage(), Toast.LENGTH_SHORT).show();
                        if (obj.getError() != null)
                            Toast.makeText(getActivity(), obj.getError(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Retrofit leaves the body null for a non-success status; the error body is
                    // parsed with the same class and only its error text is shown.
                    String message;
                    try {
                        message = response.errorBody().string();
                        Gson gson = new Gson();
                        Type type = new TypeToken<ActivePassportResponse>(){}.getType();
                        ActivePassportResponse obj = gson.fromJson(message, type);
                        if (obj != null && obj.getError() != null)
                            Toast.makeText(getActivity(), obj.getError(), Toast.LENGTH_SHORT).show();
                    } catch (IOException | JsonSyntaxException e) {
                        // A failure to read or parse the error body is only logged; no message is
                        // shown.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or conversion failure only logs and hides the progress; the user sees
                // no message.
                Log.e("onFailure", t.toString());
                dismissProgress();
            }
        });
    }

}
