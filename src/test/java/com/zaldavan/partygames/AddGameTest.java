/*
 * Drives AddGame through Robolectric against ServerHarness. Each test opens it from the menu of a
 * party's details, waits for the catalogue to load, then checks which rows are offered, what the
 * add and info buttons do, and what the server's party holds afterwards. The helpers read the
 * list's adapter for row data and its child views for checkboxes and buttons.
 */
package com.zaldavan.partygames;

import static com.zaldavan.partygames.Steps.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A host adds games to a party from its details screen, and reads a game's description. */
@RunWith(RobolectricTestRunner.class)
public class AddGameTest {

    /** AddGame opened from the menu of the details of a party holding those games, the catalogue loaded. */
    private static AddGame addGame(String code, String games) throws Exception {
        PartyDetails details = Steps.details(code, games);
        Steps.menu(details, R.id.addGame);
        AddGame add = Steps.next(details, AddGame.class).get();
        // Either condition shows that the catalogue request has finished.
        ServerHarness.waitFor(() -> add.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE
                || ((ListView) add.findViewById(R.id.gameList)).getChildCount() > 0);
        return add;
    }

    /** The ids of the rows offered, joined by commas. */
    private static String offered(AddGame add) throws Exception {
        ListView list = add.findViewById(R.id.gameList);
        StringBuilder ids = new StringBuilder();
        // Reads the adapter rather than the child views, so rows not drawn are counted too; with
        // ids 1 and 2 offered this returns "1,2".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.append(i > 0 ? "," : "").append(((JSONObject) list.getAdapter().getItem(i)).getString("GameId"));
        return ids.toString();
    }

    private static View row(AddGame add, int position) {
        // The position is an index among drawn children, which matches the row while the list is
        // not scrolled.
        return ((ListView) add.findViewById(R.id.gameList)).getChildAt(position);
    }

    private static String partyGames(String code) throws Exception {
        return ServerHarness.call("Party/getpartygames.php", "code", code);
    }

    @Test
    public void addTheMissingGameFromPartyDetails() throws Exception {
        AddGame add = addGame("ag15", "1");
        // The party already has game 1, so only game 2 is offered.
        assertEquals("2", offered(add));

        add.findViewById(R.id.requestGameButton).performClick();
        // Confirming the request starts an email intent addressed to the feedback address.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent email = Steps.chosen(add);
        assertArrayEquals(new String[] {"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Adding with nothing checked shows a warning instead of adding.
        Steps.menu(add, R.id.addSelected);
        press("Select at least one game");
        ((CheckBox) row(add, 0).findViewById(R.id.checkBox)).setChecked(true);
        // With the Bingo row checked, the confirmation lists it, and confirming closes AddGame
        // with RESULT_OK.
        Steps.menu(add, R.id.addSelected);
        press("The following games will be added.\n\nBingo");
        ServerHarness.waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The party now holds both games, each with empty extrainfo.
        assertEquals("{\"Gameids\":[{\"GameId\":\"1\",\"extrainfo\":\"\"},{\"GameId\":\"2\",\"extrainfo\":\"\"}]}", partyGames("ag15"));
    }

    @Test
    public void infoButtonDescribesEachGame() throws Exception {
        AddGame add = addGame("ag16", "");
        // Row 0 is Raffle and row 1 is Bingo, in catalogue order.
        row(add, 0).findViewById(R.id.infoButton).performClick();
        GameDescription raffle = Steps.next(add, GameDescription.class).get();
        assertEquals("Raffle:", Steps.text(raffle, R.id.gameName));
        assertTrue(Steps.text(raffle, R.id.gameDesc).startsWith("Raffle is a Game"));
        row(add, 1).findViewById(R.id.infoButton).performClick();
        GameDescription bingo = Steps.next(add, GameDescription.class).get();
        assertEquals("Bingo:", Steps.text(bingo, R.id.gameName));
        assertTrue(Steps.text(bingo, R.id.gameDesc).startsWith("Bingo is a game"));
    }

    @Test
    public void catalogueLessThePartysGames() throws Exception {
        AddGame none = addGame("ag-none", "");
        assertEquals("1,2", offered(none));
        ((CheckBox) row(none, 0).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) row(none, 1).findViewById(R.id.checkBox)).setChecked(true);
        Steps.menu(none, R.id.addSelected);
        press("The following games will be added.\n\nRaffle\nBingo");
        ServerHarness.waitFor(none::isFinishing);
        assertTrue(partyGames("ag-none").contains("\"GameId\":\"2\""));

        AddGame all = addGame("ag-all", "1,2");
        // A party with every game is offered nothing, and the empty text replaces the list.
        assertEquals(View.VISIBLE, all.findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.INVISIBLE, all.findViewById(R.id.gameList).getVisibility());
    }
}
