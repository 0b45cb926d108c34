/*
 * Builds the options dialog for one graph: title, caption, draw mode and the four axis bounds.
 * onCreateDialog fetches the graph from the current executive, loads its values into the fields,
 * and wires each bound EditText to a BoundsTextWatcher and a BoundsFocusListener. Those listeners
 * share this fragment's bounds RectF and boundsText map: they parse typed numbers into the first
 * and raw text into the second, and they call back into formatBound and markInvalidBounds.
 * GraphOptionsSaveListener later reads the same state and, if the bounds changed, calls
 * normalizeBounds to write them to the graph.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All state is set up in onCreateDialog; the helper methods below dereference graph, bounds, the
 * format strings and the edit fields, so they assume it has run.
 */
public class GraphOptionsDialogFragment extends GtmDialogFragment {

      /** GraphView being edited. */
      GraphView graph;
      /** Bounds being edited for this GraphView. */
      RectF bounds;
      /** Graph bounds when the dialog was opened. */
      private RectF initialBounds;
      /** Map of user-entered custom bounds label text for each AxisBound. */
      final Map<AxisBound, String> boundsText = new HashMap<>();
      /** Map of bounds label text for each AxisBound when the dialog was opened. */
      private final Map<AxisBound, String> defaultBoundsText = new HashMap<>();
      /** Format string for vertical axes labels. */
      private String verticalFormat;
      /** Format string for horizontal axes labels. */
      private String horizontalFormat;
      /** Edit fields for the four bounds. */
      private EditText leftEdit, rightEdit, bottomEdit, topEdit;

      /**
       * Creates a GraphOptionsDialogFragment.
       * @param graphNum the 0-based graph index (0, 1, 2) being displayed
       * @return the GraphOptionsDialogFragment created
       */
      public static GraphOptionsDialogFragment newInstance(int graphNum) {
            // The index travels in the arguments Bundle under "graph_index", so onCreateDialog can
            // read it again when the framework recreates the fragment.
            final GraphOptionsDialogFragment dlg = new GraphOptionsDialogFragment();

            final Bundle args = new Bundle();
            args.putInt("graph_index", graphNum);
            dlg.setArguments(args);

            return dlg;
      }

      /**
       * Produces the text shown in a bound field. LEFT keeps the entry from boundsText, while
       * RIGHT, BOTTOM and TOP take the graph's stored user text instead. Non-empty text is run
       * through GraphUtils.parseValue: if that sets a value, the parsed name is shown. Otherwise,
       * and for empty text, the current numeric bound is formatted with the axis format string.
       * The result then passes through normalizeZero.
       */
      String formatBound(AxisBound bound) {
            String value = boundsText.get(bound);
            double defaultValue;
            String format;
            switch (bound) {
                  case LEFT:
                        defaultValue = bounds.left;
                        format = horizontalFormat;
                        break;
                  case RIGHT:
                        defaultValue = bounds.right;
                        value = graph.getBoundsUserRight();
                        format = horizontalFormat;
                        break;
                  case BOTTOM:
                        defaultValue = bounds.bottom;
                        value = graph.getBoundsUserBottom();
                        format = verticalFormat;
                        break;
                  case TOP:
                  default:
                        defaultValue = bounds.top;
                        value = graph.getBoundsUserTop();
                        format = verticalFormat;
                        break;
            }
            if (!TextUtils.isEmpty(value)) {
                  final NamedValue nv = new NamedValue(value, null);
                  GraphUtils.parseValue(nv);
                  value = nv.value != null ? nv.name
                        : String.format(format, defaultValue);
            } else {
                  value = String.format(format, defaultValue);
            }
            return normalizeZero(value);
      }

      /**
       * Turns negative zero into "0". When the text contains a minus sign and parses to 0.0, as
       * with text like "-0.00", the result is "0"; any other text is returned unchanged.
       */
      private String normalizeZero(String value) {
            final NamedValue nv = new NamedValue(value, null);
            GraphUtils.parseValue(nv);
            return ((-1 < value.indexOf('-')) && (0.0 == nv.value)) ? "0" : value;
      }

      /**
       * Text is set before any watcher is attached, so the initial fill does not run
       * BoundsTextWatcher and leaves bounds, boundsText and the field colours alone.
       * DecimalSeparatorWatcher2 is added first, so it is notified of each change before
       * BoundsTextWatcher.
       */
      private void bindBoundEdit(EditText editText, AxisBound bound) {
            editText.setText(formatBound(bound));
            editText.addTextChangedListener(new DecimalSeparatorWatcher2(editText));
            editText.addTextChangedListener(new BoundsTextWatcher(this, editText, bound));
            // OnFocusChangeListener captures when the field loses focus
            editText.setOnFocusChangeListener(new BoundsFocusListener(this, editText, bound));
      }

