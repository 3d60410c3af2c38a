/*
 * Base activity that gives its subclasses shared screen helpers. showProgress stores the flip
 * dialog in a field so that dismissProgress can close it later. updateLatLong fills a cached
 * location asynchronously, and getLastLatLong reads it, with a fixed fallback until the first fix
 * arrives. Fragments are stacked into R.id.host_fragment on the back stack, and onBackPressed and
 * onSupportNavigateUp pop that stack rather than leave the screen. requestSimpleLocationPermission
 * asks for location access, and onRequestPermissionsResult turns a refusal into a dialog that can
 * open the app's system settings.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;
import com.taishi.flipprogressdialog.FlipProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {


    private ProgressDialog progressDialog;
    /**
     * Holds the dialog opened by the latest showProgress call; each call replaces it, so
     * dismissProgress can only close the most recent one.
     */
    private FlipProgressDialog fpd;
    /**
     * Last fix written by the updateLatLong callback; stays null until a non-null location
     * arrives.
     */
    private LatLong lastLatLong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void showAlertDialog(String s){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.app_name);
        builder.setMessage(s);
        // The listener does nothing, so pressing the button just closes the dialog, as alert
        // dialog buttons do by default.
        builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showProgress() {
        List<Integer> imageList = new ArrayList<>();
        imageList.add(R.drawable.logo_loading);

        // A fresh dialog is built on every call, so two calls without a dismiss in between leave
        // the first dialog showing with no field pointing at it.
        fpd = new FlipProgressDialog();
        fpd.setImageList(imageList);
        fpd.setCanceledOnTouchOutside(true);
        fpd.setDimAmount(0.5f);
        fpd.setBackgroundColor(getResources().getColor(R.color.color_bg)); //change background color
        fpd.setBackgroundAlpha(1);
        fpd.setBorderStroke(0); // don't draw border
        fpd.setBorderColor(Color.WHITE);
        fpd.setCornerRadius(16);
        fpd.setImageSize(200);
        fpd.setImageMargin(10);
        fpd.setOrientation("rotationY");
        fpd.setDuration(1200);
        fpd.setStartAngle(0.0f);
        fpd.setEndAngle(180.0f);
        fpd.setMinAlpha(0.0f);
        fpd.setMaxAlpha(1.0f);

        try {
            // Shown through the framework fragment manager; any exception from show is caught and
            // ignored, so in that case no dialog appears and the caller carries on.
            fpd.show(getFragmentManager(),"");
        } catch (Exception e){

        }
    }

    public void dismissProgress() {
        try {
            // If showProgress never ran, fpd is null and the resulting exception is swallowed
            // here, so calling this first has no effect.
            fpd.dismiss();
        } catch (Exception e){

        }
    }

    public void parseErrorMessage(ResponseBody errorResponse){
        try {
            // string() reads the whole body at once; an OkHttp body can be read only once, so the
            // caller must not have consumed it already.
            String bodyString = errorResponse.string();
            JSONObject jObjError = new JSONObject(bodyString);
            // The body must be a JSON object with a "message" string, e.g. {"message":"Invalid
            // user"} shows a toast reading Invalid user; a missing key or a non-JSON body throws
            // JSONException, which is only printed, and no toast appears.
            Toast.makeText(this, jObjError.getString("message"), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }


    public LatLong getLastLatLong() {
        // Until updateLatLong has delivered a fix, callers get the fixed point from MyConfig
        // rather than null.
        if(lastLatLong == null){
            return MyConfig.getCenterMallorca();
        }
        return lastLatLong;
    }

    public void updateLatLong() {
        // Either location permission is enough; with neither granted the method returns silently
        // and lastLatLong keeps its old value.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            String latitud = ""+location.getLatitude();
                            String longitud = ""+location.getLongitude();
                            lastLatLong = new LatLong(location.getLatitude(), location.getLongitude(), location.getAltitude());
                        }
                    }
                });
    }

    /**
     * Adds the fragment on top of whatever is in host_fragment rather than replacing it, and
     * records it on the back stack so Back removes it; the commit runs asynchronously. On
     * MainActivity it also hides the bottom navigation and tints the toolbar.
     */
    public void addDetailFragment(Fragment fragment){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.host_fragment, fragment);
        ft.addToBackStack(null);
        ft.commit();
        if(this instanceof MainActivity) {
            ((MainActivity)this).showBottomNavView(false);
            ((MainActivity)this).tintToolbar();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // With fragments stacked, Up pops the top one through onBackPressed; on an empty stack it
        // closes the activity. Returning true marks Up as handled.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            onBackPressed();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back only pops stacked fragments; with an empty back stack the press is ignored, so Back
        // never finishes the activity by itself.
        if( getSupportFragmentManager().getBackStackEntryCount() > 0){
            super.onBackPressed();
        }
    }


    /**
     * Same steps as addDetailFragment: add on top of host_fragment, push onto the back stack, and
     * adjust MainActivity's bottom bar and toolbar.
     */
    public void addFragment(Fragment fragment) {
        FragmentManager fm= getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.host_fragment, fragment);
        ft.addToBackStack(null);
        ft.commit();
        if(this instanceof MainActivity) {
            ((MainActivity)this).showBottomNavView(false);
            ((MainActivity)this).tintToolbar();
        }
    }



    private static final int LOCATION_REQUEST_CODE = 54321;
    private static final int PERMISSIONS_REQUEST_CODE = 4321;
    public void requestSimpleLocationPermission(boolean intentMap) {
        // Fine and coarse access are requested together under LOCATION_REQUEST_CODE, so the answer
        // arrives in onRequestPermissionsResult below in that order.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                // grantResults follows the request order, so index 0 is fine and index 1 is coarse
                // location, and either one granted counts as success. An empty array skips both
                // checks.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showBackgroundPermissionMessage();
                    return;
                }
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showBackgroundPermissionMessage();
                    return;
                }
                // falls through to the denied check
            case PERMISSIONS_REQUEST_CODE:
                // Reached directly for PERMISSIONS_REQUEST_CODE, or by falling through from a
                // location request where neither entry was granted. In the fall-through case index
                // 0 is already known to be denied or absent, so the dialog always follows; e.g.
                // fine denied and coarse denied lead here and show it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                new android.app.AlertDialog.Builder(this, R.style.AlertDialogCustom)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(R.string.permiso_ubicacion_cancelado)
                        .setPositiveButton(R.string.ir_ajustes, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's system details screen, identified by a package:
                                // URI, where the user can grant the permission by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.ahora_no, new DialogInterface.OnClickListener() {
                            // The negative button only closes the dialog.
                            @Override public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                return;
        }
    }

    private void showBackgroundPermissionMessage() {
    }
}
