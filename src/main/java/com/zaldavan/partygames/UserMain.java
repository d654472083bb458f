/*
 * Lists the parties of the signed-in user, whose JSON arrives from SignIn. On every resume it
 * fetches the party list by the user's "id" and swaps the returned "PartyList" array into a single
 * adapter created empty in onCreate. Tapping a row opens PartyDetails with that party's JSON and
 * the user's JSON. The hostParty menu item opens HostParty with the user's JSON.
 */
package com.zaldavan.partygames;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.zaldavan.common.ui.ProgressBarUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMain extends ListActivity
{

	/**
	 * Parsed from the intent extra; if parsing fails it stays null.
	 */
	private JSONObject userInfo;
	public static final String USER_INFO_JSON = "USER_INFO_JSON";
	private PartyListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must stay above getListView, which installs ListActivity's default list layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		getListView().setBackgroundResource(R.drawable.background);
		String userInfoJson = getIntent().getStringExtra(USER_INFO_JSON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Starts with an empty array so the list exists before data arrives; later fetches refill
		// this same adapter.
		listAdapter = new PartyListAdapter(this, R.layout.default_list, R.id.name, R.id.value, new JSONArray());
		setListAdapter (listAdapter);
		
		// A bad extra is only logged, and userInfo stays null.
		try
		{
			userInfo = new JSONObject(userInfoJson);
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume()
	{
		// The list is refetched on every resume, including each return from a screen opened here.
		getListView().setDivider(null);
		getListView().setBackgroundResource(R.drawable.background);
		try
		{
			getPartyList();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		super.onResume();
	}

	private void getPartyList() throws JSONException
	{
		ProgressBarUtil.setProgressBarState(this, true);
		// A missing "id" field throws JSONException, which onResume catches and logs.
		new GetPartyListTask().execute(new String[]{userInfo.getString("id")});
	}
	
	class GetPartyListTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String userid = params[0];
			try
			{
				// Plain GET with the user id appended as-is.
				URL url = new URL("http://www.partyhost.example/partyservice/User/getpartylist.php?userid=" + userid);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
				InputStream inputStream = connection.getInputStream();
				Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
				StringBuilder stringBuilder = new StringBuilder ();
				while(true)
				{
					char [] buffer = new char[100];
					int read = inputStreamReader.read(buffer);
					if(read < 0)
					{
						break;
					}
					stringBuilder.append(new String(buffer, 0, read));
				}
				inputStreamReader.close();
				connection.disconnect();
				return stringBuilder.toString ();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute (String s)
		{
			super.onPostExecute (s);
			getPartyList (s);
		}
	}
	
	/**
	 * Handles the fetch result: null from a failed request leaves the current rows; otherwise it
	 * expects an object with a "PartyList" array.
	 */
	private void getPartyList (String jsonString)
	{
		JSONObject partyListJsonObject;
		ProgressBarUtil.setProgressBarState(this, false);
		if(jsonString == null)
		{
			return;
		}
		try
		{
			partyListJsonObject = new JSONObject(jsonString);
			listAdapter.setPartyList (partyListJsonObject.getJSONArray("PartyList"));
			// Needed because the same adapter is kept, so the ListView must be told its data
			// changed.
			listAdapter.notifyDataSetChanged();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		// The row's item is sent as its JSON text; the literal key has the same value as
		// RaffleView.PARTY_INFO_JSON.
		String partyInfoJsonString = listAdapter.getItem(position).toString();
		Intent intent = new Intent (this, PartyDetails.class);
		intent.putExtra("PARTY_INFO_JSON", partyInfoJsonString);
		intent.putExtra(USER_INFO_JSON, userInfo.toString());
		startActivity(intent);
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		if (android.R.id.home == menuItem.getItemId())
		{
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			handled = true;
		}
		else
		{
			// Opens HostParty with the user's JSON, then still falls through to the superclass for
			// the return value.
			if(menuItem.getItemId() == R.id.hostParty)
			{
				Intent intent = new Intent(this, HostParty.class);
				intent.putExtra(USER_INFO_JSON, userInfo.toString());
				startActivity(intent);
			}
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_main, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
