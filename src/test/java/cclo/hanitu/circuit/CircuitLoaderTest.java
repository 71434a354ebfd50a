/*
 * Each test reads the sample resource, writes an edited copy into a temporary directory and loads
 * it, with System.err swapped for a buffer so the reported errors can be asserted as text. The
 * helper load uses the no-argument CircuitLoader, which in these tests reports problems and still
 * returns a circuit, and a preemptive 10 s timeout turns a hang into a failure.
 * CircuitLoader(true) is used where the sample must load with no error or the first error must
 * throw, and CircuitDescription compares whole circuits.
 */
package cclo.hanitu.circuit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CircuitLoader on the sample file, then its rescue paths: each broken file loads as far as the
 * rescue takes it, with its errors reported on standard error and no hang.
 */
class CircuitLoaderTest {

    @TempDir
    Path dir;

    /**
     * sample is re-read per test; err collects everything printed to standard error and is reset
     * between sub-cases so an earlier message cannot satisfy a later assertion.
     */
    private String sample;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream realErr;

    static Path samplePath() throws Exception {
        return Paths.get(CircuitLoaderTest.class.getResource("/circuit.txt").toURI());
    }

    @BeforeEach
    void setUp() throws Exception {
        sample = Files.readString(samplePath());
        realErr = System.err;
        // Autoflush sends each message to the buffer at once; tearDown restores the real stream
        // even when a test fails.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        System.setErr(realErr);
    }

    private String errors() {
        return err.toString(StandardCharsets.UTF_8);
    }

