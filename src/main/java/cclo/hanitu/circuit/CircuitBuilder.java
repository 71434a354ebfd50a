package cclo.hanitu.circuit;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Builds and edits one Circuit. Neuron ids are indexes into the neuron list and receptor ids
 * indexes into their neuron's receptor list; every delete renumbers them so this stays true. None
 * of the methods throws a checked exception: a bad id gives IndexOutOfBoundsException.
 */
public class CircuitBuilder {

    private final Circuit circuit;

    /**
     * Starts an empty circuit.
     */
    public CircuitBuilder() {
        this(new Circuit());
    }

    /**
     * Edits the given circuit in place.
     */
    public CircuitBuilder(Circuit circuit) {
        this.circuit = Objects.requireNonNull(circuit);
    }

    /**
     * The circuit being built. It is the live object: later edits through this builder show in it.
     */
    public Circuit createCircuit() {
        return circuit;
    }

    // ------------------------------------------------------------------ neurons

    /**
     * Appends a neuron with the parameters of CentralNeuron.NORMAL, no receptors and no synapses;
     * its id is the old neuron count.
     */
    public CentralNeuron createNeuron() {
        CentralNeuron n = new CentralNeuron(circuit.neurons.size(), CentralNeuron.NORMAL);
        circuit.neurons.add(n);
        return n;
    }

    /**
     * @throws IndexOutOfBoundsException when no neuron has that id
     */
    public CentralNeuron getNeuron(int id) {
        return circuit.neurons.get(id);
    }

    public int neuronCount() {
        return circuit.neurons.size();
    }

    /**
     * Removes the neuron, its receptors and outgoing synapses, every synapse onto it (from neurons
     * and sensors) and its place as a pre-motor neuron; the neurons after it move down one id.
     *
     * @return false when the neuron is not in this circuit
     */
    public boolean deleteNeuron(CentralNeuron n) {
        if (!circuit.neurons.remove(n))
            return false;
        for (CentralNeuron m : circuit.neurons)
            m.targets.removeIf(s -> s.postSynapseNeuron == n);
        for (Sensor s : circuit.sensors())
            s.targets.removeIf(t -> t.postSynapseNeuron == n);
        for (Direction d : Direction.sides()) {
            Motor m = circuit.motor(d);
            if (m.preMotorNeuron == n)
                m.preMotorNeuron = null;
        }
        renumberNeurons();
        return true;
    }

    /**
     * Appends a copy of n with its parameters and receptors (same parameters, same ids). A shallow
     * copy has no synapses. A deep copy also gets every connection of n: its outgoing synapses (a
     * synapse of n onto itself becomes one of the copy onto itself), the synapses of other neurons
     * and of sensors onto n (onto the matching receptor of the copy). The pre-motor places are not
     * copied: a motor has one pre-motor neuron.
     */
    public CentralNeuron duplicateNeuron(CentralNeuron n, boolean deep) {
        CentralNeuron copy = createNeuron();
        copy.set(n);
        Map<Receptor, Receptor> map = new IdentityHashMap<>();
        for (Receptor r : n.receptors) {
            Receptor c = new Receptor(copy.receptors.size(), r);
            copy.receptors.add(c);
            map.put(r, c);
        }
        if (deep) {
            for (Synapse s : n.targets) {
                if (s.postSynapseNeuron == n)
                    copy.targets.add(s.copyTo(copy, map.get(s.targetReceptor)));
                else
                    copy.targets.add(s.copyTo(s.postSynapseNeuron, s.targetReceptor));
            }
            for (CentralNeuron m : circuit.neurons) {
                if (m == n || m == copy)
                    continue;
                for (Synapse s : new ArrayList<>(m.targets))
                    if (s.postSynapseNeuron == n)
                        m.targets.add(s.copyTo(copy, map.get(s.targetReceptor)));
            }
            for (Sensor sensor : circuit.sensors()) {
                for (Synapse s : new ArrayList<>(sensor.targets))
                    if (s.postSynapseNeuron == n)
                        sensor.targets.add(s.copyTo(copy, map.get(s.targetReceptor)));
            }
        }
        return copy;
    }

