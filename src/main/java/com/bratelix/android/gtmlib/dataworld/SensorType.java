/*
 * Enumerates the sensor kinds, ending with Undefined. PH and pH are separate constants, because
 * enum names are case-sensitive, so valueOf and name comparisons must match the exact case. Each
 * constant's ordinal follows its position here, so inserting a constant shifts the ordinal of
 * every later constant.
 */
package com.bratelix.android.gtmlib.dataworld;

public enum SensorType {
    Accelerometer, Barometer, CO2, Conductivity, Current, DissolvedOxygen,
    Force, Light, Motion, O2, Pressure, Temperature, Thermocouple, Voltage,
    ElectrodeAmplifier, SoundLevel, AmmoniumIse, PotassiumIse, BloodPressure,
    CalciumIse, ChargeSensor, ChlorideIse, CO2Gas, Colorimeter, EKG, FlowRate,
    ForcePlate, Latitude, Longitude, Altitude, Direction, Speed,
    HandDynamometer, HeartRate, InstrumentationAmplifier, MagneticField,
    Microphone, NitrateIse, PH, Radiation, OxygenGas, Respiration,
    RelativeHumidity, Analyzer, RotaryMotion, LinearPositionSensor,
    Spectrophotometer, Spirometer, SoilMoistureSensor, Turbidity, UVASensor,
    UVBSensor, Photogate, ProjectileLauncher, Polarimeter, DropCounter, MiniGC,
    WattsUp, Anemometer, Ethanol, Goniometer, DissolvedCO2, Pyranometer,
    EncoderCart, Balance, PARSensor, VSMTDisplacement, EA, pH, Qubit,
    Undefined;
}
