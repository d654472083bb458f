/*
 * Checks the host's bingo screens through Robolectric and ServerHarness. In BingoOptions a seek
 * bar sets how many type slots there are, and each slot gets a type from a picker dialog;
 * PlayBingo pushes cards, calls numbers and resets. Server state is set up and read back with
 * direct ServerHarness calls, while the screens are driven through clicks, menus and dialogs.
 * Guest screens are opened with a saved registration so the pushed cards can be seen, and each
 * test uses its own party code.
 */
package com.zaldavan.partygames;

import static com.zaldavan.partygames.Steps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's bingo options, the bingo game and its instructions. */
@RunWith(RobolectricTestRunner.class)
public class BingoHostTest {

    /** BingoOptions opened from the bingo row of a party with those types saved ("" for none), its types loaded. */
    private static BingoOptions options(String code, String types) throws Exception {
        PartyDetails details = Steps.details(code, "2");
        // The types are saved on the server before the screen opens, so BingoOptions loads them at
        // start.
        ServerHarness.call("Bingo/savebingooptions.php", "code", code, "types", types);
        // Row 0 is the party's single game, 2.
        Steps.tapRow(details, R.id.gamesListView, 0);
        BingoOptions options = Steps.next(details, BingoOptions.class).get();
        ServerHarness.waitFor(() -> slots(options).getAdapter() != null);
        return options;
    }

    private static ListView slots(BingoOptions options) {
        return options.findViewById(R.id.bingoTypesListView);
    }

    /** Taps a slot and picks the type at that place of the picker. */
    private static void pick(BingoOptions options, int slot, int type) {
        Steps.tapRow(options, R.id.bingoTypesListView, slot);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        // Idling the main looper runs the picker's click handler before the test reads the slots.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String types(BingoOptions options) {
        ListView list = slots(options);
        StringBuilder b = new StringBuilder();
        // Each slot is followed by ';', so a blank slot shows as nothing between semicolons: slots
        // holding h and a blank give "h;;".
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(list.getAdapter().getItem(i)).append(';');
        return b.toString();
    }

    /** PlayBingo opened as BingoOptions' Play opens it, its results loaded. */
    private static PlayBingo play(String code) throws Exception {
        // The party info comes from the server, so PlayBingo's code matches the test's party.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBingo.class)
                .putExtra("PARTY_INFO_JSON", ServerHarness.call("Party/getpartyinfo.php", "code", code))
                .putExtra("GAME_INFO_JSON", "{\"GameId\":\"2\",\"extrainfo\":\"\"}");
        PlayBingo play = Robolectric.buildActivity(PlayBingo.class, intent).setup().get();
        // The winners adapter is set only when the first results fetch returns a body, so this
        // waits for that fetch.
        ServerHarness.waitFor(() -> ((ListView) play.findViewById(R.id.bingoWinnersList)).getAdapter() != null);
        return play;
    }

    private static String numbers(PlayBingo play) {
        return Steps.text(play, R.id.numbers);
    }

    @Test
    public void bingoOptionsPickTypesSaveAndPlay() throws Exception {
        BingoOptions options = options("bh19", "");
        Steps.menu(options, R.id.playBingo);
        // Play is refused until the options are saved.
        press("Please save the options.");
        ((SeekBar) options.findViewById(R.id.numOfBingoTypesSeekBar)).setProgress(1);
        // The bar was set to 1, which gives two slots, because the count is progress plus one
        // (progress 3 shows "4" below); slot 0 then gets the picker's item 2.
        pick(options, 0, 2);
        assertEquals("h;;", types(options));
        Steps.menu(options, R.id.save);
        // A blank slot blocks the save.
        press("Can't Have a blank Bingo Type");
        pick(options, 1, 2);
        // A type already used in another slot is refused, and slot 1 stays blank.
        press("Selected Bingo Type already exists.");
        pick(options, 1, 13);
        assertEquals("h;v1;", types(options));
        Steps.menu(options, R.id.save);
        press("Options Saved.");
        // The saved types come back in slot order.
        assertEquals("{\"Types\":[{\"Type\":\"h\"},{\"Type\":\"v1\"}]}", ServerHarness.call("Bingo/getbingotypes.php", "code", "bh19"));

        options.findViewById(R.id.bgTypeDefButton).performClick();
        BingoTypeDefinitions definitions = Steps.next(options, BingoTypeDefinitions.class).get();
        // The definitions screen's layout holds 21 children.
        assertEquals(21, ((LinearLayout) definitions.findViewById(R.id.linearLayout)).getChildCount());
        Steps.menu(options, R.id.playBingo);
        PlayBingo play = Steps.next(options, PlayBingo.class).get();
        assertEquals("Bingo", play.getTitle().toString());
    }

