/*
 * Runs the host's bingo screen. Each button or menu action turns on the title-bar spinner and
 * starts an AsyncTask that POSTs the party code, plus the number for a call, to a page of the
 * bingo service. The task's onPostExecute hands the body to a matching method on the main thread,
 * which turns the spinner off and updates the screen or shows a dialog. Results are fetched at
 * start, after a number is accepted and after a reset; each fetch replaces numbersCalled and the
 * winners list, and pickNumber relies on that list to avoid repeats.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.StringUtil;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's side of bingo: pushes cards to the registered players, calls numbers and shows the
 * called numbers and the winners.
 */
public class PlayBingo extends Activity {
	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
	private static final String BINGO_URL = "http://www.partygames.example/games/Bingo/";
	/**
	 * Parsed from the PARTY_INFO_JSON extra in onCreate; only its Code is read.
	 */
	private JSONObject partyInfo;

	Button pushBingoCardsButton;
	Button pickNumberButton;
	TextView numbersText;
	ListView bingoWinnersList;
	BingoWinnersListAdapter listAdapter;
	/**
	 * Holds the numbers as the latest results gave them, latest first. The list is replaced on
	 * each reload and never added to here, so a picked number counts as called only after the
	 * results are fetched again.
	 */
	List<String> numbersCalled = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.play_bingo);
		setTitle("Bingo");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		pushBingoCardsButton = (Button) findViewById(R.id.pushBingoCards);
		pickNumberButton = (Button) findViewById(R.id.pickNumber);
		numbersText = (TextView) findViewById(R.id.numbers);
		bingoWinnersList = (ListView) findViewById(R.id.bingoWinnersList);

		pushBingoCardsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pushBingoCards();
			}
		});
		pickNumberButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickNumber();
			}
		});

		try {
			// If the extra is not valid JSON, the first results fetch is skipped.
			partyInfo = new JSONObject(getIntent().getStringExtra(PARTY_INFO_JSON));
			getResults();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getCode() {
		try {
			return partyInfo.getString("Code");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	private void getResults() {
		ProgressBarUtil.setProgressBarState(this, true);
		new GetResultsTask().execute(getCode());
	}

	/** The response is "<called numbers, latest first>#####<winners JSON>". */
	private void getResults(String responseString) {
		ProgressBarUtil.setProgressBarState(this, false);
		// A null body from a failed request leaves the previous numbers and winners in place.
		if (!StringUtil.hasValue(responseString))
			return;
		// For "12,5,3#####{...}" this gives the numbers part and the winners JSON; a body without
		// the separator gives one element, which is handled below as no winners.
		String[] responses = responseString.split("#####");
		String numbers = responses[0].trim();
		numbersCalled = new ArrayList<String>();
		// The guard matters because "".split(",") yields one empty element, which would count
		// toward the 75 in pickNumber.
		if (StringUtil.hasValue(numbers))
			numbersCalled.addAll(Arrays.asList(numbers.split(",")));
		// Adds a space after each comma, so 12,5,3 shows as "12, 5, 3".
		numbersText.setText(numbers.replace(",", ", "));
		// Stays empty when the winners part is missing or unreadable, so the adapter below still
		// replaces the old list with an empty one.
		JSONArray winners = new JSONArray();
		if (responses.length > 1 && StringUtil.hasValue(responses[1])) {
			try {
				winners = new JSONObject(responses[1]).getJSONArray("Winners");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listAdapter = new BingoWinnersListAdapter(this, R.layout.default_list,
				R.id.name, R.id.value, winners);
		bingoWinnersList.setAdapter(listAdapter);
	}

	private void pushBingoCards() {
		ProgressBarUtil.setProgressBarState(this, true);
		new PushBingoCardsTask().execute(getCode());
	}

	private void pushBingoCards(String responseString) {
		ProgressBarUtil.setProgressBarState(this, false);
		// The body is taken as the player count, so a body of " 2" gives "pushed to 2 players".
		showMessage(StringUtil.hasValue(responseString) ? "Bingo Cards pushed to "
				+ responseString.trim() + " players." : "Unable to push the Bingo Cards");
	}

	/** Picks a number in 1..75 that has not been called yet. */
	private void pickNumber() {
		// Once all 75 have been called, the random search below could never end, so it stops here.
		if (numbersCalled.size() >= 75) {
			showMessage("All the numbers are picked.");
			return;
		}
		SecureRandom r = new SecureRandom();
		String number;
		// Draws again until the number is not in numbersCalled; with 74 called only one value in
		// 1..75 remains, so about 75 draws are expected.
		do {
			number = String.valueOf(r.nextInt(75) + 1);
		} while (numbersCalled.contains(number));
		ProgressBarUtil.setProgressBarState(this, true);
		new SendNumberTask().execute(getCode(), number);
	}

	private void sendNumber(String responseString) {
		ProgressBarUtil.setProgressBarState(this, false);
		// Only a trimmed body of exactly "1" counts as accepted; the reload that follows brings
		// the new number into numbersCalled.
		if (responseString != null && "1".equals(responseString.trim())) {
			getResults();
		} else {
			showMessage("Unable to send the Number to server");
		}
	}

	private void resetBingoGame() {
		new AlertDialog.Builder(this)
				.setTitle("Reset")
				.setMessage(
						"Are you sure you want to Reset?\nResetting will delete all the called numbers, cards and winners")
				.setPositiveButton("Reset",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ProgressBarUtil.setProgressBarState(PlayBingo.this, true);
								new ResetBingoTask().execute(getCode());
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

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/** POSTs the names and values, URL-encoded, to the bingo service; the body, or null on any failure. */
	static String post(String page, String... namesAndValues) {
		try {
			StringBuilder param = new StringBuilder();
			// Arguments alternate name and value, and only values are URL-encoded; pairs are
			// joined by "&", so ("code","ab 1","number","7") gives code=ab+1&number=7.
			for (int i = 0; i < namesAndValues.length; i += 2)
				param.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
						.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(BINGO_URL + page).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			writer.write(param.toString());
			// Closing the writer flushes the parameters as the request body before the response is
			// read.
			writer.close();
			// getInputStream throws for an HTTP error status; the catch below then returns null.
			InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[100];
			// Reads in 100-character chunks until read returns -1 at the end of the stream.
			do {
				int readchars = reader.read(buffer);
				if (readchars < 0)
					break;
				builder.append(new String(buffer, 0, readchars));
			} while (true);
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each task runs post off the main thread in doInBackground and passes the body, which may be
	 * null, to the activity in onPostExecute, which runs on the main thread where views may be
	 * changed.
	 */
	class GetResultsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return post("getbingoresults.php", "code", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			getResults(result);
		}
	}

	class PushBingoCardsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return post("pushbingocards.php", "code", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pushBingoCards(result);
		}
	}

	class SendNumberTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return post("sendbingonumber.php", "code", params[0], "number", params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			sendNumber(result);
		}
	}

	class ResetBingoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return post("resetbingo.php", "code", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Reloads the results whatever the reset returned.
			getResults();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.play_bingo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Home leaves with RESULT_CANCELED; other items are handled here and still passed to the
		// superclass, whose answer is returned.
		if (android.R.id.home == item.getItemId()) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		} else {
			if (R.id.reset == item.getItemId()) {
				resetBingoGame();
			} else if (R.id.instructions == item.getItemId()) {
				startActivity(new Intent(this, BingoHostInstructions.class));
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
