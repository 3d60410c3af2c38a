/*
 * Static feature flags and fixed settings read across the app, each method returning a constant.
 * getCenterMallorca supplies the fallback position that BaseActivity.getLastLatLong returns before
 * a real location fix is known.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import com.quamefen.quamefen.Domain.LatLong;

public class MyConfig {


    public static boolean showBgImage() {
        return false;
    }

    public static String getAppName() {
        return "Fit&Play";
    }

    public static int getClon() {
        return 1;
    }

    public static String getPackageName() {
        return "example.vendor.clientapp";
    }

    public static String getUrlClon() {
        return "https://www.clone-host.example";
    }


  public static boolean callQuiron() {
        return true;
    }

    //::::::::::::::::::::::::::::::
    // INICIO DE LA GESTION DE DATOS DE CONFIGURACION
    //::::::::::::::::::::::::::::::


    public static boolean showSosButton() {
        return true;
    }

    public static boolean showRentButton() {
        return false;
    }

    public static boolean showIbpButton() {
        return false;
    }

    public static boolean showFilterButton() {
        return true;
    }

    public static boolean hasAssistance() {
        return false;
    }

    public static boolean showSportsOptions() {
        return true;
    }

    public static LatLong getCenterMallorca() {
        // Built with the two-argument LatLong constructor, unlike the location fix in
        // BaseActivity, which also passes altitude.
        return new LatLong(39.661409, 2.985197);
    }



    public static boolean showFilterLocation() {
        return true;
    }

}
