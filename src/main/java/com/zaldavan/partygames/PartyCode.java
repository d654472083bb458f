/*
 * Entry screen that holds party-code entry behind a server version check, then checks a typed code
 * with the server and opens the games list when the party's time window covers the current time.
 * On create, the code field is disabled, along with the sign-in and info menu items once they
 * exist, while GetLeastSupportedVersionTask fetches a minimum version. Its result arrives on the
 * UI thread in getLeastSupportedVersion(String), which enables them only if that number is at most
 * the built-in version. The keyboard's send action runs ValidateCodeTask, whose response goes to
 * validateCode, and the progress indicator is on from each task's start until its result is
 * handled.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyCode extends Activity {

	EditText editText;
	MenuItem account;
	MenuItem info;
	/**
	 * Compared against the server's least supported version: a server value of 1 or less enables
	 * input, and 2 or more blocks it.
	 */
	int version = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is why it is the first call after super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_party_code);
		
		//Don't let the user use landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		editText = (EditText) findViewById(R.id.partycode);
		editText.setOnEditorActionListener(new OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the IME send action submits; returning false lets the editor still run its
		        // default handling for the action.
		        if(actionId == EditorInfo.IME_ACTION_SEND) {
		        	PartyCode.this.sendMessage();
		        }
		        return false;
		    }
		});
		//Until the least supported version is checked, disable the code input
		editText.setEnabled(false);
		// Starts the asynchronous check; input is enabled only later, in
		// getLeastSupportedVersion(String).
		getLeastSupportedVersion();
	}
	
	private void getLeastSupportedVersion() {
		ProgressBarUtil.setProgressBarState(PartyCode.this, true);
		new GetLeastSupportedVersionTask().execute();		
	}
	
	/**
	 * Handles the version response. The trimmed body must be a non-empty integer: "1\n" trims to
	 * 1, which is not above version 1, so the field and any created menu items are enabled. A
	 * value of 2, a null from a failed request, or non-numeric text all show the
	 * unsupported-version dialog and leave input disabled.
	 */
	private void getLeastSupportedVersion(String responseString) {
		ProgressBarUtil.setProgressBarState(PartyCode.this, false);
		if(StringUtil.hasValue(responseString) && StringUtil.isValidInteger(responseString.trim())) {
			int lsv = Integer.parseInt(responseString.trim());
			if(lsv > version) {
				AlertDialog alertDialog = new AlertDialog.Builder(PartyCode.this).setMessage("Current version of the App is no longer supported. Please update to new version")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						}).show();
			} else {
				// The menu may not exist yet; in that case onCreateOptionsMenu copies the field's
				// enabled state instead.
				if(null != account)
				account.setEnabled(true);
				if(null != info)
				info.setEnabled(true);
				editText.setEnabled(true);
			}
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(PartyCode.this).setMessage("Current version of the App is no longer supported. Please update to new version")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					}).show();
		}
	}
	
    /** Called when the user submits the party code */
    private void sendMessage() {
    	// The raw text is sent as typed, even when empty; URL encoding happens inside the task.
    	String code = editText.getText().toString();
    	ProgressBarUtil.setProgressBarState(PartyCode.this, true);
    	new ValidateCodeTask().execute(code);
    }
    
    /**
     * Receives the party-info body, or null. Times are parsed as "yyyy-MM-dd HH:mm:ss" in the
     * device's default time zone, and both ends are inclusive: a now exactly equal to StartTime or
     * EndTime counts as open. A null or empty body shows the invalid-code prompt; a body that
     * isn't JSON or lacks a parseable StartTime or EndTime only prints a stack trace, so no dialog
     * appears.
     */
    private void validateCode(String jsonString) {
    	ProgressBarUtil.setProgressBarState(PartyCode.this, false);
    	if(StringUtil.hasValue(jsonString)) {
    	    try {
				JSONObject jsonObject = new JSONObject(jsonString);
				DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date startTime = simpleDateFormat.parse(jsonObject.getString("StartTime"));
				Date endTime = simpleDateFormat.parse(jsonObject.getString("EndTime"));
				Date now = new Date();
				
				if(now.before(startTime)) {
					AlertDialog alertDialog = new AlertDialog.Builder(PartyCode.this).setMessage("The code is not available yet")
														.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialogInterface, int i) {
															}
														}).show();
				} else if(now.after(endTime)) {
					AlertDialog alertDialog = new AlertDialog.Builder(PartyCode.this).setMessage("The code is expired")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							}).show();
					
				} else {
					// The unparsed response string is passed on under PARTY_INFO_JSON for the next
					// screen to read.
					Intent gamesListIntent = new Intent(this, GamesList.class);
					gamesListIntent.putExtra("PARTY_INFO_JSON", jsonString);
					startActivity(gamesListIntent);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	} else {
			AlertDialog alertDialog = new AlertDialog.Builder(PartyCode.this).setMessage("Enter a valid code.")
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialogInterface, int i) {
													}
												}).show();
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.party_code, menu);
		// Kept so getLeastSupportedVersion(String) can enable them once the version check passes.
		account = menu.findItem(R.id.signIn);
		info = menu.findItem(R.id.info);
		//Disabled until LSV is determined; the answer may come before the menu exists.
		if(null != account)
		account.setEnabled(editText.isEnabled());
		if(null != info)
		info.setEnabled(editText.isEnabled());
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both ids are checked independently, and the item is then always passed to the
		// superclass, whose result is returned.
		if(R.id.signIn == item.getItemId()) {
			Intent signInIntent = new Intent(this, SignIn.class);
			startActivity(signInIntent);
		}
		
		if(R.id.info == item.getItemId()) {
			Intent infoIntent = new Intent(this, Info.class);
			startActivity(infoIntent);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches party info for one code off the UI thread. doInBackground returns the whole body, or
	 * null on any exception, and onPostExecute forwards it to validateCode on the UI thread.
	 */
	class ValidateCodeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			String code = strings[0];
			InputStream in;
			try {
				// URL-encoded as UTF-8 so spaces and symbols in the code survive in the query
				// string.
				URL url = new URL("http://www.partyserver.example/partyserver/Party/getpartyinfo.php?code=" + URLEncoder.encode(code, "UTF-8"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				
				in = urlConnection.getInputStream();
		    	Reader br = new InputStreamReader(in, "UTF-8");
		    	char[] buffer;
		    	StringBuilder response = new StringBuilder();
		    	// Reads up to 100 chars per call until read returns -1, appending only the val
		    	// chars actually read. A 250-char body, for example, might arrive as 100 + 100 +
		    	// 50.
		    	while (true) {
		            int val;
		    		buffer = new char[100];
					val = br.read(buffer);
		            if (val < 0)
		    			break;
		            response.append(new String(buffer, 0, val));
		    	}
				br.close();
				urlConnection.disconnect();

				return response.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			validateCode(s);
		}
		
	}
	
	/**
	 * Same read loop as ValidateCodeTask, but it takes no input; its result goes to
	 * getLeastSupportedVersion(String).
	 */
	class GetLeastSupportedVersionTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			try {
				URL url = new URL("http://www.partyserver.example/partyserver/getversiondetails.php?name=LSV");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				
				InputStream in = urlConnection.getInputStream();
		    	Reader br = new InputStreamReader(in, "UTF-8");
		    	char[] buffer;
		    	StringBuilder response = new StringBuilder();
		    	while (true) {
		            int val;
		    		buffer = new char[100];
					val = br.read(buffer);
		            if (val < 0)
		    			break;
		            response.append(new String(buffer, 0, val));
		    	}
				br.close();
				urlConnection.disconnect();

				return response.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			getLeastSupportedVersion(s);
		}
		
	}
}
