/*
 * Shows one quick tip full screen. The int extra "extra_tip" from the starting intent selects the
 * caption, screenshot and action-bar title from three parallel arrays. TipClickListener supplies
 * that index as the tapped grid position, so these arrays must keep the same order as
 * TipAdapter's. Up navigation returns to the parent activity within the same task.
 */
package com.bratelix.android.gtmlib.help;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;

public class HelpTipActivity extends Activity {

	/**
	 * Entry i of screenshots, captionIds and titleIds all describe tip i; each array holds eight
	 * entries, indices 0 to 7.
	 */
	private final Integer[] screenshots = { GtmDrawables.qt_snap_new_experiment, GtmDrawables.qt_snap_graph_setup,
			GtmDrawables.qt_snap_make_prediction, GtmDrawables.qt_snap_examine_graph, GtmDrawables.qt_snap_annotations_fits,
			GtmDrawables.qt_snap_select_range, GtmDrawables.qt_snap_export_data, GtmDrawables.qt_snap_manual_entry };

	private final Integer[] captionIds = { StringResources.tip_caption_0, StringResources.tip_caption_1, StringResources.tip_caption_2,
			StringResources.tip_caption_3, StringResources.tip_caption_4, StringResources.tip_caption_5,
			StringResources.tip_caption_6, StringResources.tip_caption_7 };

	private final Integer[] titleIds = { StringResources.tip_0, StringResources.tip_1, StringResources.tip_2,
			StringResources.tip_3, StringResources.tip_4, StringResources.tip_5, StringResources.tip_6, StringResources.tip_7 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.help_tip_activity);

		setupActionBar();

		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when the key is absent, which selects the first tip.
		int tip_id = bundle.getInt("extra_tip");

		// Caption
		TextView caption = (TextView) findViewById(ViewIds.tip_caption);
		caption.setText(captionIds[tip_id]);

		// Screenshot
		ImageView screenshot = (ImageView) findViewById(ViewIds.tip_screenshot);
		try {
			// Decoding a full-size screenshot can exhaust memory; the error is caught so the
			// screen still opens with its caption and title but no image.
			screenshot.setImageResource(screenshots[tip_id]);
		} catch (OutOfMemoryError e) {
			// A garbage collection is requested after the failure, and the image is not retried.
			System.gc();
			Log.e("HelpTipActivity", "OOM in onCreate");
		}
	}

	private void setupActionBar() {

		Bundle bundle = getIntent().getExtras();
		// Reads the same extra again, so the title uses the same index as the caption.
		int tip_id = bundle.getInt("extra_tip");
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(titleIds[tip_id]);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Unlike finish(), this starts the declared parent activity and clears the screens
			// above it in the same task.
			android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
