/*
 * Shows the games on offer for one party. onCreate reads the party JSON from the PARTY_INFO_JSON
 * extra, shows its "Name", and starts GetGamesListTask with its "Code". The task fetches the list
 * off the main thread and hands the raw body to getGamesList(String), which parses the "Gameids"
 * array into a GamesListAdapter. Tapping a row opens RaffleView for GameId "1" or BingoView for
 * "2" and passes on the same party JSON. The progress indicator goes on before the request and off
 * when its result comes back, whether or not it succeeded.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavan.common.ui.ProgressBarUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesList extends Activity {

	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON"; 
	
	/**
	 * Set in onCreate and read later by both getGamesList() and gameSelected.
	 */
	private JSONObject partyInfo;
	private GamesListAdapter listAdapter;
	/**
	 * Set only after a good parse. The click listener is attached after that, so gameSelected
	 * never sees it null.
	 */
	private JSONArray gameIdList;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is what lets ProgressBarUtil show the
		// indeterminate indicator.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.games_list);
		
		String partyInfoJson = getIntent().getStringExtra(PARTY_INFO_JSON);
		setTitle("Games List");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		try {
			// A malformed extra, or a missing "Name" or "Code", ends here with no request
			// made and an empty list.
			partyInfo = new JSONObject(partyInfoJson);
			TextView partyNameLabel = (TextView) findViewById(R.id.partyNameLabel);
			partyNameLabel.setText(partyInfo.getString("Name"));
			getGamesList();

		} catch (JSONException e) {

			e.printStackTrace();

		}
	}
	
	private void getGamesList() throws JSONException {

		String partyCode = partyInfo.getString("Code");
		
		// This is the only place the progress indicator is turned on. getGamesList(String) turns
		// it off.
		ProgressBarUtil.setProgressBarState(this, true);
		// An AsyncTask instance can run only once, so each request builds a new one.
		new GetGamesListTask().execute(new String[]{partyCode});
	}
	
	/**
	 * The callback overload runs on the main thread from onPostExecute with the response body, or
	 * null on failure.
	 */
	private void getGamesList(String result) {

		ProgressBarUtil.setProgressBarState(this, false);
		// the request failed, nothing to show
		if (result == null) {
			return;
		}
		try {
			JSONObject resultObject = new JSONObject(result);
			// Expects a body like {"Gameids":[{"GameId":"1"},{"GameId":"2"}]}. A missing key or
			// invalid JSON leaves the ListView with no adapter.
			gameIdList = resultObject.getJSONArray("Gameids");
			listAdapter = new GamesListAdapter(this, R.layout.image_list, R.id.imageViewInImageList,gameIdList);
			ListView listview = (ListView) findViewById(R.id.gamesListView);
			
			listview.setAdapter(listAdapter);
			// A null divider drops the separator lines between rows.
			listview.setDivider(null);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					gameSelected(position);

				}

			});
		} catch(JSONException j) {
			j.printStackTrace();
		}
	
	}
	
	
	private void gameSelected(int position) {
		
		try {
			JSONObject game = gameIdList.getJSONObject(position);
			String gameId = game.getString("GameId");

			// Ids other than "1" and "2" fall through, so tapping such a row does nothing.
			if ("1".equals(gameId)) {
				Intent raffleIntent = new Intent(GamesList.this, RaffleView.class);
				// The whole party object is sent on as a string, so the next screen gets the same
				// Name and Code.
				raffleIntent.putExtra(PARTY_INFO_JSON, partyInfo.toString());
				startActivity(raffleIntent);			
			} else if ("2".equals(gameId)) {
				Intent bingoIntent = new Intent(GamesList.this, BingoView.class);
				bingoIntent.putExtra(PARTY_INFO_JSON, partyInfo.toString());
				startActivity(bingoIntent);			
			} 
			
		} catch (JSONException j) {
			j.printStackTrace();
		}
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;
		int itemId = item.getItemId();
		if (android.R.id.home == itemId) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	class GetGamesListTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String partyCode = params[0];
			
			String result = null;
			URL url = null;
			try {
				// URLEncoder escapes the code for the query string. For example, "ab 12" becomes
				// "ab+12".
				url = new URL("https://www.partyhost.example/app/Party/getpartygames.php?code="+URLEncoder.encode(partyCode, "UTF-8"));

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// A 4xx or 5xx status makes getInputStream throw, so the result stays null.
				InputStream is = conn.getInputStream();
				Reader r = new InputStreamReader(is, "UTF-8");
				StringBuilder buf = new StringBuilder();
				while (true) {
					char[] cbuf = new char[100]; 
					// read returns -1 at end of stream, or a count from 1 to 100. Only the first n
					// chars of the buffer are appended.
					int n = r.read(cbuf); 
					if (n < 0)
						break;
					buf.append(cbuf, 0, n);  
				}
				r.close();
				conn.disconnect();
				result = buf.toString();
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so getGamesList(String) can touch views
			// directly.
			getGamesList(result);
		}
	}
}
