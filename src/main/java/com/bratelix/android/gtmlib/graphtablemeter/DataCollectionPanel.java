/*
 * Builds and refreshes the data collection options panel, which has two layouts. The time-based
 * layout shows the sampling rate and interval, which are worked out from the activity's data
 * source. The event-based layout shows a two-row filter list and the event column's name and
 * units. The two static mode fields hold what the panel is showing, apart from DataWorld's own
 * settings; isModeChanged compares the two so the done button can tell whether anything was
 * edited. setup must run first, because updateCollectionPanel reads currentMode, and setup assigns
 * it before anything else.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.BtaSensor;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.ProbeMode;
import com.bratelix.android.gtmlib.dataworld.SensorCalibrations;
import com.bratelix.android.gtmlib.dataworld.SensorColumn;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataCollectionPanel
{
    /**
     * Collection mode the panel currently shows; it is null until setup copies it from DataWorld,
     * and until then updateCollectionPanel cannot run.
     */
    static CollectionMode currentMode = null;
    /**
     * Event sub-mode the panel shows. showEventBasedFields changes MODE_UNDEF to MODE_EWE, and
     * EventModeAdapter reads this field to decide which radio button starts checked.
     */
    static ProbeMode displayedEventMode = ProbeMode.MODE_UNDEF;

    /**
     * Returns the smallest gain among the mapped sensors that SensorMapLoader knows.
     * Float.MAX_VALUE marks that no gain was found, and then 0.1 is returned. Example: known gains
     * 0.5 and 0.02 give 0.02.
     */
    private static float computeSamplingInterval(Map map)
    {
        float minVal = 3.4028235E+038F;
        boolean isTemp = false;
        for (SensorId sensorId : (Collection<SensorId>) map.values())
        {
            SensorColumn sensorInfo = SensorMapLoader.getSensorInfo(sensorId.autoId.intValue(), false, sensorId.analog);
            // A known non-analog sensor whose autoId is 2 ends the scan at once, and its fixed
            // value replaces any minimum found so far.
            if(sensorInfo != null && sensorId.autoId.intValue() == 2 && !sensorId.analog)
            {
                isTemp = true;
                break;
            }
            if (sensorInfo != null)
                minVal = Math.min(minVal, sensorInfo.gain);
        }

        // The flag is checked first, so a sensor that sets it wins even if another sensor has a
        // smaller gain.
        if(isTemp)
            return 0.05F;
        return minVal != 3.4028235E+038F ? minVal : 0.1F;
    }

    /**
     * Snapshots DataWorld's mode and unit mode before building the spinner, because both
     * setupModeSpinner and updateCollectionPanel read the snapshot. The panel is then filled and
     * both popover buttons are wired.
     */
    public static void setup(ViewGroup dataCollectionFrame, final GtmBaseActivity a)
    {
        currentMode = DataWorld.getDataMode();
        displayedEventMode = DataWorld.getUnitMode();

        // setupModeSpinner already calls updateCollectionPanel, so the panel is filled twice here;
        // both calls read the same snapshot.
        setupModeSpinner(a, dataCollectionFrame);
        updateCollectionPanel(dataCollectionFrame, a);

        View btn = dataCollectionFrame.findViewById(ViewIds.popover_cancel_button);
        btn.setOnClickListener(new CancelButtonListener(a));

        View doneButton = dataCollectionFrame.findViewById(ViewIds.popover_done_button);
        // The done button gets the whole frame, so its listener can read the edited fields, for
        // example through isModeChanged.
        doneButton.setOnClickListener(new EventColumnClickListener(dataCollectionFrame, a));
    }

    /**
     * Sets the list's height to fit every row, so it does not scroll inside the panel. It returns
     * early when the list has no adapter.
     */
    private static void sizeListToContent(ListView list)
    {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View listItem = adapter.getView(i, null, list);
            // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
            // height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // The height is the row heights plus a divider between each pair of rows. Example: three
        // 40 px rows with a 2 px divider give 120 + 2 × 2 = 124.
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();
    }

    /** Update the "Sampling Rate" & "Sampling Interval" fields
     *
     */
    public static void updateSampleFields(GtmBaseActivity a, ViewGroup dataCollectionOptionLayout)
    {
        // These defaults of 2 samples per second and a 0.5 s interval are kept when no branch
        // below replaces them.
        Double freq = 2.0;
        Double period = 0.5;

        // An analog source uses its sensor's gain as the period. A digital source uses
        // computeSamplingInterval over its sensor map. A zero period gives frequency 0 so that
        // nothing divides by zero.
        if (a.getDataSource().isAnalog())
        {
            BtaSensor analogSensor = SensorMapLoader.getAnalogSensor(a.getDataSource().getAnalogAutoId(), true);
            if (analogSensor != null)
            {
                period = (double) analogSensor.gain;
                if (0d != period)
                    freq = (1d) / period;
                else
                    freq = 0d;
            }
        }
        else if (a.getDataSource().isDigital())
        {
            Map sensors = a.getDataSource().getSensorMap();
            // An empty sensor map keeps the 2.0 / 0.5 defaults.
            if (!sensors.isEmpty())
            {
                float samplingInterval = computeSamplingInterval(sensors);
                period = (double) samplingInterval;
                if (0d != period)
                    freq = (1d) / period;
                else
                    freq = 0d;
            }
        }
        else if (a.getDataSource().hasFixedRate())
        {
            freq = 2.0;
            period = 0.5;
        }
        else if (a.getDataSource().hasDefaultRate())
        {
            freq = 2.0;
            period = 0.5;
        }

        EditText samplingRate = (EditText)dataCollectionOptionLayout.findViewById(ViewIds.data_collection_editable_samples);
        // Rates above 1 are shown with no decimals, and lower rates with two significant digits.
        // Example: a 0.005 s period gives rate 200, shown as "200". The output follows the default
        // locale.
        if (freq > 1d)
            samplingRate.setText(String.format("%.0f", freq));
        else
            samplingRate.setText(String.format("%.2g", freq));

        EditText samplingInterval = (EditText)dataCollectionOptionLayout.findViewById(ViewIds.data_collection_editable_sampling_interval);

        // Periods under 0.01 get four fixed decimals, so 0.005 shows as "0.0050" rather than in
        // scientific notation; larger periods get two significant digits, so 0.5 shows as "0.50".
        if (period < .01)
            samplingInterval.setText(String.format("%.4f", period));
        else
            samplingInterval.setText(String.format("%.2g", period));
    }

    public static void setupModeSpinner(final GtmBaseActivity a, ViewGroup dataCollectionOptionLayout)
    {
        // The spinner's two entries are in the order time-based, event-based, so index 1 is event
        // mode and index 0 is everything else.
        final Spinner mode = (Spinner)dataCollectionOptionLayout.findViewById(ViewIds.action_choose_data_collection_mode);

        String[] modes = {
                a.getString(StringResources.collection_mode_time_based),
                a.getString(StringResources.collection_mode_event_based)};
        final ModeSpinnerAdapter adapter = new ModeSpinnerAdapter(a, modes);
        mode.setAdapter(adapter);

        // The starting selection comes from DataWorld directly and not from currentMode; setup
        // keeps the two equal by copying the mode first.
        if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT))
            mode.setSelection(1);
        else
            mode.setSelection(0);

        // The listener is attached after setSelection, and then the panel is filled to match the
        // selection.
        mode.setOnItemSelectedListener(new DataWorldModeSelectedListener(dataCollectionOptionLayout, a));
        updateCollectionPanel(dataCollectionOptionLayout, a);
    }

    /**
     * Used when the source samples at a varying rate: both fields show fixed text instead of
     * numbers.
     */
    public static void setVariableSamplingText(GtmBaseActivity a, ViewGroup dataCollectionOptionLayout)
    {
        EditText samplingRate = (EditText)dataCollectionOptionLayout.findViewById(ViewIds.data_collection_editable_samples);
        samplingRate.setText(a.getString(StringResources.data_collection_bis_sampling_rate));
        EditText samplingInterval = (EditText)dataCollectionOptionLayout.findViewById(ViewIds.data_collection_editable_sampling_interval);
        samplingInterval.setText(a.getString(StringResources.varies));
    }

    /**
     * Reports whether the panel differs from DataWorld. That is the case when the displayed unit
     * mode differs, or, in event mode only, when the typed column name or units differ from the
     * active data set's event column.
     */
    static boolean isModeChanged(ViewGroup dataCollectionOptionsView, GtmBaseActivity a)
    {
        LogSettings.log(LogCategory.BleedingEdge, null, 
                "displayed event mode: " + displayedEventMode.toString() + " dataworld event mode " + DataWorld.getUnitMode());
        if (!displayedEventMode.equals(DataWorld.getUnitMode()))
            return true;

        if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT))
        {
            DataColumn2 c = DataWorld.getActiveDataSet().findEventColumn();
            EditText editText = (EditText)dataCollectionOptionsView.findViewById(ViewIds.data_collection_editable_event_column_name); 

            // TextUtils.equals accepts null on either side, so a column with a null name or units
            // still compares without throwing.
            if (!TextUtils.equals(String.valueOf(editText.getText()), c.getColumnName()))
                return true;

            editText = (EditText)dataCollectionOptionsView.findViewById(ViewIds.data_collection_editable_event_column_units);
            if (!TextUtils.equals(String.valueOf(editText.getText()), c.getUnits()))
                return true;
        }

        return false;
    }

    /**
     * Switches the layout to match currentMode, fills the sampling fields in time mode, and always
     * resets the stop option.
     */
    static void updateCollectionPanel(ViewGroup dataCollectionOptionLayout, GtmBaseActivity a)
    {
        if (currentMode.equals(CollectionMode.MODE_TIME))
        {
            showTimeBasedFields(dataCollectionOptionLayout, a);
            // A source with variable sampling gets the "varies" text. A source with sampling
            // information, or any digital source, gets computed numbers. Any other source keeps
            // whatever the fields already hold.
            if (a.getDataSource().hasVariableSampling())
                setVariableSamplingText(a, dataCollectionOptionLayout);
            else if (a.getDataSource().hasSamplingInfo() || a.getDataSource().isDigital())
                updateSampleFields(a, dataCollectionOptionLayout);
        }
        else
            showEventBasedFields(dataCollectionOptionLayout, a);

        RadioButton stopBtn = (RadioButton)dataCollectionOptionLayout.findViewById(ViewIds.by_pressing_stop_btn);
        final String duration_gerund_msg = a.getString(StringResources.gerund_stop_collection);
        // The stop option's label depends on whether the data source's sensor map has an enabled
        // sensor by SensorCalibrations.hasEnabledCode33Sensor; either way the option ends up
        // checked.
        boolean is33 = SensorCalibrations.hasEnabledCode33Sensor(a.getDataSource().getSensorMap(), a, true);
        final String dur_msg = is33 ? a.getString(StringResources.after_duration_completed) : duration_gerund_msg;

        stopBtn.setText(dur_msg);
        stopBtn.setChecked(true);
    }

    /**
     * Hides every time-based row, shows the event column details, and rebuilds the filter list and
     * the name and units fields from the active data set.
     */
    private static void showEventBasedFields(ViewGroup dataCollectionOptionLayout, GtmBaseActivity a)
    {
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_freq_line).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_period_line).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_sampling_title).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_sampling_sep).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_duration_title).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_duration_sep).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_event_based_column_details_sep).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_end_collection_title).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.action_choose_end_collection).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_event_based_column_details).setVisibility(View.VISIBLE);

        // An undefined sub-mode falls back to MODE_EWE before the adapter is built, so one radio
        // button always starts checked.
        if (displayedEventMode.equals(ProbeMode.MODE_UNDEF))
            displayedEventMode = ProbeMode.MODE_EWE;

        final ListView list = (ListView)dataCollectionOptionLayout.findViewById(ViewIds.action_choose_event_based_sub_mode);
        final List eventBaseMode = new ArrayList();

            // Index 0 is the with-entries option and index 1 the other; EventModeAdapter rebuilds
            // options with the same position rule, so the two orders must stay matched.
            eventBaseMode.add(0, (new EventFilterOption(a, true)));
            eventBaseMode.add(1, (new EventFilterOption(a, false)));

        final EventModeAdapter adapter = new EventModeAdapter(a,
                eventBaseMode, list, a);

        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new EventModeItemClickListener());

        if (displayedEventMode.equals(ProbeMode.MODE_UNDEF))
            displayedEventMode = ProbeMode.MODE_EWE;

        // Sizing happens after setAdapter, because sizeListToContent returns early without an
        // adapter.
        sizeListToContent(list);

        final DataSet ds = DataWorld.getActiveDataSet();

        String eventTitle = null;
        String eventUnits = null;
        // Without an event column both fields are set to empty text.
        if (null != ds.findEventColumn())
        {
            eventTitle = ds.findEventColumn().getColumnName();
            eventUnits = ds.findEventColumn().getUnits();
        }
        else
            eventTitle = eventUnits = "";

        EditText eventName = (EditText)dataCollectionOptionLayout.findViewById(ViewIds.data_collection_editable_event_column_name);
        eventName.setText(eventTitle);
        eventName.clearFocus();

        EditText eventUnitsText = (EditText)dataCollectionOptionLayout.findViewById(ViewIds.data_collection_editable_event_column_units);
        eventUnitsText.setText(eventUnits);

        eventUnitsText.clearFocus();
    }

    /**
     * The exact reverse of the visibility changes in showEventBasedFields; it leaves the event
     * fields' contents unchanged.
     */
    private static void showTimeBasedFields(ViewGroup dataCollectionOptionLayout, GtmBaseActivity a)
    {
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_freq_line).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_period_line).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_sampling_title).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_time_based_sampling_sep).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_duration_title).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_duration_sep).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_end_collection_title).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.action_choose_end_collection).setVisibility(View.VISIBLE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_event_based_column_details_sep).setVisibility(View.GONE);
        dataCollectionOptionLayout.findViewById(ViewIds.data_collection_event_based_column_details).setVisibility(View.GONE);
    }
}
