/*
 * Commits the graph options dialog on OK. Title and caption are compared with the graph and
 * replaced if different. Edited bounds are normalised, applied, and switch the activity to manual
 * scaling. A changed draw mode is sent to the executive, and the graph's paths are cleared. Only
 * when something changed are the hint state reset and the executives refreshed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioButton;

class GraphOptionsSaveListener implements DialogInterface.OnClickListener {

    final GraphOptionsDialogFragment owner;
    final EditText titleEdit;
    final EditText captionEdit;
    final RectF originalBounds;
    final GtmBaseActivity activity;
    final RadioButton pointsButton;
    final RadioButton linesButton;
    final GraphTableExecutive executive;
    final int graphIndex;

    GraphOptionsSaveListener(GraphOptionsDialogFragment owner, EditText titleEdit, EditText captionEdit,
                             RectF originalBounds, GtmBaseActivity activity, RadioButton pointsButton,
                             RadioButton linesButton, GraphTableExecutive executive, int graphIndex) {
        this.owner = owner;
        this.titleEdit = titleEdit;
        this.captionEdit = captionEdit;
        this.originalBounds = originalBounds;
        this.activity = activity;
        this.pointsButton = pointsButton;
        this.linesButton = linesButton;
        this.executive = executive;
        this.graphIndex = graphIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String newText = titleEdit.getText().toString();
        boolean isDirty = false;
        if (!TextUtils.equals(newText, owner.graph.getTitle())) {
            owner.graph.setTitle(newText);
            isDirty = true;
        }

        final String newLabel = captionEdit.getText().toString();
        if (!TextUtils.equals(newLabel, owner.graph.getCaption())) {
            owner.graph.setCaption(newLabel);
            isDirty = true;
        }

        // originalBounds was taken when the dialog opened, while the text watchers change
        // owner.bounds. normalizeBounds runs only when the two differ, so untouched bounds are
        // never rewritten.
        if (!originalBounds.equals(owner.bounds)) {
            owner.normalizeBounds();
            // Disable auto-scale
            activity.setManualScaled(true);
            isDirty = true;
        }

        DrawMode newMode;
        // If neither points nor lines is checked, BOTH is assumed.
        if(pointsButton.isChecked()) {
            newMode = DrawMode.POINTS;
        } else if(linesButton.isChecked()) {
            newMode = DrawMode.LINES;
        } else {
            newMode = DrawMode.BOTH;
        }
        if (newMode != owner.graph.getLineState()) {
            executive.onItemEvent(graphIndex, newMode);
            owner.graph.clearAllPaths();
            isDirty = true;
        }
        if (isDirty) {
            activity.setHintState(false, true);
            activity.refreshExecutives();
        }
    }

}
