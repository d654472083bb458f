/*
 * Shows a title and a fixed description for one of two games, picked by the GAME_ID_STRING extra.
 * "1" shows the raffle text and "2" the bingo text. Any other value, or no extra, leaves both text
 * views as the layout defines them. The screen is locked to portrait, and the home item closes it
 * with RESULT_CANCELED.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

public class GameDescription extends Activity {

	/**
	 * Key of the intent extra that carries the game id as a string, such as "1" or "2".
	 */
	public static final String GAME_ID_STRING = "GAME_ID_STRING"; 
	
	TextView gameName;
	TextView gameDescription;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.game_description);
		
		gameName = (TextView) findViewById(R.id.gameName);
		gameDescription = (TextView) findViewById(R.id.gameDesc);
		
		// getStringExtra gives null when the extra is absent. The literal-first equals calls below
		// then return false, so there is no NullPointerException.
		String gameId = getIntent().getStringExtra(GAME_ID_STRING);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if ("1".equals(gameId)) {
			displayRaffle();
		}
		else if ("2".equals(gameId)) {
			displayBingo();
		}		
	}
	
	private void displayBingo() {
		gameName.setText("Bingo:");
		gameDescription.setText("Bingo is a game of chance played with randomly picked numbers which " +
								"players match against numbers that have been pre-printed on 5x5 matrices. " +
								"The game is concluded when all the patterns(Bingo Types) are matched from " +
								"the picked numbers.  \n\nhttp://en.wikipedia.org/wiki/Bingo_(U.S.)");
		
	}

	private void displayRaffle() {
		gameName.setText("Raffle:");
		gameDescription.setText("Raffle is a Game/Mini Game assisting another game used to pick winners" +
								" from a pool of registered guests. \n\nhttp://en.wikipedia.org/wiki/Raffle");
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;
		int itemId = item.getItemId();
		// android.R.id.home is the action bar's home or up button. Any other item goes to the
		// superclass, and its return value is passed on.
		if (android.R.id.home == itemId) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

}
