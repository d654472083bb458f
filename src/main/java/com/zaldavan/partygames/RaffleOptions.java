/*
 * Lets a host choose how many raffle winners a game has, saves that count to a server and only
 * then opens PlayRaffle. onCreate parses the party and game JSON from the intent extras. If the
 * game's "extrainfo" already holds an integer, it restores the seek bar and marks the options as
 * saved. The Save menu item starts SaveOptionsTask, whose reply returns on the UI thread to
 * saveOptions, which updates gameInfo and the saved flag. playRaffle forwards both JSON objects
 * under the same extra keys.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RaffleOptions extends Activity {

	public static final String GAME_INFO_JSON = "GAME_INFO_JSON";
	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
	SeekBar numOfWinnersSeekBar;
	TextView numOfWinnersText;
	Button playRaffleButton;
	private JSONObject partyInfo;
	private JSONObject gameInfo;
	
	/**
	 * Gates playRaffle. It turns true only when a stored integer is restored in onCreate or when
	 * the server confirms a save, and false again when the user moves the seek bar.
	 */
	boolean optionsSaved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.optionsSaved = false;
		this.setContentView(R.layout.raffle_options);
		String partyJson = getIntent().getStringExtra(PARTY_INFO_JSON);
		String gameJson = getIntent().getStringExtra(GAME_INFO_JSON);
		this.setTitle("Raffle Options");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		numOfWinnersSeekBar = (SeekBar) this
				.findViewById(R.id.numOfWinnersSeekBar);
		numOfWinnersText = (TextView) this.findViewById(R.id.numOfWinnersText);
		playRaffleButton = (Button) this.findViewById(R.id.playRaffleButton);
		playRaffleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playRaffle();								
			}
			
		});
		
		numOfWinnersSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser)
					optionsSaved = false;
				seekBarChanged(progress);				
			}
		});
		try {
			partyInfo = new JSONObject(partyJson);
			gameInfo = new JSONObject(gameJson);
			// getString throws if "extrainfo" is absent, and the catch below then leaves the
			// defaults: options unsaved, seek bar at zero.
			String extraInfo = gameInfo.getString("extrainfo");
			if (StringUtil.hasValue(extraInfo)) {
				if(StringUtil.isValidInteger(extraInfo)) {
					this.optionsSaved = true;
					int numOfWinners = StringUtil.getInteger(extraInfo);
					this.numOfWinnersText.setText(String.valueOf(numOfWinners));
					// Seek bar progress is zero-based, so a stored "3" becomes progress 2. If the
					// progress actually changes, onProgressChanged writes the same "3" into the
					// text again.
					this.numOfWinnersSeekBar.setProgress(numOfWinners-1);
				}			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void playRaffle() {
		// Until the options are saved, this only shows a notice; its Ok button does nothing else.
		if(!this.optionsSaved) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please save the options.").setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
			builder.show();
		}
		else {
			Intent intent = new Intent(this, PlayRaffle.class);
			intent.putExtra(PARTY_INFO_JSON, partyInfo.toString());
			intent.putExtra(GAME_INFO_JSON, gameInfo.toString());
			startActivity(intent);
		}
	}

	private void seekBarChanged(int value) {
		// Maps the zero-based progress to a winner count, so progress 0 shows 1 and progress 4
		// shows 5.
		numOfWinnersText.setText(String.valueOf(value+1));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.raffle_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// The home item cancels this screen without saving anything.
		if (android.R.id.home == item.getItemId()) {
			Intent returnIntent = new Intent();
			this.setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
		} else {
			if (item.getItemId() == R.id.save) {
				try {
					ProgressBarUtil.setProgressBarState(this, true);
					// Sends the party Code and progress+1 as the winner count. The progress bar
					// stays on until saveOptions hides it. If "Code" is missing, the catch hides
					// it at once and no request is made.
					new SaveOptionsTask().execute(partyInfo.getString("Code"), String.valueOf(numOfWinnersSeekBar.getProgress()+1));
				} catch (JSONException e) {
					ProgressBarUtil.setProgressBarState(this, false);
					e.printStackTrace();
				}
			}
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * params[0] is the party code and params[1] the winner count. doInBackground returns the raw
	 * response body, or null after any exception.
	 */
	class SaveOptionsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			BufferedWriter writer;
			OutputStream os;
			Reader br;
			String responseString = null;
			String code = params[0];
			String extrainfo = params[1];
			try {
				// Both values are URL-encoded into a form body, so characters such as & or = in
				// the code cannot split the fields.
				String postParams = String.format(
						"code=%s&extrainfo=%s", URLEncoder.encode(code, "UTF-8"),
						URLEncoder.encode(extrainfo, "UTF-8"));
				URL url = new URL(
						"http://www.partygames.example/partygames/Raffle/saveraffleoptions.php");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				os = conn.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

				// The body is written and both streams are closed before the response is
				// requested; getInputStream then sends the request and waits for the reply.
				writer.write(postParams);
				writer.flush();
				writer.close();
				os.close();

				conn.connect();
				InputStream responseStream = conn.getInputStream();
				br = new InputStreamReader(responseStream, "UTF-8");
				StringBuilder response = new StringBuilder();
				// Reads the reply in chunks of up to 100 chars until read returns -1 at end of
				// stream.
				for (;;) {
					char[] buf = new char[100];
					int len = br.read(buf);
					if (len < 0)
						break;
					response.append(new String(buf, 0, len));
				}
				responseString = response.toString();
				br.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				responseString = null;
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			saveOptions(result);
		}
	}
	
	// The server answers "1" when the options were saved
	private void saveOptions(String result) {
		ProgressBarUtil.setProgressBarState(this, false);
		// A null result from a failed task compares false here, as does any reply other than "1",
		// such as one with surrounding whitespace; both reach the "not Saved" dialog.
		if("1".equalsIgnoreCase(result)) {
			try {
				// Stores the displayed count, which is already progress+1, so the gameInfo passed
				// to PlayRaffle carries the new number of winners.
				gameInfo.put("extrainfo",  numOfWinnersText.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.optionsSaved = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Options Saved.").setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
			builder.show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Options not Saved. Try again.").setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
			builder.show();
		}
	}
}
