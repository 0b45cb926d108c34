/*
 * Shows the statistics of a graph selection. newInstance copies the preformatted strings of a
 * StatisticsSummary into the fragment arguments, onCreateDialog reads them back into the text
 * views of the statistics layout, and onStart narrows the window once it is showing. No value is
 * recomputed here; every string arrives already formatted.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratelix.android.gtmlib.R;

public class GraphStatisticsDialog extends GtmDialogFragment {

    /**
     * Keeping plain strings in the arguments lets the framework restore the dialog after
     * recreation without holding the summary object. Each key written here must match a key read
     * in onCreateDialog.
     */
    public static GraphStatisticsDialog newInstance(StatisticsSummary summary) {
        GraphStatisticsDialog dialog = new GraphStatisticsDialog();
        Bundle args = new Bundle();
        args.putString("yAtLeft", summary.firstYText);
        args.putString("left", summary.firstXText);
        args.putString("yAtRight", summary.lastYText);
        args.putString("right", summary.lastXText);
        args.putString("deltaX", summary.deltaXText);
        args.putString("samples", summary.sampleCountText);
        args.putString("mean", summary.meanText);
        args.putString("stdDev", summary.stdDevText);
        args.putString("min", summary.minText);
        args.putString("minAt", summary.minAtText);
        args.putString("max", summary.maxText);
        args.putString("maxAt", summary.maxAtText);
        args.putString("deltaY", summary.deltaYText);
        args.putString("rangeY", summary.rangeText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        String yAtLeft = getArguments().getString("yAtLeft");
        String left = getArguments().getString("left");
        String yAtRight = getArguments().getString("yAtRight");
        String right = getArguments().getString("right");
        String deltaX = getArguments().getString("deltaX");
        String samples = getArguments().getString("samples");
        String mean = getArguments().getString("mean");
        String stdDev = getArguments().getString("stdDev");
        String min = getArguments().getString("min");
        String minAt = getArguments().getString("minAt");
        String max = getArguments().getString("max");
        String maxAt = getArguments().getString("maxAt");
        String deltaY = getArguments().getString("deltaY");
        String rangeY = getArguments().getString("rangeY");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.statistics);
        ViewGroup content = (ViewGroup) getActivity().getLayoutInflater().
                inflate(R.layout.gtm_graph_statistics_dialog, null);

        // In the view filling that follows, the four position fields (left, right, minAt, maxAt)
        // are wrapped in the graph_statistics_at format string, while the value fields are shown
        // as passed.
        builder.setView(content);

        ((TextView) content.findViewById(R.id.y_at_left)).setText(yAtLeft);
        ((TextView) content.findViewById(R.id.left)).setText(getString(R.string.graph_statistics_at, left));
        ((TextView) content.findViewById(R.id.y_at_right)).setText(yAtRight);
        ((TextView) content.findViewById(R.id.right)).setText(getString(R.string.graph_statistics_at, right));
        ((TextView) content.findViewById(R.id.delta_x)).setText(deltaX);
        ((TextView) content.findViewById(R.id.samples)).setText(samples);
        ((TextView) content.findViewById(R.id.mean)).setText(mean);
        ((TextView) content.findViewById(R.id.std_dev)).setText(stdDev);
        ((TextView) content.findViewById(R.id.min)).setText(min);
        ((TextView) content.findViewById(R.id.min_at)).setText(getString(R.string.graph_statistics_at, minAt));
        ((TextView) content.findViewById(R.id.max)).setText(max);
        ((TextView) content.findViewById(R.id.max_at)).setText(getString(R.string.graph_statistics_at, maxAt));
        ((TextView) content.findViewById(R.id.delta_y)).setText(deltaY);

        // The only button is a negative button labelled OK with no listener, so pressing it just
        // closes the dialog.
        builder.setNegativeButton(getString(R.string.ok), null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, and the sizing is
        // skipped in that case.
        if (getDialog() != null) {
            // The width is the smaller of the dimension resource and the screen width; for
            // example, a 600-pixel resource on a 480-pixel-wide screen gives 480, and the height
            // stays as the window already has it. This runs after super.onStart, once the dialog
            // and its window exist.
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.graph_statistics_dialog_width);
            android.view.WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            getDialog().getWindow().setLayout(Math.min(maxWidth, metrics.widthPixels), params.height);
        }
    }

}
