package cclo.hanitu.circuit;

import cclo.hanitu.HanituInfo;

/**
 * Parameters of a neuron of the worm body, a sensor or a motor. Values are kept in SI units
 * (farad, second, volt); refractoryPeriod is the file's "silence" count, kept as written.
 */
public class BodyNeuron {

    /**
     * Template for the body parameters of a new circuit.
     */
    public static final BodyNeuron NORMAL = new BodyNeuron() {{
        this.capacitance = 5e-10;
        this.timeConstant = 0.02;
        this.weight = 1.0;
        this.refractoryPeriod = 20;
        this.threshold = -0.05;
        this.reversalPotential = -0.07;
        this.resetPotential = -0.055;
    }};

    @HanituInfo.Description(value = "Capacitance", unit = "nF")
    public double capacitance;

    @HanituInfo.Description(value = "Time Constant", unit = "ms")
    public double timeConstant;

    @HanituInfo.Description(value = "Weight")
    public double weight;

    @HanituInfo.Description(value = "Silence Period")
    public int refractoryPeriod;

    @HanituInfo.Description(value = "Threshold", unit = "mV")
    public double threshold;

    @HanituInfo.Description(value = "Reversal Potential", unit = "mV")
    public double reversalPotential;

    @HanituInfo.Description(value = "Reset Potential", unit = "mV")
    public double resetPotential;

    public BodyNeuron() {
    }

    /**
     * Copies the parameters of n; a null n leaves them all zero.
     */
    public BodyNeuron(BodyNeuron n) {
        set(n);
    }

    /**
     * Overwrites the parameters with those of n; a null n changes nothing.
     */
    public void set(BodyNeuron n) {
        if (n != null) {
            this.capacitance = n.capacitance;
            this.timeConstant = n.timeConstant;
            this.weight = n.weight;
            this.refractoryPeriod = n.refractoryPeriod;
            this.threshold = n.threshold;
            this.reversalPotential = n.reversalPotential;
            this.resetPotential = n.resetPotential;
        }
    }
}
