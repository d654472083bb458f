/*
 * Builds a portrait reference screen with one row per bingo pattern code, in a fixed order.
 * onCreate inflates the layout, caches its container in linearLayout and then calls
 * displayBingoTypeDefinitions. That method walks bingoTypesArray and, for each code, appends a
 * horizontal row holding the code's text from PartyGamesUtil.getWinnerText. After the text comes a
 * right-aligned strip of one or more pattern images, picked by an if-else chain on the code. The
 * action bar's Up/Home item ends the activity with RESULT_CANCELED, and any other menu item goes
 * to the superclass.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zaldavan.partygames.util.PartyGamesUtil;

public class BingoTypeDefinitions extends Activity {

	/**
	 * Rows appear on screen in the order of this array, which holds 21 codes, each matched by
	 * exactly one branch of the chain in displayBingoTypeDefinitions. A code added here without a
	 * matching branch still gets its text row but no images. A branch with no entry here is never
	 * reached.
	 */
	private static final String[] bingoTypesArray = new String[]{"ff", "d", "h", "v", "di", 
		"fh", "dl", "dr", "h1", "h2", "h3", "h4", "h5", "v1", "v2", "v3", "v4", "v5", 
		"fh1", "fh2", "fh3"};

	/**
	 * Container the rows are appended to. It is assigned in onCreate from R.id.linearLayout and
	 * read by displayBingoTypeDefinitions, so it must be set before that method runs, or addView
	 * would throw a NullPointerException.
	 */
	LinearLayout linearLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bingo_type_definitions);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The lookup works only because setContentView has already inflated the layout that holds
		// this id.
		linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		// Rows are built only here in this class, so the set of rows stays fixed for as long as
		// the activity lives.
		displayBingoTypeDefinitions();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Produces one row per entry of bingoTypesArray, in array order, each made of a label and an
	 * optional image strip. The label comes from PartyGamesUtil.getWinnerText for the code, and
	 * the images are chosen by matching the code against string literals. For example, for "h" the
	 * row is that code's winner text followed by five images, h1 to h5, at the right edge.
	 */
	private void displayBingoTypeDefinitions(){
		for (String bingoType : bingoTypesArray){
			LinearLayout innerLayout = new LinearLayout(this);
			// Each row is a new LinearLayout with its own params object. The 20 given to
			// setMargins is a top margin in pixels, which puts a gap between consecutive rows.
			LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			linearLayoutParams.setMargins(0, 20, 0, 0);
			innerLayout.setLayoutParams(linearLayoutParams);
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView textView = new TextView(this);
			// Same text source as the list adapter uses, so the wording shown here matches what
			// other screens display for a code.
			textView.setText(PartyGamesUtil.getWinnerText(bingoType));
			// WRAP_CONTENT keeps the label only as wide as its text, which leaves the rest of the
			// row's width to the image strip added after it.
			LayoutParams textViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(textViewParams);
			innerLayout.addView(textView);
			
			// Every branch follows the same recipe. It creates WRAP_CONTENT ImageViews, puts them
			// in a new imgLayout and adds imgLayout after the label; only the drawable ids and the
			// number of images differ. Here the "ff" code shows the single drawable of the same
			// name.
			if ("ff".equals(bingoType)){
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.ff);

				// imgLayout takes the width left over after the label, and Gravity.RIGHT pushes
				// its images against the right edge. This keeps the strips aligned on the right
				// whatever the label length.
				LinearLayout imgLayout = new LinearLayout(this);
				// Reassigning the local variable gives imgLayout a new params object. innerLayout
				// keeps the object it received at the top of the loop, so the row's 20-pixel top
				// margin does not carry over to the image strip.
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			else if ("d".equals(bingoType)){
				// The "d" code shows two images side by side, dl and then dr. These are the same
				// drawables that the "dl" and "dr" rows further down show on their own.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.dl);
				
				ImageView imageView2 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView2.setLayoutParams(layoutParams);
				imageView2.setImageResource(R.drawable.dr);

				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				// Children of a horizontal LinearLayout are laid out in the order they are added,
				// so dl ends up to the left of dr.
				imgLayout.addView(imageView);
				imgLayout.addView(imageView2);
				
				innerLayout.addView(imgLayout);
			}
			else if ("h".equals(bingoType)){
				// The "h" code shows five images, h1 through h5. Each is the same drawable that
				// the matching single "h1" to "h5" row shows by itself.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.h1);
				
				ImageView imageView2 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView2.setLayoutParams(layoutParams);
				imageView2.setImageResource(R.drawable.h2);

				ImageView imageView3 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView3.setLayoutParams(layoutParams);
				imageView3.setImageResource(R.drawable.h3);

				ImageView imageView4 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView4.setLayoutParams(layoutParams);
				imageView4.setImageResource(R.drawable.h4);
				
				ImageView imageView5 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView5.setLayoutParams(layoutParams);
				imageView5.setImageResource(R.drawable.h5);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				// Adding them in numeric order puts h1 leftmost and h5 rightmost within the
				// right-aligned strip.
				imgLayout.addView(imageView);
				imgLayout.addView(imageView2);
				imgLayout.addView(imageView3);
				imgLayout.addView(imageView4);
				imgLayout.addView(imageView5);

				innerLayout.addView(imgLayout);
			}
			else if ("v".equals(bingoType)){
				// The "v" code mirrors the "h" branch with the five drawables v1 through v5, each
				// also shown alone by the matching "v1" to "v5" row.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.v1);
				
				ImageView imageView2 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView2.setLayoutParams(layoutParams);
				imageView2.setImageResource(R.drawable.v2);

				ImageView imageView3 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView3.setLayoutParams(layoutParams);
				imageView3.setImageResource(R.drawable.v3);

				ImageView imageView4 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView4.setLayoutParams(layoutParams);
				imageView4.setImageResource(R.drawable.v4);
				
				ImageView imageView5 = new ImageView(this);
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView5.setLayoutParams(layoutParams);
				imageView5.setImageResource(R.drawable.v5);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				// As in the "h" branch, the order of these addView calls fixes the on-screen
				// order, from v1 on the left to v5 on the right.
				imgLayout.addView(imageView);
				imgLayout.addView(imageView2);
				imgLayout.addView(imageView3);
				imgLayout.addView(imageView4);
				imgLayout.addView(imageView5);

				innerLayout.addView(imgLayout);
			}
			// diamond
			else if ("di".equals(bingoType)){
				// One image whose drawable name matches the code, built the same way as the "ff"
				// branch.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.di);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// full house
			else if ("fh".equals(bingoType)){
				// The fh drawable set here is also reused by the "fh1", "fh2" and "fh3" rows
				// below.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.fh);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// diagonal left
			else if ("dl".equals(bingoType)){
				// Single dl image; the "d" row earlier shows this drawable paired with dr.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.dl);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// diagonal right
			else if ("dr".equals(bingoType)){
				// Single dr image, the right-hand member of the pair shown in the "d" row.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.dr);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// h1
			else if ("h1".equals(bingoType)){
				// The h1 to h5 rows each show only the drawable named like the code. Taken
				// together, they are the five images the "h" row shows at once.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.h1);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// h2
			else if ("h2".equals(bingoType)){
				// Same construction as h1, with only the drawable id changed.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.h2);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// h3
			else if ("h3".equals(bingoType)){
				// Same construction as h1, with the h3 drawable.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.h3);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// h4
			else if ("h4".equals(bingoType)){
				// Same construction as h1, with the h4 drawable.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.h4);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// h5
			else if ("h5".equals(bingoType)){
				// Last of the single-h rows, and the rightmost image in the combined "h" strip.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.h5);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// v1
			else if ("v1".equals(bingoType)){
				// The v1 to v5 rows follow the h1 to h5 pattern, each showing the one drawable
				// named like its code.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.v1);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// v2
			else if ("v2".equals(bingoType)){
				// Same construction as v1, with only the drawable id changed.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.v2);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// v3
			else if ("v3".equals(bingoType)){
				// Same construction as v1, with the v3 drawable.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.v3);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// v4
			else if ("v4".equals(bingoType)){
				// Same construction as v1, with the v4 drawable.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.v4);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// v5
			else if ("v5".equals(bingoType)){
				// Last of the single-v rows, and the rightmost image in the combined "v" strip.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.v5);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// fh1
			else if ("fh1".equals(bingoType)){
				// "fh1", "fh2" and "fh3" all show the fh drawable, the same as the "fh" row. Only
				// the text from getWinnerText tells these four rows apart on screen.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.fh);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// fh2
			else if ("fh2".equals(bingoType)){
				// Identical to the "fh1" branch; the image is still fh.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.fh);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			// fh3
			else if ("fh3".equals(bingoType)){
				// Identical to the "fh1" branch; the image is still fh.
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageResource(R.drawable.fh);
				
				LinearLayout imgLayout = new LinearLayout(this);
				linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayout.setLayoutParams(linearLayoutParams);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				imgLayout.setGravity(Gravity.RIGHT);
				imgLayout.addView(imageView);
				
				innerLayout.addView(imgLayout);
			}
			
			// The row is attached only after its label and any image strip are in place. A code
			// that matched no branch still reaches this line and shows just its label.
			linearLayout.addView(innerLayout);
		}
	}

	/**
	 * Returns true after finishing with RESULT_CANCELED and an Intent carrying no extras when the
	 * item id is android.R.id.home. For any other item, it returns whatever the superclass
	 * returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Respond to the action bar's Up/Home button
		if (android.R.id.home == item.getItemId()){
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);        
			finish();
			handled = true;
		}  
		else{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
