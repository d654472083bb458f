/*
 * Turns a JSON array of game entries into list rows that each show one image chosen by the entry's
 * "GameId". "1" shows the raffle drawable and "2" the bingo drawable. Any other id leaves the
 * image as the layout defines it. A null array counts as zero rows, and setGameList replaces the
 * array reference without notifying observers.
 */
package com.zaldavan.partygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class GamesListAdapter extends BaseAdapter {

	private Context context;
	private JSONArray gameList;
	private int viewId;
	private int imageId;
	
	public GamesListAdapter(Context context, int viewId, int imageId, JSONArray gameList) {
		this.context = context;
		this.viewId = viewId;
		this.imageId = imageId;
		this.gameList = gameList;
	}
	
	public int getCount() {
		// A null array counts as empty.
		return gameList != null ? gameList.length() : 0;
	}

	public JSONObject getItem(int item) {
		JSONObject game = null;
		try {
			// An index that holds no JSON object is logged, and the method returns null.
			game = gameList.getJSONObject(item);
		} catch(JSONException j) {
			j.printStackTrace();
		}
		return game;
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row instead of reusing convertView.
		View listRow = vi.inflate(viewId, parent, false);

		ImageView gameImage = (ImageView) listRow.findViewById(imageId);
		
		JSONObject anItem = getItem(position);
		try {
				// "GameId" must be a string field, and a missing key is logged and leaves the
				// image unchanged.
				if ("1".equals(anItem.getString("GameId"))) {
					gameImage.setImageResource(R.drawable.raffle);
				} 

				// A plain if rather than else-if. It is still exclusive, since one id can match
				// only one literal.
				if ("2".equals(anItem.getString("GameId"))) {
					gameImage.setImageResource(R.drawable.bingo);
				}
							
			
		}
		catch (JSONException jsonException) {			
			jsonException.printStackTrace();
		}
		
		return listRow;
	}
	
	public void setGameList (JSONArray gameList) {
		this.gameList = gameList;
		
	}

}
