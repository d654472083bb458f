package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A guest registers for the party's raffle, changes the name, and sees the host's winners. */
@RunWith(RobolectricTestRunner.class)
public class RaffleViewTest {
    @Test
    public void guestRegistersChangesNameAndSeesTheWinners() throws Exception {
        String party = Steps.party("rv-main", -60, 60, "1");
        ServerHarness.call("Party/registername.php", "code", "rv-main", "gameid", "1", "name", "Bob");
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
                ServerHarness.call("Party/getnames.php", "code", "rv-main", "gameid", "1"));

        ServerHarness.call("Raffle/sendrafflewinner.php", "code", "rv-main", "sequence", "1", "name", "Anna");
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

    @Test
    public void winnersArePolledFromTheMainThreadByOneTimerThatChangeStops() throws Exception {
        String party = Steps.party("rv-poll", -60, 60, "1");
        ServerHarness.call("Raffle/sendrafflewinner.php", "code", "rv-poll", "sequence", "1", "name", "Cy");
        RuntimeEnvironment.getApplication().getSharedPreferences("RaffleView", 0).edit().putString("RegisteredRaffle###rv-poll", "Cy").commit();
        List<Runnable> fetches = new CopyOnWriteArrayList<>();
        List<Thread> from = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            from.add(Thread.currentThread());
            fetches.add(task);
        });
        idle(6000); // holds the fetch of any screen an earlier test left polling
        fetches.clear();
        from.clear();
        RaffleView raffle = Steps.game(RaffleView.class, party); // a saved name: polling starts
        ServerHarness.waitFor(() -> !fetches.isEmpty());
        idle(1000);
        assertEquals("one polling timer", 1, fetches.size());
        assertEquals("started on the main thread", Looper.getMainLooper().getThread(), from.get(0));
        fetches.remove(0).run();
        ListView winners = raffle.findViewById(R.id.raffleWinnersListView);
        ServerHarness.waitFor(() -> winners.getAdapter() != null && winners.getAdapter().getCount() == 1);

        ServerHarness.waitFor(() -> !fetches.isEmpty()); // the next fetch, 5 s on
        raffle.findViewById(R.id.registerButton).performClick(); // Change stops polling
        ServerHarness.offline(fetches.remove(0)); // the fetch in flight fails
        idle(6000);
        assertEquals("a failed fetch keeps the winners", 1, winners.getAdapter().getCount());
        assertEquals("no fetch after Change", 0, fetches.size());
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        ServerHarness.waitFor(() -> System.currentTimeMillis() > end);
    }
}
