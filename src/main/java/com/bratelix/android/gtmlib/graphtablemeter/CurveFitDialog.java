/*
 * Edits one graph helper in a dialog: its annotation text and statistics switch, and for selection
 * helpers the curve-fit equation with its parameter, angle unit, custom expression and
 * coefficients. onCreateDialog finds the helper from the graph index and helper id given to
 * newInstance, fills the views, and creates fitHelper from the selected equation type. The
 * step-button listeners call addToParameter, and other listeners are attached to the spinner and
 * text fields. The remaining methods read the view fields assigned in onCreateDialog, so they rely
 * on it having run and found the helper.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bratelix.android.curvefit.CurveFit;
import com.bratelix.android.curvefit.CurveFitParseError;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.ArrayResources;
import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.util.ArrayList;
import java.util.List;

public class CurveFitDialog extends GtmDialogFragment {
  /**
   * Fit for the equation type currently selected; created in onCreateDialog only for selection
   * helpers, and asked for the x-variable type and parameter validity.
   */
  GraphFitCurve fitHelper;
  GtmBaseActivity activity;

  ViewGroup powerLayout;
  EditText parameterEdit;
  private Button plusOneButton;
  Button plusPointOneButton;
  private Button minusOneButton;
  Button minusPointOneButton;

  ViewGroup radiansLayout;
  RadioButton radiansButton;
  RadioButton degreesButton;

  private Spinner fitSpinner;
  /**
   * Position in fitTypes, not an EquationType ordinal; it is 0 when the helper's fit type is not
   * in the list.
   */
  int selectedFitIndex;
  List<EquationType> fitTypes;

  Switch statsSwitch;
  EditText customEdit;
  TextView customError;
  ViewGroup customLayout;
  private ViewGroup customRadiansLayout;
  RadioButton customRadiansButton;
  private RadioButton customDegreesButton;
  private ViewGroup coefficientsMainLayout;
  private LinearLayout coefficientsLayout;
  // Name views and value edits of the coefficients shown in the dialog.
  private List coefficientNameViews = new ArrayList<TextView>();
  /**
   * Kept index-aligned with coefficientNameViews and with the coefficient order the parser
   * reports; rebuildCoefficientViews is the only place either list is filled.
   */
  List<EditText> coefficientValueEdits = new ArrayList<EditText>();

  /**
   * Set only when the helper is found; updateButtonStates enables or disables OK through it.
   */
  AlertDialog dialog;

  /**
   * The two argument keys must match those read in onCreateDialog; helperId is looked up with
   * findHelper on the graph at graphNumber.
   */
  public static CurveFitDialog newInstance(int graphNumber, String helperId) {
    CurveFitDialog dialog = new CurveFitDialog();
    Bundle args = new Bundle();
    args.putInt("graphIndex", graphNumber);
    args.putString("helperId", helperId);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Parses the parameter text with GraphUtils.parseValue, adds the step and writes the sum back
   * with one decimal. For example, a parsed 2.0 becomes "1.0" with offset -1.0 and "2.1" with 0.1.
   * Text that throws NumberFormatException leaves the field unchanged.
   */
  void addToParameter(double offset) {
    try {
      NamedValue nv = new NamedValue(parameterEdit.getText().toString(), null);
      GraphUtils.parseValue(nv);
      nv.value += offset;
      String newValue = String.format("%.1f", nv.value);
      parameterEdit.setText(newValue);
    } catch (NumberFormatException e) {
      // Ignore invalid values
    }
  }

  // Shows the equation error, if any; OK is enabled only when there is no error
  // and the expression is non-empty.
  final void showCustomError(AlertDialog dialog,
                             GtmBaseActivity activity,
                             TextView customError,
                             String expression) {
    if (fitHelper instanceof CustomCurve) {
      CustomCurve fit = (CustomCurve) fitHelper;
      String err = fit.getEquationError(activity, expression);
      // An empty expression keeps OK disabled and the error view visible even when no error text
      // comes back.
      boolean ok = TextUtils.isEmpty(err) && !TextUtils.isEmpty(expression);
      customError.setText(err);
      customError.setVisibility(ok ? View.GONE : View.VISIBLE);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok);
    }
  }

  /**
   * Re-parses a custom expression and brings the radians controls and coefficient rows in line
   * with it. columnNames holds the expression at index 0 and, at index 1, "true" when x is to be
   * treated as radians. When existingCoefficients is non-null it must have at least as many
   * entries as the parsed coefficient count; when it is null, every coefficient starts at 1.0.
   */
  void updateCoefficients(List columnNames, double[] existingCoefficients) {
    NamedValue[] coeffs = null;
    boolean differentCoefficients = true;
    boolean radians = true;
    boolean showRadiansUi = false;

    String expression = (String) columnNames.get(0);
    CurveFit curveFit = new CurveFit();
    // The first element of the status indexes CurveFitParseError. Any result other than NO_ERROR
    // skips parsing, so coeffs stays null and the rows are rebuilt empty and hidden, with the
    // radians UI hidden and radians checked.
    int[] result = curveFit.customGetStatus(expression, "x", false);
    if (CurveFitParseError.NO_ERROR == CurveFitParseError.values()[result[0]]) {
      boolean multXAxisRadians = "true".equals(columnNames.get(1));
      byte[] functionExpression = curveFit.customParse(expression, "x", multXAxisRadians, false);
      radians = curveFit.customIsRadians(functionExpression, false);
      showRadiansUi = curveFit.customIsTrig(functionExpression, false);
      int numCoeffs = curveFit.customGetNumCoefficients(functionExpression, false);
      coeffs = new NamedValue[numCoeffs];
      for (int i = 0; i < numCoeffs; i++) {
        String name = curveFit.customGetCoefficientName(functionExpression, i, "x", false);
        double value = 1.0;
        if (existingCoefficients != null) {
          value = existingCoefficients[i];
        }
        coeffs[i] = new NamedValue(name, value);
      }
      // Rows are rebuilt only when the count or some name differs, so values typed into unchanged
      // rows survive re-parsing; two rows showing the same two names in order are left alone.
      if (coefficientNameViews.size() != numCoeffs) {
        differentCoefficients = true;
      } else {
        // Might be different. Check any that are already present.
        differentCoefficients = false;
        for (int i = 0; i < numCoeffs; i++) {
          if (!TextUtils.equals(coeffs[i].name, ((TextView) coefficientNameViews.get(i)).getText())) {
            differentCoefficients = true;
            break;
          }
        }
      }
    }

    customRadiansLayout.setVisibility(showRadiansUi ? View.VISIBLE : View.GONE);
    customRadiansButton.setChecked(radians);
    customDegreesButton.setChecked(!radians);

    if (differentCoefficients) {
      rebuildCoefficientViews(coeffs);
    }
  }

  /**
   * Clears both lists and the layout together so list positions keep matching the rows on screen.
   * It then inflates one name and value row per coefficient, giving each value edit its own
   * CoefficientValueWatcher. A null array leaves no rows and hides the section.
   */
  void rebuildCoefficientViews(NamedValue[] coefficients) {
    coefficientValueEdits.clear();
    coefficientNameViews.clear();
    coefficientsLayout.removeAllViews();

    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (coefficients != null) {
      for (NamedValue namedValue : coefficients) {
        ViewGroup rootView = (ViewGroup) layoutInflater.inflate(LayoutResources.gtm_graph_coefficient, null);
        TextView textView = (TextView) rootView.findViewById(ViewIds.coefficient_name);
        coefficientNameViews.add(textView);
        textView.setText(namedValue.name);
        EditText editTextView = (EditText) rootView.findViewById(ViewIds.coefficient_value);
        coefficientValueEdits.add(editTextView);
        editTextView.setText("" + namedValue.value);
        editTextView.addTextChangedListener(new CoefficientValueWatcher(this));
        coefficientsLayout.addView(rootView);
      }
    }

    // Coefficients are only shown in the analysis UI, and only when a coefficient array is given
    boolean showCoefficients = null != coefficients && LogSettings.isEnabled(LogCategory.Analysis);
    coefficientsMainLayout.setVisibility(showCoefficients ? View.VISIBLE : View.GONE);
  }

  /**
   * List order fixes the spinner positions. Analysis mode offers 21 types; otherwise there are 11,
   * without POLYNOMIAL, CUSTOM and the later types. One position can therefore mean different
   * types: position 4 is POLYNOMIAL in analysis mode and POWER otherwise.
   */
  private List buildFitTypes() {
    List entries = new ArrayList<EquationType>();
    if (LogSettings.isEnabled(LogCategory.Analysis)) {
      entries.add(EquationType.NONE);
      entries.add(EquationType.PROPORTIONAL);
      entries.add(EquationType.LINEAR);
      entries.add(EquationType.QUADRATIC);
      entries.add(EquationType.POLYNOMIAL);
      entries.add(EquationType.POWER);
      entries.add(EquationType.VARIABLE_POWER);
      entries.add(EquationType.INVERSE);
      entries.add(EquationType.INVERSE_SQUARED);
      entries.add(EquationType.NTH_INVERSE);
      entries.add(EquationType.NATURAL_EXPONENT);
      entries.add(EquationType.NATURAL_LOG);
      entries.add(EquationType.BASE_10_EXPONENT);
      entries.add(EquationType.BASE_10_LOG);
      entries.add(EquationType.SIN);
      entries.add(EquationType.COSINE_SQUARED);
      entries.add(EquationType.NORMALIZED_GAUSSIAN);
      entries.add(EquationType.GAUSSIAN);
      entries.add(EquationType.COSINE);
      entries.add(EquationType.INVERSE_EXPONENT);
      entries.add(EquationType.CUSTOM);
    } else {
      entries.add(EquationType.NONE);
      entries.add(EquationType.PROPORTIONAL);
      entries.add(EquationType.LINEAR);
      entries.add(EquationType.QUADRATIC);
      entries.add(EquationType.POWER);
      entries.add(EquationType.VARIABLE_POWER);
      entries.add(EquationType.INVERSE);
      entries.add(EquationType.INVERSE_SQUARED);
      entries.add(EquationType.NTH_INVERSE);
      entries.add(EquationType.NATURAL_EXPONENT);
      entries.add(EquationType.NATURAL_LOG);
    }

    return entries;
  }

  /**
   * OK is enabled when fitHelper accepts the parameter text with a step of 0 and every coefficient
   * edit parses as a Double. Each step button is enabled when the same text is accepted with that
   * button's step, for example 1 for +1 and -0.1 for -0.1. The text comes from customEdit for
   * custom fits and from parameterEdit otherwise.
   */
  final void updateButtonStates() {
    String coefficient;
    if (XVariableType.CUSTOM == fitHelper.getXType()) {
      coefficient = customEdit.getText().toString();
    } else {
      coefficient = parameterEdit.getText().toString();
    }
    boolean valid = fitHelper.isValid(coefficient, 0);
    for (EditText wrapper : (List<EditText>) coefficientValueEdits) {
      // Every coefficient value has to be a number.
      try {
        Double.valueOf(wrapper.getText().toString());
      } catch (NumberFormatException e) {
        valid = false;
        break;
      }
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
    valid = fitHelper.isValid(coefficient, 1);
    plusOneButton.setEnabled(valid);
    valid = fitHelper.isValid(coefficient, 0.1);
    plusPointOneButton.setEnabled(valid);
    valid = fitHelper.isValid(coefficient, -0.1);
    minusPointOneButton.setEnabled(valid);
    valid = fitHelper.isValid(coefficient, -1);
    minusOneButton.setEnabled(valid);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    this.activity = (GtmBaseActivity) getActivity();
    // Reads the arguments written by newInstance.
    int index = getArguments().getInt("graphIndex");
    String helperId = getArguments().getString("helperId");
    GraphView graph = activity.getCurrentExecutive().getGraph(index);
    GraphHelper helper = graph.findHelper(helperId);
    AlertDialog result;
    if (null == helper) {
      // The selected helper is gone. So return a dummy dialog.
      result = null;
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      ViewGroup content = (ViewGroup) getActivity().getLayoutInflater().inflate(LayoutResources.gtm_graph_helper_dialog, null);
      builder.setView(content);

      // Set up dialog controls
      final EditText annotationText = (EditText) content.findViewById(ViewIds.annotation_text);
      annotationText.setText(helper.getText());
      statsSwitch = (Switch) content.findViewById(ViewIds.stats_switch);

      powerLayout = (ViewGroup) content.findViewById(ViewIds.fit_parameter_power_layout);
      plusOneButton = (Button) content.findViewById(ViewIds.fit_parameter_plus_one);
      plusPointOneButton = (Button) content.findViewById(ViewIds.fit_parameter_plus_point_one);
      minusOneButton = (Button) content.findViewById(ViewIds.fit_parameter_minus_one);
      minusPointOneButton = (Button) content.findViewById(ViewIds.fit_parameter_minus_point_one);

      radiansLayout = (ViewGroup) content.findViewById(ViewIds.fit_parameter_radians_layout);
      radiansButton = (RadioButton) content.findViewById(ViewIds.fit_parameter_radians);
      degreesButton = (RadioButton) content.findViewById(ViewIds.fit_parameter_degrees);

      this.fitSpinner = (Spinner) content.findViewById(ViewIds.fit_list);

      parameterEdit = (EditText) content.findViewById(ViewIds.fit_parameter_edit);

      customLayout = (ViewGroup) content.findViewById(ViewIds.fit_parameter_custom_layout);
      customEdit = (EditText) content.findViewById(ViewIds.fit_custom_edit);
      customError = (TextView) content.findViewById(ViewIds.fit_custom_error);
      customRadiansLayout = (ViewGroup) content.findViewById(ViewIds.fit_custom_parameter_radians_layout);
      customRadiansButton = (RadioButton) content.findViewById(ViewIds.fit_custom_parameter_radians);
      customDegreesButton = (RadioButton) content.findViewById(ViewIds.fit_custom_parameter_degrees);

      coefficientsMainLayout = (ViewGroup) content.findViewById(ViewIds.coefficients_main_layout);
      coefficientsLayout = (LinearLayout) content.findViewById(ViewIds.coefficients_layout);

      plusOneButton.setOnClickListener(new FitPlusOneListener(this));
      plusPointOneButton.setOnClickListener(new FitPlusPointOneListener(this));
      minusOneButton.setOnClickListener(new FitMinusOneListener(this));
      minusPointOneButton.setOnClickListener(new ZoomOutClickListener(this));

      // fitTypes sets the spinner order, while fitNames is indexed by EquationType ordinal, so the
      // name array needs an entry for every ordinal in the list.
      fitTypes = buildFitTypes();
      // Build a list of names for the equation picker
      String[] fitNames = getResources().getStringArray(ArrayResources.graph_fit_names);
      ArrayList<String> fitEntries = new ArrayList<String>();
      for (Object e : fitTypes) {
        fitEntries.add(fitNames[((EquationType)e).ordinal()]);
      }

      final ArrayAdapter<String> adapter = new ArrayAdapter<String>(graph.getContext(), android.R.layout.simple_list_item_1, fitEntries);
      fitSpinner.setAdapter(adapter);
      if (helper instanceof GraphHelperSelection) {
        GraphHelperSelection tmp = (GraphHelperSelection)helper;

        statsSwitch.setChecked(tmp.isShowStatistics());

        // Falls back to position 0 when the helper's type is not offered, for example a CUSTOM fit
        // while analysis mode is off.
        selectedFitIndex = 0;
        for (int i = 0; i < fitTypes.size(); i++) {
          if (tmp.getFitType() == fitTypes.get(i)) {
            selectedFitIndex = i;
            break;
          }
        }
        fitSpinner.setSelection(selectedFitIndex);
        // fitHelper is built fresh from the selected type with null as the third argument; the
        // helper's stored parameter is applied to the views below, not to fitHelper.
        fitHelper = GraphFitCurve.create(graph.getContext(), (EquationType)fitTypes.get(selectedFitIndex), null);
        XVariableType xinterpretation = fitHelper.getXType();
        String parameterValue = (String) tmp.getColumnNames().get(0);

        boolean showPowerUi = XVariableType.POWER == xinterpretation || XVariableType.POLYNOMIAL == xinterpretation;
        // POWER and POLYNOMIAL both show the parameter editor, but only POWER shows the 0.1 step
        // buttons.
        if (showPowerUi) {
          NamedValue nv = new NamedValue(parameterValue, null);
          GraphUtils.parseValue(nv);
          // The edit receives the name field of the value after GraphUtils.parseValue has
          // processed it.
          parameterEdit.setText(nv.name);
          boolean increMinus0p1 = XVariableType.POWER == xinterpretation;
          plusPointOneButton.setVisibility(increMinus0p1 ? View.VISIBLE : View.GONE);
          minusPointOneButton.setVisibility(increMinus0p1 ? View.VISIBLE : View.GONE);
        }
        powerLayout.setVisibility(showPowerUi ? View.VISIBLE : View.GONE);

        boolean showRadiansUi = XVariableType.RADIANS == xinterpretation;
        if (showRadiansUi) {
          // For radians fits the stored parameter is the string "true" for radians; any other
          // value selects degrees.
          boolean radians = "true".equals(parameterValue);
          radiansButton.setChecked(radians);
          degreesButton.setChecked(!radians);
        }
        radiansLayout.setVisibility(showRadiansUi ? View.VISIBLE : View.GONE);

        boolean showCurrentFunctionEditorUi = XVariableType.CUSTOM == xinterpretation;
        customLayout.setVisibility(showCurrentFunctionEditorUi ? View.VISIBLE : View.GONE);
        // Custom fits parse the stored expression to build coefficient rows holding the helper's
        // saved values; other fits take their rows from fitHelper.
        if (showCurrentFunctionEditorUi) {
          customEdit.setText(parameterValue);
          updateCoefficients(tmp.getColumnNames(), tmp.getCoefficients());
        } else {
          rebuildCoefficientViews(fitHelper.getCoefficients());
        }

      } else {
        // If the helper isn't a selection helper, hide unavailable selection controls
        content.findViewById(ViewIds.selection_layout).setVisibility(View.GONE);
        coefficientsMainLayout.setVisibility(View.GONE);
      }

      // OK applies the settings through CurveSettingsOkListener; the negative button is labelled
      // delete and goes to GraphDataRemoveListener.
      builder.setPositiveButton(StringResources.ok, new CurveSettingsOkListener(this, annotationText, helper, graph));
      builder.setNegativeButton(StringResources.delete, new GraphDataRemoveListener(this, graph, helper));

      dialog = builder.create();
      result = dialog;
      // Keep the soft keyboard hidden when the dialog opens.
      Window window = dialog.getWindow();
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      // Unlike the Bluetooth and connect dialogs, this one closes on a touch outside.
      dialog.setCanceledOnTouchOutside(true);

      // Watchers are attached after the fields are filled, so the setText calls above do not
      // trigger them.
      customEdit.addTextChangedListener(new FunctionParamWatcher(this));
      fitSpinner.setOnItemSelectedListener(new CurveFitSpinnerListener(this, helper, adapter, graph));
      parameterEdit.addTextChangedListener(new CustomParamWatcher(this));
    }

    // Safeguard against null dialog return
    if (result == null) {
      // Returns an empty dialog because this method must return one, and requests dismiss() so the
      // placeholder does not stay up.
      result = new AlertDialog.Builder(getActivity()).create();
      dismiss();
    }
    return result;
  }
}
