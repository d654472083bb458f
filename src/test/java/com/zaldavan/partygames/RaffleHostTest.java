/*
 * Drives the host's raffle screens against the harness server. RaffleOptions saves how many
 * winners to draw, and PlayRaffle draws them one per Shuffle press, sends each winner to the
 * server and can reset them all. Each test seeds a running party with game 1, an optional saved
 * count and registered names, then opens the options through PartyDetails before playing. Winners
 * already on the server are loaded first, so drawing continues from them, and the tests compare
 * the screen with the server's stored results.
 */
package com.zaldavan.partygames;

import static com.zaldavan.partygames.Steps.press;
import static com.zaldavan.partygames.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A host sets a raffle's winner count and runs the raffle. */
@RunWith(RobolectricTestRunner.class)
public class RaffleHostTest {

    /** RaffleOptions opened from the raffle row of a party whose saved winner count is count ("" for none), with those names registered. */
    private static RaffleOptions options(String code, String count, String... names) throws Exception {
        // Game 1 is the party's only game, so its row is first in the details list.
        Steps.party(code, -60, 60, "1");
        // The count is saved before the screen opens. An empty count makes Play ask for the
        // options to be saved first.
        ServerHarness.call("Raffle/saveraffleoptions.php", "code", code, "extrainfo", count);
        for (String name : names) ServerHarness.call("Party/registername.php", "code", code, "gameid", "1", "name", name);
        PartyDetails details = Steps.details(code, "1"); // the party exists: this only opens its details
        Steps.tapRow(details, R.id.gamesListView, 0);
        return Steps.next(details, RaffleOptions.class).get();
    }

    /** PlayRaffle opened by the options' Play button, its earlier winners loaded. */
    private static PlayRaffle play(RaffleOptions options, int earlierWinners) {
        // Play starts PlayRaffle, which loads the winners already drawn, and the wait ends once
        // that many are listed.
        options.findViewById(R.id.playRaffleButton).performClick();
        PlayRaffle play = Steps.next(options, PlayRaffle.class).get();
        ServerHarness.waitFor(() -> winners(play).getAdapter() != null && winners(play).getAdapter().getCount() == earlierWinners);
        return play;
    }

    private static ListView winners(PlayRaffle play) {
        return play.findViewById(R.id.raffleWinnersListView);
    }

    /** Presses Shuffle and waits until the list shows that many winners and the button tells whether more are left. */
    private static void shuffle(PlayRaffle play, int winnersAfter, boolean more) {
        play.findViewById(R.id.shuffleButton).performClick();
        // Both conditions are waited for because the list and the button change only after the
        // server answers, not at the click.
        ServerHarness.waitFor(() -> winners(play).getAdapter().getCount() == winnersAfter
                && play.findViewById(R.id.shuffleButton).isEnabled() == more);
    }

    private static String winnerAt(PlayRaffle play, int position) {
        // A winner row's value view holds the name.
        return ((TextView) winners(play).getAdapter().getView(position, null, winners(play)).findViewById(R.id.value)).getText().toString();
    }

    private static String results(String code) throws Exception {
        return ServerHarness.call("Raffle/getraffleresults.php", "code", code);
    }

    @Test
    public void raffleOptionsSaveThenPlay() throws Exception {
        RaffleOptions options = options("rh17", "");
        // With no saved count, Play only asks for the options to be saved.
        options.findViewById(R.id.playRaffleButton).performClick();
        press("Please save the options.");
        Steps.menu(options, R.id.save); // the seek bar as it opens: one winner
        press("Options Saved.");
        PlayRaffle one = play(options, 0);
        assertEquals("Number of Winners: 1", text(one, R.id.numOfWinnersText));
        // Shuffle is enabled once the earlier winners, none here, have loaded.
        ServerHarness.waitFor(() -> one.findViewById(R.id.shuffleButton).isEnabled());

        ((SeekBar) options.findViewById(R.id.numOfWinnersSeekBar)).setProgress(2);
        // The seek bar's progress is one less than the count it shows: progress 2 shows 3.
        assertEquals("3", text(options, R.id.numOfWinnersText));
        Steps.menu(options, R.id.save);
        press("Options Saved.");
        // The saved count is stored as the game's extrainfo.
        assertEquals("{\"Gameids\":[{\"GameId\":\"1\",\"extrainfo\":\"3\"}]}", ServerHarness.call("Party/getpartygames.php", "code", "rh17"));
        PlayRaffle play = play(options, 0);
        assertEquals("Number of Winners: 3", text(play, R.id.numOfWinnersText));
        // The button names the next winner to draw.
        assertEquals("Shuffle for Winner 1", text(play, R.id.shuffleButton));

        // A left key press lowers the progress by one, so the count shown goes from 3 to 2.
        options.findViewById(R.id.numOfWinnersSeekBar).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("2", text(options, R.id.numOfWinnersText));
        options.findViewById(R.id.playRaffleButton).performClick();
        press("Please save the options."); // the moved count is not saved yet
    }

