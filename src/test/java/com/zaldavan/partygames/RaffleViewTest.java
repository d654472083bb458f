package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: a guest registers for the party's raffle, changes the name, and sees the host's winners. */
@RunWith(RobolectricTestRunner.class)
public class RaffleViewTest {
    @Test
    public void guestRegistersChangesNameAndSeesTheWinners() throws Exception {
        String party = Steps.party("rv-job", -60, 60, "1");
        ServerHarness.call("Party/registername.php", "code", "rv-job", "gameid", "1", "name", "Bob");
        RaffleView raffle = Steps.game(RaffleView.class, party);
        EditText name = raffle.findViewById(R.id.nameText);
        Button button = raffle.findViewById(R.id.registerButton);
        name.setText("Bob");
        assertEquals("Name is already registered. Try another one.", Steps.message(button::performClick));
        assertTrue(name.isEnabled());
        name.setText("Ann");
        ServerHarness.offline(() -> assertEquals("Unable to register the name. Try again.", Steps.message(button::performClick)));
        assertTrue(name.isEnabled());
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

        RaffleView again = Steps.game(RaffleView.class, party);
        assertEquals("Anna", Steps.text(again, R.id.nameText));
        assertEquals("Change", Steps.text(again, R.id.registerButton));
        RaffleView other = Steps.game(RaffleView.class, "{\"Code\":\"rv-other\",\"Name\":\"Other\"}");
        assertEquals("the name is kept per party code", "", Steps.text(other, R.id.nameText));
    }
}
