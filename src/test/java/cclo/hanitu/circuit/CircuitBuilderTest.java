/*
 * Builds one fixed sample circuit per test, takes a Circuit from the builder before editing, then
 * edits through the builder and checks the result through both objects, which also shows that the
 * Circuit sees edits made after it was created. outline renders neurons with their outgoing
 * synapses, sensor inputs and motor outputs as ids only, so a whole rewiring can be compared in
 * one assertion while parameters are checked separately.
 */
package cclo.hanitu.circuit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The model's edits: ids renumbered on delete, the synapses that go with a neuron or receptor,
 * shallow against deep duplicate.
 */
class CircuitBuilderTest {

    /**
     * Neurons 0, 1, 2, each with receptors 0 and 1; 0 -> 1.0, 1 -> 2.1, 2 -> 0.0, 0 -> 2.1, 2 -> 2.0;
     * food forward -> 1.1, toxicant left -> 2.0; motor forward <- 1, backward <- 2.
     */
    private static CircuitBuilder sample() {
        // createNeuron followed by two createReceptor calls for that index gives every neuron
        // receptors with ids 0 and 1; createSynapse takes pre neuron, post neuron and receptor
        // index, and returns the synapse so a weight can be set on it.
        CircuitBuilder b = new CircuitBuilder();
        for (int i = 0; i < 3; i++) {
            b.createNeuron();
            b.createReceptor(i);
            b.createReceptor(i);
        }
        b.createSynapse(0, 1, 0).weight = 0.5;
        b.createSynapse(1, 2, 1);
        b.createSynapse(2, 0, 0);
        b.createSynapse(0, 2, 1);
        b.createSynapse(2, 2, 0).weight = 3;
        // Sensor synapses take type, side, post neuron and receptor; the pre-motor calls attach
        // one neuron to each named motor side.
        b.createSensorSynapse(SensorType.FOOD, Direction.FORWARD, 1, 1);
        b.createSensorSynapse(SensorType.TOXICANT, Direction.LEFTWARD, 2, 0);
        b.setPreMotorNeuron(1, Direction.FORWARD);
        b.setPreMotorNeuron(2, Direction.BACKWARD);
        return b;
    }