    @Test
    public void failedRequestsLeaveTheNextWinnerToDraw() throws Exception {
        // Two winners are to be drawn from two names, and rh19a is already sent as winner 1.
        RaffleOptions options = options("rh19", "2", "rh19a", "rh19b");
        ServerHarness.call("Raffle/sendrafflewinner.php", "code", "rh19", "sequence", "1", "name", "rh19a");
        ServerHarness.offline(() -> assertFalse("earlier winners unknown: nothing to draw",
                play(options, 0).findViewById(R.id.shuffleButton).isEnabled()));

        // Online, rh19a loads as the one earlier winner.
        PlayRaffle play = play(options, 1);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each request runs as it starts
        play.findViewById(R.id.shuffleButton).performClick(); // the names come
        ServerHarness.offline(() -> shadowOf(Looper.getMainLooper()).idle()); // the winner is not sent
        // The failed send shows this dialog, and the drawn name is not added to the list.
        press("Unable to send the Winner to server");
        assertEquals(1, winners(play).getAdapter().getCount());
        assertTrue(play.findViewById(R.id.shuffleButton).isEnabled());
        // The next draw is still for winner 2, so the failed one can be drawn again.
        assertEquals("Shuffle for Winner 2", text(play, R.id.shuffleButton));
        // The retry succeeds, and with both winners drawn Shuffle is disabled.
        shuffle(play, 2, false);
        // The server holds both winners in draw order, with rh19b stored only once.
        assertEquals("{\"Names\":[{\"Name\":\"rh19a\"},{\"Name\":\"rh19b\"}]}", results("rh19"));
    }

    @Test
    public void playRaffleShufflesUntilTheCountAndResets() throws Exception {
        // Three names and a count of 2, with rh18a seeded as the first winner.
        RaffleOptions options = options("rh18", "2", "rh18a", "rh18b", "rh18c");
        ServerHarness.call("Raffle/sendrafflewinner.php", "code", "rh18", "sequence", "1", "name", "rh18a");
        PlayRaffle play = play(options, 1);
        assertEquals("rh18a", winnerAt(play, 0));
        assertEquals("Shuffle for Winner 2", text(play, R.id.shuffleButton));
        // The second draw reaches the count, so Shuffle is disabled.
        shuffle(play, 2, false);
        String second = winnerAt(play, 1);
        // rh18a is already a winner, so the draw picks from the other two.
        assertTrue(second.equals("rh18b") || second.equals("rh18c"));
        // The winner is sent after it is listed, so the server's results are polled until they
        // match.
        ServerHarness.waitFor(() -> {
            try {
                return results("rh18").equals("{\"Names\":[{\"Name\":\"rh18a\"},{\"Name\":\"" + second + "\"}]}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        Steps.menu(play, R.id.reset);
        // Confirming this dialog carries out the reset.
        press("Are you sure you want to Reset?\nResetting will delete all the existing raffle winners");
        // Reset empties the list and enables Shuffle again, for winner 1.
        ServerHarness.waitFor(() -> winners(play).getAdapter().getCount() == 0 && play.findViewById(R.id.shuffleButton).isEnabled());
        assertEquals("Shuffle for Winner 1", text(play, R.id.shuffleButton));
        // The server's stored results are emptied too.
        assertEquals("{\"Names\":[]}", results("rh18"));
    }

    @Test
    public void shuffleNeverPicksANameTwiceAndStopsAtTheRegisteredCount() throws Exception {
        String[] names = {"rh18r1", "rh18r2", "rh18r3", "rh18r4", "rh18r5"};
        // The count of 6 is more than the five names registered.
        PlayRaffle play = play(options("rh18r", "6", names), 0);
        Set<String> picked = new HashSet<>();
        for (int i = 1; i <= names.length; i++) {
            // Shuffle stays enabled after each of the five draws, since the count of 6 is not yet
            // reached.
            shuffle(play, i, true);
            picked.add(winnerAt(play, i - 1));
        }
        // Five distinct names mean no name was drawn twice.
        assertEquals(names.length, picked.size());
        play.findViewById(R.id.shuffleButton).performClick();
        // A sixth draw has no names left and shows this message instead.
        press("Number of people registered for this Game is only 5");
        // No sixth winner was added.
        assertEquals(5, winners(play).getAdapter().getCount());
    }
}
