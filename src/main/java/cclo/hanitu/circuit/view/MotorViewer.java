package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Direction;
import cclo.hanitu.circuit.Motor;

import java.util.Objects;

/**
 * A motor outside the body (placed by DefaultStyle), drawn as a circle with "M" and one receptor
 * turned to the body. A link from a neuron's axon to that receptor makes the neuron the motor's
 * pre-motor (output) neuron.
 */
public class MotorViewer extends AbstractNeuronViewer {

    final Motor motor;

    final Direction direction;

    final ReceptorViewer rep;

    public MotorViewer(Motor motor, Direction direction) {
        super("Motor:" + direction);
        this.motor = Objects.requireNonNull(motor);
        this.direction = Objects.requireNonNull(direction);
        this.rep = new ReceptorViewer(this, motor.receptor);
        text = "M";
    }

    /**
     * Its receptor and the link that ends on it.
     */
    @Override
    public boolean isRelative(Viewer other) {
        if (other == rep)
            return true;
        return other instanceof SynapseViewer && ((SynapseViewer) other).postSynRep == rep;
    }

    @Override
    public String toString() {
        return "MotorViewer:" + direction;
    }
}
