/*
 * Adapts a list of raffle winners to rows labelled "Winner N", each with the winner's name beside
 * it. The winners come either from a JSON array of objects with a "Name" field or from a list of
 * strings, and the json flag, set by whichever constructor ran, picks which source each method
 * reads.
 */
package com.zaldavan.partygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class RaffleWinnersListAdapter extends BaseAdapter
{
	private Context context;
	private int viewId;
	private int nameId;
	private int valueId;
	private List<String> winnersList;
	/**
	 * True when built from a JSONArray, false when built from a List of strings.
	 */
	boolean json;
	private JSONArray names;
	
	public RaffleWinnersListAdapter (Context context, int viewId, int nameId, int valueId, JSONArray names)
	{
		this.context = context;
		this.viewId = viewId;
		this.nameId = nameId;
		this.valueId = valueId;
		this.names = names;
		json = true;
	}
	
	public RaffleWinnersListAdapter (Context context, int viewId, int nameId, int valueId, List<String> winnersList)
	{
		this.context = context;
		this.viewId = viewId;
		this.nameId = nameId;
		this.valueId = valueId;
		this.winnersList = winnersList;
		json = false;
	}
	
	@Override
	public int getCount()
	{
		// A null JSONArray gives zero rows; the list form calls size() directly.
		return json ? (names != null) ? names.length() : 0 : winnersList.size();
	}

	@Override
	public Object getItem(int position)
	{
		Object object = null;
		if(json)
		{
			try
			{
				// Returns the JSONObject at this index; a failed lookup is logged and null is
				// returned.
				object = names.getJSONObject(position);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		}
		else
		{
			object = winnersList.get(position);
		}
		return object;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is not reused.
		View inflaterView = layoutInflater.inflate(viewId, parent, false);
		
		TextView nameLabel = (TextView) inflaterView.findViewById(nameId);
		TextView valueLabel = (TextView) inflaterView.findViewById(valueId);
		
		// Labels are 1-based: position 0 shows "Winner 1".
		nameLabel.setText("Winner " + (position + 1));
		if(json)
		{
			JSONObject object = (JSONObject) getItem(position);
			try
			{
				valueLabel.setText(object.getString("Name"));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			valueLabel.setText(winnersList.get(position));
		}
		return inflaterView;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

}
