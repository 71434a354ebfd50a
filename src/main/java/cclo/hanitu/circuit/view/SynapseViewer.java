package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Synapse;

import java.awt.geom.Line2D;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A line from an axon to a receptor. neuron is the viewer the link belongs to: the pre-synaptic
 * NeuronViewer for a synapse between neurons, the SensorViewer for a sensor input, the MotorViewer
 * for a pre-motor link, which has no Synapse (synapse is null).
 */
public class SynapseViewer extends Viewer {

    private static final AtomicInteger SERIAL = new AtomicInteger();

    final Synapse synapse;

    final AxonViewer preSynAxon;

    final ReceptorViewer postSynRep;

    final AbstractNeuronViewer neuron;

    public SynapseViewer(AbstractNeuronViewer neuron, AxonViewer preSynAxon, ReceptorViewer postSynRep, Synapse synapse) {
        super("Synapse#" + SERIAL.incrementAndGet());
        this.neuron = Objects.requireNonNull(neuron);
        this.preSynAxon = preSynAxon;
        this.postSynRep = postSynRep;
        this.synapse = synapse;
    }

    /**
     * Distance in pixels from (x, y) to the line between axon and receptor; infinity when an end is
     * missing.
     */
    @Override
    public double isTouch(int x, int y) {
        if (preSynAxon == null || postSynRep == null)
            return Double.POSITIVE_INFINITY;
        return Line2D.ptSegDist(preSynAxon.location[0], preSynAxon.location[1],
                postSynRep.location[0], postSynRep.location[1], x, y);
    }

    /**
     * Its two ends (the axon and the receptor) and the neurons that own them.
     */
    @Override
    public boolean isRelative(Viewer other) {
        if (other == null)
            return false;
        return other == preSynAxon || other == postSynRep || other == neuron
                || (preSynAxon != null && other == preSynAxon.neuron)
                || (postSynRep != null && other == postSynRep.neuron);
    }

    @Override
    public String toString() {
        return "SynapseViewer:" + (synapse == null ? "pre-motor " + neuron : synapse);
    }
}
