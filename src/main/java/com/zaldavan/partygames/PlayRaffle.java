/*
 * Runs a raffle for one party game: it reads party and game JSON from the launching intent, takes
 * the number of winners from the game's "extrainfo", and keeps a local winners list in step with a
 * remote server. On start it loads the winners already stored for the party code. Each press of
 * the shuffle button then downloads the registered names, draws one that has not yet won with
 * SecureRandom, shows it and posts it to the server, and a failed post rolls that draw back. The
 * Reset menu item deletes the server's winners and then reloads them. Four AsyncTasks do the HTTP
 * work off the UI thread and pass the raw response text to the matching activity method in
 * onPostExecute.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.StringUtil;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry both JSON extras as strings, and the party JSON needs a "Code"
 * field, which every server call uses as its key.
 */
public class PlayRaffle extends Activity {
	private JSONObject partyInfo;
	private JSONObject gameInfo;
	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
	public static final String GAME_INFO_JSON = "GAME_INFO_JSON";

	TextView numberOfWinnersText;
	TextView waitingText;
	Button shuffleButton;
	ListView raffleWinnersList;
	RaffleWinnersListAdapter listAdapter;
	List<String> namesList;
	/**
	 * One-based number of the next winner to draw; a value above winners means every slot is
	 * filled and the button stays disabled.
	 */
	int winnercount = 1;
	int winners;
	/**
	 * Names drawn so far in draw order, so index i holds winner i+1; it is both the duplicate
	 * check in shuffleWinner and the adapter's data.
	 */
	List<String> winnersList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.play_raffle);
		winnercount = 1;
		setTitle("Raffle");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		numberOfWinnersText = (TextView) findViewById(R.id.numOfWinnersText);
		waitingText = (TextView) findViewById(R.id.waitingText);
		waitingText.setMovementMethod(new ScrollingMovementMethod());

		shuffleButton = (Button) findViewById(R.id.shuffleButton);
		raffleWinnersList = (ListView) findViewById(R.id.raffleWinnersListView);

		shuffleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickWinner();
			}
		});

		// A missing or malformed extra, or a missing extrainfo, is only logged, and the activity
		// stays up with whatever was set before the failure.
		try {
			String partyInfoJson = getIntent().getStringExtra(PARTY_INFO_JSON);
			String gameInfoJson = getIntent().getStringExtra(GAME_INFO_JSON);
			partyInfo = new JSONObject(partyInfoJson);
			gameInfo = new JSONObject(gameInfoJson);
			String extraInfo = gameInfo.getString("extrainfo");
			winners = StringUtil.getInteger(extraInfo);
			numberOfWinnersText.setText("Number of Winners: " + winners);
			waitingText
					.setText("Wait for all the guests to register before picking the winners");

			shuffleButton.setText("Shuffle for Winner " + winnercount);
			winnersList = new ArrayList<String>();
			// The button stays disabled until the stored winners arrive, so a draw cannot start
			// from a stale count.
			getExistingWinners();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getExistingWinners() {
		ProgressBarUtil.setProgressBarState(this, true);
		shuffleButton.setEnabled(false);
		try {
			new GetExistingWinnersTask().execute(partyInfo.getString("Code"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback for GetExistingWinnersTask, expecting {"Names":[{"Name":...}]}. The next winner
	 * number is size+1, e.g. 2 stored winners with winners = 3 gives winnercount 3 and an enabled
	 * button, while 3 stored gives 4 and leaves it disabled. A non-null response that hasValue
	 * rejects restarts at Winner 1; a null response from a failed request leaves the button
	 * disabled and the list unchanged.
	 */
	private void getExistingWinners(String jsonString) {
		ProgressBarUtil.setProgressBarState(this, false);
		if (StringUtil.hasValue(jsonString)) {
			try {
				JSONObject jobj = new JSONObject(jsonString);
				JSONArray jarr;
				jarr = jobj.getJSONArray("Names");
				winnersList = new ArrayList<String>();
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject obj = jarr.getJSONObject(i);
					winnersList.add(obj.getString("Name"));
				}
				winnercount = winnersList.size() + 1;
				// The button is only re-enabled while a slot remains, but its text still shows the
				// next number.
				if (winnercount <= winners)
					shuffleButton.setEnabled(true);
				shuffleButton.setText("Shuffle for Winner " + winnercount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (jsonString != null) {
			winnersList = new ArrayList<String>();
			winnercount = 1;
			shuffleButton.setEnabled(true);
			shuffleButton.setText("Shuffle for Winner " + winnercount);
		}
		reloadWinnersList();
	}

	/**
	 * Names are fetched fresh on every press, so guests who registered since the last draw are
	 * included.
	 */
	private void pickWinner() {
		if (winnercount <= winners) {
			try {
				ProgressBarUtil.setProgressBarState(this, true);
				new GetNamesTask().execute(partyInfo.getString("Code"));
			} catch (JSONException e) {
				ProgressBarUtil.setProgressBarState(this, false);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callback for GetNamesTask; a null or empty response is dropped with no message and the
	 * button state unchanged.
	 */
	private void getNames(String jsonString) {
		ProgressBarUtil.setProgressBarState(this, false);
		if (!StringUtil.hasValue(jsonString))
			return;
		JSONObject jobj;
		try {
			jobj = new JSONObject(jsonString);
			JSONArray jarr;
			jarr = jobj.getJSONArray("Names");
			namesList = new ArrayList<String>();
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject obj = jarr.getJSONObject(i);
				namesList.add(obj.getString("Name"));
			}
			shuffleWinner();
			reloadWinnersList();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a new adapter over winnersList each time, so it must be called after any change to
	 * that list for the view to match.
	 */
	private void reloadWinnersList() {
		listAdapter = new RaffleWinnersListAdapter(this, R.layout.default_list,
				R.id.name, R.id.value, winnersList);
		raffleWinnersList.setAdapter(listAdapter);
		raffleWinnersList.setDivider(null);
	}

	/**
	 * Draws only when a slot remains, there are at least as many names as the winner number, and
	 * some name is still free. Example: 5 names, 2 already won, winnercount 3, so nextInt(5) is
	 * retried until it lands on one of the 3 free names.
	 */
	private void shuffleWinner() {
		int num;
		SecureRandom r = new SecureRandom();
		// With no names, winnercount <= namesList.size() fails and the dialog shows instead, so
		// nextInt never receives 0.
		boolean everyNameWon = winnersList.containsAll(namesList);
		if (winnercount <= winners && winnercount <= namesList.size()
				&& !everyNameWon) {
			// pick random names until one that has not already won
			do {
				// The loop ends because everyNameWon was false, which guarantees at least one free
				// name.
				num = r.nextInt(namesList.size());
			} while (winnersList.contains(namesList.get(num)));
			// The winner is recorded locally before the server confirms it; sendWinnerTask removes
			// it again if the post fails.
			winnersList.add(namesList.get(num));
			// Sent before the increment, so the posted sequence is this winner's own number, e.g.
			// 1 for the first draw.
			sendWinner(namesList.get(num));
			winnercount++;
			// sendWinner has already disabled the button, and sendWinnerTask only re-enables it
			// while winnercount <= winners.
			if (winnercount <= winners)
				shuffleButton.setText("Shuffle for Winner " + winnercount);
			else
				shuffleButton.setEnabled(false);
		} else if (winnercount > namesList.size() || everyNameWon) {
			new AlertDialog.Builder(this)
					.setMessage(
							"Number of people registered for this Game is only "
									+ namesList.size())
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();

		}

	}

	/**
	 * The button stays disabled until the server answers, so a second draw cannot overlap this
	 * post.
	 */
	private void sendWinner(String name) {
		shuffleButton.setEnabled(false);
		try {
			ProgressBarUtil.setProgressBarState(this, true);
			new SendWinnerTask().execute(partyInfo.getString("Code"),
					String.valueOf(winnercount), name);
		} catch (JSONException e) {
			ProgressBarUtil.setProgressBarState(this, false);
			e.printStackTrace();
		}
	}

	/**
	 * Only a trimmed reply of "1" counts as success. Anything else, including null, drops the last
	 * entry and steps winnercount back so the same slot is drawn again; a failed post for Winner 2
	 * leaves winnercount at 2 and one name in the list.
	 */
	private void sendWinnerTask(String responseString) {
		ProgressBarUtil.setProgressBarState(this, false);
		if (StringUtil.hasValue(responseString) && "1".equals(responseString.trim())) {
			if (winnercount <= winners)
				shuffleButton.setEnabled(true);
		} else {
			new AlertDialog.Builder(this)
					.setMessage("Unable to send the Winner to server")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
			winnersList.remove(winnersList.size() - 1);
			reloadWinnersList();
			winnercount--;
			shuffleButton.setText("Shuffle for Winner " + winnercount);
			shuffleButton.setEnabled(true);
		}
	}

	private void deleteExistingWinners() {
		shuffleButton.setEnabled(false);
		try {
			ProgressBarUtil.setProgressBarState(this, true);
			new DeleteExistingWinnersTask()
					.execute(partyInfo.getString("Code"));
		} catch (JSONException e) {
			ProgressBarUtil.setProgressBarState(this, false);
			e.printStackTrace();
		}
	}

	/**
	 * A reply of "1" resets the counter; whatever the reply, the winners are reloaded from the
	 * server so the local list and button follow what it actually holds.
	 */
	private void deleteExistingWinners(String responseString) {
		ProgressBarUtil.setProgressBarState(this, false);
		if (StringUtil.hasValue(responseString)) {
			if ("1".equals(responseString)) {
				winnercount = 1;
				if (winnercount <= winners)
					shuffleButton.setEnabled(true);
			}
		}
		getExistingWinners();
	}

	/**
	 * GET of the names registered for the game, keyed by the party code, with gameid fixed at 1.
	 */
	class GetNamesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String code = params[0];
			URL url;
			String response = null;
			try {
				url = new URL("http://www.partyhost.example/partyapp/Party/getnames.php"
						+ "?code=" + URLEncoder.encode(code, "UTF-8") + "&gameid=1");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream iStream = conn.getInputStream();
				InputStreamReader reader = new InputStreamReader(iStream,
						"UTF-8");
				StringBuilder builder = new StringBuilder();
				// Reads the body 100 characters at a time until read returns -1 and returns the
				// text as received.
				char[] buffer = new char[100];
				do {
					int readchars = reader.read(buffer);
					if (readchars < 0)
						break;
					builder.append(new String(buffer, 0, readchars));
				} while (true);
				response = builder.toString();
				reader.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					response = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			getNames(result);
		}

	}

	/**
	 * POSTs a form-encoded winner; params must be in the order code, sequence, name.
	 */
	class SendWinnerTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String code = params[0];
			String sequence = params[1];
			String name = params[2];
			URL url;
			String response = null;
			try {
				// Each value is URL-encoded so a name containing & or = cannot break the form
				// body.
				String param = String.format("code=%s&sequence=%s&name=%s",
						URLEncoder.encode(code, "UTF-8"),
						URLEncoder.encode(sequence, "UTF-8"),
						URLEncoder.encode(name, "UTF-8"));
				url = new URL("http://www.partyhost.example/partyapp/Raffle/sendrafflewinner.php");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream outputStream = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(outputStream, "UTF-8"));
				writer.write(param);
				writer.flush();
				writer.close();
				outputStream.close();
				conn.connect();
				InputStream iStream = conn.getInputStream();
				InputStreamReader reader = new InputStreamReader(iStream,
						"UTF-8");
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[100];
				do {
					int readchars = reader.read(buffer);
					if (readchars < 0)
						break;
					builder.append(new String(buffer, 0, readchars));
				} while (true);
				response = builder.toString();
				reader.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					response = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			sendWinnerTask(result);
		}

	}

	/**
	 * Same POST pattern as SendWinnerTask, sending only the party code.
	 */
	class DeleteExistingWinnersTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String code = params[0];
			URL url;
			String response = null;
			try {
				String param = String.format("code=%s",
						URLEncoder.encode(code, "UTF-8"));
				url = new URL("http://www.partyhost.example/partyapp/Raffle/deleterafflewinner.php");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream outputStream = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(outputStream, "UTF-8"));
				writer.write(param);
				writer.flush();
				writer.close();
				outputStream.close();
				conn.connect();
				InputStream iStream = conn.getInputStream();
				InputStreamReader reader = new InputStreamReader(iStream,
						"UTF-8");
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[100];
				do {
					int readchars = reader.read(buffer);
					if (readchars < 0)
						break;
					builder.append(new String(buffer, 0, readchars));
				} while (true);
				response = builder.toString();
				reader.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					response = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			deleteExistingWinners(result);
		}

	}

	/**
	 * GET of the winners already stored for the party code; its reply feeds getExistingWinners.
	 */
	class GetExistingWinnersTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String code = params[0];
			URL url;
			String response = null;
			try {

				url = new URL("http://www.partyhost.example/partyapp/Raffle/getraffleresults.php"
						+ "?code=" + URLEncoder.encode(code, "UTF-8"));
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream iStream = conn.getInputStream();
				InputStreamReader reader = new InputStreamReader(iStream,
						"UTF-8");
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[100];
				do {
					int readchars = reader.read(buffer);
					if (readchars < 0)
						break;
					builder.append(new String(buffer, 0, readchars));
				} while (true);
				response = builder.toString();
				reader.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					response = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			getExistingWinners(result);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.play_raffle, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home returns RESULT_CANCELED and closes; other items fall through to super, and Reset first
	 * opens its confirmation dialog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (android.R.id.home == item.getItemId()) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		} else {
			if (R.id.reset == item.getItemId()) {
				resetRaffleGame();
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Only the Reset button starts the deletion; Cancel just dismisses the dialog.
	 */
	private void resetRaffleGame() {
		new AlertDialog.Builder(this)
				.setTitle("Reset")
				.setMessage(
						"Are you sure you want to Reset?\nResetting will delete all the existing raffle winners")
				.setPositiveButton("Reset",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteExistingWinners();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
}
