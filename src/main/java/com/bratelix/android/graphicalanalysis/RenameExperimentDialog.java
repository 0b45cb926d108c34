/*
 * Dialog for renaming a saved experiment, with the current name carried in the fragment arguments.
 * onCreateDialog builds an EditText filled with that name, limited by FileNameInputFilter and a
 * 32-character length filter, with listeners that focus it, show the keyboard and call
 * renameExperiment on Done. renameExperiment copies the data-model file and thumbnail to the new
 * name, deletes the old pair, broadcasts the change locally and dismisses the dialog. onDismiss
 * clears the field and hides the keyboard.
 */
package com.bratelix.android.graphicalanalysis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.graphtablemeter.GtmDialogFragment;
import com.bratelix.android.sensor.SensorUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RenameExperimentDialog extends GtmDialogFragment {
  /**
   * Argument key for the name being changed; newInstance writes it and the dialog reads it back,
   * including after the fragment is recreated.
   */
  private static String argExperimentName = "exp_to_rename";

  public static RenameExperimentDialog newInstance(ExperimentFile exp) {
    RenameExperimentDialog f = new RenameExperimentDialog();
    Bundle args = new Bundle();
    args.putString(argExperimentName, exp.getName());
    f.setArguments(args);
    return f;
  }

  LayoutInflater layoutInflater;
  EditText nameEditText;

  final void renameExperiment() {
    try {
      String exp = getArguments().getString(argExperimentName);
      String newName = nameEditText.getText().toString();
      // An unchanged name just closes the dialog without touching any files.
      if (TextUtils.equals(newName, exp)) {
        ((DialogHostActivity)getActivity()).dismissOpenDialog();
      } else {
        File newModelFile = new File(SensorUtils.getDataModelDir(getActivity()), newName);
        File newThumbFile = new File(SensorUtils.getThumbsDir(getActivity()), newName);
        File oldModelFile = new File(SensorUtils.getDataModelDir(getActivity()), exp);
        File oldThumbFile = new File(SensorUtils.getThumbsDir(getActivity()), exp);
        // createNewFile returns false when the name already exists, so an existing experiment is
        // not overwritten and the dialog simply stays open.
        boolean created = newModelFile.createNewFile();
        // Both files must be newly created; if the thumbnail already exists, the new model file is
        // removed so that no half pair is left behind.
        if (created && !newThumbFile.createNewFile()) {
          newModelFile.delete();
          created = false;
        }
        if (created) {
          try {
            SensorUtils.copyStream(new BufferedInputStream(new FileInputStream(oldModelFile)),
                new BufferedOutputStream(new FileOutputStream(newModelFile)));
            SensorUtils.copyStream(new BufferedInputStream(new FileInputStream(oldThumbFile)),
                new BufferedOutputStream(new FileOutputStream(newThumbFile)));
          } catch (IOException e) {
            // A failed copy removes both new files and rethrows, so the old pair stays intact and
            // the outer catch only prints the trace.
            newModelFile.delete();
            newThumbFile.delete();
            throw e;
          }
          // delete the old files
          oldModelFile.delete();
          oldThumbFile.delete();
          // Local receivers registered for experiment_renamed get the old name in extra_old_state
          // and the new one in extra_new_state.
          Intent i = new Intent();
          i.setAction("experiment_renamed");
          i.putExtra("extra_old_state", exp);
          i.putExtra("extra_new_state", nameEditText.getText().toString());
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
          ((DialogHostActivity)getActivity()).dismissOpenDialog();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Request the soft keyboard to be shown with the dialog.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Asks for the keyboard to be visible when the dialog window gets focus.
    getDialog().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    layoutInflater = getActivity().getLayoutInflater();
    ViewGroup nullParent = null;
    ViewGroup parent = (ViewGroup) layoutInflater.inflate(
        R.layout.experiment_rename_dialog, nullParent);
    builder.setTitle(getString(R.string.action_change_name));
    nameEditText = (EditText) parent.findViewById(R.id.experiment_change_name_dlg_edittext);
    builder.setView(parent);
    AlertDialog dialog = builder.create();
    nameEditText.setHint(getArguments().getString(argExperimentName));
    nameEditText.setText(getArguments().getString(argExperimentName));
    nameEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    nameEditText.setOnFocusChangeListener(new RenameFocusListener(this));
    nameEditText.setOnEditorActionListener(new RenameEditorActionListener(this));
    FileNameInputFilter inputFilter = new FileNameInputFilter(this);
    // Filters run in array order, so forbidden characters are removed before the 32-character cap
    // is applied.
    InputFilter.LengthFilter lenFilter = new InputFilter.LengthFilter(32);
    nameEditText.setFilters(new InputFilter[] {
        inputFilter, lenFilter
    });
    dialog.setOnShowListener(new RenameDialogShowListener(this));
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Reset the edit text and hide the keyboard.
    nameEditText.getEditableText().clear();
    nameEditText.clearFocus();
    View currentFocus = getActivity().getCurrentFocus();
    // When nothing has focus, a new detached View is used so the hide call still has a view to
    // take a window token from.
    if (currentFocus == null) {
      currentFocus = new View(getActivity());
    }
    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
    .hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    super.onDismiss(dialog);
  }
}
