/*
 * Robolectric tests that drive the account screens end to end against the server set up by
 * AppTestCase. Each test opens real activities with open, fills fields, clicks buttons, and then
 * checks the next started intent through target, the toast text, the user stored through
 * UserService, and rows in server.store(). The login, registerForm and recover helpers all start
 * from LoginActivity, so each flow also covers the button that leads to its screen. The @After
 * hook clears the Facebook token, so a token one test sets cannot log in the next test's
 * LoginActivity.
 */
package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.login.RecoverPasswordActivity;
import com.quamefen.quamefen.Presentation.ui.login.RegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, Facebook, register, recover the password, banner, log out; against the replacement backend. */
public class AccountJobsTest extends AppTestCase {

    @After
    public void noFacebookToken() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String target(Intent i) {
        // An explicit intent yields its class name; an implicit one yields its action and data
        // joined by a space, which is the form the banner tests compare against.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup runs the activity through create, start, resume and visible, so the layout and
        // listeners exist before a test clicks; a null intent gets the default one.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private LoginActivity login(String email, String password) {
        LoginActivity a = open(LoginActivity.class, null);
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        a.findViewById(R.id.bt_login).performClick();
        return a;
    }

    private RegisterActivity registerForm(String email) {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.bt_sign_up).performClick();
        // The sign-up tap only records the intent, and the form is then built from that recorded
        // intent, so it gets whatever extras LoginActivity added.
        RegisterActivity a = open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
        type(a, R.id.et_email, email);
        type(a, R.id.et_email_confirm, email);
        type(a, R.id.et_password, "nuria12345");
        type(a, R.id.et_confirm_password, "nuria12345");
        type(a, R.id.et_name, "Núria");
        type(a, R.id.et_last_name, "Vives Puig");
        // The zip field's value is stored as idmunicipio on the new row, which register checks.
        type(a, R.id.et_zip_code, "5");
        return a;
    }

    private RecoverPasswordActivity recover(String email) {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.bt_recover_password).performClick();
        RecoverPasswordActivity a = open(RecoverPasswordActivity.class, shadowOf(login).getNextStartedActivity());
        type(a, R.id.et_recover_password, email);
        a.findViewById(R.id.bt_recover_password).performClick();
        return a;
    }

    @Test
    public void logInWithEmailAndPassword() {
        LoginActivity a = login("ana@quamefen.test", "ana12345");
        // A successful login goes to the banner, finishes the login screen and stores the server's
        // user with id "1".
        assertEquals(BannerActivity.class.getName(), target(next(a)));
        assertTrue(a.isFinishing());
        assertEquals("1", UserService.getNewUser(a).getId());
        assertEquals("Palma", UserService.getNewUser(a).getNombremunicipio());
    }

    @Test
    public void refusedLoginShowsTheServersMessage() {
        LoginActivity a = login("ana@quamefen.test", "wrong");
        assertEquals("Email o contraseña incorrectos", toast());
        // The reset clears the server's message, so the next toast read is the local check for a
        // missing email.
        ShadowToast.reset();
        type(a, R.id.et_email, "");
        a.findViewById(R.id.bt_login).performClick();
        assertEquals("Falta email", toast());
        // Neither attempt leaves the screen or stores a user.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(UserService.getNewUser(a));
    }

    @Test
    public void logInWithFacebook() {
        LoginActivity a = open(LoginActivity.class, null);
        // Setting a current token while LoginActivity is open is enough to start the Facebook
        // login; no button is clicked.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-ana"));
        assertEquals(BannerActivity.class.getName(), target(next(a)));
        assertEquals("ana@quamefen.test", UserService.getNewUser(a).getLogin());
        // the Facebook token gone, the next start stays on the login
        AccessToken.setCurrentAccessToken(null);
        assertNull(shadowOf(open(LoginActivity.class, null)).getNextStartedActivity());
    }

    @Test
    public void facebookTokenNotOnRecordIsRefused() {
        LoginActivity a = open(LoginActivity.class, null);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-nobody"));
        assertEquals("Cuenta de Facebook no registrada", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(UserService.getNewUser(a));
    }

    @Test
    public void register() {
        RegisterActivity a = registerForm("nuria@quamefen.test");
        a.findViewById(R.id.bt_sign_up).performClick();
        // The first tap, with the terms not yet accepted, shows the acepta_terminos dialog and
        // creates no user, so the store still holds its 5 seeded users.
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.acepta_terminos)));
        assertEquals(5, server.store().t("users").size());
        // Tapping check_layout accepts the terms before the second attempt.
        a.findViewById(R.id.check_layout).performClick();
        a.findViewById(R.id.bt_sign_up).performClick();
        assertEquals(BannerActivity.class.getName(), target(next(a)));
        JsonObject u = server.store().where("users", "login", "nuria@quamefen.test").findFirst().get();
        // Every submitted field, the password included, is checked on the stored row as a single
        // joined string.
        assertEquals("nuria12345 Núria Vives Puig 5", String.join(" ", u.get("clave").getAsString(), u.get("nombre").getAsString(),
                u.get("apellidos").getAsString(), u.get("idmunicipio").getAsString()));
        assertEquals(u.get("id").getAsString(), UserService.getNewUser(a).getId());
        assertEquals("Sitges", UserService.getNewUser(a).getNombremunicipio());
        // the app's settings come with the new user (the drawer's custom item)
        assertEquals("Pasaporte", UserService.getConfig(a).getMenu0_titulo());
    }

    @Test
    public void registerWithAConfirmationThatDiffersIsStoppedHere() {
        RegisterActivity a = registerForm("nuria@quamefen.test");
        // The terms are accepted first, so the dialogs that follow can only come from the mismatch
        // checks.
        a.findViewById(R.id.check_layout).performClick();
        type(a, R.id.et_confirm_password, "nuria54321");
        a.findViewById(R.id.bt_sign_up).performClick();
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.passwordsNotMatch)));
        // The second tap still has both mismatches but shows emailsNotMatch, which shows that the
        // email check runs before the password check.
        type(a, R.id.et_email_confirm, "nuria@quamefen.tes");
        a.findViewById(R.id.bt_sign_up).performClick();
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.emailsNotMatch)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(5, server.store().t("users").size());
    }

    @Test
    public void registerWithAUsedEmailIsRefused() {
        // This email already belongs to a seeded user, so with the form otherwise valid the only
        // reason for refusal is the duplicate.
        RegisterActivity a = registerForm("luis@quamefen.test");
        a.findViewById(R.id.check_layout).performClick();
        a.findViewById(R.id.bt_sign_up).performClick();
        assertEquals("Ya hay una cuenta con ese email", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(5, server.store().t("users").size());
    }

    @Test
    public void recoverPassword() {
        recover("marta@quamefen.test");
        assertEquals("Te hemos enviado un email a marta@quamefen.test", toast());
        // The recovery row stores the matching user's id ("3"), not the email.
        assertEquals("3", server.store().t("recoveries").get(0).get("idusuario").getAsString());
    }

    @Test
    public void recoverPasswordOfAnUnknownEmailIsRefused() {
        recover("nadie@quamefen.test");
        assertEquals("No hay ninguna cuenta con ese email", toast());
        // An unknown email leaves no recovery row behind.
        assertTrue(server.store().t("recoveries").isEmpty());
    }

    @Test
    public void bannerClickThroughThenMainScreen() {
        logIn("ana@quamefen.test");
        BannerActivity a = open(BannerActivity.class, null);
        // The banner's click listener appears only once the banner has loaded, so the test waits
        // for it; at the current version no update dialog is shown.
        waitFor(() -> a.findViewById(R.id.iv_banner).hasOnClickListeners());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.findViewById(R.id.iv_banner).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + server.url() + "web/girona", target(next(a)));
        // The click hit is sent asynchronously; idUser 1 is the logged-in user and idbanner 2 is
        // the banner that was shown.
        waitFor(() -> !server.store().t("analytics").isEmpty());
        JsonObject hit = server.store().t("analytics").get(0);
        assertEquals("1 2", hit.get("idUser").getAsString() + " " + hit.get("idbanner").getAsString());
        // Closing the banner opens MainActivity and finishes the banner screen.
        a.findViewById(R.id.bt_close).performClick();
        assertEquals(MainActivity.class.getName(), target(next(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void olderVersionIsPromptedToUpdate() {
        logIn("ana@quamefen.test");
        // Lowering the installed versionName makes the banner screen ask for an update before its
        // banner loads.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
        BannerActivity a = open(BannerActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hay una versión nueva de la app", shadowOf(d).getMessage().toString());
        // The positive button opens the download page; the banner still loads afterwards and links
        // to its own page.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + server.url() + "web/descarga", target(next(a)));
        waitFor(() -> a.findViewById(R.id.iv_banner).hasOnClickListeners());
        a.findViewById(R.id.iv_banner).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + server.url() + "web/novedades", target(next(a)));
    }

    @Test
    public void logOutFromTheDrawer() {
        logIn("ana@quamefen.test");
        // A saved FCM token and granted location permission let MainActivity's start-up send the
        // token and load the municipalities, both of which the wait below requires.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("refreshedFcmToken", "fcm-ana").commit();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-ana"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = open(MainActivity.class, null);
        // at start: municipalities loaded, push token sent
        waitFor(() -> server.store().where("pushtokens", "idusuario", "1").anyMatch(t -> t.get("token").getAsString().equals("fcm-ana"))
                && !LocationsService.getLocations(a).isEmpty());
        assertEquals("España", LocationsService.getLocations(a).get(0).getNombre());
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertEquals(LoginActivity.class.getName(), target(next(a)));
        assertTrue(a.isFinishing());
        assertNull(UserService.getNewUser(a));
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
