/*
 * Plays a guest's bingo through Robolectric. Each test sets up a party and its bingo types on the
 * server and opens BingoView, then acts for the host or other guests with direct ServerHarness
 * calls while driving this guest's board by clicks. Results are read from the board's tagged cells
 * and from the messages of the AlertDialogs shown. Those messages are tallied by count, so waits
 * can insist that a message appears exactly once. The fields bingo and board are set by open, or
 * by a test that builds its own screen, and the helpers read them.
 */
package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A guest's bingo, with the host's types, cards, numbers and other guests' wins set up through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BingoViewTest {
    private static final String GAME_OVER = "Game Over!! Select Ok to see the Results.";
    private BingoView bingo;
    private RelativeLayout board;

    /** Opens BingoView as GamesList does, for a running party with a bingo of these types. */
    private void open(String code, String types) throws Exception {
        String party = Steps.party(code, -60, 60, "2");
        ServerHarness.call("Bingo/savebingooptions.php", "code", code, "types", types);
        bingo = Steps.game(BingoView.class, party);
        board = bingo.findViewById(R.id.bingoViewRelativeLayout);
    }

    private void register(String name) {
        Steps.type(bingo, R.id.nameText, name);
        bingo.findViewById(R.id.registerButton).performClick();
    }

    /** The host pushes the cards and calls the numbers in these cells of the guest's card (column by column); returns the card. */
    private static String[] push(String code, String name, int... cells) throws Exception {
        ServerHarness.call("Bingo/pushbingocards.php", "code", code);
        // The card comes back as comma-separated numbers in cell order, so card[cell] is the
        // number drawn in that cell.
        String[] card = ServerHarness.call("Bingo/getboardstatus.php", "code", code, "gameid", "2", "name", name).split(",");
        // Calls the chosen cells' numbers in the order given, so the last one becomes the current
        // number.
        for (int cell : cells) ServerHarness.call("Bingo/sendbingonumber.php", "code", code, "number", card[cell]);
        return card;
    }

    /**
     * Counts every dialog ever shown with exactly this message, so a wait for 1 passes on the
     * first showing and later checks can catch repeats.
     */
    private static int count(String message) {
        int n = 0;
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
        return n;
    }

    private static String latest() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void press(String answer) {
        bingo.findViewById(R.id.bingoButton).performClick();
        // Waits until this answer's dialog has appeared once; if the same message had already been
        // shown, count would exceed 1 and the wait could not pass.
        ServerHarness.waitFor(() -> count(answer) == 1);
    }

    private void mark(int... cells) {
        // Cells are found by their tag, the cell index 0..24.
        for (int cell : cells) board.findViewWithTag(cell).performClick();
    }

    /** Images shown in a board cell: 1 as dealt, 2 once marked. */
    private int layers(int cell) {
        int n = 0;
        for (int i = 0; i < board.getChildCount(); i++) if (Integer.valueOf(cell).equals(board.getChildAt(i).getTag())) n++;
        return n;
    }

    private int drawable(String name) {
        // Looks up a drawable by name, such as "i" plus a card number, to compare it with the
        // resource an ImageButton was created from.
        return bingo.getResources().getIdentifier(name, "drawable", bingo.getPackageName());
    }

    @Test
    public void guestPlaysBingoUntilGameOverOpensTheWinners() throws Exception {
        open("bv-main", "v1,h,dl");
        ServerHarness.call("Party/registername.php", "code", "bv-main", "gameid", "2", "name", "Bob");
        register("Bob");
        // The name is already taken on the server, so registering it is refused.
        ServerHarness.waitFor(() -> count("Name is already registered. Try another one.") == 1);
        register("Ann");
        Button registerButton = bingo.findViewById(R.id.registerButton);
        // The register button turning to Change marks the registration as accepted.
        ServerHarness.waitFor(() -> "Change".contentEquals(registerButton.getText()));
        TextView waiting = bingo.findViewById(R.id.waitingText);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        assertEquals("Waiting for Host to Push Bingo Card...", waiting.getText().toString());

        String[] card = push("bv-main", "Ann", 0, 1, 2, 3, 4); // the first column's numbers
        TextView current = bingo.findViewById(R.id.currentNumberText);
        // The current number is the last one called, card[4].
        ServerHarness.waitFor(() -> card[4].contentEquals(current.getText()));
        // Previous numbers are listed newest first, one per line, with a trailing newline.
        assertEquals(String.join("\n", card[3], card[2], card[1], card[0], ""),
                Steps.text(bingo, R.id.previousNumbers));
        assertEquals(View.INVISIBLE, waiting.getVisibility());
        for (int cell = 0; cell < 25; cell++) {
            ImageButton number = board.findViewWithTag(cell);
            // Every cell shows the image named after its number.
            assertEquals(drawable("i" + card[cell]), shadowOf(number.getDrawable()).getCreatedFromResId());
            assertTrue("the card's cells have a size on the screen", number.getLayoutParams().width > 0 && number.getLayoutParams().height > 0);
        }
        bingo.findViewById(R.id.bingoTypesButton).performClick();
        // The types dialog lists each type's full name, one per line after a leading newline.
        assertEquals("\nVertical First Line\nHorizontal\nLeft Diagonal", latest());

        // Pressing Bingo with nothing marked reports that there is nothing to submit.
        press("No Bingos yet to be Submitted");
        mark(0, 1, 2, 3, 4, 5);
        // Cell 4's number was called, so marking it adds an image.
        assertEquals(2, layers(4));
        assertEquals("a number not called stays unmarked", 1, layers(5));
        // The marked first column completes Vertical First Line.
        press("You have won Vertical First Line");

        ServerHarness.call("Bingo/submitbingo.php", "code", "bv-main", "name", "Bob", "bingocodes", "h");
        ServerHarness.waitFor(() -> count("Bob have won Horizontal") == 1);
        ServerHarness.call("Bingo/submitbingo.php", "code", "bv-main", "name", "Bob", "bingocodes", "dl");
        // Once the other guest holds both remaining types, every type is won and the game ends.
        ServerHarness.waitFor(() -> count(GAME_OVER) == 1);
        AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
        long later = System.currentTimeMillis() + 6000;
        // Waits six seconds, long enough for further polling to have shown another Game Over.
        ServerHarness.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals("polling stops at Game Over", 1, count(GAME_OVER));
        Steps.press(over, AlertDialog.BUTTON_POSITIVE);
        // OK on Game Over opens BingoWinners for this party.
        Steps.started(bingo, BingoWinners.class, "bv-main");
    }

    /** Bingo sends the complete patterns that are the game's types (a line also counts for d, h, v; a full house for fh1-3), less those known to be won. */
    @Test
    public void bingoSubmitsCompletePatternsOfTheGamesTypesNotYetWon() throws Exception {
        open("bv-rules", "ff,di,d,h3,v,fh2");
        register("Cy");
        Button registerButton = bingo.findViewById(R.id.registerButton);
        ServerHarness.waitFor(() -> "Change".contentEquals(registerButton.getText()));
        int[] all = new int[25];
        for (int cell = 0; cell < 25; cell++) all[cell] = cell;
        // Every number is called, so any cell can be marked.
        String[] card = push("bv-rules", "Cy", all);
        TextView current = bingo.findViewById(R.id.currentNumberText);
        ServerHarness.waitFor(() -> card[24].contentEquals(current.getText()));

        mark(10, 6, 16, 2, 22, 8, 18, 14); // a diamond: cells are column * 5 + row
        press("You have won First Five"); // any five marks, sent before the diamond
        press("You have won Diamond");
        mark(0, 12, 24);
        press("You have won Diagonal"); // the left diagonal
        mark(7, 17);
        // Cells 2, 7, 12, 17 and 22 form the third row.
        press("You have won Horizontal Third Line");
        mark(20, 21, 23); // the fifth column, which another guest wins before this guest's results know it
        ServerHarness.call("Bingo/submitbingo.php", "code", "bv-rules", "name", "Dee", "bingocodes", "v");
        // Another guest wins Vertical on the server first, so this guest's claim is refused.
        press("Bingo already submitted.");
        // The other guest's win then reaches this guest through polling.
        ServerHarness.waitFor(() -> count("Dee have won Vertical") == 1);
        bingo.findViewById(R.id.bingoButton).performClick(); // all known to be won: nothing is sent
        mark(all);
        // With every cell marked, the remaining type is the second full house.
        press("You have won Second Full House");
        // There is still only one refusal, so the press made while every complete pattern was
        // known to be won sent no claim.
        assertEquals(1, count("Bingo already submitted."));
    }

    /** With a name saved for the code the card is drawn once; resuming restarts the polling that pausing stopped, board and marks kept. */
    @Test
    public void savedNameDrawsTheCardOnceAndResumeRestartsPolling() throws Exception {
        String party = Steps.party("bv-saved", -60, 60, "2");
        ServerHarness.call("Bingo/savebingooptions.php", "code", "bv-saved", "types", "h");
        ServerHarness.call("Party/registername.php", "code", "bv-saved", "gameid", "2", "name", "Gil");
        // A name saved for this code lets BingoView skip registration.
        RuntimeEnvironment.getApplication().getSharedPreferences("BingoView", 0).edit()
                .putString("RegisteredBingo###bv-saved", "Gil").commit();
        // The card is pushed and its first cell's number called before the screen opens.
        String[] card = push("bv-saved", "Gil", 0);
        ActivityController<BingoView> screen = Robolectric.buildActivity(BingoView.class,
                new Intent().putExtra("PARTY_INFO_JSON", party)).setup();
        bingo = screen.get();
        board = bingo.findViewById(R.id.bingoViewRelativeLayout);
        TextView current = bingo.findViewById(R.id.currentNumberText);
        ServerHarness.waitFor(() -> card[0].contentEquals(current.getText()));
        mark(0);
        assertEquals(2, layers(0));
        // A number is called while the screen is paused; after resume it becomes current, and the
        // mark on cell 0 survives.
        screen.pause();
        ServerHarness.call("Bingo/sendbingonumber.php", "code", "bv-saved", "number", card[1]);
        screen.resume();
        ServerHarness.waitFor(() -> card[1].contentEquals(current.getText()));
        assertEquals(2, layers(0));
    }

    @Test
    public void winnersListShowsEachWinnerAndType() throws Exception {
        String party = Steps.party("bw-main", -60, 60, "2");
        ServerHarness.call("Bingo/savebingooptions.php", "code", "bw-main", "types", "v1,fh");
        ServerHarness.call("Bingo/submitbingo.php", "code", "bw-main", "name", "Eve", "bingocodes", "v1");
        ServerHarness.call("Bingo/submitbingo.php", "code", "bw-main", "name", "Fay", "bingocodes", "fh");
        // Opened like a game from the party's list, with two wins already submitted.
        BingoWinners winners = Steps.game(BingoWinners.class, party);
        ListView list = winners.getListView();
        ServerHarness.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow submission order, and each type code shows as its full name.
        String[][] rows = {{"Eve", "Vertical First Line"}, {"Fay", "Full House"}};
        for (int i = 0; i < 2; i++) {
            LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.value)).getText().toString());
        }
    }
}
