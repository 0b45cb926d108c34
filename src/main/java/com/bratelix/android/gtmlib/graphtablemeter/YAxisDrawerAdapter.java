/*
 * Fills the y-axis drawer list for one graph. Items with an empty columnId are section headers
 * showing their name. Other items show a thumbnail of the column against its base, the column
 * name, and a checkbox that reflects whether the graph at gIndex shows the trace. Rows are
 * recycled through a YAxisViewHolder tag, and getView reads gIndex and selectedColumn afresh on
 * each call.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

import java.util.List;

public class YAxisDrawerAdapter extends ArrayAdapter<YAxisItem> {

    final GraphTableMeter gtm;
    private final Activity activity;
    /**
     * Index of the graph whose traces the drawer edits; YAxisItemTouchHandler also reads it.
     */
    int gIndex;
    /**
     * Paired with each row's column to look up a base column when the graph is not in row-number
     * mode.
     */
    private DataColumn2 selectedColumn;

    public YAxisDrawerAdapter(GraphTableMeter gtm, Activity activity, List objects) {
        super(activity, LayoutResources.gtm_graph_y_axis_drawer_item, objects);
        this.gtm = gtm;
        this.activity = activity;
    }

    public void setGraphIndex(int index) {
        gIndex = index;
    }

    public void setSelectedColumn(DataColumn2 c) {
        selectedColumn = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is inflated and bound only for a new row; recycled rows reuse the holder
        // stored as their tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutResources.gtm_graph_y_axis_drawer_item, null);
            YAxisViewHolder holder = new YAxisViewHolder(this);
            holder.headerLayout = (ViewGroup) convertView.findViewById(ViewIds.header_layout);
            holder.header = (TextView) convertView.findViewById(ViewIds.header);
            holder.itemLayout = (ViewGroup) convertView.findViewById(ViewIds.item_layout);
            holder.thumbnailLayout = (ViewGroup) convertView.findViewById(ViewIds.thumbnail_graph_layout);
            holder.nameText = (TextView) convertView.findViewById(ViewIds.name);
            holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.checkbox);
            holder.thumbnailMute = convertView.findViewById(ViewIds.thumbnail_graph_mute);
            convertView.setTag(holder);
        }

        YAxisViewHolder holder = (YAxisViewHolder) convertView.getTag();
        YAxisItem item = (YAxisItem) getItem(position);

        // An empty or null columnId marks a header row.
        boolean isHeader = TextUtils.isEmpty(item.columnId);
        if (isHeader) {
            holder.header.setText(item.columnName);
        } else {
            DataColumn2 column = DataWorld.getColumn(item.columnId);
            // A missing column is only logged, and the row's item views are not rebound.
            if (column == null) {
                Log.e("GtmExecutiveGraph", "ERROR in YAxis drawer.  column Id " + item.columnId + " cannot be found.");
            } else {
                GraphView mainGraph = gtm.getGraph(gIndex);


                XAxisMode mode = mainGraph.getPersistent().xAxisMode;

                DataColumn2 baseColumn;
                // In row-number mode the column is its own base, so the thumbnail plots it against
                // row numbers. Otherwise the base comes from pairing selectedColumn with it.
                boolean useRowNum = mode.equals(XAxisMode.X_MODE_ROWNUM);
                if (useRowNum)
                    baseColumn = column;
                else
                    baseColumn = DataWorld.findBaseColumn(selectedColumn, column);

                if (baseColumn == null) {
                    Log.e("GtmExecutiveGraph", "ERROR in YAxis drawer. basePair is null");
                } else {
                    GraphView thumbGraphView = (GraphView) holder.thumbnailLayout.findViewById(ViewIds.graph);
                    // Setup runs on every bind because a recycled row may hold another column's
                    // thumbnail.
                    thumbGraphView.bindViews(holder.thumbnailLayout);
                    thumbGraphView.hideAxes(false);
                    thumbGraphView.setLineState(mainGraph.getLineState());

                    thumbGraphView.setBaseColumn(baseColumn, false);
                    thumbGraphView.setTraceColumn(column, true);
                    thumbGraphView.setClickable(false);
                    thumbGraphView.setAlwaysAutoscale(true);

                    // The thumbnail uses only row-number or trace mode, whatever other x-axis mode
                    // the main graph has.
                    XAxisMode newMode = useRowNum ? XAxisMode.X_MODE_ROWNUM : XAxisMode.X_MODE_TRACE;
                    thumbGraphView.getPersistent().xAxisMode = newMode;

                    holder.nameText.setText(column.getColumnName());

                    // A row is checked and unmuted when the main graph already shows this trace;
                    // unchecked rows get the mute overlay.
                    boolean show = mainGraph.hasTrace(column.getUniqueId());
                    holder.checkBox.setChecked(show);
                    holder.thumbnailMute.setVisibility(show ? View.GONE : View.VISIBLE);

                    // A new handler is made on each bind, so its position and column match this
                    // row even when the view is recycled.
                    convertView.setOnTouchListener(new YAxisItemTouchHandler(this, gtm.activity, column, holder, position));
                }
            }
        }

        // Visibility is set for headers and items alike, so a recycled view switches between the
        // two layouts.
        holder.headerLayout.setVisibility(isHeader ? View.VISIBLE : View.GONE);
        holder.itemLayout.setVisibility(isHeader ? View.GONE : View.VISIBLE);

        return convertView;
    }
}
