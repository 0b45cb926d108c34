/*
 * Static helpers that count sensor channels and their units, turn raw input voltages into
 * calibrated values, choose a printf-style display format, and fill SensorColumn objects from the
 * attributes of the XML tag a pull parser is positioned on. Channel maps go through the counting
 * and configuration checks, each resolving names or units through SensorColumn2 fields or
 * SensorMapLoader lookups. Calibration coefficients stored by parseCalibrationCoefficients are
 * read back by the getters that calibrateReading and getDisplayFormat use. The synchronized
 * calibration methods share one class-level lock, so they run one at a time across threads.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorId;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;

public class SensorCalibrations {

    /**
     * Counts the distinct unit strings among channels on built-in ports (id below 5), treating a
     * null or empty description as "unitless". For example, ids 0, 1, 2 and 6 with descriptions
     * "V", "", "V" and "A" skip id 6 and yield the keys "V" and "unitless", so the result is 2.
     * The map must hold Integer keys mapped to SensorColumn2 values, or the casts throw
     * ClassCastException.
     */
    public static int countDistinctUnits(Map map, Context context) {
        Map unitCounts = new LinkedHashMap();
        Iterator iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            Integer i = (Integer)iterator.next();
            SensorColumn2 channel = (SensorColumn2)map.get(i);
            if (isBuiltInPort(channel.id)) {
                String units = channel.probeType.sensorInfo.description;
                if (TextUtils.isEmpty(units)) {
                    units = "unitless";
                }

                if (unitCounts.containsKey(units)) {
                    unitCounts.put(units, (Integer)unitCounts.get(units) + 1);
                } else {
                    unitCounts.put(units, 1);
                }
            }
        }

        return unitCounts.size();
    }

    /**
     * With trueDevices set, returns how many channels sit on built-in ports, so ids 0, 3 and 7
     * give 2; otherwise it returns the size of the whole map, which is 3 for the same map.
     */
    public static int countActiveSensors(Map map, boolean trueDevices) {
        int count = 0;
        int result = 0;
        if (trueDevices) {
            Iterator iterator = map.keySet().iterator();

            while(iterator.hasNext()) {
                Integer i = (Integer)iterator.next();
                SensorColumn2 channel = (SensorColumn2)map.get(i);
                if (isBuiltInPort(channel.id)) {
                    ++count;
                }
            }
            result = count;
        } else {
            result = map.size();
        }

        return result;
    }

    /**
     * Returns null for a null column instead of throwing.
     */
    public static synchronized SensorInfo getPrimaryColumn(SensorColumn sensorColumn) {
        SensorInfo sensorInfo = null;
        if(sensorColumn != null) {
            sensorInfo = sensorColumn.sensorInfo;
        }
        return sensorInfo;
    }

    /**
     * Turns a 0–5 V input into a calibrated value chosen by the sensor's curve type, then
     * subtracts the zero offset read from source. source must be non-null, because readZeroOffset
     * calls its getValue directly.
     */
    public static synchronized double calibrateReading(BtaSensor sensor, DataSource source, double v_reading) {
        final double KELVIN_OFFSET = 273.15;

        double v_output;
        // Exactly 0.0 and 5.0 are kept out of the thermistor formula: at 5.0 the resistance
        // divides by zero, and at 0.0 the resistance is 0, whose logarithm is negative infinity.
        // Those two inputs then fall into the else branch, and because the curve is not linear
        // they come back unchanged.
        if (sensor != null && (0.0 != v_reading) && (5.0 != v_reading) && sensor.calibration.curveType.equals(CurveType.thermistor)) {
            // Steinhart-Hart thermistor model with a 15k reference resistor
            double R = 15000 * (v_reading) / (5.0 - (v_reading));

            // The Steinhart–Hart coefficients A, B and C come from calibration slots 0, 1 and 2.
            // For a 2.5 V input the divider gives R = 15000 × 2.5 / 2.5 = 15000 ohms before these
            // coefficients are applied.
            final double K0 = getThermistorA(sensor);
            final double K1 = getThermistorB(sensor);
            final double K3 = getThermistorC(sensor);

            final double TK = 1 / (K0 + K1 * Math.log(R) +
                    K3 * Math.pow(Math.log(R), 3));
            // The model yields kelvin, so subtracting 273.15 returns Celsius.
            final double TC = TK - KELVIN_OFFSET;
            v_output= TC;
        } else {
            // A linear or undefined curve uses y = slope × v + intercept. With slope 2, intercept
            // 1 and v = 3, y is 7. Any other curve type, or a null sensor, passes the input
            // through unchanged.
            if(sensor != null && (sensor.calibration.curveType.equals(CurveType.linear) || sensor.calibration.curveType.equals(CurveType.TypeUndefined))){
                final double slope =  getSlope(sensor);
                final double intercept = getIntercept(sensor);
                double y = slope * v_reading + intercept;
                LogSettings.log(LogCategory.BtaSensor, null, "slope " + slope + " intercept " + intercept + " millivolts " + v_reading + " y=mx+b " + y);
                v_output = y;
            } else {
                v_output = v_reading;
            }
        }
        // A null value from the source means no offset. A non-null value is narrowed to float
        // before being subtracted.
        double m_zeroOffset = 0.0;
        if (readZeroOffset(source)!=null) {
            m_zeroOffset = readZeroOffset(source).floatValue();
        }
        return v_output - m_zeroOffset;

    }

    /**
     * The thermistor and linear getters share slots: this A coefficient is read from the same slot
     * 0 as getIntercept, and B from the same slot 1 as getSlope. Every getter narrows the stored
     * value to float precision and returns null for a null sensor.
     */
    public static synchronized Double getThermistorA(BtaSensor sensor) {//Thermistor
        return (sensor!=null? Double.valueOf(sensor.calibration.getValue(0).floatValue()):null);
    }

    public static synchronized Double getThermistorB(BtaSensor sensor) {//Thermistor
        return (sensor!=null?Double.valueOf(sensor.calibration.getValue(1).floatValue()):null);
    }

    public static synchronized Double getThermistorC(BtaSensor sensor) {//Thermistor
        return (sensor!=null?Double.valueOf(sensor.calibration.getValue(2).floatValue()):null);
    }

    public static synchronized Double readZeroOffset(DataSource source) {
        return source.getValue();
    }

    public static synchronized Double getSlope(BtaSensor sensor) {
        return (sensor!=null? Double.valueOf(sensor.calibration.getValue(1).floatValue()): null);
    }

    public static synchronized Double getIntercept(BtaSensor sensor) {
        return (sensor!=null?Double.valueOf(sensor.calibration.getValue(0).floatValue()):null);
    }

    /**
     * Calibrates both ends of the 0–5 V input range, splits the span into 4096 steps and shows
     * just enough decimals to resolve one step. The zero offset is subtracted from both ends, so
     * it cancels out of the span.
     */
    public static synchronized String getDisplayFormat(BtaSensor sensor, DataSource source) {
        double calibratedValueOfZeroInput = calibrateReading(sensor, source, 0.0);
        double calibratedValueOfMaxInput = calibrateReading(sensor, source, 5.0);
        double calibratedRangePerQuanta = Math.abs(calibratedValueOfMaxInput - calibratedValueOfZeroInput) / 4096.0;
        int decimalsToShow;
        // For a step inside (0, 1) the decimals are ceil(|log10(step)|). A linear sensor with
        // slope 10 and intercept 0 spans 50, so the step is about 0.0122, log10 gives about −1.91,
        // and the result is "%.2f". A thermistor sensor bypasses its formula at 0 and 5, so its
        // span is 5 and the step of about 0.00122 gives "%.3f". A step of zero or at least 1 gives
        // "%.0f".
        if ((0.0 < calibratedRangePerQuanta) && (1.0 > calibratedRangePerQuanta)) {
            decimalsToShow = (int) Math.ceil(Math.abs(Math.log10(calibratedRangePerQuanta)));
        } else {
            decimalsToShow = 0;
        }
        String result = "%." + String.valueOf(decimalsToShow) + "f";
        return result;
    }

    /**
     * Like countDistinctUnits, but it keeps only channels flagged enabled, whatever their port,
     * and returns the per-unit tallies. The LinkedHashMap keeps the units in the order they were
     * first seen.
     */
    public static Map countEnabledSensorUnits(Map map) {
        Map unitMap = new LinkedHashMap();
        Iterator iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            Integer key = (Integer)iterator.next();
            SensorColumn2 channel = (SensorColumn2)map.get(key);
            if (channel.enabled) {
                String units = channel.probeType.sensorInfo.description;
                if (TextUtils.isEmpty(units)) {
                    units = "unitless";
                }

                if (unitMap.containsKey(units)) {
                    unitMap.put(units, (Integer)unitMap.get(units) + 1);
                } else {
                    unitMap.put(units, 1);
                }
            }
        }

        return unitMap;
    }

    /**
     * Tallies units for SensorId values by resolving each through SensorMapLoader.getSensorInfo
     * with the id's auto-id and analog flag. Ids that resolve to null are skipped, not counted as
     * "unitless".
     */
    public static Map countUnitsOfSensors(Map map, boolean unitless) {
        Map unitMap = new LinkedHashMap();
        Iterator iterator = map.values().iterator();

        while(iterator.hasNext()) {
            SensorId sensorId = (SensorId)iterator.next();
            SensorColumn sensorColumn = SensorMapLoader.getSensorInfo(sensorId.autoId, false, sensorId.analog);
            if (sensorColumn != null) {
                String units = sensorColumn.sensorInfo.description;
                if (TextUtils.isEmpty(units)) {
                    units = "unitless";
                }
                if (unitMap.containsKey(units)) {
                    unitMap.put(units, (Integer) unitMap.get(units) + 1);
                } else {
                    unitMap.put(units, 1);
                }
            }
        }

        return unitMap;
    }

    /**
     * Copies each attribute of the current tag onto the column. Integer.valueOf, Float.valueOf and
     * the enum valueOf calls throw on malformed or unknown values, which aborts the remaining
     * attributes.
     */
    public static void parseSensorAttributes(SensorColumn sensorColumn, XmlPullParser parser) {
        String var_family = null;
        String var_name = null;

        for(int i = 0; i < parser.getAttributeCount(); ++i) {
            String var_key = parser.getAttributeName(i);
            String var_value = parser.getAttributeValue(i);
            if (TextUtils.equals("id", var_key)) {
                sensorColumn.name = var_value;
            } else if (TextUtils.equals("_name", var_key)) {
                var_name = var_value;
            } else if (TextUtils.equals("auto-id", var_key)) {
                sensorColumn.channelId = Integer.valueOf(var_value);
            } else if (TextUtils.equals("meter", var_key)) {
                sensorColumn.type = SignalType.valueOf(var_value);
            } else if (TextUtils.equals("typical-delta", var_key) && !TextUtils.isEmpty(var_value)) {
                sensorColumn.gain = Float.valueOf(var_value);
            } else if (TextUtils.equals("typical-duration", var_key)) {
                // typical-duration, minimum-delta and oversample are recognised but ignored, so
                // they do not reach the unknown-attribute log.
                ;
            } else if (TextUtils.equals("minimum-delta", var_key)) {
                ;
            } else if (TextUtils.equals("type", var_key)) {
                sensorColumn.channelType = ChannelType.valueOf(var_value);
            } else if (TextUtils.equals("oversample", var_key)) {
                ;
            } else if (TextUtils.equals("_family", var_key)) {
                var_family = var_value;

                // Family display names containing spaces or punctuation are mapped to their
                // constants explicitly. Any other family must be spelled exactly like a SensorType
                // constant, or valueOf throws IllegalArgumentException.
                if(TextUtils.equals("Dissolved Oxygen",var_value)) {
                    sensorColumn.units = SensorType.DissolvedOxygen;
                } else if(TextUtils.equals("pH/mV/ORP Amplifiers",var_value)) {
                    sensorColumn.units = SensorType.ElectrodeAmplifier;
                } else if(TextUtils.equals("Sound Level",var_value)) {
                    sensorColumn.units = SensorType.SoundLevel;
                } else if(TextUtils.equals("Ammonium ISE",var_value)) {
                    sensorColumn.units = SensorType.AmmoniumIse;
                } else if(TextUtils.equals("Potassium ISE",var_value)) {
                    sensorColumn.units = SensorType.PotassiumIse;
                } else if(TextUtils.equals("Calcium ISE",var_value)) {
                    sensorColumn.units = SensorType.CalciumIse;
                } else if(TextUtils.equals("Chloride ISE",var_value)) {
                    sensorColumn.units = SensorType.ChlorideIse;
                } else if(TextUtils.equals("Nitrate ISE",var_value)) {
                    sensorColumn.units = SensorType.NitrateIse;
                } else if(TextUtils.equals("Blood Pressure",var_value)) {
                    sensorColumn.units = SensorType.BloodPressure;
                } else if(TextUtils.equals("Charge Sensor",var_value)) {
                    sensorColumn.units = SensorType.ChargeSensor;
                } else if(TextUtils.equals("CO2 Gas",var_value)) {
                    sensorColumn.units = SensorType.CO2Gas;
                } else if(TextUtils.equals("Flow Rate",var_value)) {
                    sensorColumn.units = SensorType.FlowRate;
                } else if(TextUtils.equals("Force Plate",var_value)) {
                    sensorColumn.units = SensorType.ForcePlate;
                } else if(TextUtils.equals("Hand Dynamometer",var_value)) {
                    sensorColumn.units = SensorType.HandDynamometer;
                } else if(TextUtils.equals("Heart Rate",var_value)) {
                    sensorColumn.units = SensorType.HeartRate;
                } else if(TextUtils.equals("Instrumentation Amplifier",var_value)) {
                    sensorColumn.units = SensorType.InstrumentationAmplifier;
                } else if(TextUtils.equals("Magnetic Field",var_value)) {
                    sensorColumn.units = SensorType.MagneticField;
                } else if(TextUtils.equals("Oxygen Gas",var_value)) {
                    sensorColumn.units = SensorType.OxygenGas;
                } else if(TextUtils.equals("Relative Humidity",var_value)) {
                    sensorColumn.units = SensorType.RelativeHumidity;
                } else if(TextUtils.equals("Rotary Motion",var_value)) {
                    sensorColumn.units = SensorType.RotaryMotion;
                } else if(TextUtils.equals("Linear Position Sensor",var_value)) {
                    sensorColumn.units = SensorType.LinearPositionSensor;
                } else if(TextUtils.equals("Soil Moisture Sensor",var_value)) {
                    sensorColumn.units = SensorType.SoilMoistureSensor;
                } else if(TextUtils.equals("UVA Sensor",var_value)) {
                    sensorColumn.units = SensorType.UVASensor;
                } else if(TextUtils.equals("UVB Sensor",var_value)) {
                    sensorColumn.units = SensorType.UVBSensor;
                } else if(TextUtils.equals("Projectile Launcher",var_value)) {
                    sensorColumn.units = SensorType.ProjectileLauncher;
                } else if(TextUtils.equals("Drop Counter",var_value)) {
                    sensorColumn.units = SensorType.DropCounter;
                } else if(TextUtils.equals("Mini Gas Chromatograph",var_value)) {
                    sensorColumn.units = SensorType.MiniGC;
                } else if(TextUtils.equals("Dissolved CO2",var_value)) {
                    sensorColumn.units = SensorType.DissolvedCO2;
                } else if(TextUtils.equals("Motion Encoder Cart",var_value)) {
                    sensorColumn.units = SensorType.EncoderCart;
                } else if(TextUtils.equals("PAR Sensor",var_value)) {
                    sensorColumn.units = SensorType.PARSensor;
                } else if(TextUtils.equals("VSMT Displacement",var_value)) {
                    sensorColumn.units = SensorType.VSMTDisplacement;
                } else {
                    sensorColumn.units = SensorType.valueOf(var_value);
                }
            } else {
                LogSettings.log(LogCategory.SensorMap, null, "encountered unknown Sensor attribute "+var_key+" with value "+var_value);
            }
        }

        // Only for a sensor SensorMapLoader does not already know (checked as a BtaSensor or not)
        // are the raw name and family logged as string-resource lines keyed by the column's built
        // names. The literal text "null" is skipped.
        if (!SensorMapLoader.hasSensor(sensorColumn.channelId,(sensorColumn instanceof BtaSensor)?true:false)) {

            if (var_name != null && !var_name.equals("null")){
                LogSettings.log(LogCategory.SensorMap, null, "<string name=\"" + sensorColumn.buildSensorName() + "\">" + var_name + "</string>");
            }
            if (var_family != null && !var_family.equals("null")){
                LogSettings.log(LogCategory.SensorMap, null, "<string name=\"" + sensorColumn.buildFamilyName() + "\">" + var_family + "</string>");
            }
        }

    }

    /**
     * Builds one SensorInfo from the tag and always appends it to the column's values. A null
     * column throws NullPointerException before any attribute is read. With isNew the info becomes
     * the column's sensorInfo immediately; with searchId it becomes the sensorInfo when its id
     * equals the calibration label, and this can replace an earlier choice.
     */
    public static void parseCalibrationAttributes(SensorColumn sensorColumn, XmlPullParser parser, boolean isNew, boolean searchId) {
        SensorInfo info = new SensorInfo(Objects.requireNonNull(sensorColumn));
        int var_count = parser.getAttributeCount();

        if(isNew){
            sensorColumn.sensorInfo = info;
        }

        for(int index = 0; index < var_count; ++index) {
            String var_key = parser.getAttributeName(index);
            String var_value = parser.getAttributeValue(index);
            if (TextUtils.equals("id", var_key)) {
                info.name = var_value;
                if(searchId){
                    // In the shown code the label is set by parseCalibrationCoefficients from its
                    // "id" attribute, so a match needs that call to have run on this column first.
                    if(TextUtils.equals(info.name,sensorColumn.calibration.label)){
                        sensorColumn.sensorInfo = info;
                    }
                }
            } else if (TextUtils.equals("_column-name", var_key)) {
                info.shortName = var_value;

                // As in parseSensorAttributes, the column name is logged as a string-resource line
                // only for sensors not already in the sensor map.
                if (!SensorMapLoader.hasSensor(sensorColumn.channelId,(sensorColumn instanceof BtaSensor)?true:false)) {
                    if (var_value != null && !var_value.equals("null")){
                        LogSettings.log(LogCategory.SensorMap, null, "<string name=\"" + sensorColumn.buildColumnId(info) + "\">" + var_value + "</string>");
                    }
                }

            } else if (TextUtils.equals("internal-units", var_key)) {
                info.id = var_value;
            } else if (TextUtils.equals("units", var_key)) {
                info.description = var_value;
            } else if (TextUtils.equals("min-range", var_key)) {
                info.minValue = Float.valueOf(var_value);
            } else if (TextUtils.equals("max-range", var_key)) {
                info.maxValue = Float.valueOf(var_value);
            } else if (TextUtils.equals("decimal-places", var_key)) {
                info.precision = Integer.valueOf(var_value);
            } else if (TextUtils.equals("slope", var_key)) {
                info.defaultValue = Float.valueOf(var_value);
            } else if (TextUtils.equals("intercept", var_key)) {
                info.scale = Float.valueOf(var_value);
            } else if (TextUtils.equals("type", var_key)) {
                info.connectionType = CurveType.valueOf(var_value);
            } else {
                LogSettings.log(LogCategory.SensorMap, null, "encounter unknown sensor calibration attribute "+var_key+" with value "+var_value);
            }
        }

        // The info is appended even when it was not chosen as the column's sensorInfo.
        sensorColumn.values.add(info);
    }

    /**
     * Any index below 5 counts as built-in, negatives included, so 4 is built-in and 5 is not.
     */
    public static boolean isBuiltInPort(int index) {
        return index < 5;
    }

    /**
     * True only for a column whose channelId is 2 when the index is 5 or higher. A null column
     * gives false.
     */
    public static boolean isExpansionPort(SensorColumn sensorColumn, int index) {
        return sensorColumn != null && sensorColumn.channelId == 2 && !isBuiltInPort(index);
    }

    /**
     * The name must split on ";" into exactly three parts, and its first part must equal the key's
     * first part. That shared part must also pass BluetoothAdapter.checkBluetoothAddress, which
     * accepts only the upper-case colon-separated six-byte form. An empty key splits into no parts
     * and returns false.
     */
    public static boolean matchesBluetoothAddress(String key, String name) {
        String[] keyParts = TextUtils.split(key, ";");
        String[] nameParts = TextUtils.split(name, ";");
        return keyParts.length > 0 && nameParts.length == 3 && keyParts[0].equals(nameParts[0]) && BluetoothAdapter.checkBluetoothAddress(keyParts[0]);
    }

    /**
     * Returns true on the first SensorId whose auto-id is 33 and is analog, and false for an empty
     * map.
     */
    public static boolean hasEnabledCode33Sensor(Map<Integer, SensorId> sMap, Context context, boolean trueDevices) {
        Iterator iterator = sMap.values().iterator();

        while (iterator.hasNext()) {
            SensorId sensorId = (SensorId)iterator.next();
            if (sensorId.autoId == 33 && sensorId.analog) {
                return true;
            }
        }

        return false;
    }

    /**
     * With useAutoIds, true only when every channel's label equals the sensor name for auto-id 2
     * (non-analog lookup), which makes an empty map true. Otherwise true when at least one channel
     * carries that name and at least one other built-in-port channel does not.
     */
    public static boolean isMixedConfiguration(Map map, boolean useAutoIds, Context context) {
        if (useAutoIds) {
            // every channel has to carry the name of auto-id 2
            Iterator iterator = map.values().iterator();
            while (iterator.hasNext()) {
                SensorColumn2 channel = (SensorColumn2)iterator.next();
                if (!TextUtils.equals(channel.probeType.getLabel(context), SensorMapLoader.getSensorName(context, 2, false))) {
                    return false;
                }
            }
            return true;
        }

        boolean hasMatch = false;
        boolean hasBuiltIn = false;
        Iterator iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            Integer key = (Integer)iterator.next();
            SensorColumn2 channel = (SensorColumn2)map.get(key);
            // The else-if means a matching channel on a built-in port counts only as a match,
            // never as the built-in partner.
            if (TextUtils.equals(channel.probeType.getLabel(context), SensorMapLoader.getSensorName(context, 2, false))) {
                hasMatch = true;
            } else if (isBuiltInPort(channel.id)) {
                hasBuiltIn = true;
            }
        }
        return hasMatch && hasBuiltIn;
    }

    /**
     * The same test as isMixedConfiguration, but over SensorId values whose names come from
     * SensorMapLoader. In the second mode the partner must be a non-matching analog sensor instead
     * of a built-in port.
     */
    public static boolean isMixedConfigurationWithSensors(Map map, boolean useAutoIds, Context context, boolean trueDevices) {
        if (useAutoIds) {
            // every sensor has to carry the name of auto-id 2
            Iterator iterator = map.values().iterator();
            while (iterator.hasNext()) {
                SensorId sensorId = (SensorId)iterator.next();
                if (!TextUtils.equals(SensorMapLoader.getSensorName(context, sensorId.autoId, sensorId.analog), SensorMapLoader.getSensorName(context, 2, false))) {
                    return false;
                }
            }
            return true;
        }

        boolean hasMatch = false;
        boolean hasAnalog = false;
        Iterator iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            Integer key = (Integer)iterator.next();
            SensorId sensorId = (SensorId)map.get(key);
            if (TextUtils.equals(SensorMapLoader.getSensorName(context, sensorId.autoId, sensorId.analog), SensorMapLoader.getSensorName(context, 2, false))) {
                hasMatch = true;
            } else if (sensorId.analog) {
                hasAnalog = true;
            }
        }

        return hasMatch && hasAnalog;
    }

    /**
     * Fills the column's calibration from the tag: id becomes the label, type the curve, io-type
     * the source, and zero is true only for the exact text "yes".
     */
    public static void parseCalibrationCoefficients(SensorColumn sensor,XmlPullParser parser) {
        int var_count = parser.getAttributeCount();
        int var_kid = 0;

        for(int i = 0; i < var_count; ++i) {
            String var_key = parser.getAttributeName(i);
            String var_value = parser.getAttributeValue(i);
            String k = "K";
            if (TextUtils.equals("id", var_key)) {
                sensor.calibration.label = var_value;
            } else if (TextUtils.equals("type", var_key)) {
                sensor.calibration.curveType = CurveType.valueOf(var_value);
            } else if (TextUtils.equals("zero", var_key)) {
                sensor.calibration.zero = TextUtils.equals("yes", var_value);
            } else if (TextUtils.equals("io-type", var_key)) {
                sensor.calibration.source = ChannelType2.valueOf(var_value);
            } else if(k.equals(var_key.substring(0, 1))){
                sensor.calibration.defaultValues.put(var_kid++, Float.valueOf(var_value));
            } else {
                LogSettings.log(LogCategory.SensorMap, null, "encountered unknown sensor calibration attribute "+var_key+" with value "+var_value);
            }
        }
    }

    /**
     * Compares the exact names "30VP" and "VP". The column's name must be non-null, or equals
     * throws NullPointerException.
     */
    public static boolean isVoltageProbe(SensorColumn sensorColumn) {
        return sensorColumn.name.equals("30VP") || sensorColumn.name.equals("VP");
    }

    /**
     * Scans values until it finds an enabled channel whose label equals the analog sensor name for
     * auto-id 33. It returns false once the iterator runs out, which covers an empty map.
     */
    public static boolean hasEnabledLabel33Sensor(Map map, Context context) {
        Iterator iterator = map.values().iterator();

        boolean found;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            SensorColumn2 channel = (SensorColumn2)iterator.next();
            found = channel.enabled && TextUtils.equals(channel.probeType.getLabel(context), SensorMapLoader.getSensorName(context, 33, true));
        } while(!found);

        return true;
    }
}
