/*
 * Turns a JSON array of winner records into list rows, showing each record's "Winner" string in
 * one text view and the text PartyGamesUtil.getWinnerText gives for its "Type" in the other.
 * getCount treats a null array as empty. getItem and getView log a JSONException and carry on
 * rather than fail.
 */
package com.zaldavan.partygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldavan.partygames.util.PartyGamesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BingoWinnersListAdapter extends BaseAdapter {

	private Context context;
	private JSONArray winnersList;
	private int viewId;
	private int nameId;
	private int valueId;

	
	public BingoWinnersListAdapter(Context context, int viewId, int nameId, int valueId, JSONArray winnersList) {
		this.context = context;
		this.viewId = viewId;
		this.nameId = nameId;
		this.valueId = valueId;
    	this.winnersList = winnersList;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public int getCount() {
		return winnersList!=null ? winnersList.length() : 0;
	}

	public JSONObject getItem(int item) {
		JSONObject winner = null;
		try {
			winner = winnersList.getJSONObject(item);
		} catch(JSONException j) {
			j.printStackTrace();
		}
		return winner;
	}

	public long getItemId(int arg0) {
		// The position doubles as the id, so an id follows the row's place in the array and not
		// the record.
		return arg0;
	}

	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused: each call inflates a new row. attachToRoot is false because
		// the ListView adds the row itself.
		View listRow = vi.inflate(viewId, parent, false);

		TextView winnerName = (TextView) listRow.findViewById(nameId);
		TextView winnerValue = (TextView) listRow.findViewById(valueId);
		
		JSONObject anItem = getItem(position);
		try {
				// Both setText calls share one try, so a record without "Winner" also skips its
				// "Type" line and both views keep their layout text.
				winnerName.setText(anItem.getString("Winner"));
				winnerValue.setText(PartyGamesUtil.getWinnerText(anItem.getString("Type")));
			
		}
		catch (JSONException jsonException) {
		
			jsonException.printStackTrace();
		}
		
		return listRow;
	}

}
