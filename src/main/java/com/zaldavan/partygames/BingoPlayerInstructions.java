/*
 * Shows the bingo player instructions in portrait as scrollable text. Its menu opens
 * BingoTypeDefinitions, and the home button closes the screen with RESULT_CANCELED.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

public class BingoPlayerInstructions extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bingo_player_instructions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bingo_player_instructions);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		TextView textView = (TextView) findViewById(R.id.textView2);
		// ScrollingMovementMethod lets the TextView scroll its own text without a surrounding
		// ScrollView.
		textView.setMovementMethod(new ScrollingMovementMethod());

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// Home closes the screen and reports a cancelled result; any other item is passed to the
		// superclass after the definitions check.
		if (android.R.id.home == item.getItemId()) {
			Intent returnIntent = new Intent();

			setResult(Activity.RESULT_CANCELED, returnIntent);

			finish();
		} else {
			if (R.id.bgTypeDefinitions == item.getItemId()) {
				Intent intent = new Intent(this, BingoTypeDefinitions.class);
				startActivity(intent);
			}

			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}
}
