/*
 * Feeds the experiment grid from the activity's experiments list. Each cell shows a name, a
 * last-modified timestamp and a thumbnail named after the experiment, while the create-new entry
 * gets a fixed icon and no date. isEnabled reads the activity's actionMode field, so cells change
 * whether they can be clicked as selection mode starts and ends.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratelix.android.sensor.SensorUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * This is the Adapter that is the heart of the GridView
 *
 */
class ExperimentGridAdapter extends BaseAdapter {
  final ExperimentBaseActivity activity;
  private final Context context;

  public ExperimentGridAdapter(ExperimentBaseActivity activity, Context context) {
      super();
      this.activity = activity;
      this.context = context;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public int getCount() {
    return activity.experiments.size();
  }

  @Override
  public Object getItem(int position) {
    return activity.experiments.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they shift when experiments are added or removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = activity.inflater.inflate(R.layout.experiment_grid, null);
    }
    ExperimentFile experiment = (ExperimentFile) activity.experiments.get(position);
    TextView title = (TextView) convertView.findViewById(R.id.title);
    TextView date = (TextView) convertView.findViewById(R.id.date_time);
    title.setText(experiment.getName());
    DateFormat formatter = DateFormat
        .getDateTimeInstance();
    Date d = new Date(experiment.getLastModified());
    String expDate = formatter.format(d);
    date.setText(experiment.isCreateNew() ? "" : expDate);

    ImageView img = (ImageView) convertView.findViewById(R.id.thumbnail);
    try {
      if (experiment.isCreateNew()) {
        img.setImageResource(R.drawable.ic_create_experiment);
      } else {
        // The thumbnail file shares the experiment's name, the same pairing that
        // RenameExperimentDialog keeps when it renames.
        Bitmap thumb = BitmapFactory.decodeFile(SensorUtils.getThumbsDir(this.context) + "/"
            + experiment.getName());
        img.setImageBitmap(thumb);
      }
    } catch (OutOfMemoryError err) {
      // An out-of-memory error during decoding is logged, and the cell is returned without a new
      // image.
      System.gc(); // encourage a GC
      Log.e(ExperimentBaseActivity.logTag, "OOM in gridview ");
    }

    return convertView;
  }

  @Override
  public boolean isEnabled(int position) {
    // During action mode the create-new cell is disabled so it cannot join a selection; outside
    // action mode every cell is enabled.
    return activity.actionMode == null || !((ExperimentFile) activity.experiments.get(position)).isCreateNew();
  }
}
