/*
 * Lets the user choose how many bingo types a party uses and which type fills each slot, then
 * stores the chosen codes on the party's server record. onCreate reads the party and game JSON
 * from the launching intent, and GetBingoTypesTask fetches the saved types off the UI thread.
 * getBingoTypes then rebuilds the shared bingoTypes list, the seek bar and the list view. The seek
 * bar grows or trims that list with blank entries, a list tap records indexSelected and opens a
 * picker whose choice overwrites that slot, and the save menu item posts the comma-joined list
 * through SaveOptionsTask. optionsSaved gates starting PlayBingo.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.StringUtil;
import com.zaldavan.partygames.util.PartyGamesUtil;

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

public class BingoOptions extends Activity {
	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
	public static final String GAME_INFO_JSON = "GAME_INFO_JSON";

	/**
	 * Codes sent to and stored on the server; each position matches the same position in
	 * bingoTypesConvertedArray, so a picker index maps straight back to a code.
	 */
	private static final String[] bingoTypesArray = {"ff", "d", "h", "v", "di", "fh", "dl", "dr", "h1", "h2", "h3", "h4", "h5", "v1", "v2", "v3", "v4", "v5",
													 "fh1", "fh2", "fh3"
													};

	/**
	 * Display labels, built once in the static block from PartyGamesUtil.getWinnerText and shown
	 * in the picker dialog.
	 */
	private static String[] bingoTypesConvertedArray = new String[bingoTypesArray.length];

	private JSONObject partyInfo;
	private JSONObject gameInfo;

	SeekBar numOfBingoTypesSeekBar;
	TextView numOfBingoTypesText;
	ListView bingoTypesListView;

	Button bgTypeDefButton;

	/**
	 * Working list of chosen codes, one per slot; an empty string marks a slot not yet chosen. Its
	 * size follows the seek bar value, which is progress + 1.
	 */
	List<String> bingoTypes;
	BingoTypesListAdapter listAdapter;

	/**
	 * Slot tapped in the list, written by bingoTypeSelected before the picker opens and read when
	 * a choice comes back; -1 until the first tap.
	 */
	int indexSelected = -1;
	/**
	 * Reset on create; set true when the server load returns at least one type or a save is
	 * confirmed; read by playBingo.
	 */
	boolean optionsSaved = false;

	static {
		for (int i = 0; i < bingoTypesArray.length; i++) {
			bingoTypesConvertedArray[i] = PartyGamesUtil.getWinnerText(bingoTypesArray[i]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bingo_options);

		this.optionsSaved = false;

		String partyJsonString = getIntent().getStringExtra(PARTY_INFO_JSON);
		String gameJsonString = getIntent().getStringExtra(GAME_INFO_JSON);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		bingoTypes = new ArrayList<String>();
		// Starts with one blank slot so the list matches the seek bar minimum of one before the
		// server answer arrives.
		bingoTypes.add("");

		numOfBingoTypesSeekBar = (SeekBar) findViewById(R.id.numOfBingoTypesSeekBar);
		numOfBingoTypesText = (TextView) findViewById(R.id.numOfBingoTypesText);
		bingoTypesListView = (ListView) findViewById(R.id.bingoTypesListView);
		bgTypeDefButton = (Button) findViewById(R.id.bgTypeDefButton);

		bgTypeDefButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayBGTypeDefs();
			}
		});

		numOfBingoTypesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				BingoOptions.this.bingoTypesSeekBarChanged(progress);
			}
		});

		// If either extra is malformed, the JSONException path hides the spinner and no
		// fetch starts, leaving the single blank slot.
		try {
			ProgressBarUtil.setProgressBarState(this, true);

			partyInfo = new JSONObject(partyJsonString);
			gameInfo = new JSONObject(gameJsonString);

			// The party's "Code" identifies the record for both the fetch and the later save.
			new GetBingoTypesTask().execute(partyInfo.getString("Code"));
		} catch (JSONException e) {
			ProgressBarUtil.setProgressBarState(this, false);
			e.printStackTrace();
		}
	}

	private void displayBGTypeDefs() {
		Intent intent = new Intent(this, BingoTypeDefinitions.class);
		startActivity(intent);
	}

	/**
	 * Progress is zero-based, so progress 0 means one type. Example: a list of 5 with progress 2
	 * gives value 3, and the first loop runs twice, leaving indexes 0-2; a list of 1 with progress
	 * 3 appends three blanks, giving size 4. Entries below the new size are kept.
	 */
	private void bingoTypesSeekBarChanged(int progress) {
		int value = progress + 1;
		numOfBingoTypesText.setText(String.valueOf(value));

		int count = bingoTypes.size();

		if (count > value) {
			for (int i = value; i < count; i++) {
				// Removes at the fixed index value each pass, because the tail shifts down after
				// every removal.
				bingoTypes.remove(value);
			}
		}

		if (count < value) {
			for (int i = count; i < value; i++) {
				bingoTypes.add("");
			}
		}

		reloadListView();
	}

	/**
	 * Runs on the UI thread from GetBingoTypesTask.onPostExecute and expects
	 * {"Types":[{"Type":...},...]}. A null or empty response, which the task returns on any
	 * network error, leaves one blank slot.
	 */
	private void getBingoTypes(String responseString) {
		ProgressBarUtil.setProgressBarState(this, false);

		try {
			// Filled apart and only then taken, so a body that fails to parse leaves bingoTypes as
			// the list view shows it.
			List<String> loadedTypes = new ArrayList<String>();

			if (StringUtil.hasValue(responseString)) {
				JSONObject json = new JSONObject(responseString);
				JSONArray typesArray = json.getJSONArray("Types");

				for (int i = 0; i < typesArray.length(); i++) {
					loadedTypes.add(typesArray.getJSONObject(i).getString("Type"));
				}
			}
			bingoTypes = loadedTypes;

			// An empty list is padded to one blank so seek bar progress never drops below zero;
			// any loaded type counts as already saved.
			if (bingoTypes.size() == 0) {
				bingoTypes.add("");
			} else {
				optionsSaved = true;
			}

			numOfBingoTypesText.setText(String.valueOf(bingoTypes.size()));
			// This may fire onProgressChanged, but its value then equals the list size, so that
			// handler adds or removes nothing and only reloads the list.
			numOfBingoTypesSeekBar.setProgress(bingoTypes.size() - 1);

			reloadListView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void reloadListView() {
		// A new adapter is built on every change rather than notifying the old one, so the view
		// always holds the current bingoTypes reference, which getBingoTypes replaces.
		listAdapter = new BingoTypesListAdapter(this, R.layout.default_list, R.id.name, R.id.value, bingoTypes);

		ListView listview = (ListView) findViewById(R.id.bingoTypesListView);
		listview.setAdapter(listAdapter);
		listview.setDivider(null);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				BingoOptions.this.bingoTypeSelected(position);
			}

		});
	}

	private void bingoTypeSelected(int position) {
		indexSelected = position;
		displayBingoTypesDialog();
	}

	private void displayBingoTypesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Bingo Types");
		builder.setItems(bingoTypesConvertedArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BingoOptions.this.bingoTypeValueSelected(which);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void bingoTypeValueSelected(int which) {
		// Duplicate codes are refused: the slot keeps its old value and a notice is shown. Picking
		// the code the slot already holds also lands here.
		if (bingoTypes.contains(bingoTypesArray[which])) {
			new AlertDialog.Builder(this).setMessage("Selected Bingo Type already exists.")
										 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			}).show();
		} else {
			// The value of which indexes bingoTypesArray in the same order as the labels shown in
			// the dialog.
			bingoTypes.set(indexSelected, bingoTypesArray[which]);
		}

		reloadListView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bingo_options, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// The home button returns RESULT_CANCELED to the caller and closes; other items go to the
		// save or play handlers and then to the superclass.
		if (android.R.id.home == item.getItemId()) {
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
		} else {
			if (item.getItemId() == R.id.save) {
				saveOptions();
			} else if (item.getItemId() == R.id.playBingo) {
				playBingo();
			}

			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/**
	 * Passes the same party and game JSON on to PlayBingo; the chosen types are not put in the
	 * intent.
	 */
	private void playBingo() {
		if (optionsSaved) {
			Intent intent = new Intent(this, PlayBingo.class);
			intent.putExtra(PARTY_INFO_JSON, partyInfo.toString());
			intent.putExtra(GAME_INFO_JSON, gameInfo.toString());
			startActivity(intent);
		} else {
			new AlertDialog.Builder(this).setMessage("Please save the options.")
										 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			}).show();
		}
	}

	/**
	 * Joins codes with commas in list order, for example ["h","v1"] gives "h,v1". The first blank
	 * slot stops the loop and blocks the save, so no request goes out while a slot is unset.
	 */
	private void saveOptions() {
		StringBuilder types = new StringBuilder();
		boolean first = true;
		boolean foundBlank = false;

		for (String type : bingoTypes) {
			if (!StringUtil.hasValue(type)) {
				foundBlank = true;
				break;
			}

			if (first) {
				first = false;
			} else {
				types.append(",");
			}

			types.append(type);
		}

		if (foundBlank) {
			new AlertDialog.Builder(this).setMessage("Can't Have a blank Bingo Type")
										 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			}).show();
		} else {
			try {
				ProgressBarUtil.setProgressBarState(this, true);
				new SaveOptionsTask().execute(partyInfo.getString("Code"), types.toString());
			} catch (JSONException e) {
				ProgressBarUtil.setProgressBarState(this, false);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Success means the reply exactly matches one "1" per list entry; for example, three types
	 * expect "111". A null reply from a failed request never matches, so the method reports not
	 * saved and optionsSaved keeps its value.
	 */
	private void saveOptions(String responseString) {
		ProgressBarUtil.setProgressBarState(this, false);

		// The server answers with one "1" per saved bingo type
		StringBuilder expectedResponse = new StringBuilder();

		// Uses the list size at reply time, so edits made while the request was in flight change
		// the expected string.
		for (String bingoType : bingoTypes) {
			expectedResponse.append("1");
		}

		if (expectedResponse.toString().equals(responseString)) {
			optionsSaved = true;
			new AlertDialog.Builder(this).setMessage("Options Saved.")
										 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			}).show();
		} else {
			new AlertDialog.Builder(this).setMessage("Options not Saved. Try again")
										 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			}).show();
		}
	}

	/**
	 * Runs the POST off the UI thread with the party code and the comma-joined types as params.
	 * Any exception yields null, which onPostExecute passes on.
	 */
	class SaveOptionsTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			String code = params[0];
			String types = params[1];

			try {
				// Both values are URL-encoded so commas and other characters survive the form
				// body.
				String postString = String.format("code=%s&types=%s", URLEncoder.encode(code, "UTF-8"), URLEncoder.encode(types, "UTF-8"));

				URL url = new URL("https://www.bingo-host.example/games/Bingo/savebingooptions.php");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				OutputStream os = urlConnection.getOutputStream();

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(postString);
				writer.flush();
				writer.close();
				os.close();

				urlConnection.connect();

				InputStream in = urlConnection.getInputStream();
				Reader reader = new InputStreamReader(in, "UTF-8");
				StringBuilder response = new StringBuilder();

				// Reads in 100-char chunks until read returns -1; only val characters of each
				// chunk are appended because a read can fill just part of the buffer.
				while (true) {
					char[] buffer = new char[100];
					int val = reader.read(buffer);

					if (val < 0) {
						break;
					}

					response.append(new String(buffer, 0, val));
				}
				reader.close();
				urlConnection.disconnect();

				return response.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			saveOptions(s);
		}
	}

	/**
	 * Fetches the saved types with a GET, putting the URL-encoded code in the query string;
	 * returns null on any failure.
	 */
	class GetBingoTypesTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			String code = params[0];

			try {
				URL url = new URL("https://www.bingo-host.example/games/Bingo/getbingotypes.php?code=" + URLEncoder.encode(code, "UTF-8"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				InputStream in = urlConnection.getInputStream();
				Reader reader = new InputStreamReader(in, "UTF-8");
				StringBuilder response = new StringBuilder();

				while (true) {
					char[] buffer = new char[100];
					int val = reader.read(buffer);

					if (val < 0) {
						break;
					}

					response.append(new String(buffer, 0, val));
				}
				reader.close();
				urlConnection.disconnect();

				return response.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			// Back on the UI thread, hands the body, or null, to getBingoTypes.
			getBingoTypes(s);
		}
	}
}