    @Test
    void createsAndLooksUp() {
        CircuitBuilder b = sample();
        Circuit c = b.createCircuit();
        // New neurons and receptors start from the NORMAL and EXCITATORY presets.
        assertEquals(3, b.neuronCount());
        assertEquals(3, c.neurons().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, b.getNeuron(i).id);
            assertEquals(CentralNeuron.NORMAL.capacitance, b.getNeuron(i).capacitance);
            assertEquals(1, b.getNeuron(i).receptors.get(1).id);
            assertEquals(Receptor.EXCITATORY.timeConstant, b.getNeuron(i).receptors.get(1).timeConstant);
        }
        // Neuron 3, neuron -1 and receptor 2 are out of range; NONE is not a side a sensor synapse
        // can start from.
        assertThrows(IndexOutOfBoundsException.class, () -> b.getNeuron(3));
        assertThrows(IndexOutOfBoundsException.class, () -> b.getNeuron(-1));
        assertThrows(IndexOutOfBoundsException.class, () -> b.createSynapse(0, 1, 2));
        assertThrows(IllegalArgumentException.class,
                () -> b.createSensorSynapse(SensorType.FOOD, Direction.NONE, 0, 0));
        // The Circuit hands out the same neuron, sensor and motor objects the builder holds, not
        // copies.
        assertSame(b.getNeuron(1), c.motor(Direction.FORWARD).preMotorNeuron);
        assertSame(c.sensor(SensorType.FOOD), b.getSensor(SensorType.FOOD));
        assertSame(c.motor(), b.getMotor());
        // Asking for a side with no synapses still returns a sensor of the requested type.
        assertEquals(SensorType.TOXICANT, c.sensor(SensorType.TOXICANT, Direction.RIGHTWARD).type);
        // Direction order matters to code that indexes values(): FORWARD is at 1 and RIGHTWARD at
        // 4.
        assertEquals(Direction.values()[1], Direction.FORWARD);
        assertEquals(Direction.values()[4], Direction.RIGHTWARD);
    }

    @Test
    void deleteNeuronRenumbersAndDropsItsLinks() {
        CircuitBuilder b = sample();
        Circuit c = b.createCircuit();
        CentralNeuron n0 = b.getNeuron(0), n1 = b.getNeuron(1), n2 = b.getNeuron(2);

        // Delete answers true the first time and false once the neuron is gone.
        assertTrue(b.deleteNeuron(n1));
        assertFalse(b.deleteNeuron(n1));
        assertEquals(2, b.neuronCount());
        // Later neurons shift down one id: n2 becomes id 1. Traced: 0 -> 1.0 is dropped and 0 ->
        // 2.1 now reads "1.1"; 2 -> 0.0 and 2 -> 2.0 read "0.0" and "1.0"; food forward pointed at
        // neuron 1 and is dropped; toxicant left 2.0 now reads 1.0; forward motor loses its neuron
        // and prints -1.
        assertSame(n0, b.getNeuron(0));
        assertSame(n2, b.getNeuron(1));
        assertEquals(1, n2.id);
        // 0 -> 1 gone, 0 -> 2 kept; 1 -> 2 went with neuron 1
        assertEquals(1, n0.targets.size());
        assertSame(n2, n0.targets.get(0).postSynapseNeuron);
        assertEquals(2, n2.targets.size());
        assertTrue(c.sensor(SensorType.FOOD, Direction.FORWARD).targets.isEmpty());
        assertEquals(1, c.sensor(SensorType.TOXICANT, Direction.LEFTWARD).targets.size());
        assertNull(c.motor(Direction.FORWARD).preMotorNeuron);
        assertSame(n2, c.motor(Direction.BACKWARD).preMotorNeuron);
        assertEquals("""
                neuron 0 ...
                  synapse 1.1
                neuron 1 ...
                  synapse 0.0
                  synapse 1.0
                input TOXICANT LEFTWARD 1.0
                output FORWARD -1
                output BACKWARD 1
                output LEFTWARD -1
                output RIGHTWARD -1
                """, outline(c));

        // Deleting n0 next makes n2 id 0; its synapse onto n0 goes and only the self-synapse
        // stays.
        assertTrue(b.deleteNeuron(n0));
        assertEquals(0, n2.id);
        assertEquals(1, n2.targets.size());
        assertSame(n2, n2.targets.get(0).postSynapseNeuron);
    }

    @Test
    void deleteReceptorRenumbersAndDropsSynapsesOntoIt() {
        CircuitBuilder b = sample();
        Circuit c = b.createCircuit();
        CentralNeuron n2 = b.getNeuron(2);
        Receptor r0 = n2.receptors.get(0), r1 = n2.receptors.get(1);

        // Removing receptor 0 of neuron 2 renumbers receptor 1 to id 0; synapses that ended on the
        // removed receptor (2 -> 2.0 and toxicant left) are dropped, while those on the old
        // receptor 1 (1 -> 2.1, 0 -> 2.1) keep the same object under its new id.
        assertTrue(b.deleteReceptor(n2, r0));
        assertFalse(b.deleteReceptor(n2, r0));
        assertEquals(1, n2.receptors.size());
        assertSame(r1, n2.receptors.get(0));
        assertEquals(0, r1.id);
        // 2 -> 2.0 and toxicant left -> 2.0 are gone; 1 -> 2.1 and 0 -> 2.1 now end on receptor 0
        assertEquals(1, n2.targets.size());
        assertTrue(c.sensor(SensorType.TOXICANT, Direction.LEFTWARD).targets.isEmpty());
        assertSame(r1, b.getNeuron(1).targets.get(0).targetReceptor);
        assertEquals(0, b.getNeuron(0).targets.get(1).targetReceptor.id);
    }

    @Test
    void deleteSynapse() {
        CircuitBuilder b = sample();
        Circuit c = b.createCircuit();
        // deleteSynapse takes either a neuron synapse or a sensor synapse and answers false for
        // one already removed.
        Synapse s = b.getNeuron(0).targets.get(0);
        Synapse in = c.sensor(SensorType.FOOD, Direction.FORWARD).targets.get(0);
        assertTrue(b.deleteSynapse(s));
        assertFalse(b.deleteSynapse(s));
        assertTrue(b.deleteSynapse(in));
        assertEquals(1, b.getNeuron(0).targets.size());
        assertTrue(c.sensor(SensorType.FOOD, Direction.FORWARD).targets.isEmpty());
    }

    @Test
    void shallowDuplicateCopiesParametersAndReceptorsOnly() {
        CircuitBuilder b = sample();
        Circuit c = b.createCircuit();
        CentralNeuron n2 = b.getNeuron(2);
        // Edits made before duplicating, so the copy must carry n2's current values rather than
        // the presets.
        n2.threshold = -0.04;
        n2.receptors.get(1).set(Receptor.INHIBITORY);
        String before = outline(c);

        // A shallow copy gets the next id, its own receptor objects with the same ids and
        // parameters, no outgoing synapses, and nothing wired onto it; in outline that only
        // inserts "neuron 3 ..." before the first input line.
        CentralNeuron copy = b.duplicateNeuron(n2, false);
        assertEquals(3, copy.id);
        assertSame(copy, b.getNeuron(3));
        assertEquals(-0.04, copy.threshold);
        assertEquals(2, copy.receptors.size());
        assertNotSame(n2.receptors.get(1), copy.receptors.get(1));
        assertEquals(1, copy.receptors.get(1).id);
        assertEquals(Receptor.INHIBITORY.reversalPotential, copy.receptors.get(1).reversalPotential);
        assertTrue(copy.targets.isEmpty());
        // nothing else changed but the new neuron
        assertEquals(before.replace("input FOOD FORWARD", "neuron 3 ...\ninput FOOD FORWARD"), outline(c));
    }

    @Test
    void deepDuplicateCopiesEveryConnection() {
        CircuitBuilder b = sample();
        Circuit c = b.createCircuit();
        CentralNeuron n2 = b.getNeuron(2);
        // A deep copy also repeats every connection of n2 with neuron 3 in place of 2: incoming 0
        // -> 2.1 and 1 -> 2.1 gain 0 -> 3.1 and 1 -> 3.1, outgoing 2 -> 0.0 becomes 3 -> 0.0, the
        // self-synapse 2 -> 2.0 becomes 3 -> 3.0 and toxicant left gains 3.0; the backward motor
        // stays on neuron 2 only.
        CentralNeuron copy = b.duplicateNeuron(n2, true);
        assertEquals(3, copy.id);
        assertEquals("""
                neuron 0 ...
                  synapse 1.0
                  synapse 2.1
                  synapse 3.1
                neuron 1 ...
                  synapse 2.1
                  synapse 3.1
                neuron 2 ...
                  synapse 0.0
                  synapse 2.0
                neuron 3 ...
                  synapse 0.0
                  synapse 3.0
                input FOOD FORWARD 1.1
                input TOXICANT LEFTWARD 2.0
                input TOXICANT LEFTWARD 3.0
                output FORWARD 1
                output BACKWARD 2
                output LEFTWARD -1
                output RIGHTWARD -1
                """, outline(c));
        // copies keep the strength and end on the copy's own receptors
        Synapse self = copy.targets.get(1);
        // Index 1 is the copied self-synapse: it keeps weight 3 and ends on the copy's own
        // receptor 0, not on n2.
        assertEquals(3.0, self.weight);
        assertSame(copy.receptors.get(0), self.targetReceptor);
        assertSame(copy.receptors.get(1), b.getNeuron(0).targets.get(2).targetReceptor);
        // Copied synapses are new objects, so editing one leaves the original alone.
        assertNotSame(n2.targets.get(0), copy.targets.get(0));
    }

    /**
     * Neurons with their synapses as post.receptor, inputs and outputs.
     */
    private static String outline(Circuit c) {
        // Writes ids only (no weights or parameters) and only the four side motors, so it checks
        // wiring alone.
        StringBuilder sb = new StringBuilder();
        for (CentralNeuron n : c.neurons()) {
            sb.append("neuron ").append(n.id).append(" ...\n");
            for (Synapse s : n.targets)
                sb.append("  synapse ").append(s.postSynapseNeuron.id).append('.').append(s.targetReceptor.id).append('\n');
        }
        for (Sensor s : c.sensors())
            for (Synapse t : s.targets)
                sb.append("input ").append(s.type).append(' ').append(s.direction).append(' ')
                        .append(t.postSynapseNeuron.id).append('.').append(t.targetReceptor.id).append('\n');
        for (Direction d : Direction.sides()) {
            CentralNeuron pre = c.motor(d).preMotorNeuron;
            sb.append("output ").append(d).append(' ').append(pre == null ? -1 : pre.id).append('\n');
        }
        return sb.toString();
    }
}
