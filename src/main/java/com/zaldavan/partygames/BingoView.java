/*
 * Runs one player's side of a networked bingo game for the party whose JSON arrives in the
 * launching intent. The player registers a name under the party code. The card is then polled
 * every 5000 ms until the server returns it, drawn as a 5x5 grid of image buttons, and followed by
 * a fetch of the game's pattern types, after which the called numbers and winners are polled every
 * 5000 ms. Tapping a called number marks it in bingoSelectedGrid and saves its cell index in
 * preferences keyed by the code. The Bingo button checks the grid for patterns and submits the new
 * ones. The timer field holds the pending poll, and the lifecycle and submit methods cancel or
 * restart it.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.StringUtil;
import com.zaldavan.partygames.util.PartyGamesUtil;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BingoView extends Activity {
	/**
	 * Intent extra key for the party JSON string; the same string is passed on to BingoWinners
	 * when the game ends.
	 */
	public static final String PARTY_INFO_JSON="PARTY_INFO_JSON";
	private EditText nameText;
	/**
	 * Registration state read by registerSelected: "NotRegistered", "Registered" or "ReRegister".
	 */
	private String nameRegistered;
	private Button registerButton;
	private TextView waitingText;
	/**
	 * Card numbers as the server sent them, split on commas; index i*5+j is column i, row j of the
	 * grid. Stays null until a card arrives, and onResume uses that to pick which poll to restart.
	 */
	private String[] boardNumbers;
	/**
	 * One-shot timer for the next 5000 ms poll; null when no poll is waiting, which cancelTimer
	 * and onPause depend on.
	 */
	private Timer timer;
	private boolean pollStopped;
	/**
	 * Numbers called so far, split on commas; index 0 is shown as the current number. A cell can
	 * be marked only if its number is in here.
	 */
	private String[] resultNumbers;
	private Button bingoTypesButton;
	private Button completedBingoWinnersButton;
	private TextView currentNumberText;
	private TextView previousNumbersText;
	/**
	 * Dialog text for the types button; set by parseBingoTypesJson before that button is enabled.
	 */
	private StringBuilder bingoTypesString;
	/**
	 * Dialog text for the winners button; rebuilt on every winners response, and the button is
	 * enabled only after it has been set.
	 */
	private StringBuilder completedBingoWinnersString;
	/**
	 * Starts true so that saved marks are replayed once, on the first results response that
	 * carries called numbers.
	 */
	boolean firstRunForSelectedNumbers;
	private String code;
	private JSONObject partyInfo;
	private String bingoName;
	/**
	 * Type codes already announced to this player, either by a submit response or by a winners
	 * poll, so each win dialog appears once.
	 */
	private List<String> reportedWinners=new ArrayList<String>();
	/**
	 * Pattern codes in play for this game; its size is compared with the winner count to detect
	 * the end of the game.
	 */
	private List<String> bingoTypes=new ArrayList<String>();
	/**
	 * Winners from the last results poll, each an object with "Type" and "Winner"; null until the
	 * first winners response.
	 */
	private JSONArray completedBingos;
	private RelativeLayout relativeLayout;
	/**
	 * Marks by [column][row]: 1 when the cell's number was called and tapped, 0 otherwise.
	 */
	private int[][] bingoSelectedGrid=new int[5][5];
	/**
	 * Cell size in pixels; displayBingoBoard replaces these defaults with sizes taken from the
	 * screen.
	 */
	private int gridwidth=100;
	private int gridHeight=100;
	private Button bingoButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bingo_view);
		
		nameRegistered="NotRegistered";
		setTitle("Bingo");
		// The grid cell sizes in displayBingoBoard come from the screen metrics at the moment the
		// card arrives.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		findALLViews();
		// Only the name entry and the register button show until a card arrives; getBoardStatus
		// and parseBingoNumberResults reveal the rest.
		waitingText.setVisibility(View.INVISIBLE);
		bingoTypesButton.setVisibility(View.INVISIBLE);
		completedBingoWinnersButton.setVisibility(View.INVISIBLE);
		currentNumberText.setVisibility(View.INVISIBLE);
		previousNumbersText.setVisibility(View.INVISIBLE);
		bingoButton.setVisibility(View.INVISIBLE);
		bingoTypesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBingoTypes();				
			}
		});
		
		completedBingoWinnersButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCompletedBingos();				
			}
		});
		
		// Replays saved marks after the first called numbers arrive, so a reopened screen shows
		// the cells tapped earlier.
		firstRunForSelectedNumbers=true;
		
		registerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				registerSelected();
			}
		});
		bingoButton.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				bingoButtonSelected();
				
			}
		});
		// If the extra is malformed, the exception is only logged and code stays null.
		try {
			partyInfo=new JSONObject(getIntent().getStringExtra(PARTY_INFO_JSON));
		
			code=partyInfo.getString("Code");
			// Needs code set first, because the saved name is looked up under a key built from it.
			checkRegisteredName();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void showCompletedBingos(){
		AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
		.setTitle("Completed Bingo Winners")
		.setMessage(completedBingoWinnersString.toString())
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
			}})
		.show();
	
	}

	private void showBingoTypes(){
		AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
												.setTitle("Bingo Types")
												.setMessage(bingoTypesString.toString())
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														
														
													}})
													.show();
												
	}
	/**
	 * Collects every pattern that is complete on the grid right now as codes: "ff", "v1".."v5",
	 * "h1".."h5", "dl", "dr", "di" and "fh". Example: column 2 and row 3 fully marked give ["ff",
	 * "v2", "h3"]; "ff" is included because those cells already make at least five marks.
	 */
	private void bingoButtonSelected(){
		List<String > unreportedBingos=new ArrayList<String>();
		String firstfive=checkFirstFive();
		if(StringUtil.hasValue(firstfive)){
			unreportedBingos.add("ff");
		}
		String columns=checkColumns();
		if(StringUtil.hasValue(columns)){
			String[] columnList=columns.split(",");
			for(String columnBingo:columnList){
				unreportedBingos.add(columnBingo);
				
			}
		}
		String rows=checkrows();
		if(StringUtil.hasValue(rows)){
			String[] rowList=rows.split(",");
			for(String rowBingo:rowList){
				unreportedBingos.add(rowBingo);
				
			}
		}
		
		String diagonals=checkdiagonals();
		if(StringUtil.hasValue(diagonals)){
			String[] diagonalList=diagonals.split(",");
			for(String diagonalBingo:diagonalList){
				unreportedBingos.add(diagonalBingo);
				
			}
		}
		String diamond=checkDiamond();
		if(StringUtil.hasValue(diamond)){
			unreportedBingos.add("di");
		}
		String fullHouse=checkFullHouse();
		if(StringUtil.hasValue(fullHouse)){
			unreportedBingos.add("fh");
		}
		
		// Nothing complete: a dialog says so and no request is sent.
		if(unreportedBingos.size()==0){
			AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
			.setMessage("No Bingos yet to be Submitted")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
				}})
				.show();
		}else {
			checkifBingoCanbeReported(unreportedBingos);
		}
		
	}
	
	/**
	 * Maps each detected code to the codes listed in bingoTypes, then drops the codes that already
	 * have a winner, and submits what is left. Generic types match any line: "v" for any column,
	 * "h" for any row, "d" for either diagonal. A detected "fh" also matches "fh1", "fh2" and
	 * "fh3". Example: bingoTypes [ff, v, fh1], detected [ff, v2, h3] gives [ff, v]; if the winners
	 * list holds Type "ff", only [v] is submitted.
	 */
	private void checkifBingoCanbeReported(List<String> unreportedBingos) {
		// keep only the bingo codes that are part of this game's bingo types
		List<String > validBingo=new ArrayList<String>();
		for(String bingoCode:unreportedBingos){
			if(("ff".equals(bingoCode)||"di".equals(bingoCode))&&bingoTypes.contains(bingoCode)){
				validBingo.add(bingoCode);
			}
			if("dl".equals(bingoCode)&&bingoTypes.contains(bingoCode)){
				validBingo.add(bingoCode);
			}
			if("dr".equals(bingoCode)&&bingoTypes.contains(bingoCode)){
				validBingo.add(bingoCode);
			}
			// A generic "d" is added once for each full diagonal found, and "v" or "h" once for
			// each full column or row.
			if(("dl".equals(bingoCode)||"dr".equals(bingoCode))&&bingoTypes.contains("d")){
				validBingo.add("d");
			}
			if("fh".equals(bingoCode)){
				if(bingoTypes.contains(bingoCode)){
					validBingo.add(bingoCode);
				}
				if(bingoTypes.contains("fh1")){
					validBingo.add("fh1");
				}
				if(bingoTypes.contains("fh2")){
					validBingo.add("fh2");
				}
				if(bingoTypes.contains("fh3")){
					validBingo.add("fh3");
				}
			}
			if(bingoCode.startsWith("v")){
				if(bingoTypes.contains(bingoCode)){
					validBingo.add(bingoCode);
				}
				if(bingoTypes.contains("v")){
					validBingo.add("v");
				}
			}
			if(bingoCode.startsWith("h")){
				if(bingoTypes.contains(bingoCode)){
					validBingo.add(bingoCode);
				}
				if(bingoTypes.contains("h")){
					validBingo.add("h");
				}
			}
			
		}
		List<String > uncompletedBingos=new ArrayList<String>();
		for(String bingoCode:validBingo){
			boolean check=false;
			// Before the first winners response nothing is filtered out.
			if(completedBingos!=null)
			for(int i=0;i<completedBingos.length();i++){
				try {
					if(bingoCode.equals(completedBingos.getJSONObject(i).getString("Type"))){
						check=true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(!check){
				uncompletedBingos.add(bingoCode);
			}
		}
		// If every valid code already has a winner, no request is sent and no dialog is shown.
		if(uncompletedBingos.size()!=0){
			submitBingos(uncompletedBingos);
		}
		
	}

	/**
	 * Example: ["ff", "v"] is joined as "ffCCCCv" and sent as the bingocodes field together with
	 * the party code and the registered name.
	 */
	private void submitBingos(List<String> bingoCodes){
		// bingo codes are sent joined by "CCCC"
		StringBuilder bingoCodeString=new StringBuilder();
		for(int i=0;i<bingoCodes.size();i++){
			if(i!=0){
				bingoCodeString.append("CCCC");
			}
			bingoCodeString.append(bingoCodes.get(i));
		}
		// Stops the results poll while the submit is out; submitBingo restarts polling when the
		// response arrives.
		cancelTimer();
		ProgressBarUtil.setProgressBarState(BingoView.this, true);
		new SubmitBingoTask().execute(code,bingoName,bingoCodeString.toString());
	}
	



	/**
	 * A non-empty response is the type code the server awarded. It is recorded in reportedWinners
	 * so that the next winners poll does not announce it again. Any other response gets the
	 * "already submitted" dialog. Both paths restart the results poll.
	 */
	private void submitBingo(String responseString) {
		ProgressBarUtil.setProgressBarState(BingoView.this, false);
		bingoButton.setEnabled(true);
		if(StringUtil.hasValue(responseString)){
			reportedWinners.add(responseString);
			AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
			.setMessage(String.format("You have won %s",PartyGamesUtil.getWinnerText(responseString)))
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									
					@Override
					public void onClick(DialogInterface dialog, int which) {
										
										
					}})
					.show();
		}else{
			AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
			.setMessage("Bingo already submitted.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									
					@Override
					public void onClick(DialogInterface dialog, int which) {
										
										
					}})
					.show();
		}
		startResultsTimer();
	}

	/**
	 * Column i is complete when all five rows are marked; each complete column adds "v" plus its
	 * 1-based number. Example: columns 0 and 3 complete give "v1,v4". An empty string means none.
	 */
	private String checkColumns() {
		StringBuilder result=new StringBuilder();
		for(int i=0;i<5;i++){
			boolean check=true;
			for(int j=0;j<5;j++){
				if(bingoSelectedGrid[i][j]==0){
					check=false;
					break;
				}
			}
			if(check){
				if(StringUtil.hasValue(result.toString())){
					result.append(",");
				}
				result.append("v"+(i+1));
			}
		}
		return result.toString();
	}

	/**
	 * Counts marks across the whole grid and returns "ff" as soon as five are found, whatever
	 * their position; otherwise it returns "".
	 */
	private String checkFirstFive() {
		int count=0;
		for(int i=0;i<5;i++){
		for(int j=0;j<5;j++){
			if(bingoSelectedGrid[i][j]==1){
				count++;
				if(count==5){
					return "ff";
				}
			}
		}
		}
	
		return "";
	}
	
	/**
	 * "fh" only when all 25 cells are marked; the first unmarked cell returns "".
	 */
	private String checkFullHouse() {
		for(int i=0;i<5;i++){
			for(int j=0;j<5;j++){
				if(bingoSelectedGrid[i][j]==0){
					return "";
				}
			}
			}
		return "fh";
	}
	/**
	 * Checks the eight cells of a diamond outline by [column][row]: (2,0), (2,4), (1,1), (3,1),
	 * (1,3), (3,3), (0,2) and (4,2). The centre cell is not checked. Returns "di" when all eight
	 * are marked.
	 */
	private String checkDiamond() {
		for(int i=0;i<5;i++){
			if(i==0 || i==4){
				if(bingoSelectedGrid[i][2]==0){
					return "";
				}
			}else if((i==1 || i==3)){
				if(bingoSelectedGrid[i][1]==0 ||bingoSelectedGrid[i][3]==0){
					return "";
				}
				
			}else if(i==2){
				if(bingoSelectedGrid[i][0]==0 ||bingoSelectedGrid[i][4]==0){
					return "";
				}
			}
		}
		return "di";
	}
	/**
	 * Same as checkColumns with the indexes swapped: row i is complete when column j is marked for
	 * every j, giving "h" plus the 1-based row number, for example "h2,h5".
	 */
	private String checkrows() {
		StringBuilder result=new StringBuilder();
		for(int i=0;i<5;i++){
			boolean check=true;
			for(int j=0;j<5;j++){
				if(bingoSelectedGrid[j][i]==0){
					check=false;
					break;
				}
			}
			if(check){
				if(StringUtil.hasValue(result.toString())){
					result.append(",");
				}
				result.append("h"+(i+1));
			}
		}
		return result.toString();
	}

	/**
	 * "dl" is cells [i][i], from the top-left to the bottom-right; "dr" is [4-i][i], from the
	 * top-right to the bottom-left. Both complete give "dl,dr".
	 */
	private String checkdiagonals() {
		StringBuilder result=new StringBuilder();
		boolean check=true;
		for(int i=0;i<5;i++){
			if(bingoSelectedGrid[i][i]==0){
				check=false;
				break;
			}
		}
		if(check){
			result.append("dl");
		}
		check=true;
		for(int i=0;i<5;i++){
			if(bingoSelectedGrid[4-i][i]==0){
				check=false;
				break;
			}
		}
		if(check){
			if(StringUtil.hasValue(result.toString())){
				result.append(",");
			}
			result.append("dr");
		}
		return result.toString();
	}

	/**
	 * The register button follows the state. NotRegistered sends the typed name. In Registered,
	 * the first press only unlocks the field and relabels the button, and the next press sends
	 * ReRegisterTask with the new name and the old bingoName. The field is locked while a request
	 * is out; registerName unlocks it on failure.
	 */
	private void registerSelected(){
		if("NotRegistered".equals(nameRegistered)){
			nameText.setEnabled(false);
			ProgressBarUtil.setProgressBarState(BingoView.this, true);
			new RegisterTask().execute(code,nameText.getText().toString());
		}else if("ReRegister".equals(nameRegistered)){
			nameText.setEnabled(false);
			ProgressBarUtil.setProgressBarState(BingoView.this, true);
			new ReRegisterTask().execute(code,nameText.getText().toString(),bingoName);
		}else if("Registered".equals(nameRegistered)){
			nameRegistered="ReRegister";
			nameText.setEnabled(true);
			registerButton.setText("ReRegister");
		}
	}

	/**
	 * Handles the responses of both RegisterTask and ReRegisterTask; only the body "1" counts as
	 * success. On success the typed name becomes bingoName, is saved under the party code, and the
	 * card poll starts. Anything else, including a failed request, shows the name-taken dialog.
	 */
	private void registerName(String responseString) {
		ProgressBarUtil.setProgressBarState(BingoView.this, false);
		if("1".equals(responseString)){
			registerButton.setText("Change");
			nameRegistered="Registered";
			bingoName=nameText.getText().toString();
			saveRegisteredName();
			waitForBingoCard();
		}else{
			nameText.setEnabled(true);
			AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
			.setMessage("Name is already registered. Try another one.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									
					@Override
					public void onClick(DialogInterface dialog, int which) {
										
										
					}})
					.show();
		}
	}

	private void waitForBingoCard() {
		waitingText.setVisibility(View.VISIBLE);
		waitingText.setText("Waiting for Host to Push Bingo Card...");
		getBingoBoard();
		
	}

	/**
	 * The progress indicator stays on until getBoardStatus handles the response.
	 */
	private void getBingoBoard() {
		ProgressBarUtil.setProgressBarState(BingoView.this, true);
		 new GetBingoBoardTask().execute(code,bingoName);
	}

	/**
	 * A non-empty response is the card as comma-separated numbers; displayBingoBoard reads indexes
	 * 0 to 24, so it needs at least 25. An empty or failed response schedules another single fetch
	 * in 5000 ms, and that fetch comes back here, which forms the card poll.
	 */
	private void getBoardStatus(String responseString) {
		ProgressBarUtil.setProgressBarState(BingoView.this, false);
		if(StringUtil.hasValue(responseString)){
			boardNumbers=responseString.split(",");
			// Clears the card poll, so onPause no longer sees a pending timer from it.
			if(timer!=null){
				cancelTimer();
			}
			waitingText.setVisibility(View.INVISIBLE);
			bingoTypesButton.setVisibility(View.VISIBLE);
			completedBingoWinnersButton.setVisibility(View.VISIBLE);
			// These stay disabled until the types and winners responses have filled their dialog
			// text.
			bingoTypesButton.setEnabled(false);
			completedBingoWinnersButton.setEnabled(false);
			// The name cannot be changed once a card is shown.
			registerButton.setEnabled(false);
			displayBingoBoard();
			displayBingoTypes();
		}else{
			// no card pushed yet, poll again
			timer=new Timer();
			timer.schedule(new TimerTask(){

				@Override
				public void run() {
					// the timer's own thread: the fetch starts on the UI thread
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							getBingoBoard();
						}});
					
				}}, 5000
					);
			
			
		}
		
	}

	/**
	 * Cell width is (screen width - (currentNumberText width + 120)) / 5. Example: 720 px screen,
	 * 100 px text gives (720 - 220) / 5 = 100. Cell height is (screen height - (bingoButton + 350
	 * + two times waitingText + nameText heights)) / 5. Example: 1280 px screen, heights 100, 50
	 * and 60 give (1280 - 610) / 5 = 134.
	 */
	private void displayBingoBoard() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		gridwidth=(outMetrics.widthPixels-(currentNumberText.getWidth()+120))/5;

		gridHeight=(outMetrics.heightPixels-(bingoButton.getHeight()+350+waitingText.getHeight()+waitingText.getHeight()+nameText.getHeight()))/5;
		bingoButton.setVisibility(View.VISIBLE);
		// Six horizontal and six vertical 2 px lines frame the five cells in each direction. Each
		// step adds 2 px for a line. All views are placed below completedBingoWinnersButton and
		// aligned with its left edge.
		for(int i=0;i<6;i++){
			ImageView hView=new ImageView(BingoView.this);
			RelativeLayout.LayoutParams hLayoutParams=new RelativeLayout.LayoutParams(gridwidth*5+12,2);
			hLayoutParams.addRule(RelativeLayout.BELOW,R.id.completedBingoWinnersButton);
			hLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.completedBingoWinnersButton);
			hLayoutParams.setMargins(0, (gridHeight+2)*i+20, 0, 0);
			hView.setLayoutParams(hLayoutParams);
			hView.setImageResource(R.drawable.bingohorizontalline);
			hView.setScaleType(ScaleType.FIT_XY);
			relativeLayout.addView(hView);
			
			ImageView vView=new ImageView(BingoView.this);
			RelativeLayout.LayoutParams vLayoutParams=new RelativeLayout.LayoutParams(2,gridHeight*5+8);
			vLayoutParams.addRule(RelativeLayout.BELOW,R.id.completedBingoWinnersButton);
			vLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.completedBingoWinnersButton);
			vLayoutParams.setMargins((gridwidth+2)*i, 22, 0, 0);
			vView.setLayoutParams(vLayoutParams);
			vView.setImageResource(R.drawable.bingoverticalline);
			vView.setScaleType(ScaleType.FIT_XY);
			relativeLayout.addView(vView);
			
		}
		// The grid is cleared before the cells are drawn; saved marks come back later through
		// selectPreviousSelectedNumbers.
		resetBingoGrid();
		for(int i=0;i<5;i++){
			for(int j=0;j<5;j++){
				ImageButton button=new ImageButton(BingoView.this);
				RelativeLayout.LayoutParams buttonParams=new RelativeLayout.LayoutParams(gridwidth,gridHeight);
				buttonParams.addRule(RelativeLayout.BELOW,R.id.completedBingoWinnersButton);
				buttonParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.completedBingoWinnersButton);
				// The cell in column i, row j sits just inside the lines. Example: with cells of
				// 100 by 134 px, i=1 and j=2 give a left margin of 104 and a top margin of 294.
				buttonParams.setMargins((gridwidth+2)*i+2, (gridHeight+2)*j+22, 0, 0);
				button.setLayoutParams(buttonParams);
				// The drawable name is "i" followed by the card number; a marked cell uses the
				// same name with an "s" suffix. getIdentifier returns 0 when no drawable has that
				// name.
				int resourceId=getResources().getIdentifier("i"+boardNumbers[i*5+j], "drawable", getPackageName());
				button.setImageResource(resourceId);
				button.setScaleType(ScaleType.FIT_XY);
				button.setBackgroundColor(Color.TRANSPARENT);
				// The click handler reads the cell index back from the tag.
				button.setTag(i*5+j);
				button.setId(i*5+j);
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// true saves the tap, so the mark survives reopening the screen.
						numberButtonSelected((Integer)v.getTag(),true);
						
					}
				});
				relativeLayout.addView(button);
			}
		}
	}

	/**
	 * Reads the saved list of cell indexes for this party code, for example "3,17", and marks each
	 * one again. It passes false so that the indexes are not appended a second time. Each mark
	 * still needs its number to be in resultNumbers, which parseBingoNumberResults sets before
	 * calling this.
	 */
	private void selectPreviousSelectedNumbers() {
		String selectedText=String.format("%s###%s", "BingoSelectedNumbers",code);
		String selectedNumbers=getPreferences(MODE_PRIVATE).getString(selectedText, null);
		if(StringUtil.hasValue(selectedNumbers)){
			String[] numbers=selectedNumbers.split(",");
			for(String number:numbers){
				numberButtonSelected(Integer.parseInt(number),false);
			}
		}
	}
	/**
	 * Splits the cell index into column and row: tag 17 gives i=3, j=2. If the number has not been
	 * called, nothing happens and no message is shown. Otherwise a new button with the marked
	 * image is added over the cell, and the original button stays beneath it.
	 */
	private void numberButtonSelected(int tag, boolean addToList) {
		int i=tag/5;
		int j=tag%5;
		String numberSelected=boardNumbers[tag];
		// only numbers that have already been called can be marked
		if(resultNumbers!=null&&Arrays.asList(resultNumbers).contains(numberSelected)){
			bingoSelectedGrid[i][j]=1;
			ImageButton button=new ImageButton(BingoView.this);
			RelativeLayout.LayoutParams buttonParams=new RelativeLayout.LayoutParams(gridwidth,gridHeight);
			buttonParams.addRule(RelativeLayout.BELOW,R.id.completedBingoWinnersButton);
			buttonParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.completedBingoWinnersButton);			buttonParams.setMargins((gridwidth+2)*i+2, (gridHeight+2)*j+22, 0, 0);
			button.setLayoutParams(buttonParams);
			int resourceId=getResources().getIdentifier("i"+boardNumbers[i*5+j]+"s", "drawable", getPackageName());
			button.setImageResource(resourceId);
			button.setScaleType(ScaleType.FIT_XY);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setTag(i*5+j);
			button.setId(i*5+j);
			relativeLayout.addView(button);
			if(addToList){
				addTOSelectedNumberList(tag);
			}
		}
		
	}

	/**
	 * Appends the cell index to the comma list stored for this code: "3" plus tag 17 becomes
	 * "3,17". Tapping the same cell again appends it again; replaying it only sets the same grid
	 * cell to 1 again. commit writes synchronously.
	 */
	private void addTOSelectedNumberList(int tag) {
		String selectedText=String.format("%s###%s", "BingoSelectedNumbers",code);
		String selectedNumbers=getPreferences(MODE_PRIVATE).getString(selectedText, null);
		if(StringUtil.hasValue(selectedNumbers)){
			selectedNumbers+=","+tag;
		}else{
			selectedNumbers=String.valueOf(tag);
		}
		Editor editor=getPreferences(MODE_PRIVATE).edit();
		editor.putString(selectedText, selectedNumbers);
		editor.commit();
		
		
	}

	private void resetBingoGrid() {
		for(int i=0;i<5;i++){
			for(int j=0;j<5;j++){
				bingoSelectedGrid[i][j]=0;
			}
		}
		
	}

	/**
	 * Cancels the pending task and drops the timer. Setting it to null lets onPause and
	 * getBoardStatus tell that no poll is waiting.
	 */
	private void cancelTimer() {
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer=null;
		}
		
	}
	/**
	 * Restarts the poll that onPause stopped: the card poll until a board is shown, then the
	 * results poll. The board and its marks stay; onCreate or the registration starts the first poll.
	 */
	@Override
	protected void onResume() {
		if(pollStopped){
			pollStopped=false;
			if(boardNumbers==null){
				getBingoBoard();
			}else{
				getResults();
			}
		}
		super.onResume();
	}
	private void displayBingoTypes() {
		ProgressBarUtil.setProgressBarState(BingoView.this, true);
		new GetBingoTypesTask().execute(code);
		
	}

	/**
	 * Expects {"Types":[{"Type":code},...]}. It replaces bingoTypes and the dialog text, with one
	 * line per type from PartyGamesUtil.getWinnerText; two types give "\nText1\nText2". The
	 * results poll starts only after this, because the game-over check compares the winner count
	 * with bingoTypes.
	 */
	private void parseBingoTypesJson(String typesJsonString) {
		ProgressBarUtil.setProgressBarState(BingoView.this, false);
		if(StringUtil.hasValue(typesJsonString)){
			try {
				JSONArray types=(new JSONObject(typesJsonString)).getJSONArray("Types");
				bingoTypesString=new StringBuilder("");
				bingoTypes=new ArrayList<String>();
				if(types.length()>0){
					String typeString=types.getJSONObject(0).getString("Type");
					bingoTypes.add(typeString);
					bingoTypesString.append("\n"+PartyGamesUtil.getWinnerText(typeString));
					for(int i=1;i<types.length();i++){
						 typeString=types.getJSONObject(i).getString("Type");
						 bingoTypes.add(typeString);
						bingoTypesString.append("\n");
						bingoTypesString.append(PartyGamesUtil.getWinnerText(typeString));
					}
				}
				bingoTypesButton.setEnabled(true);
				startResultsTimer();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
		
		
	}

	/**
	 * Fetches results at once; the 5000 ms repetition comes from parseResults scheduling the next
	 * fetch.
	 */
	private void startResultsTimer() {
		getResults();
		
	}
	private void getResults() {
		ProgressBarUtil.setProgressBarState(BingoView.this, true);
		new ResultsTask().execute(code);
				
	}


	/**
	 * The response is "<numbers>#####<winners JSON>". A null result splits to one empty part,
	 * which both parsers ignore. The next poll is scheduled 5000 ms later, even after a failure,
	 * before the parsers run, so that Game Over can cancel it.
	 */
	private void parseResults(String responseString) {
		ProgressBarUtil.setProgressBarState(BingoView.this, false);
		bingoButton.setEnabled(true);
		// a submit while a fetch is out starts a second chain; the pending poll gives way
		cancelTimer();
		timer=new Timer();
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				// the timer's own thread: the fetch starts on the UI thread
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						getResults();
					}});
				
			}}, 5000
				);
		// response holds the called numbers and the completed bingos separated by "#####"
		String[] responses=(responseString==null?"":responseString).split("#####");
		if((responses[0])!=null){
			parseBingoNumberResults((responses[0]).trim());
		}
		if(responses.length>1&& (responses[1])!=null){
			parseCompletedBingoResults((responses[1]).trim());
		}
	}

	/**
	 * Example: "42,7,15" shows 42 as the current number and "7\n15\n" in the scrolling list of
	 * previous numbers. An empty part leaves the screen as it was.
	 */
	private void parseBingoNumberResults(String responseString) {
	if(StringUtil.hasValue(responseString)){
				resultNumbers=responseString.split(",");
				// The flag is cleared only after numbers exist, so the replay runs when the
				// called-number check can pass.
				if(firstRunForSelectedNumbers){
					selectPreviousSelectedNumbers();
					firstRunForSelectedNumbers=false;
				}
				currentNumberText.setVisibility(View.VISIBLE);
				previousNumbersText.setVisibility(View.VISIBLE);
				currentNumberText.setText(resultNumbers[0]);
				StringBuilder previousNumbers=new StringBuilder();
				for(int i=1;i<resultNumbers.length;i++){
					previousNumbers.append(resultNumbers[i]);
					previousNumbers.append("\n");
				}
				previousNumbersText.setText(previousNumbers.toString());
				previousNumbersText.setMovementMethod(new ScrollingMovementMethod());
			}
		
	}

	/**
	 * Expects {"Winners":[{"Type":code,"Winner":name},...]}. When the winner count equals the
	 * number of types, the game is over. The poll scheduled by parseResults is cancelled, and the
	 * dialog's Ok opens BingoWinners. Otherwise the winners dialog text is rebuilt from the full
	 * list, and each type not yet in reportedWinners is announced once.
	 */
	private void parseCompletedBingoResults(String responseString) {
		if(StringUtil.hasValue(responseString)){
			try {
				completedBingos=(new JSONObject(responseString)).getJSONArray("Winners");
				if(bingoTypes.size()==completedBingos.length()){
						cancelTimer();
						AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
						.setMessage("Game Over!! Select Ok to see the Results.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showBingoWinners();
												
							}})
							.show();
				}else{
					completedBingoWinnersString=new StringBuilder("\n");
					for(int i=0;i<completedBingos.length();i++){
						completedBingoWinnersButton.setEnabled(true);
						JSONObject completedBingo=completedBingos.getJSONObject(i);
						String type=completedBingo.getString("Type");
						String winner=completedBingo.getString("Winner");
						String winnerText=PartyGamesUtil.getWinnerText(type);
						completedBingoWinnersString.append(String.format("%s won %s\n",winner,winnerText));
						if(!reportedWinners.contains(type)){
							// The wording depends on whether the winner is this player's
							// registered name.
							if(bingoName.equals(winner)){
								AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
								.setMessage(String.format("You have won %s",winnerText))
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														
									@Override
									public void onClick(DialogInterface dialog, int which) {
														
														
									}})
								.show();
							}else{
								AlertDialog dialog=new AlertDialog.Builder(BingoView.this)
								.setMessage(String.format("%s have won %s",winner,winnerText))
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														
									@Override
									public void onClick(DialogInterface dialog, int which) {
														
														
									}})
								.show();
							}
							// Recording the type stops the next poll, which returns the same list,
							// from showing this dialog again.
							reportedWinners.add(type);
						}
						
					
					}
						}	
						}catch(
							JSONException e)
							{
								e.printStackTrace();
							}
							}
							}

							/**
							 * Hands the same party JSON on to the results screen.
							 */
							private void showBingoWinners(){
								Intent intent=new Intent(BingoView.this,BingoWinners.class);
								intent.putExtra(PARTY_INFO_JSON,
										partyInfo.toString());
								startActivity(intent);

							}

							/**
							 * Keyed by "RegisteredBingo###" plus the party code, so each party
							 * keeps its own name; getPreferences stores data private to this
							 * activity.
							 */
							private void saveRegisteredName() {
								String registeredText=String.format("%s###%s", "RegisteredBingo",code);
								Editor editor=getPreferences(MODE_PRIVATE).edit();
								editor.putString(registeredText, bingoName);
								editor.commit();
								
							}

							/**
							 * With a saved name for this code, the screen skips registration: the
							 * field is filled and locked, and the card poll starts.
							 */
							private void checkRegisteredName() throws JSONException {
								
								String registeredText=String.format("%s###%s", "RegisteredBingo",code);
								String name=getPreferences(MODE_PRIVATE).getString(registeredText, null);
								if(StringUtil.hasValue(name)){
									bingoName=name;
									nameRegistered="Registered";
									nameText.setText(name);
									nameText.setEnabled(false);
									registerButton.setText("Change");
									waitForBingoCard();
								}
								
							}

							private void findALLViews() {
								nameText=(EditText)findViewById(R.id.nameText);
								registerButton=(Button)findViewById(R.id.registerButton);
								waitingText=(TextView)findViewById(R.id.waitingText);
								bingoTypesButton=(Button)findViewById(R.id.bingoTypesButton);
								completedBingoWinnersButton=(Button)findViewById(R.id.completedBingoWinnersButton);
								currentNumberText=(TextView)findViewById(R.id.currentNumberText);
								previousNumbersText=(TextView)findViewById(R.id.previousNumbers);
								bingoButton=(Button)findViewById(R.id.bingoButton);
								relativeLayout=(RelativeLayout)findViewById(R.id.bingoViewRelativeLayout);
								waitingText.setMovementMethod(new ScrollingMovementMethod());
								previousNumbersText.setMovementMethod(new ScrollingMovementMethod());
							}


							@Override
							public boolean onCreatePanelMenu(int featureId, Menu menu) {
								getMenuInflater().inflate(R.menu.bingo_view, menu);
								return super.onCreatePanelMenu(featureId, menu);
							}

							/**
							 * Home cancels any pending poll before finishing with RESULT_CANCELED.
							 * The instructions item opens its screen and still lets the superclass
							 * handle the item.
							 */
							@Override
							public boolean onOptionsItemSelected(MenuItem item) {
								boolean result=false;

								if(android.R.id.home==item.getItemId()){
									cancelTimer();
									Intent returnIntent = new Intent();
									setResult(RESULT_CANCELED, returnIntent);
									finish();
									result = true;
								}
								else{
									if(R.id.instructions==item.getItemId()){
										Intent intent=new Intent(BingoView.this,BingoPlayerInstructions.class);
										startActivity(intent);
									}
									result=super.onOptionsItemSelected(item);
								}
								return result;
							}

							/**
							 * Stops whichever poll is pending (card or results) while the screen
							 * is hidden, noting it for onResume.
							 */
							@Override
							protected void onPause() {
								// Only a poll waiting on the timer is recorded. A fetch already in
								// flight is not counted, and when its response arrives its handler
								// schedules polling as usual.
								pollStopped=timer!=null;
								cancelTimer();
								super.onPause();
							}
							/**
							 * Posts the party code as a form body and reads the whole response as
							 * UTF-8 in 100-char chunks, off the UI thread. Any exception returns
							 * null; onPostExecute runs on the UI thread and passes the body, or
							 * null, to parseResults.
							 */
							class ResultsTask extends AsyncTask<String, Void, String>{

								@Override
								protected String doInBackground(String... params) {
									BufferedWriter writer = null;
									OutputStream os = null;
									HttpURLConnection urlConnection = null;
									StringBuilder response=new StringBuilder();
									String code=params[0];
									try {
										String postString=String.format("code=%s", code);
										URL url=new URL("http://www.partygames.example/games/Bingo/getbingoresults.php");
										urlConnection = (HttpURLConnection) url.openConnection();
										urlConnection.setRequestMethod("POST");
										urlConnection.setDoInput(true);
										urlConnection.setDoOutput(true);
										os=urlConnection.getOutputStream();
										writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
										writer.write(postString);
										writer.flush();
										writer.close();
										os.close();
										urlConnection.connect();
										InputStream in=urlConnection.getInputStream();
										Reader br=new InputStreamReader(in, "UTF-8");
										while(true){
											char buffer[]=new char[100];
											// read returns -1 at the end of the stream; otherwise
											// val chars were filled and are appended.
											int val=br.read(buffer);
											if(val<0){
												break;
											}
											response.append(new String(buffer,0,val));
										}
										br.close();
										urlConnection.disconnect();
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
									return response.toString();
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									parseResults(result);
								}}
							/**
							 * Sends the code in the query string of a plain GET and returns the
							 * body, or null on any exception, to parseBingoTypesJson.
							 */
							class GetBingoTypesTask extends AsyncTask<String, Void, String>{

								@Override
								protected String doInBackground(String... params) {
									
									HttpURLConnection urlConnection = null;
									StringBuilder response=new StringBuilder();
									String code=params[0];
									try {
										URL url=new URL("http://www.partygames.example/games/Bingo/getbingotypes.php"+"?code="+code);
										urlConnection = (HttpURLConnection) url.openConnection();
										InputStream in=urlConnection.getInputStream();
										Reader br=new InputStreamReader(in, "UTF-8");
										while(true){
											char buffer[]=new char[100];
											int val=br.read(buffer);
											if(val<0){
												break;
											}
											response.append(new String(buffer,0,val));
										}
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
									return response.toString();
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									parseBingoTypesJson(result);
								}
							}


							/**
							 * Posts the code, gameid=2 and the URL-encoded name. The body is the
							 * card as comma-separated numbers, or empty while none has been
							 * pushed; getBoardStatus polls again in that case.
							 */
							class GetBingoBoardTask extends AsyncTask<String, Void, String>{

								@Override
								protected String doInBackground(String... params) {
									BufferedWriter writer = null;
									OutputStream os = null;
									HttpURLConnection urlConnection = null;
									StringBuilder response=new StringBuilder();
									String code=params[0];
									String name=params[1];
									try {
										String postString=String.format("code=%s&gameid=2&name=%s", code,URLEncoder.encode(name, "UTF-8"));
										URL url=new URL("http://www.partygames.example/games/Bingo/getboardstatus.php");
										urlConnection = (HttpURLConnection) url.openConnection();
										urlConnection.setRequestMethod("POST");
										urlConnection.setDoInput(true);
										urlConnection.setDoOutput(true);
										os=urlConnection.getOutputStream();
										writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
										writer.write(postString);
										writer.flush();
										writer.close();
										os.close();
										urlConnection.connect();
										InputStream in=urlConnection.getInputStream();
										Reader br=new InputStreamReader(in, "UTF-8");
										while(true){
											char buffer[]=new char[100];
											int val=br.read(buffer);
											if(val<0){
												break;
											}
											response.append(new String(buffer,0,val));
										}
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
									return response.toString();
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									getBoardStatus(result);
								}
							}
							/**
							 * Posts the code, the URL-encoded name and the "CCCC"-joined codes
							 * from submitBingos; submitBingo takes the body, or null on failure.
							 */
							class SubmitBingoTask extends AsyncTask<String, Void, String>{

								@Override
								protected String doInBackground(String... params) {
									BufferedWriter writer = null;
									OutputStream os = null;
									HttpURLConnection urlConnection = null;
									StringBuilder response=new StringBuilder();
									String code=params[0];
									String name=params[1];
									String bingocodes=params[2];
									try {
										String postString=String.format("code=%s&name=%s&bingocodes=%s", code,URLEncoder.encode(name, "UTF-8"),bingocodes);
										URL url=new URL("http://www.partygames.example/games/Bingo/submitbingo.php");
										urlConnection = (HttpURLConnection) url.openConnection();
										urlConnection.setRequestMethod("POST");
										urlConnection.setDoInput(true);
										urlConnection.setDoOutput(true);
										os=urlConnection.getOutputStream();
										writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
										writer.write(postString);
										writer.flush();
										writer.close();
										os.close();
										urlConnection.connect();
										InputStream in=urlConnection.getInputStream();
										Reader br=new InputStreamReader(in, "UTF-8");
										while(true){
											char buffer[]=new char[100];
											int val=br.read(buffer);
											if(val<0){
												break;
											}
											response.append(new String(buffer,0,val));
										}
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
									return response.toString();
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									submitBingo(result);
								}
							}
							/**
							 * Posts the code, gameid=2 and the URL-encoded name to the party's
							 * registration endpoint; registerName treats a body of "1" as success.
							 */
							class RegisterTask extends AsyncTask<String, Void, String>{

								@Override
								protected String doInBackground(String... params) {
									BufferedWriter writer = null;
									OutputStream os = null;
									HttpURLConnection urlConnection = null;
									StringBuilder response=new StringBuilder();
									String code=params[0];
									String name=params[1];
									try {
										String postString=String.format("code=%s&gameid=2&name=%s", code,URLEncoder.encode(name, "UTF-8"));
										URL url=new URL("http://www.partygames.example/games/Party/registername.php");
										urlConnection = (HttpURLConnection) url.openConnection();
										urlConnection.setRequestMethod("POST");
										urlConnection.setDoInput(true);
										urlConnection.setDoOutput(true);
										os=urlConnection.getOutputStream();
										writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
										writer.write(postString);
										writer.flush();
										writer.close();
										os.close();
										urlConnection.connect();
										InputStream in=urlConnection.getInputStream();
										Reader br=new InputStreamReader(in, "UTF-8");
										while(true){
											char buffer[]=new char[100];
											int val=br.read(buffer);
											if(val<0){
												break;
											}
											response.append(new String(buffer,0,val));
										}
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
									return response.toString();
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									registerName(result);
								}
							}
							/**
							 * Like RegisterTask, but it also posts the previous name as "old", and
							 * the result goes to the same registerName handler.
							 */
							class ReRegisterTask extends AsyncTask<String, Void, String>{

								@Override
								protected String doInBackground(String... params) {
									BufferedWriter writer = null;
									OutputStream os = null;
									HttpURLConnection urlConnection = null;
									StringBuilder response=new StringBuilder();
									String code=params[0];
									String name=params[1];
									String old=params[2];
									try {
										String postString=String.format("code=%s&gameid=2&name=%s&old=%s", code,URLEncoder.encode(name, "UTF-8"),URLEncoder.encode(old, "UTF-8"));
										URL url=new URL("http://www.partygames.example/games/Party/reregistername.php");
										urlConnection = (HttpURLConnection) url.openConnection();
										urlConnection.setRequestMethod("POST");
										urlConnection.setDoInput(true);
										urlConnection.setDoOutput(true);
										os=urlConnection.getOutputStream();
										writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
										writer.write(postString);
										writer.flush();
										writer.close();
										os.close();
										urlConnection.connect();
										InputStream in=urlConnection.getInputStream();
										Reader br=new InputStreamReader(in, "UTF-8");
										while(true){
											char buffer[]=new char[100];
											int val=br.read(buffer);
											if(val<0){
												break;
											}
											response.append(new String(buffer,0,val));
										}
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
									return response.toString();
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									registerName(result);
								}
							}
							
						}
