/*
 * Robolectric tests that drive the app's social screens (groups and join requests, group detail
 * and editing, chats and messages, meetings, and push handling) against a test backend whose
 * `server.store()` tables each test reads and edits directly. The helpers near the top do four
 * jobs: open `MainActivity` on a drawer item, lay out `RecyclerView` rows so their visible texts
 * can be compared as strings, find and answer the newest alert dialog, and play the part of the
 * gallery and of Firebase. Each test edits the store before `logIn` or before opening a screen, so
 * the first load already sees the change. It then clicks through the screens, waits on the looper,
 * and checks both the views and the stored rows. `mainScreen` keeps the last built main controller
 * so a test can pause and resume that same screen.
 */
package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.ChatService;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatDetailActivity;
import com.quamefen.quamefen.Presentation.ui.groups.AddGroupActivity;
import com.quamefen.quamefen.Presentation.ui.groups.EditGroupActivity;
import com.quamefen.quamefen.Presentation.ui.groups.GroupDetailActivity;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsFragment;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.AddMeetingActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingDetailActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingsFragment;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.Firebase.FirebaseBackgroundReceiver;
import com.quamefen.quamefen.Presentation.ui.utilities.Firebase.MyFirebaseInstanceIdService;
import com.quamefen.quamefen.Presentation.ui.utilities.Firebase.MyFirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Groups, group requests, group detail, chats, meetings and push, against the replacement backend. */
public class SocialJobsTest extends AppTestCase {

    // --- helpers: screens, rows, dialogs ---

    private ActivityController<MainActivity> mainScreen;

