/*
 * Holds per-column sensor state: an untyped value list, identity, display strings, flags and
 * sample rate. The id-only constructor marks the column valid with no name or units; the second
 * resolves probeType through SensorMapLoader first, because calibrated is derived from that
 * result.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.util.ArrayList;
import java.util.List;

public class SensorColumn2 {
    List values = new ArrayList();
    public boolean enabled;
    Integer id;
    String name, units;
    SensorColumn probeType;
    boolean calibrated;
    boolean valid;
    int index;
    public EchoDecoder sensor;
    public Double sampleRate;

    public SensorColumn2(int id) {
        this.id = id;
        valid = true;
        name = null;
        units = null;
    }

    public SensorColumn2(Integer id2, Integer probeType2,
                         boolean isApp, int i) {
        id = id2;
        probeType = SensorMapLoader.getSensorInfo(probeType2,false, isApp);
        calibrated = SensorCalibrations.isVoltageProbe(probeType);
        index = i;
        valid = true;
    }
}
