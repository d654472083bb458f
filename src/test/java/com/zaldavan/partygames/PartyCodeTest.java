package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 1 and 2: the launcher checks the least supported version, then lets the guest join a party by its code. */
@RunWith(RobolectricTestRunner.class)
public class PartyCodeTest {
    private static final String UNSUPPORTED = "Current version of the App is no longer supported. Please update to new version";

    /** Starts the manifest's launcher activity as the home screen would, with the stand-in as proxy. */
    static PartyCode launch() throws Exception {
        ServerHarness.server(); // before the activity, so its version check goes through the proxy
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        intent.setClassName(context, launcher.activityInfo.name);
        Class<? extends PartyCode> type = Class.forName(launcher.activityInfo.name).asSubclass(PartyCode.class);
        // On a device the first frame, which builds the options menu, comes long before the server's
        // answer; the stand-in answers at once, so the request waits until the screen is up.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            return Robolectric.buildActivity(type, intent).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
    }

    @Test
    public void supportedVersionEnablesCodeFieldAndMenu() throws Exception {
        PartyCode activity = launch();
        ServerHarness.waitFor(() -> activity.findViewById(R.id.partycode).isEnabled());
        assertTrue("Sign In enabled", activity.account.isEnabled());
        assertTrue("Info enabled", activity.info.isEnabled());
    }

    @Test
    public void unsupportedVersionShowsDialogAndKeepsCodeFieldDisabled() throws Exception {
        ServerHarness.server().setVersionDetail("LSV", "2");
        try {
            PartyCode activity = launch();
            ServerHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(UNSUPPORTED, shadowOf(dialog).getMessage().toString());
            assertFalse(activity.findViewById(R.id.partycode).isEnabled());
            assertFalse(activity.account.isEnabled());
            assertFalse(activity.info.isEnabled());
        } finally {
            ServerHarness.server().setVersionDetail("LSV", "1");
        }
    }

    /** Types the code into the enabled field and sends it from the keyboard. */
    private static void send(PartyCode activity, String code) {
        EditText field = activity.findViewById(R.id.partycode);
        ServerHarness.waitFor(field::isEnabled);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void sendingARunningPartysCodeOpensItsGamesList() throws Exception {
        Guests.party("pc-run", -60, 60, "1");
        PartyCode activity = launch();
        send(activity, "pc-run");
        Guests.started(activity, GamesList.class, "pc-run");
    }

    @Test
    public void codeOfAPartyNotYetStartedOrEndedOrUnknownIsRefused() throws Exception {
        Guests.party("pc-future", 60, 120, "1");
        Guests.party("pc-past", -120, -60, "1");
        PartyCode activity = launch();
        String[][] answers = {{"pc-future", "The code is not available yet"}, {"pc-past", "The code is expired"}, {"pc-none", "Enter a valid code."}};
        for (String[] answer : answers) {
            send(activity, answer[0]);
            ServerHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && answer[1].contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
