/*
 * Wraps a Synapse as an Info titled by its toString, with reflective handles for its conductance
 * and weight built once in the constructor.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Synapse;
import cclo.hanitu.gui.FieldInfo;

import java.util.Arrays;
import java.util.List;

public class SynapseInfo extends Info {
    final Synapse synapse;
    final List<FieldInfo> paras;

    public SynapseInfo(Synapse syn) {
        synapse = syn;
        // A failure while building either handle is wrapped in a RuntimeException, so construction
        // aborts.
        try {
            paras = Arrays.asList(
                    FieldInfo.byValueField(synapse, "conductance", 1e9),
                    FieldInfo.byValueField(synapse, "weight", 1.0)
            );
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public String getName() {
        return synapse.toString();
    }

    @Override
    public List<FieldInfo> getFields() {
        return paras;
    }
}
