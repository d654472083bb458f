/*
 * Turns a JSON array of game objects into list rows. Each row is inflated from the given layout,
 * shows an image chosen by the game's GameId, and has an info button that opens GameDescription
 * for that id. The layout and child view ids come from the caller, so the adapter does not fix
 * which layout it fills.
 */
package com.zaldavan.partygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class AddGamesListAdapter extends BaseAdapter {

    private Context context;
    private int viewId;
    private int imageId;
    private int checkboxId;
    private int buttonId;
    private JSONArray gameList;

    public AddGamesListAdapter(Context context, int viewId, int imageId, int checkboxId, int buttonId, JSONArray gameList) {
        this.context = context;
        this.viewId = viewId;
        this.imageId = imageId;
        this.checkboxId = checkboxId;
        this.buttonId = buttonId;
        this.gameList = gameList;
    }

    @Override
    public int getCount() {
        // A null array gives an empty list instead of throwing.
        return (gameList != null ? gameList.length() : 0);
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null, after logging, when the position is out of range or the entry is not an
        // object.
        JSONObject item = null;
        try {
            item = gameList.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call rather than reusing convertView.
        View view = inflater.inflate(viewId, parent, false);
        ImageView imageView = (ImageView) view.findViewById(imageId);
        final JSONObject gameObject = getItem(position);
        final String gameIdString;
        try {
            gameIdString = gameObject.getString("GameId");
            // Only ids 1 and 2 set an image; any other id keeps the layout's default.
            if ("1".equals(gameIdString))
                imageView.setImageResource(R.drawable.raffle);
            if ("2".equals(gameIdString))
                imageView.setImageResource(R.drawable.bingo);

            Button infoButton = (Button) view.findViewById(buttonId);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // gameIdString is final so the listener captures this row's id.
                    infoSelected(gameIdString);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    private void infoSelected(String gameIdString) {
        Intent intent = new Intent(context, GameDescription.class);
        intent.putExtra("GAME_ID_STRING", gameIdString);
        context.startActivity(intent);

    }

    /**
     * Replaces the backing array without calling notifyDataSetChanged, so the list redraws only
     * when the caller triggers it.
     */
    public void setGameList(JSONArray gameList) {
        this.gameList = gameList;
    }
}
