package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A host's steps shared by the host game tests: a party on the stand-in, its details screen, the next screen, dialogs. */
final class HostSteps {
    private HostSteps() {}

    /** A user with a party of today under code, holding the games ("1,2"); returns the user's JSON. */
    static String party(String code, String games) throws Exception {
        ServerHarness.call("User/createuser.php", "user", code + "u", "email", code + "@e", "pass", "p");
        String user = ServerHarness.call("User/getuserinfo.php", "user", code + "u", "pass", "p");
        String id = new org.json.JSONObject(user).getString("id");
        String day = new SimpleDateFormat("M/d/yy", Locale.US).format(new Date());
        ServerHarness.call("User/saveparty.php", "code", code, "name", code + " party", "venue", "v", "date", day,
                "start", day + ", 12:00 AM", "end", day + ", 11:59 PM", "userid", id);
        if (!games.isEmpty()) ServerHarness.call("Party/addgame.php", "code", code, "gameid", games);
        return user;
    }

    /** party(code, games), then PartyDetails opened as UserMain opens it, its game rows loaded. */
    static PartyDetails details(String code, String games) throws Exception {
        String user = party(code, games);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PartyDetails.class)
                .putExtra("PARTY_INFO_JSON", ServerHarness.call("Party/getpartyinfo.php", "code", code))
                .putExtra(UserMain.USER_INFO_JSON, user);
        PartyDetails details = Robolectric.buildActivity(PartyDetails.class, intent).setup().get();
        ListView rows = details.findViewById(R.id.gamesListView);
        int count = games.isEmpty() ? 0 : games.split(",").length;
        ServerHarness.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        return details;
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

    /** Builds the screen the activity started last, checking it is of the given type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a showing dialog with that message and returns it. */
    static AlertDialog dialog(String message) {
        ServerHarness.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the dialog with that message and presses its positive button (Ok, Add, Reset). */
    static void press(String message) {
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
