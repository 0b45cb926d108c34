/*
 * Mutable pair of a name and a boxed Double value, which may be null.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public class NamedValue {
	public String name;
	public Double value;
	
	public NamedValue(String name, Double value) {
		this.name = name;
		this.value = value;
	}
	public void setValues(String name, Double value) {
		this.name = name;
		this.value = value;
		
	}
}
