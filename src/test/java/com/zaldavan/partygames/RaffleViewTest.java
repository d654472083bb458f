package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: a guest registers for the party's raffle, changes the name, and sees the host's winners. */
@RunWith(RobolectricTestRunner.class)
public class RaffleViewTest {
    private static RaffleView open(String party) {
        return Robolectric.buildActivity(RaffleView.class, Guests.game(RaffleView.class, party)).setup().get();
    }

    @Test
    public void guestRegistersChangesNameAndSeesTheWinners() throws Exception {
        String party = Guests.party("rv-job", -60, 60, "1");
        ServerHarness.call("Party/registername.php", "code", "rv-job", "gameid", "1", "name", "Bob");
        RaffleView raffle = open(party);
        EditText name = raffle.findViewById(R.id.nameText);
        Button button = raffle.findViewById(R.id.registerButton);
        name.setText("Bob");
        button.performClick();
        ServerHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Name is already registered. Try another one.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(name.isEnabled());
        name.setText("Ann");
        button.performClick();
        ServerHarness.waitFor(() -> "Change".contentEquals(button.getText()));
        assertFalse(name.isEnabled());

        button.performClick();
        assertEquals("ReRegister", button.getText().toString());
        assertTrue(name.isEnabled());
        name.setText("Anna");
        button.performClick();
        ServerHarness.waitFor(() -> "Change".contentEquals(button.getText()));
        assertEquals("{\"Names\":[{\"Name\":\"Bob\"},{\"Name\":\"Anna\"}]}",
                ServerHarness.call("Party/getnames.php", "code", "rv-job", "gameid", "1"));

        ServerHarness.call("Raffle/sendrafflewinner.php", "code", "rv-job", "sequence", "1", "name", "Anna");
        ListView winners = raffle.findViewById(R.id.raffleWinnersListView);
        ServerHarness.waitFor(() -> winners.getAdapter() != null && winners.getAdapter().getCount() == 1);
        View row = winners.getAdapter().getView(0, null, winners);
        assertEquals("Winner 1", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Anna", ((TextView) row.findViewById(R.id.value)).getText().toString());

        RaffleView again = open(party);
        assertEquals("Anna", ((EditText) again.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Change", ((Button) again.findViewById(R.id.registerButton)).getText().toString());
        RaffleView other = open("{\"Code\":\"rv-other\",\"Name\":\"Other\"}");
        assertEquals("the name is kept per party code", "", ((EditText) other.findViewById(R.id.nameText)).getText().toString());
    }
}
