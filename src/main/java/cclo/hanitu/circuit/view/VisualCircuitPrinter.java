/*
 * Writes a circuit as the base printer does, then adds each neuron's viewer location and heading
 * as x, y and t meta entries, the form that VisualCircuitLoader reads back.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.CentralNeuron;
import cclo.hanitu.circuit.CircuitPrinter;

import java.io.OutputStream;
import java.io.PrintStream;

public class VisualCircuitPrinter extends CircuitPrinter {

    private final VisualBuilder top;

    public VisualCircuitPrinter(OutputStream w, VisualBuilder top) {
        super(w);

        this.top = top;
    }

    public VisualCircuitPrinter(PrintStream out, VisualBuilder top) {
        super(out);

        this.top = top;
    }

    @Override
    public void processNeuron(CentralNeuron n) {
        super.processNeuron(n);

        NeuronViewer v = top.neuronViewers.get(n.id);
        // A neuron with no viewer gets no meta entries. theta is written in degrees, the inverse
        // of the loader's conversion.
        if (v != null) {
            meta("x", v.location[0]);
            meta("y", v.location[1]);
            meta("t", Math.toDegrees(v.theta));
        }
    }
}
