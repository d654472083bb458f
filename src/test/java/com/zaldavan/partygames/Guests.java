package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.json.JSONObject;

/** Sets up what a guest's job needs on the stand-in, as a host's screens would. */
final class Guests {
    private Guests() {}

    /** A party of its own host, from start to end minutes from now, with the games ("1,2"); returns getpartyinfo's JSON. */
    static String party(String code, int start, int end, String games) throws Exception {
        String host = "host-" + code;
        ServerHarness.call("User/createuser.php", "user", host, "email", host + "@mail.example", "pass", "pw");
        String id = new JSONObject(ServerHarness.call("User/getuserinfo.php", "user", host, "pass", "pw")).getString("id");
        SimpleDateFormat time = new SimpleDateFormat("M/d/yy, h:mm a", Locale.US);
        long now = System.currentTimeMillis();
        ServerHarness.call("User/saveparty.php", "code", code, "name", "Party " + code, "venue", "Hall", "userid", id,
                "date", new SimpleDateFormat("M/d/yy", Locale.US).format(now),
                "start", time.format(now + start * 60_000L), "end", time.format(now + end * 60_000L));
        if (!games.isEmpty()) ServerHarness.call("Party/addgame.php", "code", code, "gameid", games);
        return ServerHarness.call("Party/getpartyinfo.php", "code", code);
    }

    /** The Intent GamesList starts for a game: the party JSON under PARTY_INFO_JSON. */
    static Intent game(Class<?> screen, String partyJson) {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.zaldavan.partygames", screen.getName())
                .putExtra(GamesList.PARTY_INFO_JSON, partyJson);
    }

    /** Waits for the Intent the screen starts, checks it opens the given screen for the party code, and returns it. */
    static Intent started(Activity from, Class<?> screen, String code) throws Exception {
        ServerHarness.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(code, new JSONObject(intent.getStringExtra(GamesList.PARTY_INFO_JSON)).getString("Code"));
        return intent;
    }
}
