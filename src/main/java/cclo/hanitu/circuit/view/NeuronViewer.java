package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.CentralNeuron;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A central neuron drawn as a circle with its id inside, its axon (ring slot 0) and its receptors
 * (ring slots id + 1). The name is a serial number, so viewers stay distinct when ids change; the
 * text is the neuron id.
 */
public class NeuronViewer extends AbstractNeuronViewer {

    private static final AtomicInteger SERIAL = new AtomicInteger();

    final CentralNeuron neuron;

    final AxonViewer axon;

    public NeuronViewer(CentralNeuron neuron) {
        super("Neuron#" + SERIAL.incrementAndGet());
        this.neuron = Objects.requireNonNull(neuron);
        this.axon = new AxonViewer(this);
        updateText();
    }

    /**
     * Shows the current neuron id; called after ids are renumbered.
     */
    void updateText() {
        text = Integer.toString(neuron.id);
    }

    /**
     * Its axon, its receptors, and the synapses that leave its axon or end on its receptors.
     */
    @Override
    public boolean isRelative(Viewer other) {
        if (other == axon)
            return true;
        if (other instanceof ReceptorViewer)
            return ((ReceptorViewer) other).neuron == this;
        if (other instanceof SynapseViewer) {
            SynapseViewer s = (SynapseViewer) other;
            return s.preSynAxon == axon || (s.postSynRep != null && s.postSynRep.neuron == this);
        }
        return false;
    }

    @Override
    public String toString() {
        return "NeuronViewer:" + neuron;
    }
}
