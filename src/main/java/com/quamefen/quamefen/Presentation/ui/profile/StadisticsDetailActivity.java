/*
 * Shows one user's statistics for a single sport and opens the route behind a tapped row. The
 * sport code comes from the intent, and the user is either the friend passed in the intent or,
 * without one, the signed-in user. onCreate resolves the user id and loads the list, and onResume
 * loads it again whenever the "routeEdited" preference is set. Loaded rows go into a
 * UserStadisticsDetailAdapter; tapping one fetches that route's detail and shows the first Ruta in
 * a RouteFragment.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment_;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StadisticsDetailActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Sport code from the intent, defaulting to 0, sent to the API as a string.
     */
    private int optionSelected;
    private NewUser friend;
    /**
     * Image value handed through unchanged to each adapter.
     */
    private String image;
    /**
     * Id whose statistics are requested: the friend's if one was passed, else the signed-in
     * user's.
     */
    private String userId;
    private ArrayList<UserStadistics.Stadistics> stadistics;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView rv_values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stadistics_detail);

        optionSelected = getIntent().getIntExtra("optionSelected",0);
        friend = (NewUser) getIntent().getSerializableExtra("friend");
        image = (String) getIntent().getSerializableExtra("image");

        toolbar = findViewById(R.id.toolbar);
        ImageView location_filter_iv = findViewById(R.id.location_filter_iv);
        ImageView friends_filter_iv = findViewById(R.id.friends_filter_iv);
        ImageView sos_iv = findViewById(R.id.sos_iv);

        setSupportActionBar(toolbar);
        // Shows the custom toolbar layout; its three icons are hidden below because this screen
        // has no use for them.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        location_filter_iv.setVisibility(View.GONE);
        friends_filter_iv.setVisibility(View.GONE);
        sos_iv.setVisibility(View.GONE);

        if (friend == null) {
            NewUser user = UserService.getNewUser(StadisticsDetailActivity.this);
            userId = user.getId();
        } else {
            userId = friend.getId();
        }

        rv_values = findViewById(R.id.rv_values);

        getStadisticsBySport();

    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag is reset before reloading, so each edit causes only one reload.
        if(pref.getBoolean("routeEdited", false))
        {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("routeEdited", false);
            edit.commit();
            getStadisticsBySport();
        }
    }

    public void getStadisticsBySport() {


        showProgress();

        // E.g. optionSelected 3 becomes "3".
        String sport = optionSelected+"";

        int idType = 1;


        // Language and idType are fixed for this request rather than taken from the device.
        String lang = "es";
        Call<JsonArray> call = new RestClient().getApiService().getUserStadisticsBySport(lang, userId, sport, idType);

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if(response.body()==null) {
                    // Without a body, the error body is handed to parseErrorMessage.
                    parseErrorMessage(response.errorBody());
                }
                else
                {
                    String result = response.body().toString();
                    Type listType = new TypeToken<List<UserStadistics.Stadistics>>(){}.getType();
                    ArrayList<UserStadistics.Stadistics> responseList = new Gson().fromJson(result, listType);
                    // An empty result keeps whatever list was already shown, and the list its rows'
                    // taps read.
                    if (responseList.size()>0) {
                        stadistics = responseList;
                        // Cleared so refreshData builds an adapter on the new list; notifying the
                        // old adapter would leave it on the previous list.
                        mAdapter = null;
                        refreshData();
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlertDialog(t.toString());
            }
        });

    }


    public void refreshData() {
        if(rv_values==null)return;

        if (mAdapter == null) {

            GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(mLayoutManager);

            mAdapter = new UserStadisticsDetailAdapter(this, stadistics, image, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // Reads the stadistics field as it is at tap time, so it matches the adapter
                    // built in this call.
                    if (stadistics.get(position) != null)
                    {
                        getRouteDetail(stadistics.get(position).getIdruta(),stadistics.get(position).getIdclon());
                    }

                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {

            mAdapter.notifyDataSetChanged();
        }
    }

    public void getRouteDetail(String idRoute, String idClon) {

        NewUser newUser = UserService.getNewUser(StadisticsDetailActivity.this);

        // An empty or null clon becomes 1, otherwise it is parsed, e.g. "2" gives 2.
        int clon = (idClon == null || idClon.equals("")) ? 1: Integer.valueOf(idClon);
        // The route is requested with the signed-in user's id, even when a friend's statistics are
        // shown.
        Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(idRoute, newUser.getId(), clon);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                // Each exit path dismisses the progress shown before the request.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }

                String result = response.body().toString();
                Type listType = new TypeToken<List<Ruta>>(){}.getType();
                ArrayList<Ruta> responseList = new Gson().fromJson(result, listType);

                if (responseList == null || responseList.isEmpty()) {
                    dismissProgress();
                    return;
                }

                Bundle bundle = new Bundle();

                // Only the first route of the response is shown.
                Ruta r = responseList.get(0);

                bundle.putSerializable("route", r);


                RouteFragment fragment = RouteFragment_.builder().build();
                fragment.setArguments(bundle);

                // The fragment is shown before the progress is dismissed, so the spinner covers
                // the switch.
                addDetailFragment(fragment);
                dismissProgress();


            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

}
