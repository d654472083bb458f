/*
 * Walks two menu paths: from the bingo screen to the player instructions and on to the type
 * definitions, and from the launcher to the info screen's feedback button. Each step clicks a menu
 * item on the current screen and builds the next screen from the Intent that click started, so
 * screens are reached as a user reaches them. The definitions check compares each row's label and
 * first image with a fixed list of winner types, in that order.
 */
package com.zaldavan.partygames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zaldavan.partygames.util.PartyGamesUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's instructions and type definitions, and Info's feedback. */
@RunWith(RobolectricTestRunner.class)
public class GuestInfoTest {
    /** Picks the menu item as the user does and builds the screen from the Intent it starts. */
    private static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
        shadowOf(from).clickMenuItem(item);
        return Steps.next(from, screen).get();
    }

    @Test
    public void bingoMenuOpensInstructionsAndTypeDefinitions() throws Exception {
        BingoView bingo = Steps.game(BingoView.class, "{\"Code\":\"gi-bingo\",\"Name\":\"Gi\"}");
        BingoPlayerInstructions instructions = open(bingo, R.id.instructions, BingoPlayerInstructions.class);
        assertTrue(Steps.text(instructions, R.id.textView2).startsWith("Register a name"));
        BingoTypeDefinitions definitions = open(instructions, R.id.bgTypeDefinitions, BingoTypeDefinitions.class);
        LinearLayout rows = definitions.findViewById(R.id.linearLayout);
        String[] types = {"ff", "d", "h", "v", "di", "fh", "dl", "dr", "h1", "h2", "h3", "h4", "h5", "v1", "v2", "v3", "v4", "v5", "fh1", "fh2", "fh3"};
        // There is one row per type, in the order of the array.
        assertEquals(types.length, rows.getChildCount());
        for (int i = 0; i < types.length; i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            // A row's first child is the label PartyGamesUtil gives for the type, and its second
            // child holds the images.
            assertEquals(PartyGamesUtil.getWinnerText(types[i]), ((TextView) row.getChildAt(0)).getText().toString());
            LinearLayout images = (LinearLayout) row.getChildAt(1);
            // the first image: h and v start with their first line, d with the left diagonal, fh1-3 show fh
            String pattern = types[i].matches("[hv]") ? types[i] + "1" : types[i].equals("d") ? "dl" : types[i].replaceAll("fh.", "fh");
            // getIdentifier turns the pattern name into a drawable id: h gives h1, d gives dl, fh2
            // gives fh, and v3 stays v3. An unknown name returns 0, which fails the check.
            int expected = definitions.getResources().getIdentifier(pattern, "drawable", definitions.getPackageName());
            // The type is passed as the assertion message, so a failure names the row.
            assertEquals(types[i], expected, shadowOf(((ImageView) images.getChildAt(0)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void infoSendsFeedbackThroughAnEmailChooser() throws Exception {
        PartyCode start = Steps.launch();
        // Waits until the Info item is enabled, as it is once the version check has passed.
        ServerHarness.waitFor(() -> start.info.isEnabled());
        Info info = open(start, R.id.info, Info.class);
        info.findViewById(R.id.sendFeedBack).performClick();
        // The feedback button starts a chooser, and Steps.chosen returns the email Intent the
        // chooser was given.
        Intent email = Steps.chosen(info);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // message/rfc822 is the MIME type of an email message, so the chooser offers apps that
        // handle email.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"feedback@partyapp.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
