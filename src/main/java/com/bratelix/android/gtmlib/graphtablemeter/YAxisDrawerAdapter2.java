/*
 * Builds rows for the y-axis drawer. Each YAxisItem2 is either a section header, with an empty
 * columnId, or a data column shown with a name, a checkbox and a thumbnail graph. For column rows
 * the adapter looks up the column, configures the thumbnail from the selected graph's line state
 * and x-axis mode, and attaches a YAxisItemTouchHandler2 that toggles the column on graph
 * graphIndex. setGraphIndex and setBasePair choose the graph and base column that later getView
 * calls use.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

import java.util.List;

/**
 * An {@link ArrayAdapter} implementation which manages views for the drawer
 * items.
 */
public class YAxisDrawerAdapter2 extends ArrayAdapter<YAxisItem2> {

    final GraphTableController owner;
    /**
     * Graph whose traces the checkboxes show and toggle; the first graph unless set otherwise.
     */
    int graphIndex = 0;
    /**
     * Used to find each row's base column outside row-number mode; null until setBasePair is
     * called.
     */
    private DataColumn2 basePair;
    private final Activity activity;

    /**
     * getView casts every item to YAxisItem2, so matrixList must hold only that type.
     */
    public YAxisDrawerAdapter2(GraphTableController owner, Activity context, List matrixList) {
        super(context, R.layout.gtm_graph_y_axis_drawer_item, matrixList);
        this.owner = owner;
        this.activity = context;
    }

    public void setGraphIndex(int index) {
        graphIndex = index;
    }

    public void setBasePair(DataColumn2 basePair) {
        this.basePair = basePair;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        // A holder is built only for a newly inflated row. Recycled rows reuse the one stored in
        // their tag, so every row reaching the cast below carries one.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.gtm_graph_y_axis_drawer_item, null);
            YAxisItemHolder viewHolder = new YAxisItemHolder(this);
            viewHolder.headerLayout = (ViewGroup) convertView.findViewById(R.id.header_layout);
            viewHolder.headerText = (TextView) convertView.findViewById(R.id.header);
            viewHolder.itemLayout = (ViewGroup) convertView.findViewById(R.id.item_layout);
            viewHolder.thumbnailLayout = (ViewGroup) convertView.findViewById(R.id.thumbnail_graph_layout);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder.thumbnailMute = convertView.findViewById(R.id.thumbnail_graph_mute);
            convertView.setTag(viewHolder);
        }
        final YAxisItemHolder vh = (YAxisItemHolder) convertView.getTag();
        YAxisItem2 el = (YAxisItem2) getItem(position);
        // TextUtils.isEmpty treats both null and "" as a header.
        boolean header = TextUtils.isEmpty(el.columnId);
        if (header) {
            vh.headerText.setText(el.name);
        } else {
            DataColumn2 dataColumn2 = DataWorld.getColumn(el.columnId);
            if (dataColumn2 != null) {
                // Row-number mode is read from the controller, not from the graph at graphIndex.
                GraphView graph = owner.getGraph(graphIndex);
                boolean isRowNum = owner.getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM);
                // In row-number mode the column is its own base. Otherwise the base is looked up
                // from basePair, and a null result logs an error instead of configuring the row.
                DataColumn2 yColumn = isRowNum ? dataColumn2 : DataWorld.findBaseColumn(basePair, dataColumn2);
                if (yColumn != null) {
                    // The thumbnail is bound and configured again on each call because a recycled
                    // view may have shown a different column.
                    GraphView thumbnail = (GraphView) vh.thumbnailLayout.findViewById(R.id.graph);
                    thumbnail.bindViews(vh.thumbnailLayout);
                    thumbnail.hideAxes(false);
                    thumbnail.setLineState(graph.getLineState());
                    thumbnail.setBaseColumn(yColumn, false);
                    thumbnail.setTraceColumn(dataColumn2, true);
                    thumbnail.setClickable(false);
                    thumbnail.setAlwaysAutoscale(true);
                    thumbnail.getPersistent().xAxisMode = isRowNum ? XAxisMode.X_MODE_ROWNUM : XAxisMode.X_MODE_TRACE;

                    vh.nameText.setText(dataColumn2.getColumnName());
                    // The checkbox reflects whether the graph already has this trace, and the mute
                    // overlay is shown only when it does not.
                    boolean checked = graph.hasTrace(dataColumn2.getUniqueId());
                    vh.checkBox.setChecked(checked);
                    vh.thumbnailMute.setVisibility(checked ? View.GONE : View.VISIBLE);

                    // A new handler is set on each bind so it refers to this row's position and
                    // column, not to those of a recycled view.
                    convertView.setOnTouchListener(new YAxisItemTouchHandler2(this, owner.activity, dataColumn2, vh, position));
                } else {
                    Log.e("TAG", "ERROR in YAxis drawer. basePair is null");
                }
            } else {
                Log.e("TAG", "ERROR in YAxis drawer.  column Id " + el.columnId + " cannot be found.");
            }
        }
        // Visibility is set on every path, so a recycled view that changes between header and
        // column rows shows the right layout.
        vh.headerLayout.setVisibility(header ? View.VISIBLE : View.GONE);
        vh.itemLayout.setVisibility(header ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