      /**
       * Orders the bounds before writing them to the graph. An inverted pair is swapped together
       * with its user text: left 10 and right 2 become left 2 and right 10. An equal pair, with
       * zero width or height, is reset to the bounds and text captured when the dialog opened.
       * Both the numeric bounds and the four user texts are then pushed to the graph.
       */
      final void normalizeBounds() {
            // normalize the graph bounds if left is > right or bottom is > top
            // and restore the initial set if left = right or top = bottom
            if (bounds.left > bounds.right) {
                  final float left = bounds.left;
                  bounds.left = bounds.right;
                  bounds.right = left;
                  final String leftText = boundsText.get(AxisBound.LEFT);
                  boundsText.put(AxisBound.LEFT, boundsText.get(AxisBound.RIGHT));
                  boundsText.put(AxisBound.RIGHT, leftText);
            } else if (Float.compare(bounds.left, bounds.right) == 0) {
                  bounds.left = initialBounds.left;
                  bounds.right = initialBounds.right;
                  // defaultBoundsText has no entry for sides that had no user text, so these puts
                  // can store null.
                  boundsText.put(AxisBound.LEFT, defaultBoundsText.get(AxisBound.LEFT));
                  boundsText.put(AxisBound.RIGHT, defaultBoundsText.get(AxisBound.RIGHT));
            }
            if (bounds.bottom > bounds.top) {
                  final float bottom = bounds.bottom;
                  bounds.bottom = bounds.top;
                  bounds.top = bottom;
                  final String bottomText = boundsText.get(AxisBound.BOTTOM);
                  boundsText.put(AxisBound.BOTTOM, boundsText.get(AxisBound.TOP));
                  boundsText.put(AxisBound.TOP, bottomText);
            } else if (Float.compare(bounds.bottom, bounds.top) == 0) {
                  bounds.top = initialBounds.top;
                  bounds.bottom = initialBounds.bottom;
                  boundsText.put(AxisBound.TOP, defaultBoundsText.get(AxisBound.TOP));
                  boundsText.put(AxisBound.BOTTOM, defaultBoundsText.get(AxisBound.BOTTOM));
            }
            graph.setBounds(bounds);
            // Sides never given user text hold null here.
            graph.setUserBounds(boundsText.get(AxisBound.LEFT),
                  boundsText.get(AxisBound.RIGHT),
                  boundsText.get(AxisBound.BOTTOM),
                  boundsText.get(AxisBound.TOP));
      }

