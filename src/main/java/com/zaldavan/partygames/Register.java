/*
 * Collects a new account's name, email and password and checks them on the main thread. If they
 * pass, it turns on the spinner and runs CreateUserTask, which POSTs them URL-encoded to the
 * account service in the background. The body comes back to createUserResponse on the main thread:
 * "1" shows a dialog whose OK closes the screen, and any other reply shows a dialog and keeps the
 * screen open.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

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

public class Register extends Activity
{

	private EditText username;
	private EditText email;
	private EditText password;
	private EditText confirmPassword;
	private Button createUserButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.register);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		username = (EditText) findViewById(R.id.userName);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		confirmPassword = (EditText) findViewById(R.id.confirmPassword);
		createUserButton = (Button) findViewById(R.id.createUserButton);

		setTitle("Register");

		createUserButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				createUserButtonClicked();
			}
		});
	}

	private void createUserButtonClicked()
	{
		String user = username.getText().toString();
		String mail = email.getText().toString();
		String pass = password.getText().toString();
		// Checks run in order and stop at the first failure, so only one message shows; hasValue
		// rejects only null or empty text, so a value made of spaces passes.
		if(!StringUtil.hasValue(user))
		{
			showMessage("Enter an User Name", null);
		}
		else if(!StringUtil.hasValue(mail))
		{
			showMessage("Enter an Email address", null);
		}
		else if(!StringUtil.hasValue(pass))
		{
			showMessage("Enter a Password", null);
		}
		else if(!pass.equals(confirmPassword.getText().toString()))
		{
			// The password and its confirmation must match exactly, case included.
			showMessage("Passwords don't match.", null);
		}
		else
		{
			ProgressBarUtil.setProgressBarState(this, true);
			// The order matters because doInBackground reads params[0..2] as user, email and
			// password.
			new CreateUserTask().execute(new String[]{user, mail, pass});
		}
	}

	private void createUserResponse(String response)
	{
		ProgressBarUtil.setProgressBarState(this, false);
		// The body must be exactly "1", with no surrounding whitespace, to count as created.
		if("1".equals(response))
		{
			showMessage("User created. Sign In with your User Name and Password.", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Closes Register only once the dialog's OK is pressed.
					finish();
				}
			});
		}
		else
		{
			showMessage("User Name already exists. Try another one.", null);
		}
	}

	private void showMessage(String message, DialogInterface.OnClickListener okListener)
	{
		// With a null listener, the Ok button only dismisses the dialog.
		new AlertDialog.Builder(this)
		.setTitle("Register")
		.setMessage(message)
		.setPositiveButton("Ok", okListener).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The home (up) button ends the screen with RESULT_CANCELED; other items go to the
		// superclass.
		if (android.R.id.home == menuItem.getItemId())
		{
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	class CreateUserTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Builds user=..&email=..&pass=.. with each value URL-encoded as UTF-8, so
				// characters such as & or spaces in a password cannot split the fields.
				String param = "user=" + URLEncoder.encode(params[0], "UTF-8") + "&email=" + URLEncoder.encode(params[1], "UTF-8") + "&pass=" + URLEncoder.encode(params[2], "UTF-8");
				URL url = new URL("https://www.partyhost.example/partyservice/User/createuser.php");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				writer.write(param);
				// Closing the writer sends the body before the response is read.
				writer.close();
				InputStream inputStream = connection.getInputStream();
				Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
				StringBuilder stringBuilder = new StringBuilder ();
				// Collects the reply in 100-character reads until read returns -1.
				while(true)
				{
					char [] buffer = new char[100];
					int read = inputStreamReader.read(buffer);
					if(read < 0)
					{
						break;
					}
					stringBuilder.append(new String (buffer, 0, read));
				}
				return stringBuilder.toString ();
			} catch (Exception e)
			{
				// Any failure, such as no network or an HTTP error status, falls through to return
				// null.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute (String s)
		{
			super.onPostExecute (s);
			// Runs on the main thread, so createUserResponse may touch the dialogs and the
			// spinner.
			createUserResponse (s);
		}
	}

}
