/*
 * Exercises the host's side of parties against the harness server. UserMain lists the signed-in
 * user's parties, HostParty creates or edits one with picked dates and times, and PartyDetails
 * shows, edits and deletes it. Parties are seeded by direct server calls and read back the same
 * way, so each test checks both the screen and what was stored. Screen requests run as AsyncTasks
 * on the serial executor, and settle waits for them and, if told, delivers their results. This
 * lets a test run a request online and deliver it offline, or the reverse, to check that failures
 * neither crash nor count as success.
 */
package com.zaldavan.partygames;

import static com.zaldavan.partygames.Steps.dialogAfter;
import static com.zaldavan.partygames.Steps.message;
import static com.zaldavan.partygames.Steps.newUser;
import static com.zaldavan.partygames.Steps.next;
import static com.zaldavan.partygames.Steps.press;
import static com.zaldavan.partygames.Steps.signIn;
import static com.zaldavan.partygames.Steps.text;
import static com.zaldavan.partygames.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A host's parties in UserMain, hosting one in HostParty, PartyDetails' edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class HostPartyTest {

    /**
     * Seeds a party directly on the server, with venue Hall and times of 8 PM to 11 PM on the
     * given M/d/yy date. The server's answer is asserted to be "11", so a seed the server does not
     * accept stops the test at once.
     */
    private static void saveParty(String code, String name, String date, String userId) throws Exception {
        assertEquals("11", ServerHarness.call("User/saveparty.php", "code", code, "name", name, "venue", "Hall", "date", date,
                "start", date + ", 8:00 PM", "end", date + ", 11:00 PM", "userid", userId));
    }

    /** HostParty as UserMain's Host Party item starts it for that user. */
    private static HostParty hostParty(String userId) throws Exception {
        ServerHarness.server();
        // The user JSON carries only the id, which is all this HostParty is given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostParty.class)
                .putExtra(UserMain.USER_INFO_JSON, new JSONObject().put("id", userId).toString());
        // setup() takes the activity through create, start and resume, so its views and pickers
        // are ready to use.
        return Robolectric.buildActivity(HostParty.class, intent).setup().get();
    }

    private static void save(HostParty host) {
        shadowOf(host).clickMenuItem(R.id.save);
        // HostParty finishes itself once its save has gone through, so waiting for that means the
        // party is stored before the test reads it back.
        ServerHarness.waitFor(host::isFinishing);
    }

    /** Taps the field, sets the date picker it opens and presses its positive button. */
    private static void pickDate(HostParty host, int field, int year, int month, int day) {
        host.findViewById(field).performClick();
        // The click shows a picker, and the latest dialog is that picker.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2030, 7, 20 is 20 August 2030 and shows as
        // 8/20/30.
        dialog.updateDate(year, month, day);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void pickTime(HostParty host, int field, int hour, int minute) {
        host.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes a 24-hour hour, so 18, 0 shows as 6:00 PM.
        dialog.updateTime(hour, minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The rows UserMain shows, "name|date" each, once there are that many. */
    private static List<String> rows(UserMain main, int count) {
        // The list loads asynchronously, so rows are read only once the adapter holds the expected
        // count. A count of 0 checks for an emptied list.
        ServerHarness.waitFor(() -> main.getListAdapter().getCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row is built through the adapter, as the list builds it, and its name and value
            // views are joined as name|date.
            android.view.View row = main.getListAdapter().getView(i, null, main.getListView());
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    private static JSONObject party(String code) throws Exception {
        return new JSONObject(ServerHarness.call("Party/getpartyinfo.php", "code", code));
    }

    /** Waits until the requests started so far have ended, then, if told, hands their results to the screens. */
    private static void settle(boolean deliver) {
        CountDownLatch ended = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this no-op runs, and
        // releases the latch, only after every task queued before it has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        try {
            ended.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // An ended task queues its result on the main looper, and idling the looper delivers it.
        // With false, results stay queued for a later settle.
        if (deliver) shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedRequestsNeitherCrashNorPassForDoneNorSkipTheCodeCheck() throws Exception {
        String id = newUser("hpfail");
        saveParty("HPFAIL", "Kept", "6/1/30", id);
        // The party gets a game, so PartyDetails later has a games request to make.
        ServerHarness.call("Party/addgame.php", "code", "HPFAIL", "gameid", "1");
        ActivityController<UserMain> main = signIn("hpfail");
        ServerHarness.offline(() -> {
            // Pausing and resuming reloads the list while the server cannot be reached, and settle
            // delivers that failure inside the offline block.
            main.pause().resume();
            settle(true);
        });
        // The failed reload does not crash the screen: the list is expected to show its one party,
        // with the 6/1/30 seed displayed as 2030-06-01.
        assertEquals(List.of("Kept|2030-06-01"), rows(main.get(), 1));

        CountDownLatch held = new CountDownLatch(1); // the party info is answered, then its games request fails
        // Blocks the serial executor, so the requests PartyDetails starts while it is being built
        // queue behind this task instead of running at once.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartyDetails.class)
                .putExtra("PARTY_INFO_JSON", party("HPFAIL").toString()).putExtra(UserMain.USER_INFO_JSON, Steps.newUserJson("hpfail"));
        PartyDetails details = Robolectric.buildActivity(PartyDetails.class, intent).setup().get();
        // Releasing the block and settling without delivery lets the first request run while the
        // server is reachable, and its result waits on the looper.
        held.countDown();
        settle(false);
        ServerHarness.offline(() -> {
            // Both settles run offline. The first delivers the held party info, whose handling
            // starts the games request; the second lets that request fail and delivers the
            // failure.
            settle(true);
            settle(true);
            // The title still comes from the party info, even though the games request failed.
            assertEquals("Kept", details.getTitle().toString());
            // The neutral button deletes the party, as the last test shows, and offline the delete
            // fails.
            press(dialogAfter(() -> details.findViewById(R.id.partyDetailsButton).performClick()), DialogInterface.BUTTON_NEUTRAL);
            settle(true);
        });
        // A failed delete must not finish the screen as if the party were gone.
        assertFalse(details.isFinishing());

        HostParty host = hostParty(id);
        type(host, R.id.code, "HPUNCHECKED");
        type(host, R.id.name, "Unchecked");
        ServerHarness.offline(() -> {
            // Save first checks the typed code on the server. That check runs offline and fails,
            // and its result stays undelivered until the block ends.
            shadowOf(host).clickMenuItem(R.id.save);
            settle(false);
        });
        // Once the failure is delivered online, it must not lead on to a save. The second settle
        // covers any request the first delivery starts.
        settle(true);
        settle(true);
        assertFalse(host.isFinishing());
        // getpartyinfo answers an empty string for an unknown code, so nothing was stored under
        // HPUNCHECKED.
        assertEquals("", ServerHarness.call("Party/getpartyinfo.php", "code", "HPUNCHECKED"));
    }

    @Test
    public void userMainListsTheUsersPartiesOpensDetailsAndHostParty() throws Exception {
        String id = newUser("um12user");
        saveParty("UM12A", "Garden Lunch", "6/1/30", id);
        saveParty("UM12B", "Pool Night", "7/2/30", id);
        // A party saved by another user must not appear in this user's list.
        saveParty("UM12OTHER", "Not Mine", "7/2/30", newUser("um12other"));
        UserMain main = signIn("um12user").get();
        // The dates appear in the server's yyyy-MM-dd form.
        assertEquals(List.of("Garden Lunch|2030-06-01", "Pool Night|2030-07-02"), rows(main, 2));

        // A null view is enough here, and position 1 opens the second party.
        main.getListView().performItemClick(null, 1, 1);
        PartyDetails details = next(main, PartyDetails.class).get();
        // The title is set from the loaded party, so this wait shows that the tapped row's party
        // was opened.
        ServerHarness.waitFor(() -> "Pool Night".contentEquals(details.getTitle()));

        shadowOf(main).clickMenuItem(R.id.hostParty);
        HostParty host = next(main, HostParty.class).get();
        // For a new party the code can be edited; when an existing party is edited the field is
        // disabled, as the last test checks.
        assertTrue(host.findViewById(R.id.code).isEnabled());
    }

    @Test
    public void hostAPartyWithPickedDateAndTimesThenSeeItInTheList() throws Exception {
        newUser("hp13user");
        ActivityController<UserMain> main = signIn("hp13user");
        shadowOf(main.get()).clickMenuItem(R.id.hostParty);
        HostParty host = next(main.get(), HostParty.class).get();
        type(host, R.id.code, "HP13CODE");
        type(host, R.id.name, "Harbour Party");
        type(host, R.id.venue, "Pier 3");
        // Picking the party date also fills the start and end dates with it.
        pickDate(host, R.id.partyDate, 2030, 7, 20);
        assertEquals("8/20/30", text(host, R.id.startDate));
        assertEquals("8/20/30", text(host, R.id.endDate));
        pickTime(host, R.id.startTime, 18, 0);
        assertEquals("6:00 PM", text(host, R.id.startTime));
        pickTime(host, R.id.endTime, 23, 30);
        save(host);

        // Pausing and resuming makes UserMain reload its list, so the new party shows.
        main.pause().resume();
        assertEquals(List.of("Harbour Party|2030-08-20"), rows(main.get(), 1));
        // The end time is stored with the party date and the picked 23:30.
        assertEquals("2030-08-20 23:30:00", party("HP13CODE").getString("EndTime"));
    }

    @Test
    public void saveRefusesATakenCodeOrNoNameAndGeneratesACodeWithACounterOnAClash() throws Exception {
        String id = newUser("hp13codes");
        saveParty("HP13TAKEN", "Taken", "1/1/30", id);
        saveParty("Qzxw6202030", "Clash", "7/20/30", id); // what "Qz xw Fest" on 7/20/30 makes first
        HostParty host = hostParty(id);
        type(host, R.id.code, "HP13TAKEN");
        type(host, R.id.name, "Mine");
        // message runs the action and returns the message it shows. A taken code is refused before
        // anything is saved.
        assertEquals("Code entered already exists. Please enter another one.", message(() -> shadowOf(host).clickMenuItem(R.id.save)));
        // With the code also blank, the missing name is what gets reported, so a blank code on its
        // own is not refused.
        type(host, R.id.code, "");
        type(host, R.id.name, "");
        assertEquals("Please enter Party Name.", message(() -> shadowOf(host).clickMenuItem(R.id.save)));
        assertFalse(host.isFinishing());
        // The refused save did not overwrite the existing party.
        assertEquals("Taken", party("HP13TAKEN").getString("Name"));

        // Neither save types a code, so HostParty generates one. The date is typed as text rather
        // than picked.
        for (String name : new String[] {"Qz xw Fest", "Qz xw Fest again"}) {
            HostParty generated = hostParty(id);
            type(generated, R.id.name, name);
            type(generated, R.id.partyDate, "7/20/30");
            save(generated);
        }
        // The first generated code clashes with the seeded Qzxw6202030, so it gets a trailing 1
        // and becomes Qzxw62020301.
        assertEquals("Qz xw Fest", party("Qzxw62020301").getString("Name"));
        JSONArray list = new JSONObject(ServerHarness.call("User/getpartylist.php", "userid", id)).getJSONArray("PartyList");
        // The last party in the user's list is taken as the one saved most recently.
        JSONObject again = list.getJSONObject(list.length() - 1);
        assertEquals("Qz xw Fest again", again.getString("Name"));
        assertTrue(again.getString("Code").startsWith("Qzxw62020301"));
        // The second save clashed with Qzxw62020301 as well, so its code extends that code instead
        // of reusing it.
        assertNotEquals("Qzxw62020301", again.getString("Code"));

        HostParty shortName = hostParty(id);
        type(shortName, R.id.name, "Jo");
        type(shortName, R.id.partyDate, "11/3/31");
        save(shortName);
        // A two-letter name still produces a code: Jo1032031 for 11/3/31.
        assertEquals("Jo", party("Jo1032031").getString("Name"));
    }

    @Test
    public void savedDateAndTimesAreThoseTheFieldsShow() throws Exception {
        HostParty host = hostParty(newUser("hp13dates"));
        type(host, R.id.code, "HP13DATES");
        type(host, R.id.name, "Late Show");
        // Month 11 is December, so the party date is 31 December 2030.
        pickDate(host, R.id.partyDate, 2030, 11, 31);
        pickTime(host, R.id.startTime, 0, 15);
        pickTime(host, R.id.endTime, 12, 5);
        // Hour 0 shows as 12 AM, and hour 12 shows as 12 PM.
        assertEquals("12:15 AM", text(host, R.id.startTime));
        assertEquals("12:05 PM", text(host, R.id.endTime));
        host.findViewById(R.id.endDate).performClick();
        // The end date picker opens on the party date's day, 31.
        assertEquals(31, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        pickDate(host, R.id.endDate, 2031, 0, 1);
        // Changing the end date leaves the party date as it was.
        assertEquals("12/31/30", text(host, R.id.partyDate));
        assertEquals("1/1/31", text(host, R.id.endDate));
        save(host);

        JSONObject stored = party("HP13DATES");
        assertEquals("2030-12-31", stored.getString("Date"));
        assertEquals("2030-12-31 00:15:00", stored.getString("StartTime"));
        // The start time keeps the party date, while the end time is stored on the end date, the
        // next day.
        assertEquals("2031-01-01 12:05:00", stored.getString("EndTime"));
    }

    @Test
    public void partyDetailsShowsGamesAndDetailsThenEditsAndDeletesTheParty() throws Exception {
        String id = newUser("pd14user");
        saveParty("PD14CODE", "Board Games", "9/5/30", id);
        // Adds games 1 and 2 to the party in one call.
        ServerHarness.call("Party/addgame.php", "code", "PD14CODE", "gameid", "1,2");
        ActivityController<UserMain> main = signIn("pd14user");
        rows(main.get(), 1);
        main.get().getListView().performItemClick(null, 0, 0);
        ActivityController<PartyDetails> controller = next(main.get(), PartyDetails.class);
        PartyDetails details = controller.get();
        ServerHarness.waitFor(() -> "Board Games".contentEquals(details.getTitle()));
        ListView games = details.findViewById(R.id.gamesListView);
        // The games load separately from the title, so the adapter is waited for on its own.
        ServerHarness.waitFor(() -> games.getAdapter() != null && games.getAdapter().getCount() == 2);
        ListAdapter adapter = games.getAdapter();
        // Each adapter item is a game's JSON object, read here by its GameId key.
        assertEquals("1", ((JSONObject) adapter.getItem(0)).getString("GameId"));
        assertEquals("2", ((JSONObject) adapter.getItem(1)).getString("GameId"));

        AlertDialog shown = dialogAfter(() -> details.findViewById(R.id.partyDetailsButton).performClick());
        assertEquals("Party Details", shadowOf(shown).getTitle().toString());
        // The message lists the stored values one per line, with dates and times in the server's
        // form.
        assertEquals("Party Code:PD14CODE\nName:Board Games\nVenue:Hall\nDate:2030-09-05\n"
                + "Start Time:2030-09-05 20:00:00\nEnd Time:2030-09-05 23:00:00\n", shadowOf(shown).getMessage().toString());
        // The positive button opens HostParty to edit this party.
        press(shown, DialogInterface.BUTTON_POSITIVE);
        HostParty edit = next(details, HostParty.class).get();
        assertEquals("PD14CODE", text(edit, R.id.code));
        // The code of an existing party cannot be changed.
        assertFalse(edit.findViewById(R.id.code).isEnabled());
        // The edit form shows the stored values in the pickers' formats: M/d/yy dates and 12-hour
        // times.
        assertEquals("Board Games|Hall|9/5/30|9/5/30|9/5/30|8:00 PM|11:00 PM", text(edit, R.id.name) + "|" + text(edit, R.id.venue)
                + "|" + text(edit, R.id.partyDate) + "|" + text(edit, R.id.startDate) + "|" + text(edit, R.id.endDate)
                + "|" + text(edit, R.id.startTime) + "|" + text(edit, R.id.endTime));
        type(edit, R.id.name, "Board Games Night");
        save(edit);
        // Changing only the name keeps the stored start time.
        assertEquals("2030-09-05 20:00:00", party("PD14CODE").getString("StartTime"));
        // Resuming the details screen reloads the party, which shows the new name.
        controller.pause().resume();
        ServerHarness.waitFor(() -> "Board Games Night".contentEquals(details.getTitle()));

        press(dialogAfter(() -> details.findViewById(R.id.partyDetailsButton).performClick()), DialogInterface.BUTTON_NEUTRAL);
        // A successful delete finishes the screen.
        ServerHarness.waitFor(details::isFinishing);
        assertEquals("", ServerHarness.call("Party/getpartyinfo.php", "code", "PD14CODE"));
        main.pause().resume();
        // The deleted party is gone from the reloaded list.
        rows(main.get(), 0);
    }
}
