package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the tests: users and parties on the stand-in, screens opened and followed, fields, dialogs. */
final class Steps {
    private Steps() {}

    /** Creates the user (password "pw") on the stand-in, unless it exists, and returns its JSON as SignIn passes it on. */
    static String newUserJson(String user) throws Exception {
        ServerHarness.call("User/createuser.php", "user", user, "email", user + "@mail.example", "pass", "pw");
        return ServerHarness.call("User/getuserinfo.php", "user", user, "pass", "pw");
    }

    /** newUserJson(user)'s id. */
    static String newUser(String user) throws Exception {
        return new JSONObject(newUserJson(user)).getString("id");
    }

    /** A party of its own host ("host-" + code), from start to end minutes from now, with the games ("1,2"); returns getpartyinfo's JSON. */
    static String party(String code, int start, int end, String games) throws Exception {
        String id = newUser("host-" + code);
        SimpleDateFormat time = new SimpleDateFormat("M/d/yy, h:mm a", Locale.US);
        long now = System.currentTimeMillis();
        ServerHarness.call("User/saveparty.php", "code", code, "name", "Party " + code, "venue", "Hall", "userid", id,
                "date", new SimpleDateFormat("M/d/yy", Locale.US).format(now),
                "start", time.format(now + start * 60_000L), "end", time.format(now + end * 60_000L));
        if (!games.isEmpty()) ServerHarness.call("Party/addgame.php", "code", code, "gameid", games);
        return ServerHarness.call("Party/getpartyinfo.php", "code", code);
    }

    /** Starts the manifest's launcher activity as the home screen would, with the stand-in as proxy. */
    static PartyCode launch() throws Exception {
        ServerHarness.server(); // before the activity, so its version check goes through the proxy
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        intent.setClassName(context, launcher.activityInfo.name);
        Class<? extends PartyCode> type = Class.forName(launcher.activityInfo.name).asSubclass(PartyCode.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A game's screen opened as GamesList opens it: the party JSON under PARTY_INFO_JSON. */
    static <T extends Activity> T game(Class<T> screen, String partyJson) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.zaldavan.partygames", screen.getName())
                .putExtra(GamesList.PARTY_INFO_JSON, partyJson);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** party(code, -60, 60, games), then PartyDetails opened as UserMain opens it for the host, its game rows loaded. */
    static PartyDetails details(String code, String games) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartyDetails.class)
                .putExtra("PARTY_INFO_JSON", party(code, -60, 60, games))
                .putExtra(UserMain.USER_INFO_JSON, newUserJson("host-" + code));
        PartyDetails details = Robolectric.buildActivity(PartyDetails.class, intent).setup().get();
        ListView rows = details.findViewById(R.id.gamesListView);
        int count = games.isEmpty() ? 0 : games.split(",").length;
        ServerHarness.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        return details;
    }

    static SignIn signInScreen(String user, String pass) {
        ServerHarness.server();
        SignIn s = Robolectric.buildActivity(SignIn.class).setup().get();
        type(s, R.id.userName, user);
        type(s, R.id.password, pass);
        return s;
    }

    /** Signs the user in through SignIn and returns the UserMain it opens. */
    static ActivityController<UserMain> signIn(String user) {
        SignIn s = signInScreen(user, "pw");
        s.findViewById(R.id.signIn).performClick();
        return next(s, UserMain.class);
    }

    /** Waits for the Intent the screen starts, checks it opens the given screen, and returns it. */
    static Intent started(Activity from, Class<?> screen) {
        ServerHarness.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** started(from, screen), also checking it carries the party of that code. */
    static Intent started(Activity from, Class<?> screen, String code) throws Exception {
        Intent intent = started(from, screen);
        assertEquals(code, new JSONObject(intent.getStringExtra(GamesList.PARTY_INFO_JSON)).getString("Code"));
        return intent;
    }

    /** Starts the screen from the Intent started(from, type) returns. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup();
    }

    /** Checks the screen started a chooser and returns the Intent it offers. */
    static Intent chosen(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Taps a row of the list as a user does. */
    static void tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Chooses an item of the screen's options menu, which must hold it. */
    static void menu(Activity activity, int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertNotNull("no such menu item", item);
        activity.onOptionsItemSelected(item);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a showing dialog with that message and returns it. */
    static AlertDialog dialog(String message) {
        ServerHarness.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the action and returns the new alert dialog it brings up (waiting for the server's answer). */
    static AlertDialog dialogAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        ServerHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(Runnable action) {
        return shadowOf(dialogAfter(action)).getMessage().toString();
    }

    /** Presses the dialog's button; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog with that message and presses its positive button (Ok, Add, Reset). */
    static void press(String message) {
        press(dialog(message), AlertDialog.BUTTON_POSITIVE);
    }
}
