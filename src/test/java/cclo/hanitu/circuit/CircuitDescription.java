/*
 * Walks a Circuit in a fixed order (each neuron with its parameters, receptors and outgoing
 * synapses, then every sensor input, the four side motors and the three body neurons) and appends
 * one line per item. Two descriptions are then equal exactly when every listed field agrees after
 * num's rounding, and ids, counts and connection order must match as well.
 */
package cclo.hanitu.circuit;

import java.util.Locale;

/**
 * A canonical text of everything a circuit file holds, with numbers rounded to 6 significant
 * digits, so two circuits compare by their descriptions whatever the float noise of the unit
 * scaling.
 */
public final class CircuitDescription {

    /**
     * Static methods only, so no instance is needed.
     */
    private CircuitDescription() {
    }

    public static String describe(Circuit c) {
        StringBuilder sb = new StringBuilder();
        for (CentralNeuron n : c.neurons()) {
            // The refractory period and spike delay are appended as they are, without the rounding
            // num applies, so they compare exactly.
            sb.append("neuron ").append(n.id).append(' ')
                    .append(num(n.capacitance, n.conductance, n.reversalPotential, n.resetPotential, n.threshold,
                            n.noiseStd, n.noiseMean))
                    .append(' ').append(n.refractoryPeriod).append(' ').append(n.spikeDelay).append('\n');
            for (Receptor r : n.receptors)
                sb.append("  receptor ").append(r.id).append(' ').append(num(r.timeConstant, r.reversalPotential)).append('\n');
            for (Synapse s : n.targets)
                sb.append("  synapse ").append(synapse(s)).append('\n');
        }
        for (Sensor s : c.sensors())
            for (Synapse t : s.targets)
                sb.append("input ").append(s.type).append(' ').append(s.direction).append(' ').append(synapse(t)).append('\n');
        for (Direction d : Direction.sides()) {
            CentralNeuron pre = c.motor(d).preMotorNeuron;
            sb.append("output ").append(d).append(' ').append(pre == null ? -1 : pre.id).append('\n');
        }
        sb.append("motor ").append(body(c.motor())).append('\n');
        sb.append("food ").append(body(c.sensor(SensorType.FOOD))).append('\n');
        sb.append("toxicant ").append(body(c.sensor(SensorType.TOXICANT))).append('\n');
        return sb.toString();
    }

    private static String synapse(Synapse s) {
        // Gives the target as "post.receptor" by id, then weight and conductance rounded.
        return s.postSynapseNeuron.id + "." + s.targetReceptor.id + " " + num(s.weight, s.conductance);
    }

    private static String body(BodyNeuron b) {
        return num(b.capacitance, b.timeConstant, b.weight, b.threshold, b.reversalPotential, b.resetPotential)
                + " " + b.refractoryPeriod;
    }

    /**
     * Each value uses %.6g under Locale.ROOT, so the separator is always '.', whatever the default
     * locale; for example, 0.8 gives "0.800000" and 2.5e-8 gives "2.50000e-08".
     */
    private static String num(double... values) {
        StringBuilder sb = new StringBuilder();
        for (double v : values) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.ROOT, "%.6g", v));
        }
        return sb.toString();
    }
}
