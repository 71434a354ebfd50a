package cclo.hanitu.circuit;

import cclo.hanitu.HanituInfo;

/**
 * A receptor on a central neuron. Its id is its index in the neuron's receptors. The time constant
 * is kept as the file writes it (ms), the reversal potential in volt.
 */
public class Receptor extends ID {

    /**
     * Excitatory preset (AMPA-like): 2 ms, 0 mV. New receptors start with it.
     */
    public static final Receptor EXCITATORY = new Receptor() {{
        this.timeConstant = 2.0;
        this.reversalPotential = 0.0;
    }};

    /**
     * Inhibitory preset (GABA-like): 5 ms, -70 mV.
     */
    public static final Receptor INHIBITORY = new Receptor() {{
        this.timeConstant = 5.0;
        this.reversalPotential = -0.07;
    }};

    @HanituInfo.Description(value = "Time Constant", unit = "ms")
    public double timeConstant;

    @HanituInfo.Description(value = "Reversal Potential", unit = "mV")
    public double reversalPotential;

    public Receptor() {
    }

    /**
     * A receptor with the given id and the parameters of template (zero when null).
     */
    public Receptor(int id, Receptor template) {
        this.id = id;
        set(template);
    }

    /**
     * Overwrites the parameters, keeping the id; a null r changes nothing.
     */
    public void set(Receptor r) {
        if (r != null) {
            this.timeConstant = r.timeConstant;
            this.reversalPotential = r.reversalPotential;
        }
    }

    @Override
    public String toString() {
        return "Receptor[" + id + "]";
    }
}
