/*
 * Sign-in screen: the entered user name and password go to the user service in SignInTask. Any
 * non-empty reply is taken as the user's JSON and handed to UserMain. An empty or failed reply
 * shows an error. The options menu can request a password reminder for the entered user name,
 * which then requires a user name, or open the Register screen.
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
import android.widget.EditText;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SignIn extends Activity
{

	private EditText username;
	private EditText password;
	private Button signInButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as the window feature requires; ProgressBarUtil toggles
		// it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sign_in);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must run before the listener is attached, since signInButton is null until then.
		findALLViews();
		
		setTitle("Sign In");
		
		signInButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				signInButtonClicked();
			}
		});
	}

	private void signInButtonClicked()
	{
		ProgressBarUtil.setProgressBarState(this, true);
		// The argument order, user name then password, matches what SignInTask reads from params.
		new SignInTask ().execute (new String[]{username.getText().toString(), password.getText().toString()});
	}

	/**
	 * Hides the progress indicator, then branches on whether StringUtil.hasValue accepts the
	 * reply.
	 */
	private void signInUser(String jsonString)
	{
		ProgressBarUtil.setProgressBarState(this, false);
		
		// A failed request, which yields null, shows the same message as wrong credentials.
		if(!StringUtil.hasValue(jsonString))
		{
			new AlertDialog.Builder(this)
			.setTitle("Sign In")
			.setMessage("Incorrect UserName or Password").setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			}).show();
		}
		else
		{
			// The reply is passed on as raw text; UserMain parses it. SignIn stays underneath on
			// the back stack.
			Intent userMainViewIntent = new Intent(this, UserMain.class);
			userMainViewIntent.putExtra(UserMain.USER_INFO_JSON, jsonString);
			startActivity (userMainViewIntent);
		}
		
	}

	private void findALLViews()
	{
		username = (EditText) findViewById(R.id.userName);
		password = (EditText) findViewById(R.id.password);
		signInButton = (Button) findViewById(R.id.signIn);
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
			if(R.id.forgetPassword == menuItem.getItemId())
			{
				// The reminder request carries only the user name, so nothing is sent without one.
				if(StringUtil.hasValue(username.getText().toString ()))
				{
					sendForgetPasswordRequest ();
				}
				else
				{
					new AlertDialog.Builder(this)
					.setMessage("Enter an User Name")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							
						}
					}).show();
				}
			}
			else if(R.id.register == menuItem.getItemId())
			{
				Intent intent = new Intent (this, Register.class);
				startActivity(intent);
			}
			// Also reached after the reminder or Register branch has acted, so the value returned
			// for those items is whatever the superclass reports.
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}
	
	private void sendForgetPasswordRequest ()
	{
		ProgressBarUtil.setProgressBarState(this, true);
		// The progress indicator stays on until forgetPasswordResponse turns it off.
		new ForgetPasswordTask().execute(new String[]{username.getText().toString()});
	}
	
	class ForgetPasswordTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String username = params[0];
			try
			{
				// GET with the user name URL-encoded into the query.
				URL url = new URL("http://www.partyhost.example/partyservice/User/forgetpassword.php?user=" + URLEncoder.encode(username, "UTF-8"));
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
			forgetPasswordResponse (s);
		}
	}
	
	private void forgetPasswordResponse (String response)
	{
		ProgressBarUtil.setProgressBarState(this, false);
		// Only the exact reply "1" counts as sent; any other reply, including null from a failed
		// request, shows the unknown-user message.
		if ("1".equals(response))
		{
			new AlertDialog.Builder(this)
			.setMessage("Password sent to your email address.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			}).show();
		}
		else
		{
			new AlertDialog.Builder(this)
			.setMessage("User Name doesn't exists. Try another one.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			}).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sign_in, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Params are user name then password; returns the response body, or null on any exception,
	 * including HTTP error statuses.
	 */
	class SignInTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String username = params[0];
			String password = params[1];
			try
			{
				// Both values are URL-encoded; a password "a&b" is sent as "a%26b", so it cannot
				// break the query.
				URL url = new URL("https://www.partyhost.example/partyservice/User/getuserinfo.php?user=" + URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8"));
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
			// Runs on the UI thread, so signInUser can show dialogs and start the next activity.
			signInUser (s);
		}
	}

}
