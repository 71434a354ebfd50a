package cclo.hanitu.circuit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A whole circuit: the central neurons (each with its receptors and outgoing synapses), the eight
 * sensors (food and toxicant on each side, with the synapses they feed), the four motors (each with
 * its pre-motor neuron), and the body parameters shared by the motors and by the sensors of one
 * type. CircuitBuilder is the way to change it.
 */
public class Circuit {

    final List<CentralNeuron> neurons = new ArrayList<>();

    /**
     * Indexed by Direction ordinal; index 0 (Direction.NONE) stays null.
     */
    final Sensor[] foodSensors = new Sensor[5];
    final Sensor[] toxicantSensors = new Sensor[5];
    final Motor[] motors = new Motor[5];

    final Sensor foodSensor = new Sensor(SensorType.FOOD, null);
    final Sensor toxicantSensor = new Sensor(SensorType.TOXICANT, null);
    final Motor motor = new Motor();

    public Circuit() {
        foodSensor.set(BodyNeuron.NORMAL);
        toxicantSensor.set(BodyNeuron.NORMAL);
        motor.set(BodyNeuron.NORMAL);
        for (Direction d : Direction.sides()) {
            foodSensors[d.ordinal()] = new Sensor(SensorType.FOOD, d);
            toxicantSensors[d.ordinal()] = new Sensor(SensorType.TOXICANT, d);
            motors[d.ordinal()] = new Motor();
        }
    }

    /**
     * The central neurons in id order (read only).
     */
    public List<CentralNeuron> neurons() {
        return Collections.unmodifiableList(neurons);
    }

    /**
     * The sensor of that type on that side, with the synapses it feeds.
     *
     * @throws IllegalArgumentException for a null type or side, or Direction.NONE
     */
    public Sensor sensor(SensorType type, Direction direction) {
        if (type == null || direction == null || direction == Direction.NONE)
            throw new IllegalArgumentException("no sensor " + type + " at " + direction);
        return (type == SensorType.FOOD ? foodSensors : toxicantSensors)[direction.ordinal()];
    }

    /**
     * The body parameters shared by the sensors of that type.
     */
    public Sensor sensor(SensorType type) {
        if (type == null)
            throw new IllegalArgumentException("no sensor type");
        return type == SensorType.FOOD ? foodSensor : toxicantSensor;
    }

    /**
     * The motor on that side; its preMotorNeuron is the output neuron of that side, or null.
     *
     * @throws IllegalArgumentException for a null side or Direction.NONE
     */
    public Motor motor(Direction direction) {
        if (direction == null || direction == Direction.NONE)
            throw new IllegalArgumentException("no motor at " + direction);
        return motors[direction.ordinal()];
    }

    /**
     * The body parameters shared by the four motors.
     */
    public Motor motor() {
        return motor;
    }

    /**
     * All eight sensors with a side: food then toxicant, each in Direction order.
     */
    public List<Sensor> sensors() {
        List<Sensor> ret = new ArrayList<>(8);
        for (Direction d : Direction.sides()) ret.add(foodSensors[d.ordinal()]);
        for (Direction d : Direction.sides()) ret.add(toxicantSensors[d.ordinal()]);
        return ret;
    }

    @Override
    public String toString() {
        return "Circuit[" + neurons.size() + " neurons]";
    }
}
