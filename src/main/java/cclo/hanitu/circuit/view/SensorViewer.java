package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.Sensor;
import cclo.hanitu.circuit.SensorType;

import java.util.Objects;

/**
 * A sensor on the body (placed by DefaultStyle), drawn as a circle with "F" (food) or "T"
 * (toxicant) and an axon turned into the body. Its sensor holds the synapses it feeds; the body
 * parameters are the shared ones of its type.
 */
public class SensorViewer extends AbstractNeuronViewer {

    final Sensor sensor;

    final AxonViewer axon;

    public SensorViewer(Sensor sensor) {
        super("Sensor:" + sensor.type + ":" + sensor.direction);
        this.sensor = Objects.requireNonNull(sensor);
        this.axon = new AxonViewer(this);
        text = sensor.type == SensorType.FOOD ? "F" : "T";
    }

    /**
     * Its axon and the synapses that leave it.
     */
    @Override
    public boolean isRelative(Viewer other) {
        if (other == axon)
            return true;
        return other instanceof SynapseViewer && ((SynapseViewer) other).preSynAxon == axon;
    }

    @Override
    public String toString() {
        return "SensorViewer:" + sensor;
    }
}
