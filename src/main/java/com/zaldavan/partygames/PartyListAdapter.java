/*
 * Shows a JSONArray of parties as list rows, each inflated from viewId with the entry's Name in
 * the nameId TextView and its Date in the valueId TextView. A null array counts as zero rows.
 * setPartyList replaces the array without calling notifyDataSetChanged.
 */
package com.zaldavan.partygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class PartyListAdapter extends BaseAdapter {

	private Context context;
	private int viewId;
	private int nameId;
	private int valueId;
	private JSONArray partyList;
	
	public PartyListAdapter(Context context, int viewId, int nameId, int valueId, JSONArray partyList) {
		this.context = context;
		this.viewId = viewId;
		this.nameId = nameId;
		this.valueId = valueId;
		this.partyList = partyList;
	}
	
	@Override
	public int getCount() {
		return partyList != null ? partyList.length() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject partyInfo = null;
		try {
			partyInfo = partyList.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return partyInfo;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow row order, not party identity.
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is never reused.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(viewId, parent, false);
		TextView nameLabel = (TextView) rowView.findViewById(this.nameId);
		TextView valueLabel = (TextView) rowView.findViewById(this.valueId);

		JSONObject partyInfo = getItem(position);
		try {
			// If Name is missing, Date is not set either; if only Date is missing, the name still
			// shows.
			nameLabel.setText(partyInfo.getString("Name"));
			valueLabel.setText(partyInfo.getString("Date"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rowView;
	}
	
	public void setPartyList(JSONArray partyList) {
		this.partyList = partyList;
	}

}
