/*
 * Fragment counterpart of BaseActivity's helpers that works through the host activity, so each
 * helper needs the fragment to be attached. It also offers score colors, a back hook and an
 * analytics screen-name hook that subclasses override. The white color is not set here;
 * BaseFragment_ fills it in during onCreate.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;
import com.taishi.flipprogressdialog.FlipProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {


    private ProgressDialog progressDialog;
    /**
     * Holds the latest dialog from showProgress; each call replaces it.
     */
    private FlipProgressDialog fpd;


    public void showAlert(String s){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(s);
        // A null listener still shows the button, and pressing it just closes the dialog.
        builder.setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showProgress() {
        List<Integer> imageList = new ArrayList<>();
        imageList.add(R.drawable.logo_loading);

        fpd = new FlipProgressDialog();
        fpd.setImageList(imageList);
        fpd.setCanceledOnTouchOutside(true);
        fpd.setDimAmount(0.5f);
        fpd.setBackgroundColor(getActivity().getResources().getColor(R.color.color_bg)); //change background color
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
            // Shown through the activity's framework fragment manager; exceptions from show are
            // caught and ignored.
            fpd.show(getActivity().getFragmentManager(),"");
        } catch (Exception e){

        }
    }

    public void dismissProgress() {
        try {
            // Before any showProgress call fpd is null, and the resulting exception is swallowed.
            fpd.dismiss();
        } catch (Exception e){

        }
    }

    public void parseErrorMessage(ResponseBody errorResponse){
        try {
            String bodyString = errorResponse.string();
            JSONObject jObjError = new JSONObject(bodyString);
            // Same contract as BaseActivity.parseErrorMessage: the body is read once and must be a
            // JSON object with a "message" string, otherwise the error is only printed.
            Toast.makeText(getActivity(), jObjError.getString("message"), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Filled in by BaseFragment_.init_ during onCreate; until then it holds the int default 0.
     */
    @ColorInt
    protected int white;


    protected int colorScoreUnselected() {
        return white;
    }

    protected int colorScoreSelected() {
        // Returns the theme's colorPrimary if the theme defines it, else the colorPrimaryDefault
        // resource.
        return BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
    }

    /**
     * Adds on top of the activity's host_fragment container with a back-stack entry, like
     * BaseActivity.addDetailFragment, and adjusts MainActivity's bottom bar and toolbar.
     */
    public void addDetailFragment(Fragment fragment){
        FragmentManager fm= getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.host_fragment, fragment);
        ft.addToBackStack(null);
        ft.commit();
        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showBottomNavView(false);
            ((MainActivity)getActivity()).tintToolbar();
        }
    }

    /**
     * Back pressed on this fragment: true lets the host go back as usual, false means the fragment
     * handled it.
     */
    public boolean doBack() {
        return true;
    }

    /**
     * Screen name for analytics hits; null sends none.
     */
    protected String getScreenNameForGoogleAnalytics() {
        return null;
    }
    }
