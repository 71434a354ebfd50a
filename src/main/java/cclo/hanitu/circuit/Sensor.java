package cclo.hanitu.circuit;

import java.util.ArrayList;
import java.util.List;

/**
 * A sensor of the worm body. Circuit keeps one per type and side, each with the synapses it feeds
 * (targets), and one more per type, without a side, that holds the body parameters shared by the
 * four sensors of that type (the SF... and SC... lines of the file).
 */
public class Sensor extends BodyNeuron {

    public SensorType type;

    /**
     * The side, or null for the shared-parameter sensor of a type.
     */
    public Direction direction;

    /**
     * Synapses from this sensor to central neurons, in file order.
     */
    public final List<Synapse> targets = new ArrayList<>();

    public Sensor(SensorType type, Direction direction) {
        this.type = type;
        this.direction = direction;
    }

    @Override
    public String toString() {
        return "Sensor[" + type + (direction == null ? "" : " " + direction) + "]";
    }
}
