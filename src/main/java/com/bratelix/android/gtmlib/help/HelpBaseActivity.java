/*
 * Main help screen. A grid of quick-tip thumbnails comes from TipAdapter, and tapping a cell opens
 * HelpTipActivity for that tip. The options menu's About item opens HelpAboutActivity, and Up
 * finishes the screen.
 */
package com.bratelix.android.gtmlib.help;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.MenuIds;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;

public class HelpBaseActivity extends DialogHostActivity {

	GridView tipGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.ga_help_base_activity);
		tipGrid = (GridView)findViewById(ViewIds.quick_tips);
	    // The activity is passed as both the typed owner and the Context; the grid position of a
	    // tapped cell later becomes the tip index.
	    tipGrid.setAdapter(new TipAdapter(this, HelpBaseActivity.this));	   
	    tipGrid.setOnItemClickListener(new TipClickListener(this));
		enableHomeUp();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == ViewIds.action_about) {
			Intent aboutIntent = new Intent(this, HelpAboutActivity.class);
			startActivity(aboutIntent);
		} else {
			// Any other item falls through to the superclass, and its result is returned.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	private void enableHomeUp() {
		// getActionBar returns null when the theme has no action bar, so Up is enabled only when
		// one exists.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
