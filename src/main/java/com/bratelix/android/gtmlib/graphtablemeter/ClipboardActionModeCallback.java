/*
 * Action mode callback for the table's clipboard menu. It shows cut, paste, insert and delete
 * items according to the current controller's state and the system clipboard. A tapped item is
 * forwarded to the matching GraphTableController method. Visibility is worked out the same way
 * when the mode is created and each time it is prepared, and ending the mode redraws the table.
 * Create, prepare and destroy act only when the current executive is a GraphTableController, while
 * the click handler casts it directly.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.bratelix.android.gtmlib.MenuIds;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

class ClipboardActionModeCallback implements ActionMode.Callback {
	final GtmBaseActivity activity;

	ClipboardActionModeCallback(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		
		GraphTableController controller =
				(GraphTableController) activity.getCurrentExecutive();
		final int itemId = item.getItemId();
		if (itemId == ViewIds.menu_cut) {
			controller.cut();
			result = true;
		} else if (itemId == ViewIds.menu_copy) {
			controller.copy();
			result = true;
		} else if (itemId == ViewIds.menu_paste) {
			controller.paste();
			result = true;
		} else if (itemId == ViewIds.menu_insert_row
				|| itemId == ViewIds.menu_insert_column) {
			// Both insert items call the same insert method with no argument, so which of the two
			// was tapped is not passed on.
			controller.insert();
			result = true;
		} else if (itemId == ViewIds.menu_delete) {
			controller.delete();
			result = true;
		}
	
		// The mode is finished after every click, even for an unknown item that returns false, so
		// the menu closes after any tap.
		mode.finish();
		return result;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(MenuIds.clipboard, menu);
		
		boolean eventMode;
		boolean pasteEnabled;
		boolean cutEnabled;
		boolean addRowEnabled;
		boolean addColumnEnabled;

		GraphTableExecutive executive =
				activity.getCurrentExecutive();
		if (executive instanceof GraphTableController) {
			// In event collection mode, cut and both add flags are forced false, and that hides
			// every item below.
			eventMode = DataWorld.getDataMode().equals(
					CollectionMode.MODE_EVENT);
			
			GraphTableController controller =
					(GraphTableController) executive;
			cutEnabled = !eventMode && controller.isCutEnabled();
			addRowEnabled = !eventMode && controller.isAddRowEnabled();
			addColumnEnabled = !eventMode && controller.isAddColumnEnabled();
			

			ClipboardManager clipboard = (ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			boolean hasTextData = clipboard.hasPrimaryClip()
					&& clipboard.getPrimaryClipDescription().hasMimeType(
							ClipDescription.MIMETYPE_TEXT_PLAIN);
			
			// Paste needs cut to be possible plus either plain text on the clipboard or room to
			// add a row or column. For example, with cut enabled, an empty clipboard and
			// addColumnEnabled true, paste is shown.
			pasteEnabled = cutEnabled && (hasTextData || addRowEnabled || addColumnEnabled); 
			MenuItem cutItem = menu.findItem(ViewIds.menu_cut);
			cutItem.setVisible(cutEnabled);

			MenuItem pasteItem = menu.findItem(ViewIds.menu_paste);
			pasteItem.setVisible(pasteEnabled);
			
			MenuItem insertRowItem = menu
					.findItem(ViewIds.menu_insert_row);
			// At most one insert item shows: insert row when adding rows is not enabled, insert
			// column when it is, and both also need pasteEnabled.
			insertRowItem.setVisible(pasteEnabled && !addRowEnabled);
			
			MenuItem insertColumnItem = menu
					.findItem(ViewIds.menu_insert_column);
			insertColumnItem.setVisible(pasteEnabled && addRowEnabled);
			
			MenuItem deleteItem = menu.findItem(ViewIds.menu_delete);
			deleteItem.setVisible(cutEnabled);
		}
		
		// Returning true creates the mode even when the executive is not a controller; in that
		// case the inflated items keep the visibility set in the menu resource.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		GraphTableExecutive executive =
				activity.getCurrentExecutive();
		if (executive instanceof GraphTableController) {
			GraphTableController controller =
					(GraphTableController) executive;
			// The table is redrawn with false after the mode closes, whether a tapped item
			// finished it or it was dismissed.
			controller.refreshTable(false);
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean eventMode;
		boolean pasteEnabled;
		boolean cutEnabled;
		boolean addRowEnabled;
		boolean addColumnEnabled;

		GraphTableExecutive executive =
				activity.getCurrentExecutive();
		if (executive instanceof GraphTableController) {
			// The visibility rules repeat those in onCreateActionMode, so any change to them must
			// be made in both places to keep the menu consistent when the framework prepares it
			// again.
			eventMode = DataWorld.getDataMode().equals(
					CollectionMode.MODE_EVENT);
			
			GraphTableController controller =
					(GraphTableController) executive;
			cutEnabled = !eventMode && controller.isCutEnabled();
			addRowEnabled = !eventMode && controller.isAddRowEnabled();
			addColumnEnabled = !eventMode && controller.isAddColumnEnabled();
			
			ClipboardManager clipboard = (ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			boolean hasTextData = clipboard.hasPrimaryClip()
					&& clipboard.getPrimaryClipDescription().hasMimeType(
							ClipDescription.MIMETYPE_TEXT_PLAIN);
			pasteEnabled = cutEnabled && (hasTextData || addRowEnabled || addColumnEnabled); 

			MenuItem cutItem = menu.findItem(ViewIds.menu_cut);
			cutItem.setVisible(cutEnabled);

			MenuItem pasteItem = menu.findItem(ViewIds.menu_paste);
			pasteItem.setVisible(pasteEnabled);
			
			MenuItem insertRowItem = menu
					.findItem(ViewIds.menu_insert_row);
			insertRowItem.setVisible(pasteEnabled && !addRowEnabled);
			
			MenuItem insertColumnItem = menu
					.findItem(ViewIds.menu_insert_column);
			insertColumnItem.setVisible(pasteEnabled && addRowEnabled);
			
			MenuItem deleteItem = menu.findItem(ViewIds.menu_delete);
			deleteItem.setVisible(cutEnabled);
		}
		
		// Returning true reports that the menu was updated, so the new visibility is applied.
		return true;
	}
}
