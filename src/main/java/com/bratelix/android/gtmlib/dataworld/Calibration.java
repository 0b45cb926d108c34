/*
 * Holds one calibration page: three coefficients k0, k1 and k2, a units string, and the DdsRecord
 * that owns it. Units come either as ready text or as a raw byte field that parseUnits decodes.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.nio.ByteBuffer;

class Calibration {
/*
 * One calibration page of a DdsRecord.
 */
    String units;
    float k0;
    float k1;
    float k2;

    final DdsRecord owner;

    public Calibration(DdsRecord pOwner, float pK0, float pK1, float pK2, String pUnits) {
        this.owner=pOwner;
        this.k0=pK0;
        this.k1=pK1;
        this.k2=pK2;
        this.units=pUnits;
    }
    public Calibration(DdsRecord pOwner, float pK0, float pK1, float pK2, byte[] unitsByteBuf) {
        this.owner=pOwner;
        this.k0=pK0;
        this.k1=pK1;
        this.k2=pK2;
        parseUnits(unitsByteBuf);
    }
    /*
     * Reads the zero-terminated units text and strips the surrounding parentheses.
     */
    public void parseUnits(byte[] unitsByteBuf) {
        int j=0;
        for (int k=0; k<7; k++) {
            if (unitsByteBuf[k] == 0) break;
            j++;
        }
        ByteBuffer unitsBB = ByteBuffer.allocate(j);

        unitsBB.put(unitsByteBuf, 0, j);
        String unitsString = new String(unitsBB.array());
        // Trims text at the last ')' and then always drops the first character, so "(m/s)" gives
        // p=4, keeps "(m/s" and ends as "m/s". Text with no ')' is kept unchanged. The scan stops
        // at a zero byte or after 7 bytes, so the array needs at least 7 bytes unless a zero byte
        // comes first.
        int lastCloseParen = unitsString.lastIndexOf(')');
        int a = Math.max(1,lastCloseParen);
        boolean nonemptyString = (-1 < lastCloseParen);
        if (nonemptyString) {
            unitsString = unitsString.substring(0, a);
            unitsString=unitsString.substring(1);
        }
        this.units=unitsString;
    }
    @Override
    public String toString() {
        return ""+ " k0: "+k0+" k1: "+k1+" k2: "+k2+" units: "+units;
    }
}
