/*
 * Lets the user pick a municipality by drilling down four levels in one RecyclerView: the top
 * ItemLocation entries, then a chosen entry's Ccaa list, that Ccaa's Provincia list and that
 * Provincia's Municipio list. The top-level list comes from the LocationsService cache, or from
 * the API when nothing is cached, and a fetched list is cached before it is shown. Each level's
 * tap handler stores the selection, sets mAdapter to null and calls the next refresh method, which
 * builds a new ItemLocationsAdapter because of that null. Saving the chosen municipality writes it
 * into the stored NewUser, sets the "userUpdated" preference and closes the screen.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ItemLocation;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProvinceSelectorActivity extends BaseActivity {

    /**
     * Adapter for the level currently shown. Null tells the next refresh method to build a new
     * adapter for its level; non-null makes it only notify the existing one.
     */
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    private RecyclerView rv_values;

    /**
     * Top-level list, null until the cache or the network supplies it.
     */
    ArrayList<ItemLocation> locations;
    private ItemLocation countrySelected;
    private ItemLocation.Ccaa ccaaSelected;
    private ItemLocation.Ccaa.Provincia provinceSelected;
    /**
     * Only munSelected is read when saving; the other selections just feed the next level's list.
     */
    private ItemLocation.Ccaa.Provincia.Municipio munSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_province_selector);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);


        rv_values= findViewById(R.id.rv_values);

        // The cache is checked first, so the network request is made only when no list has been
        // stored yet.
        locations = LocationsService.getAllLocations(ProvinceSelectorActivity.this);
        if(locations == null) {
            getLocations();
        }else {
            refreshLocations();
        }
    }


    public void getLocations() {
        String lang = Locale.getDefault().getLanguage();
        // The request carries the device's language code and the value from MyConfig.getClon().
        Call<JsonArray> call = new RestClient().getApiService().getAllMunicipios(lang, MyConfig.getClon());
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                // A missing body only shows the connection error; nothing is retried and the list
                // stays empty.
                if(response.body()==null) {

                    showAlertDialog(getResources().getString(R.string.errorConexion));
                }
                else
                {
                    String result = response.body().toString();
                    Type listType = new TypeToken<List<ItemLocation>>(){}.getType();
                    ArrayList<ItemLocation> responseList = new Gson().fromJson(result, listType);
                    // A null or empty parse leaves locations null, caches nothing and shows
                    // nothing.
                    if (responseList != null && responseList.size()>0) {
                        // Cached before display, so the next time this screen opens it skips the
                        // request.
                        LocationsService.setAllLocations(ProvinceSelectorActivity.this, responseList);
                        locations = responseList;
                        refreshLocations();
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void refreshLocations() {
        if(rv_values==null)return;

        // A second call while the top-level adapter exists only refreshes the rows it already has.
        if (mAdapter == null) {

            // One column, so the grid behaves as a vertical list.
            mLayoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(mLayoutManager);
            // The three null arguments stand for the Ccaa, Provincia and Municipio lists, which
            // are not in use at this level.
            mAdapter = new ItemLocationsAdapter(this, true,locations ,null,null, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    countrySelected = locations.get(position);
                    // Cleared before refreshCcaas so that its null check builds a fresh adapter
                    // instead of notifying this one.
                    mAdapter = null;
                    refreshCcaas(countrySelected.getCcaa());
                    String msg = getResources().getString(R.string.paisSeleccionado) + " " +countrySelected.getNombre();
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    public void refreshCcaas(ArrayList<ItemLocation.Ccaa> ccaas) {


        if (mAdapter == null) {

            mLayoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new ItemLocationsAdapter(this, true, locations ,ccaas,null, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // Position indexes into the same ccaas list that was handed to this level's
                    // adapter.
                    ccaaSelected = ccaas.get(position);
                    mAdapter = null;
                    refreshProvincias(ccaaSelected.getProvincias());
                    String msg = getResources().getString(R.string.ccaaSeleccionada) + " " +ccaaSelected.getNombre();
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    public void refreshProvincias(ArrayList<ItemLocation.Ccaa.Provincia> provincias) {

        if (mAdapter == null) {

            mLayoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new ItemLocationsAdapter(this, true,locations ,null,provincias, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {



                    // Position indexes into the provincias list this adapter was built with.
                    provinceSelected = provincias.get(position);

                    String msg = getResources().getString(R.string.provinciaSeleccionada) + " " +provinceSelected.getNombre();

                    // Cleared for the same reason as at the other levels, so refreshMunicipios
                    // builds a new adapter.
                    mAdapter = null;
                    refreshMunicipios(provinceSelected.getMunicipios());
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    public void refreshMunicipios(ArrayList<ItemLocation.Ccaa.Provincia.Municipio> mun) {

        if (mAdapter == null) {

            mLayoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new ItemLocationsAdapter(this, true,locations ,null,null, mun, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {


                    munSelected = mun.get(position);
                    String msg = getResources().getString(R.string.municipioSeleccionado) + " " +munSelected.getNombre();
                    // A confirmation dialog naming the municipality. Only the positive button
                    // changes anything; dismissing it leaves the user on the municipality list.
                    new AlertDialog.Builder(ProvinceSelectorActivity.this,R.style.AlertDialogCustom)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(msg)
                            .setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })

                            .setPositiveButton(getResources().getString(R.string.guardar), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {


                                    // Read-modify-write on the stored user, so fields other than
                                    // the municipality id and name are kept.
                                    NewUser newUser = UserService.getNewUser(ProvinceSelectorActivity.this);
                                    newUser.setIdmunicipio(munSelected.getId());
                                    newUser.setNombremunicipio(munSelected.getNombre());
                                    UserService.setNewUser(ProvinceSelectorActivity.this,newUser);

                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ProvinceSelectorActivity.this);
                                    SharedPreferences.Editor edit = pref.edit();
                                    // commit writes synchronously, so the flag is stored before
                                    // finish() closes the screen.
                                    edit.putBoolean("userUpdated", true);
                                    edit.commit();

                                    finish();

                                }

                            }).show();
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Up closes the whole selector instead of going back one level.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
