/*
 * Tests the circuit editor end to end by loading the sample circuit, editing it only through
 * builder and view-mode calls, saving with VisualCircuitPrinter, reloading, and comparing. Every
 * builder goes into `opened`, so `closeAll` can release each one's mode, property window and frame
 * after every test. The first test covers id renumbering, link rules and round-trip layout. The
 * second drives selection with synthetic mouse events, edits the menu bar, and checks `clear`, a
 * new unsaved file and a failed load.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.CentralNeuron;
import cclo.hanitu.circuit.Circuit;
import cclo.hanitu.circuit.CircuitDescription;
import cclo.hanitu.circuit.Direction;
import cclo.hanitu.circuit.SensorType;
import cclo.hanitu.gui.MenuSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuItem;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The circuit job: the sample file into VisualBuilder, edits through its own methods, save with
 * VisualCircuitPrinter, load again, compare. Needs a display (xvfb-run).
 */
class VisualBuilderTest {

    /**
     * JUnit injects a fresh directory for each test, so files saved by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    private final List<VisualBuilder> opened = new ArrayList<>();

    @BeforeEach
    void needsDisplay() {
        // Without a display the frame cannot be built, so the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    }

    @AfterEach
    void closeAll() {
        for (VisualBuilder b : opened) {
            // The view mode and property window are released along with the frame, so no window
            // outlives the test.
            b.menu.mode.destroy();
            b.menu.property.dispose();
            b.dispose();
        }
    }

    private VisualBuilder open(Path file) throws Exception {
        VisualBuilder b = new VisualBuilder();
        // The builder is registered before loading, so it is still disposed if `setCircuit`
        // throws.
        opened.add(b);
        // With false the file's contents are read. With true, as in the second test, the path is
        // adopted and no file is written or needed.
        b.setCircuit(file, false);
        return b;
    }

    private static Path sample() throws Exception {
        // The URI is turned into a file path, so `circuit.txt` must sit at the root of the test
        // classpath as a plain file.
        return Paths.get(VisualBuilderTest.class.getResource("/circuit.txt").toURI());
    }

    @Test
    void openEditSaveAndReopen() throws Exception {
        VisualBuilder b = open(sample());
        assertFalse(b.menu.file.isCurrentFileModified());
        assertEquals("Circuit Visual Builder - " + b.menu.file.getCurrentFilePath(), b.getTitle());
        assertEquals(3, b.neuronViewers.size());
        assertEquals(4, b.receptorViewers.size());
        // 5 synapses, 4 sensor inputs, 3 pre-motor links
        assertEquals(12, b.synapseViewers.size());
        // The first neuron's place and the second's angle come from places saved in the sample.
        assertArrayEquals(new int[]{170, 190}, b.neuronViewers.get(0).location);
        assertEquals(Math.PI / 2, b.neuronViewers.get(1).theta, 1e-9);
        // no saved place: its own place inside the body
        assertArrayEquals(VisualBuilder.defaultPlace(2, 3), b.neuronViewers.get(2).location);

        NeuronViewer n0 = b.neuronViewers.get(0), n1 = b.neuronViewers.get(1), n2 = b.neuronViewers.get(2);
        // Ids 0 to 2 are taken, so the new neuron gets 3, and the title gains the `* ` mark for
        // unsaved changes.
        NeuronViewer added = b.createNewNeuron(120, 330, true);
        assertTrue(b.getTitle().startsWith("* "));
        assertEquals(3, added.neuron.id);
        ReceptorViewer rep = b.createNewReceptor(added);
        // The weight is set to 2.0 so the next call can be told apart from a link made fresh.
        b.createNewSynapse(n0.axon, rep).synapse.weight = 2.0;
        // the same link again is the one made
        assertEquals(2.0, b.createNewSynapse(n0.axon, rep).synapse.weight);
        assertNotNull(b.createNewSynapse(b.foodSensorViewer[1].axon, rep));
        // A toxicant sensor cannot feed a motor receptor, and the call answers null instead of a
        // viewer.
        assertNull(b.createNewSynapse(b.toxicantSensorViewer[0].axon, b.motorViewer[0].rep));
        SynapseViewer link = b.createNewSynapse(added.axon, b.motorViewer[2].rep);
        // A neuron-to-motor link has no synapse object; it sets the motor's pre-motor neuron, as
        // checked for the leftward motor below.
        assertNull(link.synapse);
        NeuronViewer copy = b.duplicateNeuron(n1, true);
        assertEquals(4, copy.neuron.id);
        // Deleting id 2 packs the ids above it down by one: the added neuron goes from 3 to 2 and
        // the copy from 4 to 3, each at its index in `neuronViewers`.
        b.deleteNeuron(n2);
        assertEquals("2", added.text);
        assertEquals(3, copy.neuron.id);
        assertSame(copy, b.neuronViewers.get(3));
        SynapseViewer n0ToN1 = b.synapseViewers.stream()
                .filter(s -> s.preSynAxon == n0.axon && s.postSynRep.neuron == n1).findFirst().orElseThrow();
        b.deleteSynapse(n0ToN1);
        // The assertions below show n0 keeping one receptor, renumbered to id 0.
        b.deleteReceptor(b.receptorViewers.stream().filter(r -> r.neuron == n0 && r.receptor.id == 0).findFirst().orElseThrow());
        // These fields are set on the model directly, bypassing builder methods, and must still be
        // written by the printer.
        n0.neuron.threshold = -0.045;
        b.getCircuit().sensor(SensorType.TOXICANT).weight = 4.0;

        Circuit c = b.getCircuit();
        // Four neurons: the sample's three, plus one added, plus one copy, minus one deleted.
        assertEquals(4, c.neurons().size());
        assertSame(added.neuron, c.motor(Direction.LEFTWARD).preMotorNeuron);
        assertNull(c.motor(Direction.RIGHTWARD).preMotorNeuron);
        assertEquals(1, c.sensor(SensorType.FOOD, Direction.BACKWARD).targets.size());
        assertEquals(1, n0.neuron.receptors.size());
        assertEquals(0, n0.neuron.receptors.get(0).id);

        Path saved = dir.resolve("saved.txt");
        try (OutputStream os = Files.newOutputStream(saved);
             VisualCircuitPrinter p = new VisualCircuitPrinter(os, b)) {
            p.write(b.getCircuit());
        }

        VisualBuilder again = open(saved);
        assertEquals(CircuitDescription.describe(c), CircuitDescription.describe(again.getCircuit()));
        assertEquals(b.neuronViewers.size(), again.neuronViewers.size());
        assertEquals(b.receptorViewers.size(), again.receptorViewers.size());
        assertEquals(b.synapseViewers.size(), again.synapseViewers.size());
        // Viewers are compared by index, so reloading must keep the neuron order.
        for (int i = 0; i < b.neuronViewers.size(); i++) {
            assertArrayEquals(b.neuronViewers.get(i).location, again.neuronViewers.get(i).location);
            assertEquals(b.neuronViewers.get(i).theta, again.neuronViewers.get(i).theta, 1e-9);
        }
        assertFalse(again.menu.file.isCurrentFileModified());
    }

    @Test
    void selectionEditsNewAndClear() throws Exception {
        VisualBuilder b = open(sample());
        ViewMode mode = b.menu.mode;
        NeuronViewer n0 = b.neuronViewers.get(0), n2 = b.neuronViewers.get(2);
        // Ctrl-press on the primary, then a drag: every selected neuron moves as the pointer does
        int[] from0 = n0.location.clone(), from2 = n2.location.clone();
        // The press point is n0's place shifted by the view's x and y, so it lands on n0.
        int x = from0[0] + b.view.x, y = from0[1] + b.view.y;
        mode.setSelected(n2);
        mode.appendSelected(n0);
        mode.mousePressed(new MouseEvent(b.view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        mode.mouseDragged(new MouseEvent(b.view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.CTRL_DOWN_MASK, x + 10, y + 5, 1, false, MouseEvent.BUTTON1));
        // Each drag point is measured from the press, so after two drags both neurons have moved
        // by the total (20, 10), not by the sum of both drag offsets.
        mode.mouseDragged(new MouseEvent(b.view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.CTRL_DOWN_MASK, x + 20, y + 10, 1, false, MouseEvent.BUTTON1));
        assertArrayEquals(new int[]{from0[0] + 20, from0[1] + 10}, n0.location);
        assertArrayEquals(new int[]{from2[0] + 20, from2[1] + 10}, n2.location);

        // a menu left empty goes off the bar, and the menus after it are still found
        MenuSession menus = b.menu.session;
        menus.addMenuItems("Run", List.of(new JMenuItem("x")));
        menus.removeMenuItems("Run", Set.of("x"));
        menus.removeMenuItems(MenuSession.MENU_HELP, Set.of("About"));
        // Three menus remain after the empty `Run` menu is dropped.
        assertEquals(3, menus.getMenuBar().getMenuCount());

        mode.setSelected(n0);
        mode.appendSelected(n2);
        // One copy is made per selected neuron, appended at indices 3 and 4, and the copies become
        // the selection.
        mode.duplicateSelected(false);
        assertEquals(5, b.neuronViewers.size());
        assertTrue(mode.isSelected(b.neuronViewers.get(3)) && mode.isSelected(b.neuronViewers.get(4)));
        // shallow copies of 2 (the primary, first) and 0: receptors, no synapses
        assertEquals(1, b.neuronViewers.get(3).neuron.receptors.size());
        assertEquals(2, b.neuronViewers.get(4).neuron.receptors.size());
        // The count stays at 12 because copies carry no synapses.
        assertEquals(12, b.synapseViewers.size());
        // Only the two copies are selected, so deleting them leaves the original three and an
        // empty selection.
        mode.deleteSelected();
        assertEquals(3, b.neuronViewers.size());
        assertFalse(mode.hasSelected());

        mode.setSelected(b.receptorViewers.get(0));
        mode.deleteSelected();
        assertEquals(3, b.receptorViewers.size());

        // `clear` empties the circuit and its synapses and forgets the current file path.
        b.clear();
        assertEquals(0, b.getCircuit().neurons().size());
        assertEquals(0, b.synapseViewers.size());
        assertNull(b.menu.file.getCurrentFilePath());

        Path fresh = dir.resolve("fresh.txt");
        b.setCircuit(fresh, true);
        assertFalse(Files.exists(fresh));
        // The stored path is relative to the work directory, and joining the two gives back the
        // absolute path.
        assertEquals(fresh.toAbsolutePath(), b.menu.file.getCurrentWorkDirectory().resolve(b.menu.file.getCurrentFilePath()));
        b.createNewNeuron(250, 250, false);
        assertTrue(b.menu.file.doSaveFile(fresh.toAbsolutePath()));
        CentralNeuron n = open(fresh).getCircuit().neurons().get(0);
        // A neuron made in the editor is saved with the threshold of `CentralNeuron.NORMAL`.
        assertEquals(CentralNeuron.NORMAL.threshold, n.threshold);

        assertThrows(java.nio.file.NoSuchFileException.class, () -> b.setCircuit(dir.resolve("none.txt"), false));
        // After the failed load the builder holds an empty circuit, not the one-neuron circuit
        // built above.
        assertEquals(0, b.getCircuit().neurons().size());
    }
}
