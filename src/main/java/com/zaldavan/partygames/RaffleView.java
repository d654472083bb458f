/*
 * Lets a party guest claim a name in a party's raffle and then watch the winners list.
 * nameRegistered holds one of three states, and registerSelected branches on it: a first
 * registration, a switch into editing, or a re-registration that sends the old name. A successful
 * reply stores the name in activity preferences under the party code and starts polling. Each poll
 * waits 5 seconds, fetches the winners in GetRaffleWinners, rebuilds the list and schedules the
 * next poll while timer is non-null. onPause, the home button and "Change" cancel polling, and
 * onResume restarts it when the guest is registered.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaffleView extends Activity
{
	/**
	 * Party code read from the "Code" field of the party JSON; it goes into every request and into
	 * the preference key.
	 */
	private String code;
	private JSONObject partyInfo;
	/**
	 * Intent extra key whose value is the party's JSON text.
	 */
	public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
	
	/**
	 * One of "NotRegistered", "Registered" or "ReRegister"; it picks what the register button does
	 * next.
	 */
	private String nameRegistered;
	private Button registerButton;
	private EditText nameText;
	/**
	 * Name last confirmed by the server or restored from preferences; re-registration sends it as
	 * the old name.
	 */
	private String raffleName;
	private RaffleWinnersListAdapter listAdapter;
	/**
	 * Non-null only while polling is active; cancelTimer sets it to null, and GetRaffleWinners
	 * reads that to stop rescheduling.
	 */
	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView; ProgressBarUtil later toggles this indeterminate
		// progress indicator.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.raffle_view);
		nameRegistered = "NotRegistered";
		setTitle("Raffle");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		String partyInfoJsonString = getIntent().getStringExtra(PARTY_INFO_JSON);
		nameText = (EditText) findViewById(R.id.nameText);
		registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setOnClickListener(new View.OnClickListener ()
		{

			@Override
			public void onClick(View v)
			{
				registerSelected();
			}
		});
		
		// If the extra is not valid JSON, the exception is only logged, code stays null and no
		// saved registration is restored.
		try
		{
			partyInfo = new JSONObject(partyInfoJsonString);
			code = partyInfo.getString("Code");
			// Runs only after code is set, because the preference key is built from it.
			checkRegisteredName ();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void registerSelected()
	{
		// Fresh registration: the field is locked while the request runs, so the text that
		// registerName copies into raffleName is the text that was sent.
		if("NotRegistered".equals(nameRegistered))
		{
			nameText.setEnabled(false);
			ProgressBarUtil.setProgressBarState(this, true);
			new RegisterTask().execute(new String[]{code, nameText.getText().toString()});
		}
		else if("ReRegister".equals(nameRegistered))
		{
			// Sends the new typed name plus raffleName, so the server can tell which earlier entry
			// to replace.
			nameText.setEnabled(false);
			ProgressBarUtil.setProgressBarState(this, true);
			new ReRegisterTask().execute(new String[]{code, nameText.getText().toString(), raffleName});
		}
		else if("Registered".equals(nameRegistered))
		{
			// No request is made here; the press only unlocks the field and arms the "ReRegister"
			// branch for the next press.
			nameRegistered = "ReRegister";
			nameText.setEnabled(true);
			registerButton.setText("ReRegister");
			// Polling stays off until a re-registration succeeds, because registerName restarts
			// it.
			cancelTimer ();
		}
		
	}
	
	@Override
	protected void onResume()
	{
		// Polling resumes only for a registered guest; onPause always cancels it.
		if("Registered".equals(nameRegistered))
		{
			startTimer();
		}
		super.onResume();
	}

	// Fetches the raffle winners once after 5 seconds, in place of any earlier timer; each result
	// schedules the next fetch unless the timer was cancelled meanwhile.
	private void startTimer()
	{
		cancelTimer ();
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				// TimerTask runs on the timer's own thread, so the fetch is posted to the UI
				// thread, where AsyncTask must be started and views touched.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getRaffleWinners();
					}
				});
			}
		}, 5*1000);
	}

	/**
	 * Shared result handler for RegisterTask and ReRegisterTask: only the exact reply "1" counts
	 * as success.
	 */
	private void registerName(String responseString)
	{
		ProgressBarUtil.setProgressBarState(this, false);
		if("1".equals(responseString))
		{
			registerButton.setText("Change");
			nameRegistered = "Registered";
			// Reads the field, which stayed disabled during the request, so this is the name the
			// server accepted.
			raffleName = nameText.getText().toString();
			saveRegisteredName ();
			startTimer();
		}
		else
		{
			// nameRegistered is left as it was, so pressing the button again repeats the same kind
			// of request.
			nameText.setEnabled(true);
			// A null result means the request failed; any other reply that is not "1" is shown as
			// a taken name.
			new AlertDialog.Builder(this).setMessage(responseString == null ? "Unable to register the name. Try again." : "Name is already registered. Try another one.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			}).show();
		}
		
	}

	/**
	 * The key joins a fixed prefix and the party code; for code "AB12" it is
	 * "RegisteredRaffle###AB12", so each party keeps its own name. commit writes synchronously.
	 */
	private void saveRegisteredName()
	{
		String nameRegisteredKey = String.format("%s###%s", "RegisteredRaffle", code);
		SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
		edit.putString(nameRegisteredKey, raffleName);
		edit.commit();
	}

	/**
	 * Reads the key that saveRegisteredName writes; a stored name restores the registered state
	 * and starts polling without asking the server.
	 */
	private void checkRegisteredName() throws JSONException
	{
		String nameRegisteredKey = String.format("%s###%s", "RegisteredRaffle", code);
		String preferenceName = getPreferences(MODE_PRIVATE).getString(nameRegisteredKey, null);
		if(StringUtil.hasValue(preferenceName))
		{
			raffleName = preferenceName;
			nameRegistered = "Registered";
			nameText.setText(preferenceName);
			nameText.setEnabled(false);
			registerButton.setText("Change");
			startTimer();
		}
	}
	
	/**
	 * Params are code then name; returns the response body, or null on any exception.
	 */
	class RegisterTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			String code = params[0];
			String name = params[1];
			try
			{
				// Only the name is URL-encoded, and gameid is fixed at "1"; for code "AB12" and
				// name "Ann Lee" the body is "code=AB12&gameid=1&name=Ann+Lee".
				String postParams = String.format("code=%s&gameid=%s&name=%s", code, "1", URLEncoder.encode(name, "UTF-8"));
				URL url = new URL("http://www.partyhost.example/partyservice/Party/registername.php");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				
				// getOutputStream opens the connection, so the later connect() call has no further
				// effect.
				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter bufferedWriter = new BufferedWriter (new OutputStreamWriter(outputStream, "UTF-8"));
				bufferedWriter.write (postParams);
				bufferedWriter.flush ();
				bufferedWriter.close ();
				outputStream.close ();
				
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
				StringBuilder stringBuilder = new StringBuilder ();
				while(true)
				{
					// Reads 100-character chunks until read returns -1, appending only the count
					// actually read from each chunk.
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
		protected void onPostExecute(String result)
		{

			super.onPostExecute(result);
			// Runs on the UI thread, so registerName can update views.
			registerName(result);
		}
		
	}
	
	/**
	 * Same request flow as RegisterTask; params are code, new name and old name.
	 */
	class ReRegisterTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			String code = params[0];
			String name = params[1];
			String old = params[2];
			try
			{
				// For old name "Ann" and new name "Bo", the body ends "&name=Bo&old=Ann".
				String postParams = String.format("code=%s&gameid=%s&name=%s&old=%s", code, "1", URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(old, "UTF-8"));
				URL url = new URL("http://www.partyhost.example/partyservice/Party/reregistername.php");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				
				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter bufferedWriter = new BufferedWriter (new OutputStreamWriter(outputStream, "UTF-8"));
				bufferedWriter.write (postParams);
				bufferedWriter.flush ();
				bufferedWriter.close ();
				outputStream.close ();
				
				connection.connect();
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
		protected void onPostExecute(String result)
		{

			super.onPostExecute(result);
			registerName(result);
			
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		if (android.R.id.home == menuItem.getItemId())
		{
			// Stops polling before finishing so no timer outlives the screen.
			cancelTimer ();
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}
	
	/**
	 * Shows the progress indicator; populateWinners hides it again.
	 */
	private void getRaffleWinners()
	{
		ProgressBarUtil.setProgressBarState(this, true);
		new GetRaffleWinners().execute(new String[]{code});
	}
	
	class GetRaffleWinners extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String code = params[0];
			try
			{
				// Plain GET with the party code appended to the query as-is.
				URL url = new URL("http://www.partyhost.example/partyservice/Raffle/getraffleresults.php?code=" + code);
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
		protected void onPostExecute(String result)
		{

			super.onPostExecute(result);
			// Rebuilds the list first, then keeps the poll cycle going.
			populateWinners (result);
			// If cancelTimer ran while this fetch was in flight, timer is null and the cycle ends
			// here instead of restarting.
			if(timer != null)
			{
				startTimer ();
			}
		}
		
	}

	/**
	 * A non-empty reply is parsed as an object with a "Names" array; an empty reply shows an empty
	 * list; null, after a failed request, leaves the current list in place.
	 */
	private void populateWinners (String result)
	{
		ProgressBarUtil.setProgressBarState(this, false);
		if(StringUtil.hasValue(result))
		{
			JSONObject jsonObject;
			try
			{
				jsonObject = new JSONObject(result);
				JSONArray names = jsonObject.getJSONArray("Names");
				
				// A new adapter is built and set on every poll instead of updating the old one.
				listAdapter = new RaffleWinnersListAdapter(this, R.layout.default_list, R.id.name, R.id.value, names);
				ListView raffleWinnersListView = (ListView) findViewById(R.id.raffleWinnersListView);
				raffleWinnersListView.setAdapter(listAdapter);
				// Removes the divider lines between rows.
				raffleWinnersListView.setDivider(null);
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if(result != null)
		{
			listAdapter = new RaffleWinnersListAdapter(this, R.layout.default_list, R.id.name, R.id.value, new JSONArray());
			ListView raffleWinnersListView = (ListView) findViewById(R.id.raffleWinnersListView);
			raffleWinnersListView.setAdapter(listAdapter);
			raffleWinnersListView.setDivider(null);
			
		}
	}
	
	@Override
	protected void onPause()
	{
		// Polling runs only while the activity is in the foreground.
		cancelTimer ();
		super.onPause();
	}

	/**
	 * Nulling timer after cancel is what tells an in-flight GetRaffleWinners not to reschedule.
	 */
	private void cancelTimer ()
	{
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
}
