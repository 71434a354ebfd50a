/*
 * Wraps a Receptor as an Info titled by its toString, exposing two reflective parameter handles
 * and two unnamed action entries. The actions copy the Receptor.EXCITATORY or Receptor.INHIBITORY
 * preset into the receptor through set.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Receptor;
import cclo.hanitu.gui.FieldInfo;

import java.util.Arrays;
import java.util.List;

public class ReceptorInfo extends Info {
    final Receptor receptor;
    final List<FieldInfo> paras;

    public ReceptorInfo(Receptor rep) {
        receptor = rep;
        // Any Throwable raised while building the handles is rethrown as a RuntimeException, so
        // the object is never created with a partial list.
        try {
            paras = Arrays.asList(
                    FieldInfo.byValueField(receptor, "timeConstant", 1.0),
                    FieldInfo.byValueField(receptor, "reversalPotential", 1e3),
                    new FieldInfo.ActionFieldInfo("", () -> "Excitatory default",
                            e -> receptor.set(Receptor.EXCITATORY)
                    ),
                    new FieldInfo.ActionFieldInfo("", () -> "Inhibitory default",
                            e -> receptor.set(Receptor.INHIBITORY)
                    )
            );
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public String getName() {
        return receptor.toString();
    }

    @Override
    public List<FieldInfo> getFields() {
        return paras;
    }
}
