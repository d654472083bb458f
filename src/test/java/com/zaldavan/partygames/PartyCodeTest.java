/*
 * Checks the launcher screen PartyCode against the harness server. Its version check decides
 * whether the code field and the account and info items are enabled. A code sent from the keyboard
 * then either starts the party's GamesList or shows a dialog refusing it. Tests that change the
 * server's LSV detail set it back to "1" in finally, because the other tests expect a supported
 * version.
 */
package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher checks the least supported version, then lets the guest join a party by its code. */
@RunWith(RobolectricTestRunner.class)
public class PartyCodeTest {
    /**
     * The dialog text shown for an unsupported version, and also when the version answer is not a
     * usable number.
     */
    private static final String UNSUPPORTED = "Current version of the App is no longer supported. Please update to new version";

    @Test
    public void supportedVersionEnablesCodeFieldAndMenu() throws Exception {
        PartyCode activity = Steps.launch();
        // The field is enabled once the version check answers, so the test waits for that before
        // checking the two items.
        ServerHarness.waitFor(() -> activity.findViewById(R.id.partycode).isEnabled());
        assertTrue("Sign In enabled", activity.account.isEnabled());
        assertTrue("Info enabled", activity.info.isEnabled());
    }

    @Test
    public void unsupportedVersionShowsDialogAndKeepsCodeFieldDisabled() throws Exception {
        // Setting LSV to 2 makes this app's version unsupported, as the assertions below show.
        ServerHarness.server().setVersionDetail("LSV", "2");
        try {
            PartyCode activity = Steps.launch();
            ServerHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(UNSUPPORTED, shadowOf(dialog).getMessage().toString());
            // While the version is unsupported, the field and both items stay disabled.
            assertFalse(activity.findViewById(R.id.partycode).isEnabled());
            assertFalse(activity.account.isEnabled());
            assertFalse(activity.info.isEnabled());
        } finally {
            ServerHarness.server().setVersionDetail("LSV", "1");
        }
    }

    @Test
    public void versionAnsweredWithATrailingNewlineCountsAndOtherTextIsNoAnswer() throws Exception {
        try {
            // A trailing newline in the answer still counts as version 1.
            ServerHarness.server().setVersionDetail("LSV", "1\n");
            PartyCode activity = Steps.launch();
            ServerHarness.waitFor(() -> activity.findViewById(R.id.partycode).isEnabled());
            // A non-number answer counts as no answer: the new launch keeps the field disabled and
            // shows the unsupported dialog.
            ServerHarness.server().setVersionDetail("LSV", "none");
            assertFalse(Steps.launch().findViewById(R.id.partycode).isEnabled());
            Steps.dialog(UNSUPPORTED);
        } finally {
            ServerHarness.server().setVersionDetail("LSV", "1");
        }
    }

    /** Types the code into the enabled field and sends it from the keyboard. */
    private static void send(PartyCode activity, String code) {
        EditText field = activity.findViewById(R.id.partycode);
        // The field is disabled until the version check answers, so the code is typed only after
        // that.
        ServerHarness.waitFor(field::isEnabled);
        field.setText(code);
        // IME_ACTION_SEND runs the field's editor action, as the keyboard's send key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void sendingARunningPartysCodeOpensItsGamesList() throws Exception {
        Steps.party("pc-run", -60, 60, "1");
        PartyCode activity = Steps.launch();
        send(activity, "pc-run");
        // Steps.started checks that GamesList was started with this code.
        Steps.started(activity, GamesList.class, "pc-run");
    }

    @Test
    public void codeOfAPartyNotYetStartedOrEndedOrUnknownIsRefused() throws Exception {
        Steps.party("pc-future", 60, 120, "1");
        Steps.party("pc-past", -120, -60, "1");
        PartyCode activity = Steps.launch();
        // Each code is paired with the dialog it should get: the party made with 60, 120 is not
        // yet available, the one made with -120, -60 is expired, and pc-none was never created.
        String[][] answers = {{"pc-future", "The code is not available yet"}, {"pc-past", "The code is expired"}, {"pc-none", "Enter a valid code."}};
        for (String[] answer : answers) {
            send(activity, answer[0]);
            Steps.dialog(answer[1]);
        }
        // None of the refused codes started a screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