      /**
       * Colours each bound field black or red. A field is red when NumberFormat finds no leading
       * number in its text. Both fields of an axis turn red when min >= max, e.g. left "5" with
       * right "5" or "2". The horizontal and vertical pairs are checked independently. All four
       * edit fields are read, so this must not run before onCreateDialog assigns them.
       */
      final void markInvalidBounds() {
            final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

            Double left = null;
            try {
                  left = nf.parse(leftEdit.getText().toString()).doubleValue();
            } catch (ParseException ex) {
                  // Do nothing
            }
            boolean validLeft = left != null;
            Double right = null;
            try {
                  right = nf.parse(rightEdit.getText().toString()).doubleValue();
            } catch (ParseException ex) {
                  // Do nothing
            }
            boolean validRight = right != null;
            if (validLeft && validRight && left >= right) {
                  validLeft = validRight = false;
            }
            leftEdit.setTextColor(getResources().getColor(validLeft ? ColorResources.black : ColorResources.androidRed));
            rightEdit.setTextColor(getResources().getColor(validRight ? ColorResources.black : ColorResources.androidRed));

            Double bottom = null;
            try {
                  bottom = nf.parse(bottomEdit.getText().toString()).doubleValue();
            } catch (ParseException ex) {
                  // Do nothing
            }
            boolean validBottom = bottom != null;
            Double top = null;
            try {
                  top = nf.parse(topEdit.getText().toString()).doubleValue();
            } catch (ParseException ex) {
                  // Do nothing
            }
            boolean validTop = top != null;
            if (validBottom && validTop && bottom >= top) {
                  validBottom = validTop = false;
            }
            bottomEdit.setTextColor(getResources().getColor(validBottom ? ColorResources.black : ColorResources.androidRed));
            topEdit.setTextColor(getResources().getColor(validTop ? ColorResources.black : ColorResources.androidRed));
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The hosting activity must be a GtmBaseActivity, or this cast throws.
            final GtmBaseActivity activity = (GtmBaseActivity) getActivity();
            final int graphIndex = getArguments().getInt("graph_index");
            final GraphTableExecutive graphExecutive = activity.getCurrentExecutive();

            graph = graphExecutive.getGraph(graphIndex);

            final Dialog dialog;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final ViewGroup dialogLayout = (ViewGroup) getActivity().getLayoutInflater()
                  .inflate(LayoutResources.gtm_graph_options_dialog, null);

            builder.setView(dialogLayout);

            // Index 0 maps to graph1, index 1 to graph2, and any other index to graph3.
            String thisGraph = graphIndex == 0 ? getString(StringResources.graph1) : 1 == graphIndex ? getString(StringResources.graph2) : getString(StringResources.graph3);
            String format = getResources().getString(StringResources.graph_options_dialog_title);
            ((TextView)dialogLayout.findViewById(ViewIds.dialog_title)).setText(String.format(format, thisGraph));

            final EditText titleEdit = (EditText) dialogLayout.findViewById(ViewIds.graph_title_edit);
            titleEdit.setText(graph.getTitle());
            final EditText captionEdit = (EditText) dialogLayout.findViewById(ViewIds.graph_caption_edit);
            captionEdit.setText(graph.getCaption());

            final DrawMode drawMode = graph.getLineState();
            final RadioButton pointsButton = (RadioButton) dialogLayout.findViewById(ViewIds.points_btn);
            final RadioButton linesButton = (RadioButton) dialogLayout.findViewById(ViewIds.lines_btn);
            final RadioButton bothButton = (RadioButton) dialogLayout.findViewById(ViewIds.both_btn);

            switch (drawMode) {
                  case POINTS:
                        pointsButton.setChecked(true);
                        break;
                  case LINES:
                        linesButton.setChecked(true);
                        break;
                  case BOTH:
                        bothButton.setChecked(true);
                        break;
            }

            // bounds is the working rectangle the watchers change. initialBounds feeds the
            // equal-bounds restore in normalizeBounds. originalBounds goes to the save listener
            // for its change test. Each one comes from its own getBounds call.
            bounds = graph.getBounds();
            initialBounds = graph.getBounds();
            final RectF originalBounds = graph.getBounds();
            // Only non-empty user texts are stored, so boundsText.get returns null for sides
            // without one; defaultBoundsText keeps the same text for restores.
            if (!TextUtils.isEmpty(graph.getBoundsUserLeft())) {
                  boundsText.put(AxisBound.LEFT, graph.getBoundsUserLeft());
                  defaultBoundsText.put(AxisBound.LEFT, graph.getBoundsUserLeft());
            }
            if (!TextUtils.isEmpty(graph.getBoundsUserRight())) {
                  boundsText.put(AxisBound.RIGHT, graph.getBoundsUserRight());
                  defaultBoundsText.put(AxisBound.RIGHT, graph.getBoundsUserRight());
            }
            if (!TextUtils.isEmpty(graph.getBoundsUserBottom())) {
                  boundsText.put(AxisBound.BOTTOM, graph.getBoundsUserBottom());
                  defaultBoundsText.put(AxisBound.BOTTOM, graph.getBoundsUserBottom());
            }
            if (!TextUtils.isEmpty(graph.getBoundsUserTop())) {
                  boundsText.put(AxisBound.TOP, graph.getBoundsUserTop());
                  defaultBoundsText.put(AxisBound.TOP, graph.getBoundsUserTop());
            }

            // Both formats must be set before the bindBoundEdit calls below, since formatBound
            // uses them to fill the fields.
            verticalFormat = graph.getAxisLabel(false);
            horizontalFormat = graph.getAxisLabel(true);
            // Each field is assigned before it is bound; markInvalidBounds is only reached from a
            // text change after all four are set.
            leftEdit = (EditText) dialogLayout.findViewById(ViewIds.graph_left_edit);
            bindBoundEdit(leftEdit, AxisBound.LEFT);
            rightEdit = (EditText) dialogLayout.findViewById(ViewIds.graph_right_edit);
            bindBoundEdit(rightEdit, AxisBound.RIGHT);
            bottomEdit = (EditText) dialogLayout.findViewById(ViewIds.graph_bottom_edit);
            bindBoundEdit(bottomEdit, AxisBound.BOTTOM);
            topEdit = (EditText) dialogLayout.findViewById(ViewIds.graph_top_edit);
            bindBoundEdit(topEdit, AxisBound.TOP);

            // The save listener holds this fragment and the title, caption and mode controls, and
            // reads them only when OK is clicked.
            builder.setPositiveButton(getString(StringResources.ok), new GraphOptionsSaveListener(
                  this, titleEdit, captionEdit, originalBounds,
                  activity, pointsButton, linesButton, graphExecutive, graphIndex));

            // Cancel has no listener, so normalizeBounds and the graph setters are not called.
            builder.setNegativeButton(getString(StringResources.cancel), null);

            dialog = builder.create();
            // Keep the soft keyboard hidden when the dialog opens
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Tapping outside dismisses the dialog as Cancel does, without running the save
            // listener.
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
      }
}