    // ---------------------------------------------------------------- receptors

    /**
     * Appends a receptor with the EXCITATORY preset to that neuron; its id is its index there.
     *
     * @throws IndexOutOfBoundsException when no neuron has that id
     */
    public Receptor createReceptor(int neuronId) {
        CentralNeuron n = getNeuron(neuronId);
        Receptor r = new Receptor(n.receptors.size(), Receptor.EXCITATORY);
        n.receptors.add(r);
        return r;
    }

    /**
     * Removes the receptor from n and every synapse onto it; the receptors after it move down one
     * id.
     *
     * @return false when r is not a receptor of n
     */
    public boolean deleteReceptor(CentralNeuron n, Receptor r) {
        if (!n.receptors.remove(r))
            return false;
        for (CentralNeuron m : circuit.neurons)
            m.targets.removeIf(s -> s.targetReceptor == r);
        for (Sensor s : circuit.sensors())
            s.targets.removeIf(t -> t.targetReceptor == r);
        for (int i = 0; i < n.receptors.size(); i++)
            n.receptors.get(i).id = i;
        return true;
    }

    // ----------------------------------------------------------------- synapses

    /**
     * A synapse from neuron pre onto receptor index receptor of neuron post, weight 1 and 1 nS.
     *
     * @throws IndexOutOfBoundsException when a neuron or the receptor does not exist
     */
    public Synapse createSynapse(int pre, int post, int receptor) {
        CentralNeuron preNeuron = getNeuron(pre);
        CentralNeuron postNeuron = getNeuron(post);
        return createSynapse(preNeuron, postNeuron, postNeuron.receptors.get(receptor));
    }

    public Synapse createSynapse(CentralNeuron pre, CentralNeuron post, Receptor r) {
        Synapse s = new Synapse(post, r);
        pre.targets.add(s);
        return s;
    }

    /**
     * A synapse from the sensor of that type and side onto receptor index receptor of neuron post.
     *
     * @throws IndexOutOfBoundsException when the neuron or the receptor does not exist
     * @throws IllegalArgumentException  for Direction.NONE
     */
    public Synapse createSensorSynapse(SensorType type, Direction direction, int post, int receptor) {
        Sensor sensor = circuit.sensor(type, direction);
        CentralNeuron postNeuron = getNeuron(post);
        return createSensorSynapse(sensor, postNeuron, postNeuron.receptors.get(receptor));
    }

    public Synapse createSensorSynapse(Sensor sensor, CentralNeuron post, Receptor r) {
        Synapse s = new Synapse(post, r);
        sensor.targets.add(s);
        return s;
    }

    /**
     * Removes the synapse from the neuron or sensor that holds it.
     *
     * @return false when no neuron or sensor of this circuit holds it
     */
    public boolean deleteSynapse(Synapse s) {
        for (CentralNeuron n : circuit.neurons)
            if (n.targets.remove(s))
                return true;
        for (Sensor sensor : circuit.sensors())
            if (sensor.targets.remove(s))
                return true;
        return false;
    }

    // ------------------------------------------------------------- body, motors

    /**
     * Makes neuron id the output neuron of the motor on that side.
     *
     * @throws IndexOutOfBoundsException when no neuron has that id
     * @throws IllegalArgumentException  for Direction.NONE
     */
    public void setPreMotorNeuron(int id, Direction direction) {
        setPreMotorNeuron(getNeuron(id), direction);
    }

    /**
     * A null neuron leaves that motor without an output neuron.
     */
    public void setPreMotorNeuron(CentralNeuron n, Direction direction) {
        circuit.motor(direction).preMotorNeuron = n;
    }

    /**
     * The body parameters shared by the motors.
     */
    public Motor getMotor() {
        return circuit.motor();
    }

    /**
     * The body parameters shared by the sensors of that type.
     */
    public Sensor getSensor(SensorType type) {
        return circuit.sensor(type);
    }

    // ------------------------------------------------------------------ helpers

    private void renumberNeurons() {
        for (int i = 0; i < circuit.neurons.size(); i++)
            circuit.neurons.get(i).id = i;
    }
}
