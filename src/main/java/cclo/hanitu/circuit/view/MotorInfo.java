/*
 * Wraps a Motor as an Info. Its name is the fixed text "Motor", and its editable fields are seven
 * reflective FieldInfo handles onto the motor's parameters, built once in the constructor and
 * returned as the same fixed-size list each time.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Motor;
import cclo.hanitu.gui.FieldInfo;

import java.util.Arrays;
import java.util.List;

public class MotorInfo extends Info {
    final Motor motor;
    final List<FieldInfo> paras;

    public MotorInfo(Motor m) {
        motor = m;
        // Any Throwable raised while building the handles is wrapped in a RuntimeException, so
        // construction fails instead of producing a partial list.
        try {
            paras = Arrays.asList(
                    FieldInfo.byValueField(motor, "capacitance", 1e9),
                    FieldInfo.byValueField(motor, "timeConstant", 1e3),
                    FieldInfo.byValueField(motor, "weight", 1.0),
                    FieldInfo.byField(motor, "refractoryPeriod", 0),
                    FieldInfo.byValueField(motor, "threshold", 1e3),
                    FieldInfo.byValueField(motor, "reversalPotential", 1e3),
                    FieldInfo.byValueField(motor, "resetPotential", 1e3)
            );
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public String getName() {
        return "Motor";
    }

    @Override
    public List<FieldInfo> getFields() {
        return paras;
    }
}
