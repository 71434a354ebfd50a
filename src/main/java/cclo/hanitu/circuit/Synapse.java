package cclo.hanitu.circuit;

import cclo.hanitu.HanituInfo;

import java.util.Objects;

/**
 * A connection from a central neuron or a sensor (whose targets list holds it) to a receptor of a
 * central neuron. Its strength is weight * conductance; conductance is in siemens.
 */
public class Synapse {

    @HanituInfo.Description(value = "Conductance", unit = "nS")
    public double conductance = 1e-9;

    @HanituInfo.Description(value = "Weight")
    public double weight = 1.0;

    /**
     * The post-synaptic neuron; null only in a half-built entry.
     */
    public CentralNeuron postSynapseNeuron;

    /**
     * The receptor of postSynapseNeuron this synapse acts on.
     */
    public Receptor targetReceptor;

    public Synapse(CentralNeuron post, Receptor receptor) {
        this.postSynapseNeuron = post;
        this.targetReceptor = receptor;
    }

    /**
     * Same weight and conductance, onto another neuron and receptor.
     */
    public Synapse copyTo(CentralNeuron post, Receptor receptor) {
        Synapse s = new Synapse(post, receptor);
        s.weight = weight;
        s.conductance = conductance;
        return s;
    }

    @Override
    public String toString() {
        return "Synapse[->" + Objects.toString(postSynapseNeuron, "?") + "." + Objects.toString(targetReceptor, "?") + "]";
    }
}
