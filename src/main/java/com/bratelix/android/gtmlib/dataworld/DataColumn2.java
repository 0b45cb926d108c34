/*
 * Holds one column of a data table: descriptive fields (ids, name, units, format string, position,
 * source type, two colour slots) plus an untyped list whose entries are Double for numeric
 * sources, String for manual and event columns, or null for gaps. The bulk appenders addValue,
 * addValues, addTimes and appendLinearValues update the running max, min and sum as they go, while
 * setValue and setText rescan the whole list through recalcExtremes. The formatting methods turn
 * an entry into display text with the column's format string, except that manual and event columns
 * reuse the text that was typed. writeTo and readFrom move the column through a versioned binary
 * stream and must handle fields in the same order. Columns sort by their data set's order, looked
 * up in DataWorld, then by position, and are equal when their unique ids match.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.gtmlib.graphtablemeter.NamedValue;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorId;
import com.bratelix.android.sensor.SensorType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

public class DataColumn2 implements Comparable {
	
    /**
     * Identifier compared by equals and replaced by readFrom and applySpec.
     */
    @SuppressLint("UseSparseArrays")
    private String uniqueId;
    private String groupId;
    private String viewId;
    private String columnName;
    private String units;
    /**
     * Key passed to DataWorld.findDataSet by compareColumns and hasEventBase; a column whose set
     * cannot be found compares as 0 against any other.
     */
    private String dataSetId;
    /**
     * Order of the column inside its data set; compareColumns looks at it only when both data sets
     * report the same order.
     */
    private int position;

    /**
     * Pattern handed to String.format for non-manual values and for the tiny-negative check, so it
     * must accept one floating-point argument.
     */
    private String format;
    private Double liveValue;
    /**
     * Extremes of the numeric entries, null while none exist; appenders raise them in place and
     * recalcExtremes rebuilds them from scratch, while removeValueAt and clearValueAt do not touch
     * them.
     */
    private Double minValue;
    private Double maxValue;
    private Integer minIndex;
    private Integer maxIndex;
    /**
     * Running total added to only by addValue, addValues and addTimes and zeroed by clear;
     * getAverage divides it by the full list size.
     */
    private Double sum = 0D;
    /**
     * Stored and restored by writeTo and readFrom; nothing else here reads or sets it.
     */
    private long lastUpdateTime;
    /**
     * The spec constructors fill this from the spec's live-value timestamp.
     */
    private long creationTime;
    private long valuesTimestamp;
    /**
     * Counter kept apart from values.size(): addValues and addTimes increment it and applySpec
     * overwrites it from the spec.
     */
    private long valuesCount;
    /**
     * Copied from the spec's photogate flag; when set, formatValue and getStoredString show the
     * blocked text for 1.0 and the unblocked text for anything else.
     */
    private boolean blocked;
    
    /**
     * Written after the values by writeTo, with -1 and false standing for no sensor, and read back
     * only from streams newer than fileVersion.
     */
    private SensorId sensor;

    /**
     * Chooses between text and number handling in the formatting, editing and stream methods. Its
     * name is written to the stream and read back with SensorType.valueOf, which throws
     * IllegalArgumentException for a name the enum lacks.
     */
    private SensorType sourceType = SensorType.UNSET;
    /**
     * Trace colour and its lighter companion, set by DataWorld.colorColumns and saved with the column.
     */
    private final int [] indexPair = new int[2];
    
    /**
     * Entries are Double, String or null, and their list positions are the row numbers used
     * throughout; setValues swaps in the caller's list itself.
     */
    protected ArrayList values =
			new ArrayList();

    /**
     * Version readFrom compares against: below it the old two-section layout is read, above it a
     * sensor id trailer follows the values; writeTo always writes 2.
     */
    private long fileVersion = 1;

	/**
	 * Leaves every field at its default, with sourceType UNSET and an empty list; readFrom can
	 * then fill it from a stream.
	 */
	public DataColumn2() {
	    
	}
    
    /**
     * Copies the descriptive fields of a DataColumn spec; the live-value timestamp becomes
     * creationTime and photogate becomes blocked, while the values list stays empty and sensor
     * stays null.
     */
    public DataColumn2(DataColumn oldSpec, SensorType sensorType, String viewId) {
        uniqueId = oldSpec.id;
        format = oldSpec.formatStr;
        groupId = oldSpec.groupID;
        liveValue = oldSpec.liveValue;
        creationTime = oldSpec.liveValueTimeStamp;
        columnName = oldSpec.name;
        position = oldSpec.position;
        dataSetId = oldSpec.setID;
        units = oldSpec.units;
        valuesCount = oldSpec.valueCount;
        valuesTimestamp = oldSpec.valuesTimeStamp;
        blocked = oldSpec.photogate;
        sourceType = sensorType;
        this.viewId = viewId;
    }

    /**
     * Same copying as the other spec constructor, then logs the new column and keeps the given
     * sensor id for writeTo's trailer.
     */
    public DataColumn2(DataColumn oldSpec, SensorType sensorType, String viewId,
                       SensorId sensorId) {
        uniqueId = oldSpec.id;
        format = oldSpec.formatStr;
        groupId = oldSpec.groupID;
        liveValue = oldSpec.liveValue;
        creationTime = oldSpec.liveValueTimeStamp;
        columnName = oldSpec.name;
        position = oldSpec.position;
        dataSetId = oldSpec.setID;
        units = oldSpec.units;
        valuesCount = oldSpec.valueCount;
        valuesTimestamp = oldSpec.valuesTimeStamp;
        blocked = oldSpec.photogate;
        sourceType = sensorType;
        this.viewId = viewId;
        LogSettings.log(LogCategory.HotSwap, null, "creating column " + columnName + " pos " + position
                        + " and  sId " + sensorId);
        this.sensor = sensorId;
    }

    
    
    /**
     * Scans every entry: Doubles count directly, Strings count when GraphUtils.parseValue yields a
     * number, and nulls or unparseable text are skipped while index still advances, so stored
     * indices match list positions. Strict comparisons keep the first of equal values. Example:
     * ["2", null, 5.0, "x", 5.0] gives max 5.0 at index 2 and min 2.0 at index 0. The sum is not
     * rebuilt here.
     */
    private synchronized void recalcExtremes() {
        maxIndex = null;
        minIndex = null;
        maxValue = null;
        minValue = null;
        int index = 0;
        for (Object value : values) {
            if (value != null) {
                if (value instanceof Double) {
                    double val = ((Double) value).doubleValue();
                    if (maxValue == null || val > maxValue) {
                        maxValue = val;
                        maxIndex = index;
                    }
                    if (minValue == null || val < minValue) {
                        minValue = val;
                        minIndex = index;
                    }
                } else if (value instanceof String) {
                    NamedValue nv = new NamedValue((String) value, null);
                    GraphUtils.parseValue(nv);
                    if (nv.value != null) {
                        double val = nv.value.doubleValue();
                        if (maxValue == null || val > maxValue) {
                            maxValue = val;
                            maxIndex = index;
                        }
                        if (minValue == null || val < minValue) {
                            minValue = val;
                            minIndex = index;
                        }
                    }
                }
            }
            index++;
        }
    }
    
    
    /**
     * Non-manual columns just format lastVal; manual columns ignore lastVal and format the entry
     * stored at index, so the text follows what was typed. An index at or beyond the list size
     * gives null, a null entry leaves null, and a NumberFormatException while parsing falls back
     * to formatting the index itself as a number.
     */
    private String formatForIndex(Context context, int index, Double lastVal) {
        String returnMe = null;
        if (!getSourceType().equals(SensorType.MANUAL)) {
            returnMe = formatValue(context, lastVal);
        } else {
            try {
                double d;
                if (index >= getCount(true)) {
                    returnMe = null;// parse error
                } else {
                    Object val = values.get(index);
                    if (val instanceof Double) {
                        d = ((Double) val).doubleValue();
                        returnMe = formatValue(context, d);
                    } else if (val instanceof String) {
                        String stringVal = (String) val;
                        NamedValue nv = new NamedValue(stringVal, null);
                        GraphUtils.parseValue(nv);                        
                        returnMe = formatValue(context, nv.value);
                    }
                }
            } catch (NumberFormatException nfe) {
                returnMe = formatValue(context, Double.valueOf(index));
            }
        }
        // handles weirdess with string format precision
        if (TextUtils.equals(String.format(format, -1.0E-11D), returnMe)) {
            returnMe = String.format(format, 0.0D);
        }
        return returnMe;
    }
    
    // size without trailing null or empty entries
    public synchronized int getValidSize() {
        // Walks back from the end, dropping null and empty String entries until it meets anything
        // else; non-String entries get a placeholder text so only nulls and empty Strings count as
        // trailing. Example: ["a", 1.0, "", null] drops null and "", stops at 1.0 and returns 2.
        // For [null] it returns 0: Math.max keeps the read at index 0 once index reaches -1, and
        // the index >= 0 test ends the loop.
        int realSize = 0;
        if (!values.isEmpty()) {
            Object lastValue = values.get(Math.max(0, values.size()-1));
            realSize = values.size();
            int index = realSize - 1;
            String stringVal = "non-null-non-empty-placeholder";
            
            if (lastValue != null) {
                if (lastValue instanceof String) {
                    stringVal = (String)lastValue;
                }
            }
            
            while ((lastValue == null || TextUtils.isEmpty(stringVal)) && index >= 0) {
                realSize--;
                index--;
                lastValue = values.get(Math.max(0, index));
                if (lastValue instanceof String) {
                    stringVal = (String)lastValue;
                } else {
                    stringVal = "non-null-non-empty-placeholder";
                    continue;
                }
            }
        }
        return realSize;
    }
    // **** read method
    public Double getMaxValue() {
        return maxValue;
    }

    // **** read method
    public Double getMinValue() { 
        return minValue;
    }

    // **** read method
    public Integer getMinIndex() { 
        return minIndex;
    }

    // **** read method
    public Integer getMaxIndex() { 
        // With no maximum recorded, falls back to the last row, or 0 for an empty list, so a
        // non-null index is always returned.
        Integer index = maxIndex;
        if (maxIndex == null) {
            index = Math.max(0, values.size()-1);
        }
        return index; 
    }

    // **** read method
    public Double getAverage() { 
        // Divides the running sum by the whole list size, nulls and text included; an empty list
        // gives 0. Example: sum 6.0 over three entries gives 2.0.
        return values.size() > 0 ? sum.doubleValue()/((double) values.size()) : 0;
    }
    
    public boolean isHrmSource() {
        return sourceType.equals(SensorType.HRM);
    }
    
    // **** read method
    public SensorType getSourceType() {
        return sourceType;
    }


    /**
     * True for five source types, HRM among them, so isHrmSource columns also count as wireless.
     */
    public boolean isWirelessSource() {
        return sourceType.equals(SensorType.GWEA_MV) || sourceType.equals(SensorType.GWEA_PH) ||
                sourceType.equals(SensorType.GWT) || sourceType.equals(SensorType.GW_LINK) ||
                        sourceType.equals(SensorType.HRM );
    }

	public boolean isLqStream() {
		return sourceType.equals(SensorType.LQSTREAM);
	}
    
    /**
     * Union of the built-in, wireless and LQSTREAM checks.
     */
    public boolean isHardwareBacked() {
        return isBuiltIn() || isWirelessSource() || isLqStream();
    }

    public boolean isEventSource() {
        return getSourceType().equals(SensorType.EVENT);
    }
    
    // **** read method
    public SensorId getSensor() {
        return sensor;
    }

    

    
    // **** read method
    public synchronized int compareColumns(DataColumn2 other) {
        // Orders first by the difference of the two data sets' getOrder values, then by position
        // as -1, 0 or 1. Example: set orders 3 and 1 give 2 without looking at positions. A null
        // other or a data set missing from DataWorld is logged and compares as 0.
        int order = 0;
        if (other != null) {
            DataSet dSet = DataWorld.findDataSet(dataSetId);
            DataSet otherDset = DataWorld.findDataSet(other.getDataSetId());
            if (dSet != null && otherDset != null) {
                order = dSet.getOrder() - otherDset.getOrder();
                if (order == 0) {
                    if (position > other.position) {
                        order = 1;
                    } else if (position < other.position) {
                        order = -1;
                    }
                }
            } else {
                Log.e("DataColumn", "BAD error comparing columns -- ds " 
                        + dSet + " otherDs " + otherDset);
            }
        } else {
            Log.e("DataColumn", "BAD error comparing columns -- other == null");
        }
        return order;
    }
    
    /**
     * True asks for the raw list size, false for getValidSize, which leaves out trailing nulls and
     * empty text.
     */
    public synchronized int getCount(boolean wantSize) {
        return wantSize ? values.size() : getValidSize();
    }
    
    // **** write method
    public Integer appendLinearValues(int numValues, double slope, Long durationMillis) {
        // Appends up to numValues evenly spaced numbers, each slope above the last entry, stopping
        // before any value past the duration (milliseconds turned into seconds; no duration means
        // no limit). An empty column starts from -slope so its first value is 0. Example: empty
        // column, slope 0.5, 1200 ms, five values: 0, 0.5 and 1.0 are added, 1.5 exceeds 1.2, and
        // 2 is returned; null means every value fit. The last entry must be a Double, and only max
        // and maxIndex are updated.
        Integer finalIndex = null;
        float duration = durationMillis != null ? durationMillis / 1000f : Float.MAX_VALUE;

        double lastValue = values.isEmpty() ? -slope : ((Double) values.get(values.size() - 1)).doubleValue();
        double nextVal = lastValue;
        
        
        for (int i = 0; i < numValues; i++) {
            if (nextVal + slope <= duration) {
                setMaxValue((nextVal + slope));
                setMaxIndex(values.size());
                values.add(nextVal + slope);
                nextVal = nextVal + slope;
            } else {
                finalIndex = Math.max(values.size() - 1, 0);
                break;
            }
        }
        return finalIndex;
    }

    // **** write method
    public Integer addTimes(long[] timeVals, double multiplier, 
    		Long baseTimeMillis, Long durationMillis) {
        // Turns each timestamp into (time - baseTimeMillis) * multiplier and appends it only when
        // it exceeds the current max, so stored times keep rising and lower ones are logged and
        // dropped; baseTimeMillis must not be null. Each append updates max, sum and valuesCount.
        // The first value at or past the duration is still appended, then the loop stops and
        // returns its index, else null. Example: 1000, 1500, 2500 ms, base 1000, multiplier 0.001,
        // duration 1000 ms, no max yet: stores 0.0, 0.5, 1.5 and returns 2.
        Integer finalIndex = null;

        if (timeVals != null && timeVals.length > 0) {
            float duration = Float.MAX_VALUE;
            if (durationMillis != null) {
                duration = durationMillis / 1000f;
            }
            for (int i = 0; i < timeVals.length; i++) {
                double timeVal = ((timeVals[i] - baseTimeMillis)
                        * multiplier);
                if (getMaxValue() == null || getMaxValue() < timeVal) {
                    setMaxValue((timeVal));
                    setMaxIndex(values.size());
                    values.add((timeVal));
                    sum += timeVal;
                    valuesCount++;
                    if (!(timeVal >= duration)) {
                        LogSettings
                                .log(LogCategory.TwistedMazeOfSensorsAllDifferent,
                                        null,
                                        "havent hit the duration point while adding time vals at index "
                                                + (values.size() - 1)
                                                + " with val "
                                                + values.get(values.size() - 1));
                    } else {
                        finalIndex = Math.max(0, values.size() - 1);
                        LogSettings
                                .log(LogCategory.Duration,
                                        null,
                                        "hit the duration point while adding time vals at index "
                                                + finalIndex
                                                + " with val "
                                                + values.get(values
                                                        .size() - 1));
                        LogSettings
                                .log(LogCategory.TwistedMazeOfSensorsAllDifferent,
                                        null,
                                        "hit the duration point while adding time vals at index "
                                                + finalIndex
                                                + " with val "
                                                + values.get(values
                                                        .size() - 1));
                        break;
                    }
                } else {
                    if (getMaxValue() == null) {
                        LogSettings.log(LogCategory.HotSwap, null,
                                "getMaxValuye() null for time");
                    } else {
                        LogSettings.log(
                                LogCategory.HotSwap,
                                null,
                                "not writing time " + timeVal
                                        + " beciase it is less than max : "
                                        + getMaxValue());
                    }
                }
            } 
        }
        return finalIndex;
    }

    public synchronized String getUniqueId() {
        return uniqueId;
    }

    /**
     * A whole-number Double is first written without decimals and other Doubles with
     * String.valueOf, e.g. 3.0 as "3" and 2.5 as "2.5"; for non-manual columns that text is then
     * replaced by formatValue. Strings come back as stored, nulls and unknown types as "". The
     * position must lie inside the list.
     */
    public synchronized String getCellText(Context context, int position) {
        Double column1Value = null;
        String columnValue = null;
        Object valueAt = values.get(position);
        if (valueAt != null) {
            if (valueAt instanceof Double) {
                column1Value = (Double) valueAt;
                if (column1Value.doubleValue() % 1.0D == 0.0D)
                    columnValue = String.valueOf(column1Value.intValue());
                else {
                    columnValue = String.valueOf(column1Value);
                }
            } else if (valueAt instanceof String) {
                columnValue = (String) valueAt;
            } else {
                Log.w("datacolumn", getColumnName() + " row " + position
                        + " has unknown java type "
                        + valueAt.getClass().getCanonicalName());
            }
        }
        
        if (column1Value != null && SensorType.MANUAL != sourceType) {
            columnValue = formatValue(context, column1Value);
        }
        return columnValue != null ? columnValue : "";
    }
    
    
    /**
     * Non-manual columns format val with units; manual columns format the stored entry at index
     * through formatForIndex and add a space and the units when any are set.
     */
    public String getTextWithUnits(Context context, int index, Double val) {
        String columnString = null;
        
        if (!getSourceType().equals(SensorType.MANUAL)) {
            columnString = formatWithUnits(context, val);
        } else {
            StringBuilder string = new StringBuilder();

            // weird manual entry thing
            String units = TextUtils.isEmpty(getUnits()) ? "" : " " + getUnits();
            string.append(formatForIndex(context, index, val)).append(units);
            columnString = string.toString();
        }
        return columnString;
    }    

    /**
     * Null or NaN gives "". For blocked columns the value picks the blocked or unblocked text.
     * Manual and event columns look the value up among the stored entries, so a typed "2.50" comes
     * back exactly as typed and a matching Double uses the format string; other columns simply use
     * the format string.
     */
    public synchronized String formatValue(Context context, Double value) {
        String returnMe = "";

        if (value != null && !Double.isNaN(value.doubleValue())) {
            if (blocked) {
                returnMe = context
                        .getString(1.0 == value.doubleValue() ? StringResources.blocked
                                : StringResources.unblocked);
            } else if (null != value) {
                if (isManual() || isEventSource()) {
                    
                    // must check the grand data table. otherwise won't get FP
                    // precision correct ---
                    // you have to reinterpret the source if you wanna compare

                    int decimals = 0;
                    for (int i = 0; i < values.size(); i++) {
                        Object valueAt = values.get(i);
                        if (valueAt != null) {
                            if (valueAt instanceof String) {

                                try {
                                    NamedValue nv = new NamedValue((String) valueAt, null);
                                    GraphUtils.parseValue(nv);
                                    
                                    if (nv.value != null) {
                                        Double dv = nv.value;
                                        // decimals keeps the largest count of decimal places among
                                        // the parseable text entries seen so far, which sets the
                                        // fallback precision below.
                                        decimals = Math.max(
                                                GraphUtils.countDecimals((String) valueAt), decimals);
        
                                        if (dv.equals(value)) {
                                            returnMe = (String) valueAt;
                                            break;
                                        }
                                    }
                                } catch (NumberFormatException nfe) {
                                    
                                }
                            } else if (valueAt instanceof Double) {
                                if (value.equals(valueAt)) {
                                    returnMe = String.format(format, value);
                                    break;
                                }
                            }
                        }
                        // Every entry that doesn't match overwrites returnMe with value printed to
                        // the most decimals seen so far; only a break keeps a match. Example:
                        // entries "1.5" and "2.25" with value 3.0 give "3.00". An empty column
                        // leaves "".
                        returnMe = String.format("%." + decimals + "f", value);
                    }
                } else {
                    returnMe = String.format(format, value);
                }
            }
        }
        // a tiny negative value formatted the same as -1.0e-11 is shown as zero

        if (TextUtils.equals(String.format(format, -1.0E-11D), returnMe)) {
            returnMe = String.format(format, 0.0D);
        }
        return returnMe;
    }

    // returns the stored text at index unless it parses to a number other than position
    public synchronized String getStoredString(Context context, Double position, int index) {
        // Applies only to manual and event columns with a non-NaN position; others get "". The
        // entry at index must be a String, and it is checked with Double.parseDouble rather than
        // parseValue, so text that does not parse is returned as stored. Example: "2.50" with
        // position 2.5 gives "2.50", while "3" with position 2.0 gives "".
        String returnMe = "";

        if ((isManual() || isEventSource()) && position != null
                && !Double.isNaN(position.doubleValue())) {
            if (blocked) {
                returnMe = context
                        .getString(1.0 == position.doubleValue() ? StringResources.blocked
                                : StringResources.unblocked);
            } else if (null != position && (isManual() || isEventSource())) {
                String stringVal = (String) values.get(index);
                returnMe = stringVal;
                try {
                    Double doubleVal = Double.parseDouble(stringVal);
                    if (!doubleVal.equals(position)) {
                        returnMe = "";
                    }
                } catch (NumberFormatException nfe) {

                }
            }
        }
        return returnMe;
    }

    // **** write method
    public synchronized void setPosition(int value) {
        position = value;
    }

    // **** write method
    public synchronized void setValue(Context context, int index, Double value, boolean isInsert) {
        // Pads with nulls up to and including index, so index is always below the size afterwards
        // and isInsert alone chooses: true overwrites the entry with set, false shifts later
        // entries with add. Example: two entries, index 4, isInsert false pads to five and then
        // adds at 4, leaving six entries with a null at 5. Extremes are rescanned; the sum is not
        // changed.
        if (index >= values.size()) {
            for (int i = values.size(); i <= index; i++) {
                values.add(null);
            }
        }
        if (isInsert && index != values.size()) {
            values.set(index, value);
        } else {
            values.add(index, value);
        }
        
        recalcExtremes();
    }

    // **** write method
    public synchronized void setText(Context context, int index, String text, boolean isInsert) {
        // Pads like setValue, strips double quotes and parses the text once. Here isInsert true
        // inserts with add, shifting later entries, and false overwrites with set. Manual and
        // event columns keep text: an insert stores it only when it parses as a number, an
        // overwrite keeps any non-empty text. Other columns store the parsed Double, or "" when
        // parsing fails. Example: "abc" overwritten into a manual row is kept, but inserted it
        // becomes "".
        try {
            if (index >= values.size()) {
                for (int i = values.size(); i <= index; i++) {
                    values.add(null);
                }
            }
            
            // strip quotes.
            String textWithoutQuotes = text.replace("\"", "");
            
            NamedValue namedVal = new NamedValue(textWithoutQuotes, null);
            GraphUtils.parseValue(namedVal);
    
            if (isInsert) {
                if (isManual() || isEventSource()) {
                    if (namedVal.value != null) {
                        values.add(index, textWithoutQuotes);
                    } else {
                        values.add(index, "");
                    }
                } else {
                    if (namedVal.value != null) {
                        values.add(index, namedVal.value);
                    } else {
                        values.add(index, "");
                    }
                }
            } else {
                if (isManual() || isEventSource()) {
                    if (!TextUtils.isEmpty(textWithoutQuotes)) {
                        values.set(index, textWithoutQuotes);
                    } else {
                        values.set(index, "");
                    }
                } else {
                    if (namedVal.value != null) {
                        values.set(index, namedVal.value);
                    } else {
                        values.set(index, "");
                    }
                }
            }
            
            recalcExtremes();
        } catch (OutOfMemoryError oome) {
            // Padding added before the failure stays in the list, and the extremes are not
            // rescanned on this path.
            System.gc();
            Log.e("DataColumn", "OOM trying to add data to column");
            Toast.makeText(context, StringResources.out_of_memory, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    

    /**
     * Adds the column's one shared textWatcher; each call adds it again, so call once per
     * EditText.
     */
    public void attachWatcher(Context context, final EditText editText) {
        editText.addTextChangedListener(textWatcher);
    }
    

    /**
     * One watcher built around this column and shared by every EditText set up from it.
     */
    final TextWatcher textWatcher = new DecimalSeparatorWatcher(this);

    /**
     * Left null until setupEditor is asked to allow a plus sign, when it becomes just '+'.
     */
    char[] allowedChars;
    /**
     * Both filters are created once per column with a reference to it.
     */
    final InputFilter digitFilter = new NumberEntryFilter(this);
    final InputFilter textFilter = new PrefixNumberFilter(this);

    /**
     * Only manual and event columns get editor setup. With a plus sign allowed: where Build.BOARD
     * is "baylake" or Build.MODEL starts with "SM", English and Hebrew locales get a signed
     * decimal number keyboard, while other locales keep the current input type and add an
     * EditTextDigitsFilter; all other devices get the number keyboard and a key listener limited
     * to "-0123456789.,". Each of these branches caps text at 26 characters and replaces the
     * EditText's existing filters. Without a plus sign only the watcher is attached.
     */
    public void setupEditor(Context context, final EditText editText, boolean allowPlusSign) {
        if (isManual() || isEventSource()) {
            if (allowPlusSign) {
                allowedChars = new char[] {'+'};
                if (Build.BOARD.equals("baylake") || Build.MODEL.substring(0, 2).equals("SM")) {
                    if (Locale.getDefault().getISO3Language().equals("eng")
                            || Locale.getDefault().getISO3Language().equals("heb")) {
                        InputFilter.LengthFilter lengthLimit = new InputFilter.LengthFilter(26);
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        editText.setFilters(new InputFilter[] { lengthLimit, digitFilter });
                    } else {
                        InputFilter.LengthFilter lengthLimit = new InputFilter.LengthFilter(26);
                        editText.setFilters(new InputFilter[] { lengthLimit,
                                new EditTextDigitsFilter(this, editText), digitFilter });
                    }
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
    
                    InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(26);
                    editText.setFilters(new InputFilter[] { lengthFilter, digitFilter });
                    editText.setKeyListener(DigitsKeyListener.getInstance("-0123456789.,"));                    
                }
                editText.addTextChangedListener(textWatcher);
                // Keeps the keyboard out of fullscreen mode and makes its action key move to the
                // next field.
                editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_ACTION_NEXT);
            } else {
                attachWatcher(context, editText);
            }
        }
    }


    /**
     * Rewrites every entry as a converted Double taken from getNumericValueAt, so manual text
     * becomes numbers and non-numeric text first becomes its row number. min, max and the live
     * value are converted directly without a rescan, their indices stay, and the sum is left in
     * the old units. Units change last, so getUnits still reports the old units while converting.
     */
    public void convertUnits(Context context, String toUnits) {
        String oldUnits = getUnits();
        for (int i = 0; i < values.size(); i++) {
            Double vals = GraphUtils.convertValue(context, getNumericValueAt(i), oldUnits,
                    toUnits);
            values.set(i, vals);
        }
        if (minValue != null) {
            minValue = GraphUtils.convertValue(context, minValue, oldUnits, toUnits);
        }
        if (maxValue != null) {
            maxValue = GraphUtils.convertValue(context, maxValue, oldUnits, toUnits);
        }
        setLiveValue(GraphUtils.convertValue(context, getLiveValue(), oldUnits, toUnits));
        setUnits(toUnits);
    }

    // **** write method
    public synchronized void readFrom(DataInputStream dataInputStream) throws IOException {
        // Reads fields in exactly the order writeTo writes them; sourceType comes before the
        // values because it decides whether each value is read as text or as a number.
        long version = GraphUtils.readLong(dataInputStream);
        uniqueId = GraphUtils.readString(dataInputStream);
        dataSetId = GraphUtils.readString(dataInputStream);
        groupId = GraphUtils.readString(dataInputStream);
        position = GraphUtils.readInt(dataInputStream);
        columnName = GraphUtils.readString(dataInputStream);
        units = GraphUtils.readString(dataInputStream);
        format = GraphUtils.readString(dataInputStream);
        liveValue = GraphUtils.readDouble(dataInputStream);
        creationTime = GraphUtils.readLong(dataInputStream);
        valuesTimestamp = GraphUtils.readLong(dataInputStream);
        valuesCount = GraphUtils.readLong(dataInputStream);
        blocked = GraphUtils.readBoolean(dataInputStream);
        sourceType = SensorType.valueOf(GraphUtils.readString(dataInputStream));
        viewId = GraphUtils.readString(dataInputStream);
        lastUpdateTime = GraphUtils.readLong(dataInputStream);
        indexPair[0] = GraphUtils.readInt(dataInputStream);
        indexPair[1] = GraphUtils.readInt(dataInputStream);
        
        // manual entry data is saved in string representations
        // (not converted to doubles).
        
        if (version < fileVersion) {
            // Old layout: every entry as a Double, then index and text pairs that replace an entry
            // when the text is not numeric or the column is manual or event; each index must fall
            // inside the first section.
            values.clear();
            
            // non manual
            int count = GraphUtils.readInt(dataInputStream);
            for (int i = 0; i < count; i++) {
                values.add(GraphUtils.readDouble(dataInputStream));
            }
            
            // manual sections
            count = GraphUtils.readInt(dataInputStream);
            for (int i = 0; i < count; i++) {
                int dex = GraphUtils.readInt(dataInputStream);
                String text = GraphUtils.readString(dataInputStream);

                NamedValue nv = new NamedValue(text, null);
                GraphUtils.parseValue(nv);
                
                if (nv.value == null || isManual() || isEventSource()) {
                    values.set(dex, text);
                }
            }
        } else if (version < fileVersion) {
            throw new IOException("unknown fileVersion format " + version
                    + " for DataColumns");
        } else {
            // Current layout: one count, then a text per entry for manual and event columns or a
            // Double per entry for the rest.
            values.clear();
            int count = GraphUtils.readInt(dataInputStream);
            for (int i = 0; i < count; i++) {
                if (isManual() || isEventSource()) {
                    String text = GraphUtils.readString(dataInputStream);
                    values.add(text);
                } else {
                    Double value = GraphUtils.readDouble(dataInputStream);
                    values.add(value);
                }
            }
        }

        // Extremes are rebuilt from the loaded entries, but the sum is not, so getAverage keeps
        // using whatever sum held before.
        recalcExtremes();
        // Streams newer than fileVersion, such as the version 2 that writeTo produces, carry a
        // sensor id trailer; an autoId of -1 leaves sensor as it was.
        if (version > fileVersion) {
            LogSettings.log(LogCategory.Reconnect, null,
                    "adding sensor id to column " + getColumnName());
            
            // tack this on AFTER liveValue and old iteration
            int autoId = GraphUtils.readInt(dataInputStream);
            boolean analog = GraphUtils.readBoolean(dataInputStream);
            LogSettings.log(LogCategory.Reconnect, null,
                    "adding sensor id to column " + getColumnName() + " auto id "
                            + autoId + " analog " + analog);
            if (-1 != autoId) {
                sensor = new SensorId(autoId, analog);
            }
        }
    }
    
    // **** readMethod
    public synchronized void writeTo(DataOutputStream dataOutputStream) throws IOException {
        // version 2 carries the sensor id after the values
        GraphUtils.write(dataOutputStream, 2L);
        // Only the valid size is written, so trailing nulls and empty text are not saved. Manual
        // and event entries go out as text, Doubles through String.valueOf so 2.0 becomes "2.0",
        // and nulls as "". Other columns write Doubles with nulls as NaN. The sensor trailer is
        // written every time, with -1 and false when there is no sensor.
        GraphUtils.write(dataOutputStream, uniqueId);
        GraphUtils.write(dataOutputStream, dataSetId);
        GraphUtils.write(dataOutputStream, groupId);
        GraphUtils.write(dataOutputStream, position);
        GraphUtils.write(dataOutputStream, columnName);
        GraphUtils.write(dataOutputStream, units);
        GraphUtils.write(dataOutputStream, format);
        GraphUtils.write(dataOutputStream, liveValue);
        GraphUtils.write(dataOutputStream, creationTime);
        GraphUtils.write(dataOutputStream, valuesTimestamp);
        GraphUtils.write(dataOutputStream, valuesCount);
        GraphUtils.write(dataOutputStream, blocked);
        GraphUtils.write(dataOutputStream, sourceType.toString());
        GraphUtils.write(dataOutputStream, viewId);
        GraphUtils.write(dataOutputStream, lastUpdateTime);
        GraphUtils.write(dataOutputStream, indexPair[0]);
        GraphUtils.write(dataOutputStream, indexPair[1]);
        GraphUtils.write(dataOutputStream, getValidSize());
        
        for (int i = 0; i < getValidSize(); i++) {
            Object value = values.get(i);
            if (value != null) {
                if (isManual() || isEventSource()) {
                    if (value instanceof String) {
                        String text = (String) value;
                        GraphUtils.write(dataOutputStream, text);
                    } else if (value instanceof Double) {
                        GraphUtils.write(dataOutputStream, String.valueOf(value));
                    }
                } else {
                    // A String entry in a non-manual column is written as NaN, like a gap.
                    Double number = value instanceof Double ? (Double) value : Double.NaN;
                    GraphUtils.write(dataOutputStream, number);
                }
            } else {
                if (isManual() || isEventSource()) {
                    GraphUtils.write(dataOutputStream, "");
                } else {
                    GraphUtils.write(dataOutputStream, Double.NaN);
                }
            }
        }
        // tack this on AFTER liveValue and old iteration
        if (sensor != null) {
            LogSettings.log(LogCategory.Reconnect, null,
                    "writing column to file " + columnName + " position " + position
                            + " sId " + sensor);
            GraphUtils.write(dataOutputStream, sensor.autoId);
            GraphUtils.write(dataOutputStream, sensor.analog);
        } else {
            LogSettings.log(LogCategory.Reconnect, null,
                    "writing column to file " + columnName + " position " + position
                            + " sId  NULL");
            GraphUtils.write(dataOutputStream, -1);
            GraphUtils.write(dataOutputStream, false);
        }
    }

    // **** write method
    public synchronized void setLiveValue(Double value) {
        liveValue = value;
    }

    // **** write method
    public void setMinIndex(Integer value) {
        minIndex = value;
    }

    // **** write method
    public synchronized void setCreationTime(Long value) {
        creationTime = value.longValue();
    }

    // **** write method
    public synchronized void setColumnName(String name) {
        columnName = name;
    }
    
    // **** write method
    public synchronized void setValues(ArrayList values) {
        // Keeps the caller's list itself, not a copy; extremes, sum and valuesCount stay as they
        // were.
        this.values = values;
    }

    /**
     * Appends every value, first subtracting secondsFudge when one is given, and updates max, min,
     * their indices, sum and valuesCount per value; the offset is narrowed to float first.
     * Example: values 3.0 and 4.5 with offset 1.0 store 2.0 and 3.5. Null or empty input adds
     * nothing.
     */
    public void addValues(double[] vals, Double secondsFudge) {
        if (secondsFudge != null) {
            float seconds = secondsFudge.floatValue();            
            if (vals != null && vals.length > 0) {
                for (int rxi = 0; rxi < vals.length; rxi++) {                
                    Double value = vals[rxi] - seconds;
                    values.add(value);
                    if (getMaxValue() == null || (vals[rxi] - seconds) > getMaxValue()) {
                        setMaxValue(vals[rxi] - seconds);
                        setMaxIndex(values.size() - 1);
                    }
                    if (getMinValue() == null || (vals[rxi] - seconds) < getMinValue()) {
                        setMinValue((vals[rxi] - seconds));
                        setMinIndex(values.size() - 1);
                    }
                    sum += (vals[rxi] - seconds);
                    valuesCount++;
                } 
            }
        } else {
            if (vals != null && vals.length > 0) {
                for (int rxi = 0; rxi < vals.length; rxi++) {                
                    values.add(vals[rxi]);
                    if (getMaxValue() == null || (vals[rxi] > (getMaxValue()))) {
                        setMaxValue(vals[rxi]);
                        setMaxIndex(values.size() - 1);
                    }
                    if (getMinValue() == null || (vals[rxi]) < getMinValue()) {
                        setMinValue((vals[rxi]));
                        setMinIndex(values.size() - 1);
                    }
                    sum += (vals[rxi]);
                    valuesCount++;
                } 
            }            
        }
    }

    // **** write method
    public synchronized boolean applySpec(DataColumn newVersion) {
        // Copies the spec's descriptive fields and reports whether any differed. A new values
        // timestamp alone counts as a change only when the old or new value count is non-zero, so
        // both counts zero with a new timestamp returns false. liveValue, sourceType, viewId and
        // sensor are not touched.
        boolean valuesChanged = false;

        if (!TextUtils.equals(uniqueId, newVersion.id)) {
            uniqueId = newVersion.id;
            valuesChanged = true;
        }
        if (!TextUtils.equals(format, newVersion.formatStr)) {
            format = newVersion.formatStr;
            valuesChanged = true;
        }
        if (!TextUtils.equals(groupId, newVersion.groupID)) {
            groupId = newVersion.groupID;
            valuesChanged = true;
        }
        if (!TextUtils.equals(columnName, newVersion.name)) {
            columnName = newVersion.name;
            valuesChanged = true;
        }
        if (position != newVersion.position) {
            position = newVersion.position;
            valuesChanged = true;
        }
        if (!TextUtils.equals(dataSetId, newVersion.setID)) {
            dataSetId = newVersion.setID;
            valuesChanged = true;
        }
        if (!TextUtils.equals(units, newVersion.units)) {
            units = newVersion.units;
            valuesChanged = true;
        }
        
        
        if (valuesTimestamp != newVersion.valuesTimeStamp) {
            valuesTimestamp = newVersion.valuesTimeStamp;
            if (0 != valuesCount || 0 != newVersion.valueCount) {
                valuesChanged = true;
            }
        }
        
        if (valuesCount != newVersion.valueCount) {
            valuesCount = newVersion.valueCount;
            valuesChanged = true;
        }
        
        if (blocked != newVersion.photogate) {
            blocked = newVersion.photogate;
            valuesChanged = true;
        }
        return valuesChanged;
    }

    public synchronized String getDataSetId() {
        return dataSetId;
    }


    /**
     * Numbers, whether stored as Doubles or parsed from text, are shown through the name
     * GraphUtils.parseValue leaves in the NamedValue; text that does not parse is shown as stored.
     * Null entries, unknown types and Doubles that do not parse give "".
     */
    public String displayValueAt(Context context, int i) {
        String displayValue = null;
        Object valueAt = values.get(i);
        if (valueAt != null) {
            if (valueAt instanceof Double) {
                String string = String.valueOf(valueAt);
                NamedValue nv = new NamedValue(string, null);
                GraphUtils.parseValue(nv);
                if (nv.value != null) {
                    displayValue = nv.name;
                }
            } else if (valueAt instanceof String) {
                
                String stringVal = (String) valueAt;
                NamedValue nv = new NamedValue(stringVal, null);
                GraphUtils.parseValue(nv);
                if (nv.value != null) {
                    displayValue = nv.name;
                } else {
                    if (valueAt != null) {
                        displayValue = (String)valueAt;
                    }
                }
            } else {
                Log.w("datacolumn", getColumnName() + " row " + i
                        + " has unknown java type "
                        + valueAt.getClass().getCanonicalName());
            }
        }
        if (displayValue == null) {
            displayValue = "";
        }
        return displayValue;
    }
    
    /**
     * Appends a space and the units to formatValue's text when units are set. Example: format
     * "%.2f", value 1.234 and units "m" give "1.23 m" on a numeric, unblocked column.
     */
    public synchronized String formatWithUnits(Context context, Double val) {
        StringBuilder string = new StringBuilder();
        String units = TextUtils.isEmpty(getUnits()) ? "" : " " + getUnits();
        string.append(formatValue(context, val)).append(units);
        return string.toString();
    }

    // **** write method
    public synchronized void removeValueAt(int i) {
        // Out-of-range indices are ignored; a removal shifts later rows up and neither rescans the
        // extremes nor changes the sum.
        if (i < values.size()) {
            values.remove(i);
        } 
    }    
    
    // **** write method
    public synchronized void setIndices(int startIndex, int endIndex) {
        // Fills both colour slots that writeTo saves; setColors forwards here.
        indexPair[0] = startIndex;
        indexPair[1] = endIndex;
    }
    
    
    
    // **** write method
    public void setMaxValue(Double value) {
        // Logs each change under the Regression category before storing it; callers set maxIndex
        // separately.
        LogSettings.log(LogCategory.Regression, null, "setting max value to " 
                + value + " in setter for " + getDisplayName());
        maxValue = value;
    }
    

    // **** write method
    public void setMaxIndex(Integer value) {
        this.maxIndex = value;
    }    


    // **** write method
    public synchronized void setValuesTimestamp(Long value) {
        valuesTimestamp = value;
    }

    // **** write method
    public synchronized void setUnits(String std) {
        units = std;
        
    }
    
    // **** read method
    public synchronized String getGroupId() {
        return groupId;
    }

    // **** write method
    public synchronized void clearValueAt(int index) {
        // Sets the entry to null without shifting, so the size and later row numbers stay; a
        // trailing null is then left out by getValidSize.
        if (index < values.size()) {
            values.set(index, null);
        }
    }
    
    // **** write method
    public void setMinValue(Double value) {
        minValue = value;
    }


    // **** write method
    public void truncateAfter(Integer i) {
        // Keeps rows 0 to i and removes the rest through a list iterator. It rescans only when a
        // removed entry is at or above the current max, so those entries must be Doubles and max
        // must be set. Example: [1, 5, 2, 7] with max 7 and i 1 drops 2 and 7, rescans and gives
        // max 5 at index 1. When i is the last index or beyond, nothing changes.
        if (values.size() > i.intValue()+1) {
            boolean recalc = false;
            for (int k = i.intValue() + 1; k < values.size(); k++) {
                if (((Double) values.get(k)) >= getMaxValue()) {
                    recalc = true;
                    break;
                }
            }

            LogSettings.log(LogCategory.Duration, null,
                    "removing all points after index " + i + " for " + getColumnName()
                            + " starting at value " + values.get(i.intValue()));
            ListIterator onwards = values.listIterator(i + 1);
            while (onwards.hasNext()) {
                onwards.next();
                onwards.remove();
            }
            if (recalc) {
                recalcExtremes();
            }
        }
    }

    // **** read method
    public synchronized void logDetails(String tag) {
        // Writes two debug lines: identity and formatting fields first, then size and count
        // details.
        if (sourceType == null) {
            Log.wtf(tag, "sourceType null!!");
        }
        Log.d(tag, "  column: " + columnName + " id: " + uniqueId 
                + " dataSetId " + dataSetId +  " groupId " + groupId + " position " + position 
                + " units " + units + " format "+ format 
                + " liveValue " + liveValue + " sourceType " + sourceType.toString());
        
        Log.d(tag, "     values.size " + values.size()
                + " valuesTimeStamp " + valuesTimestamp 
                + " valuesCount " + valuesCount + " viewId " + viewId);        
    }
    
    /**
     * Delegates to compareColumns, so another must be a DataColumn2 or the cast throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareColumns((DataColumn2) another); 
    }

    
    // **** read method
    public synchronized int getPosition() {
        return position;
    }

    // empty strings, "null" and NaN are returned as null
    public synchronized Object getValueAt(int i) {
        // Indices outside the list give null; entries of other types come back unchanged.
        Object returnMe;
        if (i < values.size() && -1 < i) {
            returnMe = values.get(i);
            if (returnMe instanceof String) {
                if (((String) returnMe).isEmpty() || 
                        TextUtils.equals((String) returnMe, "null")) {
                    returnMe = null;
                }
            } else if (returnMe instanceof Double) {
                if (((Double) returnMe).isNaN()) {
                    returnMe = null;
                }
            }
        } else {
            returnMe = null;
        }
        return returnMe;
    }

    // **** write method
    public synchronized void addValue(Double valueOf) {
        // A null argument is ignored. Appends and updates sum, max and min with their indices;
        // valuesCount is not changed.
        if (valueOf != null) {
            double value = valueOf.doubleValue();
            values.add(Double.valueOf(value));
            sum += value;
            if (maxValue == null || value > maxValue) {
                maxValue = value;
                maxIndex = values.size() - 1;
            }
            if (minValue == null || value < minValue) {
                minValue = value;
                minIndex = values.size() - 1;
            }
        }
    }
    
    /**
     * An empty manual or event column gives 1.0 for any index and any other empty column gives
     * null; otherwise i must be inside the list. Doubles come back as stored, empty text as null
     * and numeric text as its parsed value. Example: "abc" in row 4 gives 5.0.
     */
    public synchronized Double getNumericValueAt(int i) {
        Double returnMe = null;
        if (values.size() == 0 && (isManual() || isEventSource())) {
            returnMe = 1D;
        } else if (values.size() != 0) {
            Object valueAt = values.get(i);
            if (valueAt != null) {
                if (valueAt instanceof Double) {
                    returnMe = (Double) valueAt;
                } else if (valueAt instanceof String) {

                    String stringVal = (String) values.get(i);
                    try {
                        if (!TextUtils.isEmpty(stringVal)) {
                            String text = (String) values.get(i);

                            NamedValue nv = new NamedValue(text, null);
                            GraphUtils.parseValue(nv);                                
                            
                            // non-numeric text maps to its row number
                            if (nv.value != null) {
                                returnMe = nv.value;
                            } else {
                                returnMe = Double.valueOf(i + 1.0D);
                            }
                        } else {
                            returnMe = null;
                        }
                    } catch (NumberFormatException nfe) {
                        returnMe = i + 1.0;
                    }
                } else {
                    Log.w("datacolumn", getColumnName() + " row " + i
                            + " has unknown java type "
                            + valueAt.getClass().getCanonicalName());
                }
            }
        }
        return returnMe;
    }

    public synchronized String getColumnName() {
        return columnName;
    }

    /**
     * Equality rests on uniqueId alone, and two columns whose ids are both null are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean returnMe = false;
        if (obj instanceof DataColumn2) {
            returnMe = TextUtils.equals(((DataColumn2) obj).getUniqueId(), getUniqueId());
        }
        return returnMe;
    }

    // **** read method
    public synchronized String getUnits() {
        return units;
    }

    // **** read method
    public synchronized String getFormat() {
        return format;
    }

    // **** read method
    public synchronized Double getLiveValue() {
        return liveValue;
    }

    // **** read method
    public synchronized long getCreationTime() {
        return creationTime;
    }

    // **** read method
    public synchronized long getValuesTimestamp() {
        return valuesTimestamp;
    }


    // **** read method
    public synchronized String getViewId() {
        return viewId;
    }

    // **** read method
    public synchronized boolean isConnectedScience() {
        return SensorType.CONNECTED_SCIENCE == sourceType;
    }

    // **** read method
    public synchronized boolean isManual() {
        return SensorType.MANUAL == sourceType;
    }

    /**
     * Manual and event columns hold the typed text; all others hold numbers.
     */
    public synchronized boolean isNumeric() {
        return !(isManual() || isEventSource());
    }

    /**
     * True when the column's data set has an event column, so its rows are events, not times.
     */
    public synchronized boolean hasEventBase() {
        DataSet dataSet = DataWorld.findDataSet(dataSetId);
        return dataSet != null && dataSet.findEventColumn() != null;
    }

    // **** write method
    public synchronized void setColors(int color, int secondaryColor) {
        setIndices(color, secondaryColor);
    }

    // **** read method
    public synchronized int getColor() {
        // The colour is the first slot of the pair setColors writes.
        return getFirstIndex();
    }

    public synchronized boolean isBuiltIn() {
    	return SensorType.BUILT_IN_SENSORS == sourceType;
	}
    
    public synchronized boolean isPrediction() {
        return isPredictionX() || isPredictionY();
    }
    
    public synchronized boolean isPredictionX() {
        return SensorType.PREDICTION_X == sourceType;
    }
    
    public synchronized boolean isPredictionY() {
        return SensorType.PREDICTION_Y == sourceType;
    }

    /**
     * An accepted prediction keeps its points as a user-entered (manual) column.
     */
    public synchronized void makePermanent() {
        if (isPrediction()) {
            sourceType = SensorType.MANUAL;
        }
    }

    // **** read method
    public synchronized int getFirstIndex() {
        return indexPair[0];
    }

    
    // **** read method
    public synchronized int[] getIndices() {
        // Returns the column's own array, so a write through it changes what writeTo saves.
        return indexPair;
    }

    /**
     * Prediction columns are storable only while the DataWorld log category is enabled; every
     * other column always is.
     */
    public boolean isStorable() {
        return !isPrediction() || LogSettings.isEnabled(LogCategory.DataWorld);
    }
    
    // **** read method
    public synchronized String getDisplayName() {
        // With ShowObjectIds logging on, the label adds id and position, e.g. "Time [c1][0]";
        // otherwise it is just the column name.
        String label;
        if (LogSettings.isEnabled(LogCategory.ShowObjectIds)) {
            label = columnName + " [" + uniqueId + "][" + position + "]";
        } else {
            label = columnName;
        }
        return label;
    }

    // **** read method
    public synchronized String getFullLabel() {
        // Display name plus the bracketed units, e.g. "Time (s)", or the name alone when units are
        // empty.
        StringBuilder str = new StringBuilder();
        str.append(getDisplayName());
        String units = getUnitsSuffix();
        if (!TextUtils.isEmpty(units)) {
            str.append(" ").append(units);
        }
        return str.toString();
    }

    // **** read method
    public synchronized String getShortLabel() {
        // Same as getFullLabel but built from the four-character short name, e.g. "Temp (C)".
        StringBuilder str = new StringBuilder();
        str.append(getShortName());
        String units = getUnitsSuffix();
        if (!TextUtils.isEmpty(units)) {
            str.append(" ").append(units);
        }
        return str.toString();
    }

    // **** read method
    public synchronized String getShortName() {
        // First four characters of the name, e.g. "Temperature" gives "Temp"; shorter names come
        // back whole and a null name gives "".
        return (columnName != null ? columnName.substring(0,
                Math.min(columnName.length(), 4)) : "");
    }
    
    // **** read method
    public synchronized String getUnitsSuffix() {
        // Units wrapped in parentheses, e.g. "(m)", or "" when units are null or empty.
        StringBuilder str = new StringBuilder();
        String units = this.units;
        if (!TextUtils.isEmpty(units)) {
            str.append("(").append(units).append(")");
        }
        return str.toString();
    }
    
    
    // **** write method
    public synchronized void clear() {
        // Resets the entries, sum and extremes; valuesCount, liveValue and the descriptive fields
        // are kept.
        values.clear();
        sum = 0D;
        minValue = null;
        maxValue = null;
        maxIndex = null;
        minIndex = null;
    }


}
