/*
 * Supplies the help grid's eight cells, each inflated from the quick-tips layout. Each cell's
 * title and thumbnail come from two parallel arrays at the cell's position. The count comes from
 * the thumbnail array, so titleIds must hold at least as many entries.
 */
package com.bratelix.android.gtmlib.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;

class TipAdapter extends BaseAdapter {

	final HelpBaseActivity activity;

	public TipAdapter(HelpBaseActivity activity, Context c) {
		super();
		this.activity = activity;
	}

	public int getCount() {
		return thumbnailIds.length;
	}

	public Object getItem(int position) {
		// Positions past the end return null instead of throwing; for example, position 8 gives
		// null.
		return (thumbnailIds.length > position) ? thumbnailIds[position] : null;
	}

	public long getItemId(int position) {
		// Every item reports ID 0, so TipClickListener identifies the tip by position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is, and only its title and image are rebound below.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(LayoutResources.help_quick_tips, parent, false);
		}

		// Title
		TextView title = (TextView) convertView.findViewById(ViewIds.title);
		title.setText(titleIds[position]);

		// Thumbnail
		ImageView thumbnail = (ImageView) convertView.findViewById(ViewIds.thumbnail);
		thumbnail.setImageResource(thumbnailIds[position]);

		return convertView;
	}

	/**
	 * The order matches HelpTipActivity's arrays, since a tapped position indexes both.
	 */
	private final Integer[] thumbnailIds = { GtmDrawables.qt_new_experiment, GtmDrawables.qt_graph_setup,
			GtmDrawables.qt_make_prediction, GtmDrawables.qt_examine_graph, GtmDrawables.qt_annotations_fits,
			GtmDrawables.qt_select_range, GtmDrawables.qt_export_data, GtmDrawables.qt_manual_data };

	private final Integer[] titleIds = { StringResources.tip_0, StringResources.tip_1, StringResources.tip_2, StringResources.tip_3,
			StringResources.tip_4, StringResources.tip_5, StringResources.tip_6, StringResources.tip_7 };
}