    @Test
    public void playBingoPushesCardsCallsNumbersAndResets() throws Exception {
        String party = Steps.party("bh20", -60, 60, "2");
        ServerHarness.call("Bingo/savebingooptions.php", "code", "bh20", "types", "h,v1");
        for (String guest : new String[] {"bh20a", "bh20b"})
            ServerHarness.call("Party/registername.php", "code", "bh20", "gameid", "2", "name", guest);
        PlayBingo play = play("bh20");
        play.findViewById(R.id.pushBingoCards).performClick();
        // The message reports the two registered guests.
        press("Bingo Cards pushed to 2 players.");

        for (String guest : new String[] {"bh20a", "bh20b"}) {
            // the guest's phone remembers the name registered for this code
            RuntimeEnvironment.getApplication().getSharedPreferences("BingoView", 0).edit()
                    .putString("RegisteredBingo###bh20", guest).commit();
            // Built with only the party info, because the saved name takes the place of
            // registering.
            ActivityController<BingoView> guestView = Robolectric.buildActivity(BingoView.class,
                    new Intent().putExtra("PARTY_INFO_JSON", party)).setup();
            BingoView view = guestView.get();
            ServerHarness.waitFor(() -> view.findViewById(R.id.bingoButton).getVisibility() == View.VISIBLE);
            ViewGroup board = view.findViewById(R.id.bingoViewRelativeLayout);
            // Cells have ids 0 to 24, so image buttons at both ends mean the whole card was drawn.
            assertTrue(board.findViewById(0) instanceof ImageButton && board.findViewById(24) instanceof ImageButton);
            guestView.pause().stop().destroy();
        }

        play.findViewById(R.id.pickNumber).performClick();
        // The first pick has landed once the called-numbers text is no longer empty.
        ServerHarness.waitFor(() -> !numbers(play).isEmpty());
        String first = numbers(play);
        // A guest claims Horizontal on the server before the second pick, so the reload after that
        // pick shows the winner.
        ServerHarness.call("Bingo/submitbingo.php", "code", "bh20", "name", "bh20a", "bingocodes", "h");
        play.findViewById(R.id.pickNumber).performClick();
        // Results list the latest number first, so after the second pick the first number ends the
        // text.
        ServerHarness.waitFor(() -> numbers(play).endsWith(", " + first));
        String[] called = numbers(play).split(", ");
        assertEquals(2, called.length);
        assertNotEquals(called[0], called[1]);
        ListView winners = play.findViewById(R.id.bingoWinnersList);
        assertEquals(1, winners.getAdapter().getCount());
        View row = winners.getAdapter().getView(0, null, winners);
        assertEquals("bh20a", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Horizontal", ((TextView) row.findViewById(R.id.value)).getText().toString());

        Steps.menu(play, R.id.reset);
        press("Are you sure you want to Reset?\nResetting will delete all the called numbers, cards and winners");
        ServerHarness.waitFor(() -> numbers(play).isEmpty() && winners.getAdapter().getCount() == 0);
        // After a reset, the results body has an empty numbers part before the separator and no
        // winners.
        assertEquals("#####{\"Winners\":[]}", ServerHarness.call("Bingo/getbingoresults.php", "code", "bh20"));
    }

    @Test
    public void instructionsShowTheHostsSteps() throws Exception {
        Steps.party("bh21", -60, 60, "2");
        PlayBingo play = play("bh21");
        Steps.menu(play, R.id.instructions);
        BingoHostInstructions instructions = Steps.next(play, BingoHostInstructions.class).get();
        assertEquals("Instructions", instructions.getTitle().toString());
        assertTrue(Steps.text(instructions, R.id.textView2).contains("Push Bingo Cards"));
    }

    @Test
    public void seekBarGrowsAndTrimsSlotsAndSaveChecksTheAnswer() throws Exception {
        BingoOptions options = options("bh19r", "h,v1,di");
        SeekBar bar = options.findViewById(R.id.numOfBingoTypesSeekBar);
        assertEquals("h;v1;di;", types(options));
        assertEquals(2, bar.getProgress());
        // Types already saved let Play start PlayBingo with no prompt.
        Steps.menu(options, R.id.playBingo); // saved types need no new save
        Steps.started(options, PlayBingo.class);
        // Lowering the bar drops slots from the end; raising it again adds blank slots, and di,
        // dropped earlier, does not come back.
        bar.setProgress(1);
        assertEquals("h;v1;", types(options));
        bar.setProgress(3);
        assertEquals("h;v1;;;", types(options));
        assertEquals("4", Steps.text(options, R.id.numOfBingoTypesText));
        bar.setProgress(0);
        assertEquals("h;", types(options));
        Steps.menu(options, R.id.save);
        press("Options Saved.");
        assertEquals("{\"Types\":[{\"Type\":\"h\"}]}", ServerHarness.call("Bingo/getbingotypes.php", "code", "bh19r"));
        // With the party gone, the next save fails and the screen reports it.
        ServerHarness.call("User/deleteparty.php", "code", "bh19r"); // the server now saves nothing
        Steps.menu(options, R.id.save);
        press("Options not Saved. Try again");
    }

    /**
     * Calls 1..74 straight on the server, which leaves 75 as the only number PlayBingo can pick.
     */
    private static void call1To74(String code) throws Exception {
        for (int n = 1; n <= 74; n++) ServerHarness.call("Bingo/sendbingonumber.php", "code", code, "number", String.valueOf(n));
    }

    @Test
    public void pickNumberCallsOnlyNumbersNotCalledAndStopsAfter75() throws Exception {
        Steps.party("bh20r", -60, 60, "2");
        call1To74("bh20r");
        PlayBingo play = play("bh20r");
        // The latest number comes first, so 74 leads.
        assertTrue(numbers(play).startsWith("74, 73, "));
        play.findViewById(R.id.pickNumber).performClick();
        // With 74 called, the random draw can only settle on 75.
        ServerHarness.waitFor(() -> numbers(play).startsWith("75, 74, "));
        play.findViewById(R.id.pickNumber).performClick();
        // All 75 are now in numbersCalled, so the size check answers without contacting the
        // server.
        press("All the numbers are picked.");

        ServerHarness.call("Bingo/resetbingo.php", "code", "bh20r");
        call1To74("bh20r");
        PlayBingo again = play("bh20r");
        // PlayBingo loaded its 74 numbers before this call, so it still picks 75, and the server's
        // refusal shows as the failure message.
        ServerHarness.call("Bingo/sendbingonumber.php", "code", "bh20r", "number", "75"); // called first elsewhere: refused
        again.findViewById(R.id.pickNumber).performClick();
        press("Unable to send the Number to server");
    }
}
