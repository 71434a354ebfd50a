/*
 * Wraps a Sensor as an Info named by the fixed text "Sensor". Seven reflective handles onto its
 * parameters are built once and returned as the same fixed-size list each time.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Sensor;
import cclo.hanitu.gui.FieldInfo;

import java.util.Arrays;
import java.util.List;

public class SensorInfo extends Info {
    final Sensor sensor;
    final List<FieldInfo> paras;

    public SensorInfo(Sensor s) {
        sensor = s;
        // The list matches MotorInfo's field for field, except that refractoryPeriod gets -50
        // instead of 0 as its third argument. Any failure while building is rethrown unchecked.
        try {
            paras = Arrays.asList(
                    FieldInfo.byValueField(sensor, "capacitance", 1e9),
                    FieldInfo.byValueField(sensor, "timeConstant", 1e3),
                    FieldInfo.byValueField(sensor, "weight", 1.0),
                    FieldInfo.byField(sensor, "refractoryPeriod", -50),
                    FieldInfo.byValueField(sensor, "threshold", 1e3),
                    FieldInfo.byValueField(sensor, "reversalPotential", 1e3),
                    FieldInfo.byValueField(sensor, "resetPotential", 1e3)
            );
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public String getName() {
        return "Sensor";
    }

    @Override
    public List<FieldInfo> getFields() {
        return paras;
    }
}
