/*
 * Shows a party's bingo winners in a list. onCreate parses a JSON string passed as an Intent
 * extra, takes its "Code" value and starts GetBingoWinnersTask. On a background thread, that task
 * POSTs the code to a fixed HTTPS endpoint and returns the raw response text. onPostExecute passes
 * the text to getWinnersList on the UI thread, which clears the progress indicator, parses the
 * second "#####"-separated segment as JSON and binds its "Winners" array to a
 * BingoWinnersListAdapter.
 */
package com.zaldavan.partygames;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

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

public class BingoWinners extends ListActivity {
	
	/**
	 * Intent extra key under which callers pass the party as a JSON string. The object must
	 * contain a "Code" string for the request to start.
	 */
	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
	
	private JSONObject partyInfo;
	private BingoWinnersListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before getListView, which makes the ListActivity install its content view;
		// window features must be requested before content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		getListView().setBackgroundResource(R.drawable.background);
		getListView().setDivider(null);
		
		String partyInfoJson = getIntent().getStringExtra(PARTY_INFO_JSON);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		try {
			// If the extra is not valid JSON, no request is made and the list stays empty.
			partyInfo = new JSONObject(partyInfoJson);
			setTitle("Bingo Winners");
			getBingoWinners();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void getBingoWinners(){
		try {
			ProgressBarUtil.setProgressBarState(BingoWinners.this, true);
			new GetBingoWinnersTask().execute(partyInfo.getString("Code"));
		} catch (JSONException e) {
			// If "Code" is missing, getString throws before the task starts, and this line turns
			// the progress indicator back off.
			ProgressBarUtil.setProgressBarState(BingoWinners.this, false);
			e.printStackTrace();
		}
	}
	
	private void getWinnersList(String responseString){
		ProgressBarUtil.setProgressBarState(BingoWinners.this, false);
		if (StringUtil.hasValue(responseString)){
			// For example, the response "ok#####{"Winners":[...]}" splits into two segments, and
			// only the second, the JSON object, is parsed. A response with no separator leaves the
			// list without an adapter.
			String[] responses = responseString.split("#####");
			if (responses.length > 1){
				if (StringUtil.hasValue(responses[1])){
					try {
						JSONObject winners = new JSONObject(responses[1]);
						// Bind to our new adapter.
						listAdapter = new BingoWinnersListAdapter(this, 
								R.layout.default_list, R.id.name, R.id.value, winners.getJSONArray("Winners"));
						setListAdapter(listAdapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	class GetBingoWinnersTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			String code = strings[0];
			
			try {
				//Download the file contents as a string...
                URL url = new URL("https://www.partygames.example/Bingo/getbingoresults.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // prepare the data
                String post_data = String.format("code=%s", URLEncoder.encode(code, "UTF-8"));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(post_data);
                writer.flush();
                writer.close();
                os.close();

                // open the connection
                conn.connect();
                
                // get the response from server
                InputStream in = conn.getInputStream();
                Reader br = new InputStreamReader(in, "UTF-8");
				StringBuilder sb = new StringBuilder();
				// Reads up to 100 characters per call and appends only the val characters actually
				// read, stopping when read returns -1 at the end of the stream.
				while(true) {
					char[] buffer = new char[100];
					int val = br.read(buffer);
					if (val < 0) {
						break;
					}
				    sb.append(new String(buffer, 0, val));
			    }
				br.close();
				conn.disconnect();

				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure during the request returns null here. onPostExecute still calls
			// getWinnersList, which clears the progress indicator before anything else.
			return null;
		}
		
		@Override
		protected void onPostExecute(String responseString) {
			super.onPostExecute(responseString);
			getWinnersList(responseString);
		}
		
	}

}
