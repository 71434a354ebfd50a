package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Receptor;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A receptor drawn as a triangle on its neuron's ring (or, for a motor, the motor's one receptor).
 * The style sets its location on every paint.
 */
public class ReceptorViewer extends Viewer {

    private static final AtomicInteger SERIAL = new AtomicInteger();

    final AbstractNeuronViewer neuron;

    final Receptor receptor;

    public ReceptorViewer(AbstractNeuronViewer neuron, Receptor receptor) {
        super(neuron.name + ":Receptor#" + SERIAL.incrementAndGet());
        this.neuron = Objects.requireNonNull(neuron);
        this.receptor = Objects.requireNonNull(receptor);
        size = CircuitViewEnv.ENV.receptorSize >> 1;
    }

    @Override
    public double isTouch(int x, int y) {
        return isTouchSurround(location, size, x, y);
    }

    /**
     * Its neuron and the synapses ending on it.
     */
    @Override
    public boolean isRelative(Viewer other) {
        if (other == neuron)
            return true;
        return other instanceof SynapseViewer && ((SynapseViewer) other).postSynRep == this;
    }

    @Override
    public String toString() {
        return "ReceptorViewer:" + neuron.name + ":" + receptor;
    }
}