    /**
     * Builds and sets up `MainActivity`, then selects the drawer item through the navigation menu,
     * the same way a tap would. Fine location is granted before setup so the screen starts with
     * the permission already held. The method returns once the fragment tagged `HOME` exists and
     * has a view, because `view()` reads through that view.
     */
    private MainActivity main(int drawerItem) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept in `mainScreen` so a test can later call pause and resume on this
        // same screen, as the chats test does.
        MainActivity a = (mainScreen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // Both checks are needed: a drawer switch can leave the fragment added before its view is
        // created, and `view()` would then throw on a null view.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("HOME") != null
                && a.getSupportFragmentManager().findFragmentByTag("HOME").getView() != null);
        return a;
    }

    /**
     * Looks the id up in whichever fragment holds the `HOME` tag at call time, so after a drawer
     * switch it reads the new screen rather than a stale one.
     */
    private static View view(MainActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentByTag("HOME").getView().findViewById(id);
    }

    /**
     * Builds the activity with the given intent and runs setup, so it is created, started and
     * resumed. Tests pass a null intent when the screen needs no extras.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The rows of a list, laid out, each as its visible texts joined by "|". */
    private static List<String> rows(RecyclerView rv) {
        // Counts from the adapter rather than from the laid-out children, so rows outside the
        // viewport are included; `row(rv, i)` brings each one into view first.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(String.join("|", visibleTexts(row(rv, i))));
        return out;
    }

    private static View row(RecyclerView rv, int i) {
        // `scrollToPosition` only takes effect at the next layout pass, so the list is measured
        // and laid out by hand right after it.
        rv.scrollToPosition(i);
        // A fixed 480 by 6000 pixel area is tall enough that the target row and those around it
        // are bound at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 6000);
        // After the manual layout the holder for `i` exists; without it this lookup would return
        // null.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Matches on a substring of the joined row text, so a first name such as "Ana" finds "Ana
     * García Vidal". The first matching row wins.
     */
    private static View row(RecyclerView rv, String text) {
        List<String> rows = rows(rv);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return row(rv, i);
        // The failure lists every row text, so a wrong seed or a filter mismatch shows in the
        // message.
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    /**
     * Returns the newest dialog that is still showing and is an alert of either the framework or
     * AppCompat kind. Date and time pickers extend the framework `AlertDialog`, so they are found
     * too. Returns null when no such dialog is open.
     */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end of the shown list because newer dialogs are appended there, and an
        // earlier dialog that was dismissed is skipped by the `isShowing` check.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d instanceof android.app.AlertDialog || d instanceof androidx.appcompat.app.AlertDialog)) return d;
        }
        return null;
    }

    /** Waits for an alert whose texts contain the text. */
    private void waitDialog(String text) {
        // `dialog()` is called again on every poll, since the alert awaited may replace one shown
        // earlier.
        waitFor(() -> dialog() != null && visibleTexts(dialog().getWindow().getDecorView()).contains(text));
    }

    /**
     * `which` is a `DialogInterface.BUTTON_*` constant: positive -1, negative -2, neutral -3. The
     * expression `-which - 1` turns these into indexes 0, 1 and 2, so -2 selects `button2`, the
     * negative button.
     */
    private static void press(int which) {
        dialog().findViewById(new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}[-which - 1]).performClick();
        // Runs the work the click posted, such as a dismissal or a request callback, before the
        // test reads the screen again.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including those queued by the tasks it runs,
        // until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a picker field: the field gains focus (its listener opens the picker). */
    private static void focus(Activity a, int id) {
        // Calls the field's focus listener directly with `hasFocus` true, which is how these date,
        // hour and sport fields open their pickers. The call throws if the field has no listener.
        View v = a.findViewById(id);
        v.getOnFocusChangeListener().onFocusChange(v, true);
    }

    /** The gallery, opened by the dialog just answered, hands back a small PNG file. */
    private static void pickFromGallery(FragmentActivity a) throws Exception {
        Intent asked;
        // Skips started-for-result intents that have no action until it reaches the one asking for
        // content. Earlier entries left in the queue by the same screen are therefore passed over.
        do asked = shadowOf(a).getNextStartedActivityForResult().intent; while (asked.getAction() == null);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // A real 4 by 4 PNG is written to the cache directory, so the screen can decode or upload
        // an actual image file.
        File png = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the same intent that was asked for, so the activity
        // receives the request code it chose, and `RESULT_OK` carries the file's `Uri` as data.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    /**
     * Returns a stored row of the test backend as JSON. Tests change this object before logging
     * in, so the screens load the changed data.
     */
    private JsonObject row(String table, String id) {
        return server.store().get(table, id);
    }

    /**
     * Joins the string values of the keys with single spaces, in the order given. For a group with
     * `idadmin` 4, `privado` 0 and description "Pistas los domingos", the result is "4 0 Pistas
     * los domingos". A missing key throws.
     */
    private static String vals(JsonObject o, String... keys) {
        return Arrays.stream(keys).map(k -> o.get(k).getAsString()).collect(Collectors.joining(" "));
    }

    private static List<String> ids(JsonObject o, String key) {
        // Parses a JSON array field into strings, keeping order, so assertions also check where a
        // new member was appended.
        return Arrays.asList(new Gson().fromJson(o.get(key), String[].class));
    }

    /** A push message with these data pairs, as Firebase hands it to the app's messaging service. */
    private static void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as alternating key and value; an odd count fails on the last key.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // A fresh service is built and created for each message, and the message carries only a
        // data map with no notification part, so the service must build its own notification from
        // the data.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    // --- my groups and join requests ---

    @Test
    public void myGroupsAcceptARequestAndLeaveAGroup() {
        // Clears group 2's picture so that one of Luis's groups has no image, for the rebinding
        // check below.
        row("groups", "2").addProperty("imagen", "");
        logIn("luis@quamefen.test");
        MainActivity a = main(R.id.nav_groups);
        RecyclerView rv = (RecyclerView) view(a, R.id.rv_values);
        // Waits both for the list and for the requests badge, since the groups and the requests
        // load separately.
        waitFor(() -> rv.getAdapter() != null && view(a, R.id.badge_notification).getVisibility() == View.VISIBLE);
        List<String> groups = rows(rv);
        assertEquals(2, groups.size());
        assertTrue(groups.get(0), groups.get(0).startsWith("Ciclistas de Palma|Salidas los sábados desde el Passeig Marítim.|Ana"));
        // The badge counts Luis's one pending join request.
        assertEquals("1", ((TextView) view(a, R.id.badge_notification)).getText().toString());
        // the first row bound again to the group without a picture: its earlier load is cleared
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        // The holder that showed the group with a picture is rebound to position 1, the group
        // without one. A null Glide request on the image view shows that the earlier load was
        // cleared rather than left to finish into the reused row.
        rv.getAdapter().bindViewHolder(h, 1);
        assertNull(new DrawableImageViewTarget(h.itemView.findViewById(R.id.iv_group)).getRequest());

        // The requests tab reuses the same `RecyclerView`, now filled with requests.
        view(a, R.id.solicitudes_tv).performClick();
        assertEquals(List.of("Trail Tramuntana|Ana García Vidal"), rows(rv));
        // a swipe on a request leaves no group
        swipeLeft(rv, 0);
        // Swiping a request opens no confirmation, unlike swiping a group further down.
        assertNull(dialog());
        row(rv, 0).performClick();
        waitDialog("¿Quieres añadir a este usuario al grupo?");
        press(DialogInterface.BUTTON_POSITIVE);
        waitDialog("Solicitud aceptada");
        // Accepting the request from Ana (user 1) appends her id after the existing members 2 and
        // 5, and the request row is deleted.
        assertEquals(List.of("2", "5", "1"), ids(row("groups", "2"), "usuarios"));
        assertTrue(server.store().t("grouprequests").isEmpty());

        // back on my groups, a swipe to the left asks, then leaves the group
        view(a, R.id.grupos_tv).performClick();
        waitFor(() -> rows(rv).size() == 2);
        // Row 0 is "Ciclistas de Palma", group 1. The swipe asks first, and the positive answer
        // removes Luis (user 2) from that group, leaving only Trail Tramuntana.
        swipeLeft(rv, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !ids(row("groups", "1"), "usuarios").contains("2"));
        waitFor(() -> rows(rv).size() == 1);
        assertTrue(rows(rv).get(0).startsWith("Trail Tramuntana"));
    }

    @Test
    public void noGroupsASearchThenANewRequestOnTheRequestsTab() {
        // Luis is in no group, and still answers Trail Tramuntana's requests
        row("groups", "1").add("usuarios", new Gson().toJsonTree(List.of("1", "4")));
        row("groups", "2").add("usuarios", new Gson().toJsonTree(List.of("5")));
        logIn("luis@quamefen.test");
        MainActivity a = main(R.id.nav_groups);
        ((SearchView) view(a, R.id.search_view)).setQuery("tr", false);
        waitFor(() -> view(a, R.id.badge_notification).getVisibility() == View.VISIBLE);
        view(a, R.id.solicitudes_tv).performClick();
        RecyclerView rv = (RecyclerView) view(a, R.id.rv_values);
        assertEquals(1, rows(rv).size());
        // A second request, from user 3 to group 2, is added straight to the store after the tab
        // is shown.
        server.store().add("grouprequests", new Gson().fromJson("{idusuario:'3',idgrupo:'2'}", JsonObject.class));
        ((GroupsFragment) a.getSupportFragmentManager().findFragmentByTag("HOME")).getGroups();
        waitFor(() -> rows(rv).size() == 2);
        assertTrue(rows(rv).get(1), rows(rv).get(1).startsWith("Trail Tramuntana|Marta"));
    }

    /** A swipe as ItemTouchHelper reports it to the list's callback. */
    private static void swipeLeft(RecyclerView rv, int position) {
        // `ItemTouchHelper` attaches itself as an item decoration, so it is found among the list's
        // decorations. Its private callback is then read and called directly with a left swipe,
        // with no touch events involved.
        try {
            for (int i = 0; i < rv.getItemDecorationCount(); i++) {
                if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                    f.setAccessible(true);
                    ((ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(i))).onSwiped(rv.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure, with the cause attached.
            throw new AssertionError(e);
        }
        // Reached when the list has no `ItemTouchHelper` attached.
        throw new AssertionError("no swipe on the list");
    }

    // --- search and join groups, create a group ---

    @Test
    public void searchAskToJoinAPrivateGroupThenCreateAGroup() throws Exception {
        logIn("pau@quamefen.test");
        MainActivity main = main(R.id.nav_groups);
        view(main, R.id.add_group_tv).performClick();
        // `next(main)` supplies the intent started by the add-group tap, and the activity is
        // opened with it.
        AddGroupActivity a = open(AddGroupActivity.class, next(main));
        RecyclerView found = a.findViewById(R.id.rv_values);
        // The found-groups list and the friends list (`rv_values_2`) load separately, so the test
        // waits for both.
        waitFor(() -> found.getAdapter() != null && ((RecyclerView) a.findViewById(R.id.rv_values_2)).getAdapter() != null);
        assertEquals(3, rows(found).size());
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("tram", false);
        assertEquals(1, rows(found).size());
        row(found, 0).performClick();
        // Confirming on this group sends a join request rather than joining, and Pau (user 4) then
        // has a stored request for group 2.
        press(DialogInterface.BUTTON_POSITIVE);
        waitDialog("Solicitud enviada al administrador");
        assertTrue(server.store().where("grouprequests", "idusuario", "4").anyMatch(q -> q.get("idgrupo").getAsString().equals("2")));

        a.findViewById(R.id.create_tv).performClick();
        type(a, R.id.name_et, "Grava Girona");
        type(a, R.id.description_et, "Pistas los domingos");
        // After toggling the switch, the stored group has `privado` 0.
        a.findViewById(R.id.public_switch).performClick();
        // Choosing Ana adds her id (1) after Pau's (4), who as creator comes first and becomes
        // `idadmin`.
        row(a.findViewById(R.id.rv_values_2), "Ana").performClick();
        a.findViewById(R.id.create_ll).findViewById(R.id.iv_group).performClick();
        // After the tap on the image, the negative answer of the dialog is the one that leads to
        // the gallery request that `pickFromGallery` waits for.
        press(DialogInterface.BUTTON_NEGATIVE);
        pickFromGallery(a);
        a.findViewById(R.id.create_group_tv).performClick();
        waitFor(a::isFinishing);
        JsonObject g = server.store().where("groups", "titulo", "Grava Girona").findFirst().get();
        assertEquals("4 0 Pistas los domingos", vals(g, "idadmin", "privado", "descripcion"));
        assertEquals(List.of("4", "1"), ids(g, "usuarios"));
        // The picked file is uploaded, and the group keeps a URL under the backend's image path.
        assertTrue(g.get("imagen").getAsString().startsWith(server.url() + "img/u"));
    }

    @Test
    public void groupWithoutANameIsRefusedWithTheServersMessage() {
        logIn("pau@quamefen.test");
        AddGroupActivity a = open(AddGroupActivity.class, null);
        a.findViewById(R.id.create_tv).performClick();
        // Creating with an empty title shows the server's refusal text as a toast, leaves the
        // screen open and stores no fourth group.
        a.findViewById(R.id.create_group_tv).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Falta titulo", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(3, server.store().t("groups").size());
    }

    @Test
    public void groupsAndFriendsAnsweredWithAnErrorLeaveTheListsEmpty() {
        logIn("pau@quamefen.test");
        // Removing Pau's user row makes the backend answer the group and friend loads with an
        // error.
        server.store().t("users").remove(row("users", "4"));
        AddGroupActivity a = open(AddGroupActivity.class, null);
        // Waits until no fragment with an empty tag remains, the same check as `noProgress`.
        // Neither list gets an adapter after the failed loads.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("") == null);
        assertNull(((RecyclerView) a.findViewById(R.id.rv_values)).getAdapter());
        assertNull(((RecyclerView) a.findViewById(R.id.rv_values_2)).getAdapter());
    }

    // --- group detail -> edit, new meeting, chat ---

    @Test
    public void groupDetailEditTheGroupNewMeetingAndChat() {
        logIn("ana@quamefen.test");
        MainActivity main = main(R.id.nav_groups);
        RecyclerView rv = (RecyclerView) view(main, R.id.rv_values);
        waitFor(() -> rv.getAdapter() != null);
        // Ana is the admin of "Ciclistas de Palma", group 1, which has three members.
        row(rv, "Ciclistas de Palma").performClick();
        GroupDetailActivity d = open(GroupDetailActivity.class, next(main));
        List<String> members = rows(d.findViewById(R.id.rv_values));
        assertEquals(3, members.size());
        assertTrue(members.toString(), members.get(1).contains("Luis"));
        // The join button is hidden because Ana is already a member.
        assertEquals(View.GONE, d.findViewById(R.id.subscribe_tv).getVisibility());

        d.findViewById(R.id.new_meeting_tv).performClick();
        Intent meeting = next(d);
        assertEquals(AddMeetingActivity.class.getName(), meeting.getComponent().getClassName());
        // The new-meeting intent carries the whole group as a serializable extra.
        assertEquals("1", ((Group) meeting.getSerializableExtra("group")).getId());
        shadowOf(d).clickMenuItem(R.id.action_chat);
        Intent chat = next(d);
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());

        shadowOf(d).clickMenuItem(R.id.action_edit);
        EditGroupActivity e = open(EditGroupActivity.class, next(d));
        RecyclerView friends = e.findViewById(R.id.rv_values);
        waitFor(() -> friends.getAdapter() != null);
        type(e, R.id.name_et, "Ciclistas de Palma y Sóller");
        // Tapping Pau's row in the edit screen's friend list toggles him. The saved group keeps
        // users 1 and 2, together with the new title.
        row(friends, "Pau").performClick();
        e.findViewById(R.id.create_group_tv).performClick();
        waitFor(e::isFinishing);
        assertEquals("Ciclistas de Palma y Sóller", row("groups", "1").get("titulo").getAsString());
        assertEquals(List.of("1", "2"), ids(row("groups", "1"), "usuarios"));
    }

    @Test
    public void aFoundOpenGroupIsJoinedAndOnlyItsAdminMayEditIt() {
        logIn("pau@quamefen.test");
        AddGroupActivity a = open(AddGroupActivity.class, null);
        RecyclerView found = a.findViewById(R.id.rv_values);
        waitFor(() -> found.getAdapter() != null);
        // Runners BCN (group 3) is open, and Pau is not yet a member.
        row(found, "Runners BCN").performClick();
        GroupDetailActivity d = open(GroupDetailActivity.class, next(a));
        // Pau is neither admin nor member, so both the edit and the chat menu items are hidden.
        assertFalse(shadowOf(d).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        assertFalse(shadowOf(d).getOptionsMenu().findItem(R.id.action_chat).isVisible());
        d.findViewById(R.id.subscribe_tv).performClick();
        waitDialog("Te has unido a Runners BCN");
        // Joining an open group appends Pau's id straight away and hides the join button.
        assertEquals(List.of("3", "4"), ids(row("groups", "3"), "usuarios"));
        assertEquals(View.GONE, d.findViewById(R.id.subscribe_tv).getVisibility());
        // a second time the server refuses and says why
        d.findViewById(R.id.subscribe_tv).performClick();
        waitFor(() -> "Ya eres miembro del grupo".equals(ShadowToast.getTextOfLatestToast()));
    }

    // --- chats and messages ---

    @Test
    public void chatsUnreadMarkLiveUpdateThenMessagesAndSend() {
        logIn("ana@quamefen.test");
        MainActivity main = main(R.id.nav_chats);
        RecyclerView chats = (RecyclerView) view(main, R.id.rv_values);
        waitFor(() -> chats.getAdapter() != null);
        assertEquals(1, rows(chats).size());
        // The row shows the last message as "Tu:" when Ana sent it, and the unread mark is still
        // visible.
        assertTrue(rows(chats).get(0), rows(chats).get(0).startsWith("Ciclistas de Palma|Tu:\nPerfecto, nos vemos"));
        assertEquals(View.VISIBLE, row(chats, 0).findViewById(R.id.rl_pending_message_to_read).getVisibility());

        // Luis writes; the push for the chat updates the list
        server.store().add("messages", new Gson().fromJson("{idchat:'1',idusuario:'2',text:'Salgo ya',dateTime:'2024-06-06 07:00:00'}", JsonObject.class));
        // The `message_chat` target and the chat payload make the open chat list update its row
        // with the new sender's name and text.
        push("title", "Ciclistas de Palma", "body", "Luis: Salgo ya", "rx_fcm_key_target", "message_chat", "payload",
                "{id:'1',buddy:{name:'Ciclistas de Palma',avatarUrl:''},group:true,lastMessage:{id:'6',text:'Salgo ya',username:'Luis Pons Ferrer',me:false}}");
        waitFor(() -> rows(chats).get(0).contains("Luis Pons Ferrer:\nSalgo ya"));
        assertEquals(View.VISIBLE, row(chats, 0).findViewById(R.id.rl_pending_message_to_read).getVisibility());

        row(chats, 0).performClick();
        ChatDetailActivity c = open(ChatDetailActivity.class, next(main));
        RecyclerView messages = c.findViewById(R.id.rv_values);
        // Four seeded messages plus Luis's new one give five.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 5);
        assertFalse(ChatService.getLastMessageViewed(c, "1", "6"));
        type(c, R.id.et_message, "Llevo agua para todos");
        c.findViewById(R.id.bt_send_message).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() == 6);
        JsonObject sent = server.store().where("messages", "text", "Llevo agua para todos").findFirst().get();
        assertEquals("1 1", vals(sent, "idchat", "idusuario"));
        // Row 0 holds the newest message: the list is ordered newest first.
        assertTrue(rows(messages).get(0).contains("Llevo agua para todos"));
        assertFalse(ChatService.getLastMessageViewed(c, "1", sent.get("id").getAsString()));
        // back on the chats, read: no mark
        mainScreen.pause().resume();
        waitFor(() -> rows(chats).get(0).contains("Tu:\nLlevo agua para todos"));
        assertEquals(View.INVISIBLE, row(chats, 0).findViewById(R.id.rl_pending_message_to_read).getVisibility());

        // the title opens the group
        c.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle).performClick();
        Intent group = next(c);
        assertEquals(GroupDetailActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(3, ((Group) group.getSerializableExtra("group")).getUsers().size());
    }

    @Test
    public void aChatWithNoMessageYetAndChatsAnsweredAfterLeaving() throws Exception {
        // Adds eight groups with Ana as their only member. Groups 1 to 7 get a message, and group
        // 0 gets none, so its chat has no last message.
        for (int g = 0; g < 8; g++) {
            String id = server.store().add("groups", new Gson().fromJson("{titulo:'Grupo " + g + "',usuarios:['1']}", JsonObject.class)).get("id").getAsString();
            if (g > 0) server.store().add("messages", new Gson().fromJson("{idchat:'" + id + "',idusuario:'1',text:'Hola',dateTime:'2024-06-08 10:00:00'}", JsonObject.class));
        }
        logIn("ana@quamefen.test");
        MainActivity main = main(R.id.nav_chats);
        RecyclerView chats = (RecyclerView) view(main, R.id.rv_values);
        // Nine chats: the eight new groups plus Ana's existing one.
        waitFor(() -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 9);
        // a short list: the last row, the chat with no message, reuses another chat's row
        chats.setItemViewCacheSize(0);
        // A one-pixel-tall layout binds a single row, whose height `h` is used to make the list
        // exactly three rows tall.
        layout(chats, 1);
        int h = chats.getChildAt(0).getHeight();
        layout(chats, 3 * h);
        chats.scrollToPosition(8);
        layout(chats, 3 * h);
        View last = chats.findViewHolderForAdapterPosition(8).itemView;
        // The reused row shows only the group name, with no last message left over from the chat
        // it showed before.
        assertEquals("Grupo 0", String.join("|", visibleTexts(last)));
        // the chats answered once the screen was left
        synchronized (server) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_chats, 0);
            idle();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_groups, 0);
            idle();
        }
        // Keeps running the main looper for two seconds so that answers arriving after the screen
        // was left are delivered.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
    }

    /**
     * Lays the list out at a fixed width of 480 and the given height, so the number of bound rows
     * follows from the height.
     */
    private static void layout(RecyclerView rv, int height) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, height);
    }

    @Test
    public void olderMessagesPageAndABackgroundPicture() throws Exception {
        logIn("ana@quamefen.test");
        // Sixty new messages for chat 1 on top of the four seeded ones, which is more than a first
        // page of 50.
        for (int i = 0; i < 60; i++) {
            server.store().add("messages", new Gson().fromJson("{idchat:'1',idusuario:'2',text:'Mensaje " + i + "',dateTime:'2024-06-07 10:00:00'}", JsonObject.class));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("chat",
                new Gson().fromJson("{\"id\":\"1\",\"group\":true,\"buddy\":{\"name\":\"Ciclistas de Palma\"}}", Chat.class));
        ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class, i).setup();
        ChatDetailActivity c = screen.get();
        RecyclerView messages = c.findViewById(R.id.rv_values);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 50);
        // the oldest loaded message in sight: the page older than it is added (asked again after a failure)
        System.setProperty("quamefen.server", "http://127.0.0.1:1/");
        // `rows` scrolls through all 50 loaded rows, so the oldest of them comes into view and
        // asks for the next page.
        assertTrue(rows(messages).get(0).contains("Mensaje 59"));
        noProgress(c);
        System.setProperty("quamefen.server", server.url());
        // With the address restored, scrolling to the end again repeats the request. 50 plus the
        // remaining 14 give 64, and the oldest seeded message is last.
        rows(messages);
        waitFor(() -> messages.getAdapter().getItemCount() == 64);
        assertTrue(rows(messages).get(63).contains("¿Salimos el sábado a las 8?"));

        c.getSupportActionBar().getCustomView().findViewById(R.id.settings_iv).performClick();
        // The background dialog shows no negative button, and its positive answer asks the gallery
        // for a picture.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        press(DialogInterface.BUTTON_POSITIVE);
        pickFromGallery(c);
        assertEquals(View.VISIBLE, c.findViewById(R.id.background_iv).getVisibility());
        // The chosen picture is kept as the chat background, and the background view becomes
        // visible.
        assertNotNull(UserService.getChatBg(c));
        // a message that came while the screen was stopped shows when it is back
        noProgress(c);
        screen.pause().stop();
        // Added while the screen is stopped, this message is the newest, and it must appear at row
        // 0 once the screen restarts.
        server.store().add("messages", new Gson().fromJson("{idchat:'1',idusuario:'2',text:'Ya voy',dateTime:'2024-06-08 10:00:00'}", JsonObject.class));
        screen.restart().resume();
        noProgress(c);
        assertTrue(rows(messages).get(0).contains("Ya voy"));
        // out of the group meanwhile: the refused first page ends its progress
        noProgress(c);
        screen.pause().stop();
        // Group 1's members become 2 and 4, which leaves Ana out. The first page is then refused,
        // and the restart must still end its progress.
        server.store().get("groups", "1").add("usuarios", new Gson().toJsonTree(List.of("2", "4")));
        screen.restart().resume();
        noProgress(c);
    }

    private void noProgress(Activity a) {
        // A fragment with an empty tag is the one the screens show while a request runs, and the
        // check passes once it is gone.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("") == null);
    }

    // --- meetings ---

    @Test
    public void meetingsUpcomingAndPastLeaveJoinStartEditDelete() {
        logIn("ana@quamefen.test");
        MainActivity main = main(R.id.nav_meetings);
        RecyclerView rv = (RecyclerView) view(main, R.id.rv_values);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(1, rows(rv).size());
        // Only meeting "Formentor" is upcoming; its row shows the weekday string and the date
        // 14/06/2031.
        assertTrue(rows(rv).get(0), rows(rv).get(0).startsWith("Formentor|" + main.getString(R.string.sabado) + "\n14/06/2031|Subida al faro."));
        view(main, R.id.pasadas_tv).performClick();
        assertEquals(1, rows(rv).size());
        assertTrue(rows(rv).get(0).startsWith("Vuelta a la Serra"));
        // Back on the upcoming tab, so row 0 below is Formentor again.
        view(main, R.id.pendientes_tv).performClick();

        row(rv, 0).performClick();
        MeetingDetailActivity d = open(MeetingDetailActivity.class, next(main));
        assertEquals("Cap de Formentor", ((TextView) d.findViewById(R.id.route_tv)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.delete_rl).getVisibility());
        // Ana is a participant, so the leave control is shown. Leaving leaves only user 4, and
        // joining again appends her id after it.
        d.findViewById(R.id.delete_rl).performClick();
        waitFor(() -> d.findViewById(R.id.add_fl).getVisibility() == View.VISIBLE);
        assertEquals(List.of("4"), ids(row("meetings", "2"), "usuarios"));
        d.findViewById(R.id.add_fl).performClick();
        waitFor(() -> d.findViewById(R.id.delete_rl).getVisibility() == View.VISIBLE);
        assertEquals(List.of("4", "1"), ids(row("meetings", "2"), "usuarios"));

        // the play icon starts the meeting's route
        row(rv, 0).findViewById(R.id.iv_play).performClick();
        // The play icon adds a `StartRouteFragment` whose arguments hold meeting 2.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof StartRouteFragment
                && ((Meeting) f.getArguments().getSerializable("meeting")).getId().equals("2")));

        // the organiser edits, then deletes
        row(rv, 0).findViewById(R.id.iv_detail).performClick();
        AddMeetingActivity e = open(AddMeetingActivity.class, next(main));
        // Opened on an existing meeting, the form's save button reads "update" instead of create.
        assertEquals(e.getString(R.string.update), ((TextView) e.findViewById(R.id.save_tv)).getText().toString());
        type(e, R.id.name_et, "Formentor al amanecer");
        e.findViewById(R.id.save_tv).performClick();
        waitFor(e::isFinishing);
        // Only the title changes; the date and the planned route stay as they were.
        assertEquals("Formentor al amanecer 14/06/2031 2", vals(row("meetings", "2"), "titulo", "fechaquedada", "idrutaprevista"));

        row(rv, 0).findViewById(R.id.iv_detail).performClick();
        AddMeetingActivity del = open(AddMeetingActivity.class, next(main));
        // The toolbar's `sos_iv` icon deletes the meeting on this screen, after a positive
        // confirmation.
        del.findViewById(R.id.toolbar).findViewById(R.id.sos_iv).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(del::isFinishing);
        assertNull(row("meetings", "2"));
    }

    @Test
    public void meetingsRefreshedOnceTheUserHasAnIdAFullOneNotJoinedNoNetwork() {
        // Meeting 3 is capped at one participant, and it already has one.
        row("meetings", "3").addProperty("maxparticipantes", "1");
        NewUser noId = logIn("joan@quamefen.test");
        // Joan is stored without an id before the main screen opens, so the first meeting load
        // lacks the user id.
        noId.setId(null);
        UserService.setNewUser(RuntimeEnvironment.getApplication(), noId);
        MainActivity main = main(R.id.nav_meetings);
        MeetingsFragment f = (MeetingsFragment) main.getSupportFragmentManager().findFragmentByTag("HOME");
        SwipeRefreshLayout srl = (SwipeRefreshLayout) view(main, R.id.srl_values);
        RecyclerView rv = (RecyclerView) view(main, R.id.rv_values);
        // stored again with its id, then a swipe to refresh
        logIn("joan@quamefen.test");
        srl.setRefreshing(true);
        f.getQuedadas();
        waitFor(() -> rv.getAdapter() != null && !srl.isRefreshing());
        assertTrue(rows(rv).get(0), rows(rv).get(0).startsWith("Camí de s'Arxiduc"));

        // the meeting is full: the server refuses, the screen stays unregistered
        row(rv, 0).performClick();
        MeetingDetailActivity d = open(MeetingDetailActivity.class, next(main));
        // Joining a full meeting is refused. The join button stays visible, the joined mark stays
        // hidden and the participants are unchanged.
        d.findViewById(R.id.add_fl).performClick();
        waitFor(() -> d.getFragmentManager().findFragmentByTag("") == null);
        assertEquals(View.VISIBLE, d.findViewById(R.id.add_fl).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.check_view_ll).getVisibility());
        assertEquals(List.of("2"), ids(row("meetings", "3"), "usuarios"));

        // a refresh without network ends its spinner
        server.stop();
        srl.setRefreshing(true);
        f.getQuedadas();
        waitFor(() -> !srl.isRefreshing());
    }

    @Test
    public void newMeetingFieldChecksThenCreatedForTheGroupWithARoute() {
        logIn("ana@quamefen.test");
        // The group is read from the store with its member list replaced by an empty array.
        Group g = new Gson().fromJson(server.store().get("groups", "1").toString().replaceAll("\"usuarios\":\\[[^]]*]", "\"usuarios\":[]"), Group.class);
        AddMeetingActivity a = open(AddMeetingActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddMeetingActivity.class).putExtra("group", g));
        type(a, R.id.name_et, "Ruta de la Calobra");
        a.findViewById(R.id.save_tv).performClick();
        // Saving with only a name stops at "Empty fields", and the OK button closes it.
        waitDialog("Empty fields");
        press(DialogInterface.BUTTON_POSITIVE);

        focus(a, R.id.date_et);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, 9, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        focus(a, R.id.startHour_et);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        focus(a, R.id.endHour_et);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(13, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("05/10/2031 08:05 13:30", String.join(" ", ((TextView) a.findViewById(R.id.date_et)).getText(),
                ((TextView) a.findViewById(R.id.startHour_et)).getText(), ((TextView) a.findViewById(R.id.endHour_et)).getText()));
        a.findViewById(R.id.save_tv).performClick();
        // With date and hours set, saving next stops at the missing sport.
        waitDialog("Select sport");
        press(DialogInterface.BUTTON_POSITIVE);

        focus(a, R.id.sport_et);
        // The first sport in the list is stored as `iddeporte` 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the route list comes from getRoutes (category 4); the picker opens once it has arrived
        waitFor(() -> {
            a.findViewById(R.id.select_route_tv).performClick();
            return "[Vuelta a la Serra, Costa del Garraf, Vies Verdes]".equals(Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type(a, R.id.participants_et, "12");
        a.findViewById(R.id.save_tv).performClick();
        waitFor(a::isFinishing);
        JsonObject m = server.store().where("meetings", "titulo", "Ruta de la Calobra").findFirst().get();
        // The first route gives `idrutaprevista` 1. Ana (1) is the organiser, and group 1 is the
        // meeting's group.
        assertEquals("1 1 05/10/2031 08:05 13:30 1 12 1", vals(m, "idadminquedada", "idgrupo", "fechaquedada", "horainicio", "horafinprevista",
                "iddeporte", "maxparticipantes", "idrutaprevista"));
    }

    // --- push ---

    @Test
    public void pushNotificationOpensTheLauncherCountsSocialAndSendsANewToken() {
        logIn("ana@quamefen.test");
        Context ctx = RuntimeEnvironment.getApplication();
        List<Intent> social = new ArrayList<>();
        // A local receiver on the "Social" action records every broadcast the messaging service
        // sends.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                social.add(intent);
            }
        }, new IntentFilter("Social"));
        // A `friend` push with a title shows one notification and opens `LoginActivity` when
        // tapped. It raises the `friend` pending count to 1 and broadcasts the target.
        push("title", "Nueva solicitud", "body", "Joan quiere seguirte", "rx_fcm_key_target", "friend");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Nueva solicitud", shadowOf(n).getContentTitle().toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, ChatService.getPendingNots(ctx, "friend"));
        waitFor(() -> social.size() == 1);
        assertEquals("friend", social.get(0).getStringExtra("target"));
        // a data-only message (no title in its data, no notification part) is shown too
        push("body", "Marta quiere seguirte", "rx_fcm_key_target", "friend");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        // delivered in the background: counted by the receiver
        Intent bg = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.rx_fcm_key_target", "message_chat");
        new FirebaseBackgroundReceiver().onReceive(ctx, bg);
        new FirebaseBackgroundReceiver().onReceive(ctx, new Intent(bg).putExtra("rx_fcm_key_target", "newGroup"));
        assertEquals(1, ChatService.getPendingNots(ctx));
        assertEquals(1, ChatService.getPendingNots(ctx, "newGroup"));

        // A refreshed token is sent for user 1 and stored in `pushtokens`.
        FirebaseInstanceId.getInstance().setToken("fcm-nuevo");
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        waitFor(() -> server.store().where("pushtokens", "idusuario", "1").anyMatch(t -> t.get("token").getAsString().equals("fcm-nuevo")));
        // The token is reset afterwards so that later tests do not start with it.
        FirebaseInstanceId.getInstance().setToken(null);
    }
}
