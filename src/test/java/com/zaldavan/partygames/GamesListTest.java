/*
 * Checks that a party's game list shows one row per game with that game's image, and that tapping
 * a row starts that game's screen for the party code. The party is created through Steps with
 * games "2,1", and the test expects the rows in the order bingo, then raffle.
 */
package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The party's games, one image row each, open the game's screen. */
@RunWith(RobolectricTestRunner.class)
public class GamesListTest {
    @Test
    public void listsThePartysGamesAndOpensTheTappedOne() throws Exception {
        String party = Steps.party("gl-main", -60, 60, "2,1");
        GamesList games = Steps.game(GamesList.class, party);
        assertEquals("Party gl-main", Steps.text(games, R.id.partyNameLabel));
        ListView list = games.findViewById(R.id.gamesListView);
        // The adapter is set only after the games request has answered, so it is waited for before
        // any row is read.
        ServerHarness.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        int[] images = {R.drawable.bingo, R.drawable.raffle};
        Class<?>[] screens = {BingoView.class, RaffleView.class};
        for (int i = 0; i < 2; i++) {
            ImageView row = list.getAdapter().getView(i, null, list).findViewById(R.id.imageViewInImageList);
            assertEquals(images[i], shadowOf(row.getDrawable()).getCreatedFromResId());
            // The click does not replace this screen under Robolectric, so the same list serves
            // the next row, and Steps.started checks the screen just started and its party code.
            list.performItemClick(row, i, i);
            Steps.started(games, screens[i], "gl-main");
        }
    }
}
