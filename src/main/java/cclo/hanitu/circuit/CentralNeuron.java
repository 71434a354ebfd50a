/*
 * Holds the parameter set of one central neuron, together with its outgoing synapse list and its
 * receptor list, and offers NORMAL as a shared default template. New neurons take parameters from
 * a template through the copying constructor, and set later overwrites the same nine parameters
 * from another neuron; both leave the two lists untouched.
 */
package cclo.hanitu.circuit;

import cclo.hanitu.HanituInfo;

import java.util.ArrayList;
import java.util.List;

public class CentralNeuron extends ID {
    /**
     * Double-brace initialisation makes NORMAL an instance of an anonymous subclass, and because
     * its fields are public and mutable, any change to them shows in every neuron copied from it
     * afterwards.
     */
    public static final CentralNeuron NORMAL = new CentralNeuron() {{
        this.capacitance = 5e-10;
        this.conductance = 2.5e-08;
        this.reversalPotential = -0.07;
        this.resetPotential = -0.055;
        this.threshold = -0.05;
        this.refractoryPeriod = 20;
        this.spikeDelay = 18;
        this.noiseStd = 0.0;
        this.noiseMean = 0.0;
    }};

    @HanituInfo.Description(value = "Refractory Period", unit = "0.1ms")
    public int refractoryPeriod;

    @HanituInfo.Description(value = "Axonal Spike Delay", unit = "0.1ms")
    public int spikeDelay;

    @HanituInfo.Description(value = "Conductance(G)", unit = "nS")
    public double conductance;

    @HanituInfo.Description(value = "Capacitance(C)", unit = "nF")
    public double capacitance;

    @HanituInfo.Description(value = "Reversal Potential", unit = "mV")
    public double reversalPotential;

    @HanituInfo.Description(value = "Reset Potential", unit = "mV")
    public double resetPotential;

    @HanituInfo.Description(value = "Spike Threshold", unit = "mV")
    public double threshold;

    @HanituInfo.Description(value = "Noise Std", unit = "mV")
    public double noiseStd;

    @HanituInfo.Description(value = "Noise Mean", unit = "mV")
    public double noiseMean;

    /**
     * Neither the copying constructor nor set touches this list or receptors, so a copy made from
     * a template starts with both lists empty.
     */
    public final List<Synapse> targets = new ArrayList<>();

    public final List<Receptor> receptors = new ArrayList<>();

    public CentralNeuron() {
    }

    /**
     * With a null template the id is still assigned but every parameter keeps the Java default of
     * zero.
     */
    public CentralNeuron(int id, CentralNeuron neuron) {
        this.id = id;
        if (neuron != null) {
            this.refractoryPeriod = neuron.refractoryPeriod;
            this.spikeDelay = neuron.spikeDelay;
            this.conductance = neuron.conductance;
            this.capacitance = neuron.capacitance;
            this.reversalPotential = neuron.reversalPotential;
            this.resetPotential = neuron.resetPotential;
            this.threshold = neuron.threshold;
            this.noiseStd = neuron.noiseStd;
            this.noiseMean = neuron.noiseMean;
        }
    }

    /**
     * Leaves id and both lists as they are; a null argument changes nothing at all.
     */
    public void set(CentralNeuron n) {
        if (n != null) {
            this.refractoryPeriod = n.refractoryPeriod;
            this.spikeDelay = n.spikeDelay;
            this.conductance = n.conductance;
            this.capacitance = n.capacitance;
            this.reversalPotential = n.reversalPotential;
            this.resetPotential = n.resetPotential;
            this.threshold = n.threshold;
            this.noiseStd = n.noiseStd;
            this.noiseMean = n.noiseMean;
        }
    }

    @Override
    public String toString() {
        return "Neuron[" + id + "]";
    }
}
