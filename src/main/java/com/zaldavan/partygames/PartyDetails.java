/*
 * Host-side screen for one party: it lists the party's games and lets the host view, edit or
 * delete the party and add games. It starts from party and user JSON passed in the intent, then
 * refetches party info by code. That response replaces partyInfo, sets the title and only then
 * starts a games-list fetch, whose Gameids array feeds a GamesListAdapter. Tapping a game opens an
 * options screen chosen by its GameId. Each network call runs in an AsyncTask, and its
 * onPostExecute hands the body, or null on failure, to a handler here on the UI thread.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartyDetails extends Activity {

	/**
	 * Intent extra keys for the screens this one starts; PartyCode uses the same literal
	 * "PARTY_INFO_JSON" when it opens GamesList.
	 */
	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
	public static final String USER_INFO_JSON = "USER_INFO_JSON";
	
	private Button partyDetailsButton;
	private ListView gamesListView;
	/**
	 * Starts as the intent's party JSON and is replaced by each successful party-info response, so
	 * later edits and game taps use the latest server copy.
	 */
	private JSONObject partyInfo;
	private JSONObject userInfo;
	private GamesListAdapter listAdapter;
	/**
	 * Last parsed Gameids array; it stays null until a games-list response parses, which the
	 * add-game menu checks for.
	 */
	private JSONArray gameList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.party_details);

		partyDetailsButton = (Button) findViewById(R.id.partyDetailsButton);
		gamesListView = (ListView) findViewById(R.id.gamesListView);
		
		partyDetailsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				displayPartyDetails();
			}
	    });
		
		String partyJsonString = getIntent().getStringExtra(PARTY_INFO_JSON);
		String userJsonString = getIntent().getStringExtra(USER_INFO_JSON);
		
		//Don't let the user use landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// If either extra is malformed JSON, the JSONException is caught and getPartyInfo is
		// skipped here; onResume still tries again right after onCreate.
		try {
			partyInfo = new JSONObject(partyJsonString);
			userInfo = new JSONObject(userJsonString);
			getPartyInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/*
	 * Pops up the party Details
	 */
	private void displayPartyDetails() {
		try {
			// Builds a multiline summary; any missing key jumps to the catch, so no dialog is
			// shown at all.
			StringBuilder partyDetails = new StringBuilder("Party Code:" + partyInfo.getString("Code") + "\n");
			partyDetails.append("Name:" + partyInfo.getString("Name") + "\n");
			partyDetails.append("Venue:" + partyInfo.getString("Venue") + "\n");
			partyDetails.append("Date:" + partyInfo.getString("Date") + "\n");
			partyDetails.append("Start Time:" + partyInfo.getString("StartTime") + "\n");
			partyDetails.append("End Time:" + partyInfo.getString("EndTime") + "\n");
			
			// Edit opens HostParty, Delete posts the deletion, and Cancel only dismisses.
			AlertDialog alertDialog = new AlertDialog.Builder(PartyDetails.this).setTitle("Party Details").setMessage(partyDetails.toString())
												.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialogInterface, int i) {
														PartyDetails.this.editPartyDetails();
													}
												})
												.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialogInterface, int i) {
													}
												})
												.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialogInterface, int i) {
														PartyDetails.this.deletePartyDetails();
													}
												}).show();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void deletePartyDetails() {
		// The spinner stays on until parseDeleteResults runs; if Code is missing, the task never
		// starts and the spinner is not turned off here.
		ProgressBarUtil.setProgressBarState(PartyDetails.this, true);
		try {
	    	new DeletePartyTask().execute(partyInfo.getString("Code"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a body exactly equal to "1" closes the screen with RESULT_OK. Any other text, or a null
	 * from a failed request, just stops the spinner and leaves the screen open.
	 */
	private void parseDeleteResults(String s) {
		ProgressBarUtil.setProgressBarState(PartyDetails.this, false);
		if("1".equals(s)) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
	
	/*
	 * Open the host party page to edit the party
	 */
	private void editPartyDetails() {
		Intent intent = new Intent(this, HostParty.class);
		// Passes the current partyInfo, refreshed from the server when a fetch has succeeded, so
		// HostParty starts from the latest values.
		intent.putExtra(USER_INFO_JSON, userInfo.toString());
		intent.putExtra(PARTY_INFO_JSON, partyInfo.toString());
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to this screen, so after editing in HostParty or adding a game, the
		// party and its games are fetched again. On first launch this fetch follows the one
		// started in onCreate.
		gamesListView.setDivider(null);
		
		try {
			getPartyInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onResume();
	}
	

	/**
	 * First step of the refresh chain: party info, then getPartyInfoResponse, then getGamesList.
	 * It throws before showing the spinner if partyInfo has no Code.
	 */
	private void getPartyInfo() throws JSONException {
		String code = partyInfo.getString("Code");
		ProgressBarUtil.setProgressBarState(PartyDetails.this, true);
    	new GetPartyInfoTask().execute(code);
	}
	
	/**
	 * A null or empty body keeps the previous partyInfo and games list. Otherwise the server copy
	 * replaces partyInfo before getGamesList reads its Code.
	 */
	private void getPartyInfoResponse(String jsonString) {
		ProgressBarUtil.setProgressBarState(PartyDetails.this, false);
		if(StringUtil.hasValue(jsonString)) {
		    try {
				partyInfo = new JSONObject(jsonString);
				setTitle(partyInfo.getString("Name"));
				getGamesList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void getGamesList() throws JSONException {
		String code = partyInfo.getString("Code");
		ProgressBarUtil.setProgressBarState(PartyDetails.this, true);
    	new GetGamesListTask().execute(code);
	}
	
	/**
	 * Overload that receives the games-list body. Each successful response builds a new adapter
	 * over the Gameids array and reattaches the click listener, which reads the same gameList
	 * array by position. A body without Gameids only prints the exception and keeps the old list.
	 */
	private void getGamesList(String jsonString) {
		ProgressBarUtil.setProgressBarState(PartyDetails.this, false);
		if(jsonString == null) {
			return;
		}
		try {
			JSONObject gamesInfo = new JSONObject(jsonString);
			gameList = gamesInfo.getJSONArray("Gameids");
			listAdapter = new GamesListAdapter(this, R.layout.image_list, R.id.imageViewInImageList, gameList);
			gamesListView.setAdapter(listAdapter);
			gamesListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					partyGameSelected(position);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The tapped position indexes gameList directly, matching the adapter built from the same
	 * array. GameId "1" opens RaffleOptions and "2" opens BingoOptions, each given the party and
	 * game JSON; any other id does nothing.
	 */
	private void partyGameSelected(int index) {
		try {
			String partyInfoJsonString = partyInfo.toString();
			JSONObject gameInfo = gameList.getJSONObject(index);
			String gameId = gameInfo.getString("GameId");
			if("1".equals(gameId)) {
				Intent intent = new Intent(this, RaffleOptions.class);
				intent.putExtra(PARTY_INFO_JSON, partyInfoJsonString);
				intent.putExtra("GAME_INFO_JSON", gameInfo.toString());
				startActivity(intent);
			} else if("2".equals(gameId)) {
				Intent intent = new Intent(this, BingoOptions.class);
				intent.putExtra(PARTY_INFO_JSON, partyInfoJsonString);
				intent.putExtra("GAME_INFO_JSON", gameInfo.toString());
				startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.party_details, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes with RESULT_CANCELED and counts as handled. Other items, addGame included,
		// are still passed to the superclass.
		boolean handled = false;
		
		if(android.R.id.home == item.getItemId()) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			handled = true;
		}
		
		if(item.getItemId() == R.id.addGame) {
			Intent intent = new Intent(this, AddGame.class);
			intent.putExtra(PARTY_INFO_JSON, partyInfo.toString());
			
			// Sent only once a games list has loaded, so AddGame may start without a
			// GAME_LIST_JSON extra.
			if(null != gameList) {
				intent.putExtra("GAME_LIST_JSON", gameList.toString());
			}
			
			startActivity(intent);
		}
		
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Fetches the party's games by code; the body, or null on any exception, goes to
	 * getGamesList(String).
	 */
	class GetGamesListTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			String code = strings[0];
			InputStream in;
			try {
				URL url = new URL("http://www.partyserver.example/partyserver/Party/getpartygames.php?code=" + URLEncoder.encode(code, "UTF-8"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				
				in = urlConnection.getInputStream();
		    	Reader br = new InputStreamReader(in, "UTF-8");
		    	char[] buffer;
		    	StringBuilder response = new StringBuilder();
		    	// Same chunked read as the other tasks: up to 100 chars per read, appending only
		    	// the count returned, until -1.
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
			getGamesList(s);
		}
		
	}
	
	/**
	 * Same request as PartyCode's code check, but the body is routed to getPartyInfoResponse.
	 */
	class GetPartyInfoTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			String code = strings[0];
			InputStream in;
			try {
				URL url = new URL("http://www.partyserver.example/partyserver/Party/getpartyinfo.php?code=" + URLEncoder.encode(code, "UTF-8"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				
				in = urlConnection.getInputStream();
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
			getPartyInfoResponse(s);
		}
		
	}
	
	/**
	 * Deletes a party by POSTing its code, then returns the response body for parseDeleteResults.
	 */
	class DeletePartyTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			String code = strings[0];
			InputStream in;
			try {
				// Form-style body; URLEncoder turns a space into "+", so code "A B" is sent as
				// "code=A+B".
				String postString = String.format("code=%s", URLEncoder.encode(code, "UTF-8"));
				URL url = new URL("https://www.partyserver.example/partyserver/User/deleteparty.php");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// getOutputStream already opens the connection, so the connect call below is
				// ignored by HttpURLConnection.
				OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		        writer.write(postString);
		        writer.flush();
		        writer.close();
		        os.close();
		        urlConnection.connect();

				in = urlConnection.getInputStream();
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
			parseDeleteResults(s);
		}
		
	}
	
}