    /**
     * Loads text as an editor does (failOnLoad unset), within 10 s.
     */
    private Circuit load(String text) throws IOException {
        Path p = dir.resolve("c.txt");
        Files.writeString(p, text);
        Circuit c = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new CircuitLoader().load(p));
        assertNotNull(c);
        return c;
    }

    /**
     * Asserts the line exists so a changed sample cannot leave the edit undone unnoticed; the
     * (?m)^...$ anchors match a whole line only, so "NeuronID 2" cannot hit a longer line that
     * starts with it, and quoting keeps both texts literal.
     */
    private String replaceOnce(String from, String to) {
        assertTrue(sample.contains(from), from);
        return sample.replaceFirst("(?m)^" + java.util.regex.Pattern.quote(from) + "$",
                java.util.regex.Matcher.quoteReplacement(to));
    }

    @Test
    void sampleLoadsWithoutError() throws Exception {
        // The loader scales file values: Threshold -50.0 reads as -0.05 and C 0.5 as 5e-10, so
        // doubles are compared with tolerances.
        Circuit c = new CircuitLoader(true).load(samplePath());
        assertEquals("", errors());
        assertEquals(3, c.neurons().size());
        CentralNeuron n0 = c.neurons().get(0), n1 = c.neurons().get(1), n2 = c.neurons().get(2);
        assertEquals(5e-10, n0.capacitance, 1e-20);
        assertEquals(2.5e-8, n0.conductance, 1e-18);
        assertEquals(-0.05, n0.threshold, 1e-12);
        assertEquals(20, n0.refractoryPeriod);
        assertEquals(18, n0.spikeDelay);
        assertEquals(0.001, n1.noiseStd, 1e-12);
        assertEquals(-0.048, n2.threshold, 1e-12);

        assertEquals(2, n0.receptors.size());
        assertEquals(1, n0.receptors.get(1).id);
        assertEquals(5.0, n0.receptors.get(1).timeConstant);
        assertEquals(-0.07, n0.receptors.get(1).reversalPotential, 1e-12);

        assertEquals(2, n0.targets.size());
        Synapse s = n0.targets.get(1);
        assertSame(n2, s.postSynapseNeuron);
        assertSame(n2.receptors.get(0), s.targetReceptor);
        assertEquals(0.8, s.weight);
        assertEquals(1.5e-9, s.conductance, 1e-18);
        assertSame(n0.receptors.get(1), n1.targets.get(0).targetReceptor);

        assertEquals(1, c.sensor(SensorType.FOOD, Direction.FORWARD).targets.size());
        assertEquals(0.6, c.sensor(SensorType.FOOD, Direction.LEFTWARD).targets.get(0).weight);
        assertSame(n1, c.sensor(SensorType.TOXICANT, Direction.BACKWARD).targets.get(0).postSynapseNeuron);
        assertSame(n2, c.sensor(SensorType.TOXICANT, Direction.RIGHTWARD).targets.get(0).postSynapseNeuron);
        assertTrue(c.sensor(SensorType.FOOD, Direction.RIGHTWARD).targets.isEmpty());

        assertSame(n0, c.motor(Direction.FORWARD).preMotorNeuron);
        assertSame(n1, c.motor(Direction.BACKWARD).preMotorNeuron);
        assertNull(c.motor(Direction.LEFTWARD).preMotorNeuron);
        assertSame(n2, c.motor(Direction.RIGHTWARD).preMotorNeuron);

        assertEquals(0.02, c.motor().timeConstant, 1e-12);
        assertEquals(20, c.motor().refractoryPeriod);
        assertEquals(4e-10, c.sensor(SensorType.FOOD).capacitance, 1e-20);
        assertEquals(2.0, c.sensor(SensorType.FOOD).weight);
        assertEquals(30, c.sensor(SensorType.TOXICANT).refractoryPeriod);
        assertEquals(-0.058, c.sensor(SensorType.TOXICANT).resetPotential, 1e-12);
    }

    @Test
    void printedCircuitLoadsBackTheSame() throws Exception {
        // Printed and reloaded, the circuit is compared by description rather than by field
        // equality, since the unit scaling both ways can leave float noise.
        Circuit c = new CircuitLoader(true).load(samplePath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CircuitPrinter p = new CircuitPrinter(out)) {
            p.write(c);
        }
        Circuit again = load(out.toString(StandardCharsets.UTF_8));
        assertEquals("", errors());
        assertEquals(CircuitDescription.describe(c), CircuitDescription.describe(again));
    }

    @Test
    void unknownKeywordIsReadAsTheNearestOne() throws Exception {
        // Misspelled keywords are reported and their values still applied: "Thresold -45.0" sets
        // neuron 0's threshold to -0.045 and "Wieght 0.9" the food left synapse weight.
        Circuit c = load(replaceOnce("Threshold -50.0", "Thresold -45.0")
                .replace("Weight 0.6\n", "Wieght 0.9\n"));
        assertTrue(errors().contains("unexpected keyword : Thresold"), errors());
        assertTrue(errors().contains("unexpected keyword : Wieght"), errors());
        assertEquals(-0.045, c.neurons().get(0).threshold, 1e-12);
        assertEquals(0.9, c.sensor(SensorType.FOOD, Direction.LEFTWARD).targets.get(0).weight);
        assertEquals(3, c.neurons().size());
    }

    @Test
    void missingEndKeywordIsReportedAndTheParseGoesOn() throws Exception {
        Circuit expected = new CircuitLoader(true).load(samplePath());
        // With EndNeupar gone the error is reported, yet the circuit matches the clean load field
        // for field.
        Circuit c = load(replaceOnce("EndNeupar", ""));
        assertTrue(errors().contains("missing keyword : EndNeupar"), errors());
        assertEquals(CircuitDescription.describe(expected), CircuitDescription.describe(c));

        err.reset();
        // Without EndInputneuron the later parts still load: three neurons, all five neuron
        // synapses and the food body capacitance.
        c = load(sample.replace("EndInputneuron\n", ""));
        assertTrue(errors().contains("missing keyword : EndInputneuron"), errors());
        assertEquals(3, c.neurons().size());
        assertEquals(5, c.neurons().stream().mapToInt(n -> n.targets.size()).sum());
        assertEquals(4e-10, c.sensor(SensorType.FOOD).capacitance, 1e-20);

        err.reset();
        // With two end keywords gone only a report and the neuron count are required.
        c = load(sample.replace("EndTargetneuron\n", "").replace("EndMembranceNoise\n", ""));
        assertFalse(errors().isEmpty());
        assertEquals(3, c.neurons().size());
    }

    @Test
    void neuronIdPastTheTotalSkipsThatBlock() throws Exception {
        // NeuronID 7 is past the total of 3, so that block is skipped: neuron 2 exists with preset
        // values and no receptors. Synapses onto its missing receptors are dropped (neuron 0 goes
        // from two to one, toxicant right is empty), while the motor link, which names only the
        // neuron, stays.
        Circuit c = load(replaceOnce("NeuronID 2", "NeuronID 7"));
        assertTrue(errors().contains("wrong neuron ID : 7"), errors());
        assertTrue(errors().contains("wrong neuron count"), errors());
        // the neuron exists (Total_neuron_number) but its block was skipped
        assertEquals(3, c.neurons().size());
        CentralNeuron n2 = c.neurons().get(2);
        assertEquals(CentralNeuron.NORMAL.threshold, n2.threshold);
        assertTrue(n2.receptors.isEmpty());
        // synapses onto its missing receptor are reported and dropped, the others are kept
        assertEquals(1, c.neurons().get(0).targets.size());
        assertEquals(1, c.neurons().get(1).targets.size());
        assertTrue(c.sensor(SensorType.TOXICANT, Direction.RIGHTWARD).targets.isEmpty());
        assertSame(c.neurons().get(1), c.motor(Direction.BACKWARD).preMotorNeuron);
        assertSame(n2, c.motor(Direction.RIGHTWARD).preMotorNeuron);

        err.reset();
        // An out-of-range target drops only that synapse; neuron 0 keeps the one onto neuron 2.
        c = load(replaceOnce("Targetneuron 1", "Targetneuron 9"));
        assertTrue(errors().contains("wrong target neuron ID"), errors());
        assertEquals(1, c.neurons().get(0).targets.size());
        assertSame(c.neurons().get(2), c.neurons().get(0).targets.get(0).postSynapseNeuron);

        err.reset();
        // An out-of-range output neuron is reported by its exception class and leaves that motor
        // unset.
        c = load(sample.replace("NeuID 2\nEndOutputNeuron", "NeuID 5\nEndOutputNeuron"));
        assertTrue(errors().contains("IndexOutOfBoundsException"), errors());
        assertNull(c.motor(Direction.RIGHTWARD).preMotorNeuron);
    }

    @Test
    void badNumberIsReportedWithItsLineAndSkipped() throws Exception {
        // The bad number is reported as "file:line:" with the exception, the field keeps its
        // preset, and the next line in the same block still loads; "2.5" is rejected as a whole
        // number.
        Circuit c = load(replaceOnce("C 0.5", "C abc").replace("Msilence 20", "Msilence 2.5"));
        assertTrue(errors().contains("c.txt:7: java.lang.NumberFormatException"), errors());
        assertTrue(errors().contains("NumberFormatException: For input string: \"2.5\""), errors());
        assertEquals(CentralNeuron.NORMAL.capacitance, c.neurons().get(0).capacitance);
        assertEquals(2.5e-8, c.neurons().get(0).conductance, 1e-18);
        assertEquals(2, c.neurons().get(0).receptors.size());
        assertEquals(5, c.neurons().stream().mapToInt(n -> n.targets.size()).sum());
        assertEquals(0.02, c.motor().timeConstant, 1e-12);
    }

    @Test
    void failOnLoadStopsAtTheFirstError() {
        Path p = dir.resolve("bad.txt");
        // With failOnLoad the first error throws an IOException carrying file name and line; a
        // missing file throws NoSuchFileException even without it.
        IOException e = assertThrows(IOException.class, () -> {
            Files.writeString(p, replaceOnce("C 0.5", "C abc"));
            new CircuitLoader(true).load(p);
        });
        assertTrue(e.getMessage().contains("bad.txt:7:"), e.getMessage());
        assertThrows(java.nio.file.NoSuchFileException.class, () -> new CircuitLoader().load(dir.resolve("none.txt")));
    }

    @Test
    void brokenShapesNeverHang() throws Exception {
        // no total: every block is skipped, and Communication still runs
        Circuit c = load(replaceOnce("Total_neuron_number 3", ""));
        assertTrue(errors().contains("wrong neuron ID : 0"), errors());
        assertEquals(0, c.neurons().size());
        // cut in the middle of a block
        load(sample.substring(0, sample.indexOf("Weight 0.8")));
        // values without their Receptor line
        load(sample.replace("Receptor 0\nType 0\n", "").replace("Targetneuron 2\nReceptor 0\n", "Targetneuron 2\n"));
        // another file type
        err.reset();
        // A header naming another file type is reported and a circuit still comes back.
        load(sample.replace("%meta.header circuit_config", "%meta.header world_config"));
        assertTrue(errors().contains("unsupported file type : world_config"), errors());
        // empty file
        assertEquals(0, load("").neurons().size());
    }
}
