/*
 * Four unit constants, NONE plus Celsius, Fahrenheit and Kelvin, with no conversion logic.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public enum TemperatureUnit {
  NONE, CELSIUS, FAHRENHEIT, KELVIN
}
