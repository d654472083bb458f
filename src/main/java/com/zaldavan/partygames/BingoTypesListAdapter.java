/*
 * Adapts a list of bingo pattern codes for a list view. Each row is inflated from the layout id
 * given to the constructor, with one TextView numbered by position and another showing
 * PartyGamesUtil.getWinnerText for the code.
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

import java.util.List;

@SuppressLint("DefaultLocale")
public class BingoTypesListAdapter extends BaseAdapter {

	private Context context;
	private int viewId;
	private int nameId;
	private int valueId;

	private List<String> bingoTypes;
	
	public BingoTypesListAdapter(Context context, int viewId, int nameId, int valueId,
			List<String> bingoTypes) {
		this.context = context;
		this.viewId = viewId; 
		this.nameId = nameId;
		this.valueId = valueId;
		this.bingoTypes = bingoTypes;
	}

	@Override
	public int getCount() {
		return bingoTypes.size();
	}

	@Override
	public String getItem(int position) {
		return bingoTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent with attachToRoot false gives the row the parent's layout params without
		// adding it; the list attaches the returned view itself.
		View view = inflater.inflate(viewId, parent, false);
		
		TextView nameLabel = (TextView) view.findViewById(nameId);
		TextView valueLabel = (TextView) view.findViewById(valueId);
		
		String type = getItem(position);
		
		// Positions start at zero, so position 0 is labelled "Type 1" and position 4 is labelled
		// "Type 5".
		nameLabel.setText("Type " + (position + 1));
		valueLabel.setText(PartyGamesUtil.getWinnerText(type));

		return view;
	}

}
