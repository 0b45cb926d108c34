/*
 * Plain mutable holder for one data column: its ids, name, format string, units, position, value
 * count and timestamps, plus an optional live reading. toString prints each field on its own
 * indented line.
 */
package com.bratelix.android.gtmlib.dataworld;

public class DataColumn {
    public String id;
    public String formatStr;
    public String groupID;
    /**
     * Boxed, so it is null until a live reading is stored, and the full constructor resets it to
     * null.
     */
    public Double liveValue;
    public long liveValueTimeStamp;
    public String name;
    public int position;
    public String setID;
    public String units;
    public long valueCount;
    public long valuesTimeStamp;
    public boolean photogate;
    public DataColumn() {
    	
    }
    /**
     * Starts with no live value, a live timestamp of 0 and photogate false. position is unboxed,
     * so passing a null Integer throws NullPointerException.
     */
    public DataColumn(String id, String formatStr,String groupID, 
    		            String name, Integer position, 
    		            String setID, String units, 
    		            long valueCount, long valuesTimeStamp) {
    	this.id=id;
    	this.formatStr=formatStr;
    	// String.valueOf stores a null groupID as the four-letter text "null", not as null.
    	this.groupID=String.valueOf(groupID);
    	this.liveValue=null;
    	this.liveValueTimeStamp=0;
    	this.name=name;
    	this.position=position;
    	this.setID=setID;
    	this.units=units;
    	this.valueCount=valueCount;
    	this.valuesTimeStamp=valuesTimeStamp;
    	this.photogate=false;
    }
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("   id: ").append(id).append('\n');
        sb.append("   formatStr: ").append(formatStr).append('\n');
        sb.append("   groupID: ").append(groupID).append('\n');
        sb.append("   liveValue: ").append(liveValue).append('\n');
        sb.append("   liveValueTimeStamp: ").append(liveValueTimeStamp).append('\n');
        sb.append("   name: ").append(name).append('\n');
        sb.append("   position: ").append(position).append('\n');
        sb.append("   setID: ").append(setID).append('\n');
        sb.append("   units: ").append(units).append('\n');
        sb.append("   valueCount: ").append(valueCount).append('\n');
        sb.append("   valuesTimeStamp: ").append(valuesTimeStamp).append('\n');
        sb.append("   photogate: ").append(photogate).append('\n');
        return sb.toString();
    	
    }
}
