/*
 * Wraps a CentralNeuron as an Info, titled by the neuron's toString. It exposes nine reflective
 * parameter handles plus one action entry, all built once in the constructor and returned as the
 * same fixed-size list.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.CentralNeuron;
import cclo.hanitu.gui.FieldInfo;

import java.util.Arrays;
import java.util.List;

public class NeuronInfo extends Info {
    final CentralNeuron neuron;
    final List<FieldInfo> paras;

    public NeuronInfo(CentralNeuron neu) {
        neuron = neu;
        // The last entry has an empty name and the label "reset to default", and it copies
        // CentralNeuron.NORMAL into the neuron through set. Any Throwable raised while building
        // the list is rethrown unchecked, so construction aborts.
        try {
            paras = Arrays.asList(
                    FieldInfo.byValueField(neuron, "conductance", 1e9),
                    FieldInfo.byValueField(neuron, "capacitance", 1e9),
                    FieldInfo.byValueField(neuron, "reversalPotential", 1e3),
                    FieldInfo.byValueField(neuron, "resetPotential", 1e3),
                    FieldInfo.byValueField(neuron, "threshold", 1e3),
                    FieldInfo.byField(neuron, "refractoryPeriod", 0),
                    FieldInfo.byField(neuron, "spikeDelay", 0),
                    FieldInfo.byValueField(neuron, "noiseStd", 1e3),
                    FieldInfo.byValueField(neuron, "noiseMean", 1e3),
                    new FieldInfo.ActionFieldInfo("", () -> "reset to default",
                            e -> neuron.set(CentralNeuron.NORMAL)
                    )
            );
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public String getName() {
        return neuron.toString();
    }

    @Override
    public List<FieldInfo> getFields() {
        return paras;
    }
}
