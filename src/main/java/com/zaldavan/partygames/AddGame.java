/*
 * Lets the user pick games to add to a party. It downloads the full game catalogue in the
 * background, drops every game whose GameId already appears in the list passed in by the caller,
 * and shows the rest with a checkbox each. The party JSON and current game list arrive as intent
 * string extras under the two key constants, and onCreate parses them before starting the download
 * so gameList is set before the filter runs. Choosing the add-selected menu item collects the
 * checked ids, confirms them in a dialog, and posts them with the party Code. A non-empty server
 * reply finishes the activity with RESULT_OK, while the home item finishes with RESULT_CANCELED.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.StringUtil;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGame extends Activity {
    /**
     * Intent extra keys a caller uses to pass the party object and the party's current games as
     * JSON strings.
     */
    public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
    public static final String GAME_LIST_JSON = "GAME_LIST_JSON";

    /**
     * Parsed party object; its Code field identifies the party in the add request.
     */
    private JSONObject partyInfo;
    /**
     * Games already in the party; stays null when the extra is missing or empty, which the filter
     * treats as nothing to exclude.
     */
    private JSONArray gameList;
    ListView gameListView;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView so the title bar can show the spinner that
        // ProgressBarUtil toggles around network calls.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.add_game);

        String partyInfoJson = this.getIntent().getStringExtra(PARTY_INFO_JSON);
        String gameListJson = this.getIntent().getStringExtra(GAME_LIST_JSON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        emptyText = (TextView) (this.findViewById(R.id.emptyText));
        gameListView = (ListView) (this.findViewById(R.id.gameList));

        Button requestButton = (Button) (this.findViewById(R.id.requestGameButton));
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAGame();
            }
        });

        // Hidden until the catalogue has loaded and been found to have nothing left to add.
        emptyText.setVisibility(View.INVISIBLE);

        try {
            // The party is parsed first, so a malformed party string throws before the download
            // starts and no games are shown.
            partyInfo = new JSONObject(partyInfoJson);
            if (StringUtil.hasValue(gameListJson))
                gameList = new JSONArray(gameListJson);

            // The download starts only after gameList is assigned, because the completion callback
            // filters against it.
            getAllGames();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Explains how to ask for a game that is not in the catalogue; the positive button opens an
     * email composer and Cancel just closes the dialog.
     */
    private void requestAGame() {
        new AlertDialog.Builder(this)
                .setTitle("Don't see the Game you want?")
                .setMessage("Want to add another game to this awesome App? Please provide the game name, game rules and if possible a link describing the game. " +
                        "\n\nWe will respond to your request as soon as we can.")
                .setPositiveButton("Send Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFeedback();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    private void sendFeedback() {
        // ACTION_SEND with the message/rfc822 type, wrapped in a chooser, lets the user pick an
        // email app; only recipient and subject are filled in, and the body is left to the user.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] emaillist = new String[1];
        emaillist[0] = "feedback@mail.example";
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emaillist);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Party Games - Request a new Game.");
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Send Email using ..."));
    }

    /**
     * Turns the spinner on; the overload taking a string turns it off when the task delivers its
     * result on the UI thread.
     */
    private void getAllGames() {
        ProgressBarUtil.setProgressBarState(this, true);

        GetAllGamesTask task = new GetAllGamesTask();
        task.execute();
    }

    /**
     * Full catalogue from the server and the subset not yet in the party; restOfGames also backs
     * the list adapter and is indexed by row position when selections are read.
     */
    JSONArray allGames;
    JSONArray restOfGames;

    /**
     * Called from GetAllGamesTask.onPostExecute with the raw response body, or with null when the
     * request threw.
     */
    private void getAllGames(String jsonString) {
        ProgressBarUtil.setProgressBarState(this, false);
        // The download failed; there is nothing to parse.
        if (jsonString == null)
            return;
        try {
            // The response is expected to be an object holding a Gameids array of objects that
            // each carry a GameId string.
            allGames = new JSONObject(jsonString).getJSONArray("Gameids");

            restOfGames = new JSONArray();
            // Keeps each catalogue game whose GameId matches no entry in gameList; for example,
            // catalogue ids 1 and 2 with a party list of [1] leave only game 2. The cost is
            // catalogue size times party list size.
            for (int i = 0; i < allGames.length(); i++) {
                JSONObject game = allGames.getJSONObject(i);
                String gameId = game.getString("GameId");
                boolean gameFound = false;
                if (gameList != null) {
                    for (int j = 0; j < gameList.length(); j++) {
                        String partyGameId = gameList.getJSONObject(j).getString("GameId");
                        if (gameId.equals(partyGameId)) {
                            gameFound = true;
                            break;
                        }
                    }
                }
                if (gameFound)
                    continue;

                restOfGames.put(game);
            }

            // When every game is already in the party, the empty message replaces the list;
            // otherwise the list is rebuilt from the new subset.
            if (restOfGames.length() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                gameListView.setVisibility(View.INVISIBLE);
            } else {
                emptyText.setVisibility(View.INVISIBLE);
                gameListView.setVisibility(View.VISIBLE);
                reloadGamesList();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh adapter is built on each reload rather than updating the old one through
     * setGameList.
     */
    private void reloadGamesList() {
        listAdapter = new AddGamesListAdapter(this, R.layout.add_games_cell_list, R.id.imageViewInImageList,
                R.id.checkBox, R.id.infoButton, restOfGames);
        gameListView.setAdapter(listAdapter);
        gameListView.setDivider(null);
    }

    /**
     * Joins the ids with commas and no trailing separator, so [1, 2] becomes 1,2, then posts them
     * with the party Code.
     */
    private void addGame(List<String> gameIdList) {
        StringBuilder gameIdString = new StringBuilder();
        boolean firstTime = true;
        for (String gameId : gameIdList) {
            if (firstTime)
                firstTime = false;
            else
                gameIdString.append(",");
            gameIdString.append(gameId);
        }
        try {
            ProgressBarUtil.setProgressBarState(this, true);
            AddGameTask task = new AddGameTask();
            // If partyInfo has no Code, the catch below turns the spinner back off because no task
            // was started.
            task.execute(partyInfo.getString("Code"), gameIdString.toString());
        } catch (JSONException e) {
            ProgressBarUtil.setProgressBarState(this, false);
            e.printStackTrace();
        }
    }

    // Posts the party code and the comma-separated game ids.
    class AddGameTask extends AsyncTask<String, Void, String> {
        /**
         * Runs off the UI thread; params must hold the party code, then the joined ids. Returns
         * the whole response body as text, or null on any exception, including an error status
         * that makes getInputStream throw.
         */
        @Override
        protected String doInBackground(String... params) {
            String code = params[0];
            String gameIds = params[1];

            URL url;
            InputStream ins;
            Reader reader;
            try {
                // Both values are URL-encoded so commas and other reserved characters survive as
                // form data; 1,2 is sent as 1%2C2.
                String dataString = String.format("code=%s&gameid=%s",
                        URLEncoder.encode(code, "UTF-8"), URLEncoder.encode(gameIds, "UTF-8"));
                url = new URL("https://www.server.example/service/Party/addgame.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The form body has to be written and closed before the response stream is
                // requested.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(dataString);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                ins = conn.getInputStream();
                reader = new InputStreamReader(ins, "UTF-8");

                StringBuilder sb = new StringBuilder();
                // Reads in 100-character chunks until read returns -1 at end of stream, appending
                // only the len characters actually filled.
                while (true) {
                    int bufSize = 100;
                    char[] buf = new char[bufSize];
                    int len = reader.read(buf);
                    if (len < 0)
                        break;
                    sb.append(new String(buf, 0, len));
                }
                reader.close();
                conn.disconnect();
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            addGamesResponse(s);
        }
    }

    /**
     * A null or empty reply leaves the activity open with no message; any non-empty text counts as
     * success and returns RESULT_OK to the caller.
     */
    private void addGamesResponse(String responseString) {
        ProgressBarUtil.setProgressBarState(this, false);
        if (StringUtil.hasValue(responseString)) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            this.finish();
        }
    }

    /**
     * Fetches the catalogue with a plain GET and hands the body, or null on failure, to
     * getAllGames(String) on the UI thread.
     */
    class GetAllGamesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            URL url;
            InputStream ins;
            Reader reader;
            try {
                url = new URL("https://www.server.example/service/Party/getallgames.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                ins = conn.getInputStream();
                reader = new InputStreamReader(ins, "UTF-8");

                StringBuilder sb = new StringBuilder();
                while (true) {
                    int bufSize = 100;
                    char[] buf = new char[bufSize];
                    int len = reader.read(buf);
                    if (len < 0)
                        break;
                    sb.append(new String(buf, 0, len));
                }
                reader.close();
                conn.disconnect();
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            getAllGames(s);
        }
    }

    private AddGamesListAdapter listAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_game, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item cancels, so the caller learns that nothing was added.
        if (android.R.id.home == item.getItemId()) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            this.finish();
            return true;
        }
        if (R.id.addSelected == item.getItemId()) {
            final List<String> gameIdList = new ArrayList<String>();
            // Checkbox states are read from the row views the ListView currently holds as
            // children; child i shows restOfGames entry getFirstVisiblePosition() + i.
            for (int i = 0; i < gameListView.getChildCount(); i++) {
                View child = gameListView.getChildAt(i);
                View checkBoxView = child.findViewById(R.id.checkBox);
                // Skips child views that have no checkbox.
                if (checkBoxView == null)
                    continue;

                CheckBox check = (CheckBox) checkBoxView;
                if (check.isChecked()) {
                    try {
                        gameIdList.add(restOfGames.getJSONObject(gameListView.getFirstVisiblePosition() + i).getString("GameId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // When nothing is checked, only a reminder is shown and no request is sent.
            if (gameIdList.size() == 0) {
                new AlertDialog.Builder(this)
                        .setMessage("Select at least one game")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

            } else {
                StringBuilder alertString = new StringBuilder("The following games will be added.\n");
                for (String gameId : gameIdList) {
                    String gameString = null;
                    // Display names exist only for ids 1 and 2, matching the images chosen in
                    // AddGamesListAdapter.
                    if ("1".equals(gameId))
                        gameString = "Raffle";
                    if ("2".equals(gameId))
                        gameString = "Bingo";
                    alertString.append("\n" + gameString);
                }
                new AlertDialog.Builder(this)
                        .setMessage(alertString)
                        .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // gameIdList is final so this listener can capture it; the request
                                // starts only once the user confirms.
                                addGame(gameIdList);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
        // Other items, and add-selected after its dialog is shown, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
