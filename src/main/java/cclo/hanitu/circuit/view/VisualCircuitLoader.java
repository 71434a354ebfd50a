/*
 * Extends the circuit loader to read per-neuron layout from %meta. parameters into metaPlace,
 * keyed by neuron id; every other parameter goes to the base loader.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.CircuitLoader;

import java.util.HashMap;
import java.util.Map;

public class VisualCircuitLoader extends CircuitLoader {

    public static class NeuronMeta {
        int x, y;
        /**
         * Heading used when no t entry is given.
         */
        double theta = -Math.PI / 2;
    }

    protected final Map<Integer, NeuronMeta> metaPlace = new HashMap<>();

    @Override
    protected void neuronParameter() {
        if (getKey().equals("%meta.")) {
            int id = neuron.id;
            NeuronMeta p = metaPlace.computeIfAbsent(id, i -> new NeuronMeta());
            // x and y are integers; t is in degrees and is stored as radians. Unknown meta keys
            // are ignored, and a malformed number throws NumberFormatException.
            switch (getMetaKey()) {
                case "x":
                    p.x = Integer.parseInt(getMetaValue());
                    break;
                case "y":
                    p.y = Integer.parseInt(getMetaValue());
                    break;
                case "t":
                    p.theta = Math.toRadians(Double.parseDouble(getMetaValue()));
                    break;
            }
        } else {
            super.neuronParameter();
        }
    }


}
