/*
 * Application subclass that runs once per process. onCreate registers the activity-result,
 * image-picking and social-login libraries, keeps the application context in a static field, and
 * creates the analytics handles exposed through static getters. The preference helpers read that
 * static context, so they work only after onCreate has run; they share one cached
 * SharedPreferences and one cached Editor. getColor resolves a theme attribute and falls back to a
 * color resource.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.fuck_boilerplate.rx_paparazzo.internal.di.ApplicationComponent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.victoralbertos.jolyglot.GsonSpeaker;

import org.fuckboilerplate.rx_social_connect.RxSocialConnect;

import rx_activity_result.RxActivityResult;

public class BaseApp extends Application{

    public final static String THEME_DEFAULT = "themeDefault";
    public final static String THEME_LCW = "themeLCW";
    public final static String THEME_IRONMAN = "themeIronman";

    public final static String THEME_CURRENT = "AppliedTheme";

    /**
     * Static so any class can reach it through getTracker without an Application reference; null
     * until initGoogleAnalytics runs.
     */
    private static Tracker tracker;

    private static Context context;
    private static GoogleAnalytics analytics;
    private static FirebaseAnalytics firebaseAnalytics;


    private ApplicationComponent applicationComponent;


    @Override
        public void onCreate() {
            super.onCreate();
            RxActivityResult.register(this);
            // Must be set before any preference helper is called, because getApplicationPreference
            // builds its SharedPreferences from this context.
            context = getApplicationContext();
            initGoogleAnalytics();

            AppCare.YesSir.takeCareOn(this);

            RxPaparazzo.register(this);

            RxSocialConnect.register(this, "<RX_SOCIAL_CONNECT_KEY>").using(new GsonSpeaker());
        }

        private void initGoogleAnalytics() {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            analytics = GoogleAnalytics.getInstance(this);
            // The code names no tracking id.
            tracker = analytics.newTracker("");
        }

        public static Tracker getTracker() {
            return tracker;
        }

        public static FirebaseAnalytics getFirebaseAnalytics(){
            return firebaseAnalytics;
        }

        public ApplicationComponent getApplicationComponent() {
            return applicationComponent;
        }

        /**
         * resolveAttribute follows references (true), so an attribute that points at a color
         * resource yields the final color int in data. If the current theme does not define the
         * attribute, the color resource idDefault is returned instead; e.g.
         * BaseFragment.colorScoreSelected asks for colorPrimary with colorPrimaryDefault as the
         * fallback.
         */
        public static int getColor(Context context, int id, int idDefault) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            if(theme.resolveAttribute(id, typedValue, true)) {
                return typedValue.data;
            } else {
                return ContextCompat.getColor(context, idDefault);
            }
        }



    // Si el Editor == null, crea uno nuevo, sino, devuelve el existente
    private static SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * All callers share this single Editor, so pending edits made by one caller are written by
     * another caller's commit.
     */
    public static SharedPreferences.Editor getApplicationPreferenceEditor(){
        if(sharedPreferencesEditor == null){
            sharedPreferencesEditor = getApplicationPreference().edit() ;
        }
        return sharedPreferencesEditor;
    }
    // Si SharedPreferences == null, crea uno nuevo, sino, devuelve el existente
    private static SharedPreferences sharedPreferences;
    public static SharedPreferences getApplicationPreference(){
        if(sharedPreferences == null){
            sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences;
    }

    // Guarda un variable STRING en el almacen interno (Clave-Valor)
    public static void preferencePutString(String key, String value) {
        getApplicationPreferenceEditor().putString(key, value);
        // commit writes to disk synchronously on the calling thread, and its success flag is
        // ignored.
        getApplicationPreferenceEditor().commit();
    }

    // Recupera un STRING en el almacen interno (Clave-Valor)
    public static String preferenceGetString(String key, String defaultValue) {
        // Returns defaultValue when the key was never stored.
        return getApplicationPreference().getString(key, defaultValue);
    }

    }
