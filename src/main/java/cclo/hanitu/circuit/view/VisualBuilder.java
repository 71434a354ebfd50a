package cclo.hanitu.circuit.view;

import cclo.hanitu.HanituEnv;
import cclo.hanitu.circuit.CentralNeuron;
import cclo.hanitu.circuit.Circuit;
import cclo.hanitu.circuit.CircuitBuilder;
import cclo.hanitu.circuit.Direction;
import cclo.hanitu.circuit.Receptor;
import cclo.hanitu.circuit.SensorType;
import cclo.hanitu.circuit.Synapse;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

/**
 * The circuit editor frame. It holds the model (through a CircuitBuilder) and one viewer per thing
 * drawn: neuronViewers in neuron id order (neuronViewers.get(id) is the viewer of neuron id),
 * receptorViewers for the receptors of central neurons, synapseViewers for synapses, sensor inputs
 * and pre-motor links, and the fixed sensor and motor viewers, index i being side
 * Direction.values()[i + 1]. Every edit goes through the create/delete/duplicate methods here,
 * which keep model and viewers in step and mark the file modified.
 */
public class VisualBuilder extends JFrame {

    private static final String PROGRAM_TITLE = "Circuit Visual Builder";

    MenuMain menu;
    ViewPanel view;
    CircuitBuilder builder;

    final List<NeuronViewer> neuronViewers = new ArrayList<>();
    final List<ReceptorViewer> receptorViewers = new ArrayList<>();
    final List<SynapseViewer> synapseViewers = new ArrayList<>();

    final SensorViewer[] foodSensorViewer = new SensorViewer[4];
    final SensorViewer[] toxicantSensorViewer = new SensorViewer[4];
    final MotorViewer[] motorViewer = new MotorViewer[4];

    /**
     * An empty circuit with no file; start() shows it.
     */
    public VisualBuilder() {
        view = new ViewPanel(this);
        menu = new MenuMain(this);
        // Closing goes through menu.file.quit, which asks about unsaved changes first.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                menu.file.quit();
            }
        });
        getContentPane().add(view, BorderLayout.CENTER);
        setSize(CircuitViewEnv.ENV.viewSize + 100, CircuitViewEnv.ENV.viewSize + 130);
        setModel(new Circuit(), Collections.emptyMap());
        menu.setMode(new EditMode(this));
        layoutViewers();
        menu.file.setCurrentFileModified(false);
    }

    public void start() {
        setVisible(true);
        requestFocus();
    }

    @Override
    public void setTitle(String title) {
        // Called by JFrame itself before menu exists.
        if (menu == null || menu.file == null) {
            super.setTitle(title);
            return;
        }
        // Example: "* Circuit Visual Builder - a/circuit.txt", "* " meaning unsaved changes.
        StringBuilder sb = new StringBuilder();
        if (menu.file.isCurrentFileModified()) sb.append("* ");
        sb.append(PROGRAM_TITLE);
        if (title != null) sb.append("[").append(title).append("]");
        Path path = menu.file.getCurrentFilePath();
        if (path != null) sb.append(" - ").append(path);
        super.setTitle(sb.toString());
    }

    // ============================================================ file

    /**
     * newFile: open empty with path as the file to save to, nothing is read. Otherwise load path
     * with VisualCircuitLoader (errors in the file are reported on standard error and the load goes
     * on as far as the loader rescues); neurons go to their saved %meta place, or to a place of their
     * own inside the body. If the load fails the editor is left empty and the error is rethrown.
     */
    public void setCircuit(Path path, boolean newFile) throws IOException {
        if (newFile) {
            clear();
            menu.file.setCurrentFilePath(path.toAbsolutePath());
            return;
        }
        try {
            VisualCircuitLoader loader = new VisualCircuitLoader();
            Circuit c = loader.load(path);
            setModel(c == null ? new Circuit() : c, loader.metaPlace);
            menu.file.setCurrentFilePath(path.toAbsolutePath());
            menu.file.setCurrentFileModified(false);
        } catch (IOException | RuntimeException ex) {
            clear();
            throw ex;
        }
    }

    /**
     * The live circuit model (edits show in it).
     */
    public Circuit getCircuit() {
        return builder.createCircuit();
    }

    /**
     * Empty circuit, no file, not modified.
     */
    public void clear() {
        setModel(new Circuit(), Collections.emptyMap());
        menu.file.setCurrentFilePath(null);
        menu.file.setCurrentFileModified(false);
    }

    /**
     * Replaces the model and rebuilds every viewer from it.
     */
    void setModel(Circuit c, Map<Integer, VisualCircuitLoader.NeuronMeta> places) {
        if (menu.mode != null)
            menu.mode.setSelected(null);
        builder = new CircuitBuilder(c);
        neuronViewers.clear();
        receptorViewers.clear();
        synapseViewers.clear();

        Direction[] sides = Direction.sides();
        for (int i = 0; i < 4; i++) {
            // Sensor axons and motor receptors point into the body: down on the top side, up on the
            // bottom side, right on the left side, left on the right side.
            double theta = i == 0 ? Math.PI / 2 : i == 1 ? -Math.PI / 2 : i == 2 ? 0 : Math.PI;
            foodSensorViewer[i] = new SensorViewer(c.sensor(SensorType.FOOD, sides[i]));
            foodSensorViewer[i].theta = theta;
            toxicantSensorViewer[i] = new SensorViewer(c.sensor(SensorType.TOXICANT, sides[i]));
            toxicantSensorViewer[i].theta = theta;
            motorViewer[i] = new MotorViewer(c.motor(sides[i]), sides[i]);
            motorViewer[i].theta = theta;
        }

        List<CentralNeuron> neurons = c.neurons();
        for (CentralNeuron n : neurons) {
            VisualCircuitLoader.NeuronMeta meta = places.get(n.id);
            NeuronViewer v;
            if (meta != null) {
                v = addNeuronViewer(n, meta.x, meta.y);
                v.theta = meta.theta;
            } else {
                int[] p = defaultPlace(n.id, neurons.size());
                v = addNeuronViewer(n, p[0], p[1]);
            }
            for (Receptor r : n.receptors)
                receptorViewers.add(new ReceptorViewer(v, r));
        }
        syncSynapseViewers();
        layoutViewers();
        view.repaint();
    }

    /**
     * A neuron's own place inside the body: neurons in a square grid centred in the body.
     */
    static int[] defaultPlace(int id, int count) {
        int center = CircuitViewEnv.ENV.viewSize >> 1;
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        int spacing = Math.min(3 * CircuitViewEnv.ENV.neuronSize,
                (int) (CircuitViewEnv.ENV.bodySize * 0.6 / cols));
        int rows = (count + cols - 1) / cols;
        int col = id % cols, row = id / cols;
        return new int[]{
                center + (int) ((col - (cols - 1) / 2.0) * spacing),
                center + (int) ((row - (rows - 1) / 2.0) * spacing)};
    }

    // ============================================================ edits

    /**
     * A new neuron (CentralNeuron.NORMAL parameters, no receptor) at (x, y) in view coordinates;
     * select makes it the selection.
     */
    public NeuronViewer createNewNeuron(int x, int y, boolean select) {
        CentralNeuron n = builder.createNeuron();
        HanituEnv.verbose(() -> "create : " + n);
        NeuronViewer v = addNeuronViewer(n, x, y);
        modified();
        if (select && menu.mode != null)
            menu.mode.setSelected(v);
        return v;
    }

    /**
     * A new receptor (EXCITATORY preset) on the neuron, at the end of its ring.
     */
    public ReceptorViewer createNewReceptor(NeuronViewer n) {
        if (n == null || !neuronViewers.contains(n))
            return null;
        Receptor r = builder.createReceptor(n.neuron.id);
        HanituEnv.verbose(() -> "create : " + n.neuron + "." + r);
        ReceptorViewer v = new ReceptorViewer(n, r);
        receptorViewers.add(v);
        modified();
        return v;
    }

    /**
     * Links an axon to a receptor: a synapse between central neurons, a sensor input (the axon of a
     * sensor) or, on a motor's receptor, the pre-motor link of that motor (which replaces the old
     * one). An existing link between the same two is returned as it is. Returns null for a pair the
     * format cannot hold (a sensor straight to a motor).
     */
    public SynapseViewer createNewSynapse(AxonViewer axon, ReceptorViewer rep) {
        if (axon == null || rep == null)
            return null;
        for (SynapseViewer s : synapseViewers)
            if (s.preSynAxon == axon && s.postSynRep == rep)
                return s;
        AbstractNeuronViewer pre = axon.neuron;
        AbstractNeuronViewer post = rep.neuron;
        SynapseViewer ret;
        if (post instanceof MotorViewer && pre instanceof NeuronViewer) {
            MotorViewer m = (MotorViewer) post;
            builder.setPreMotorNeuron(((NeuronViewer) pre).neuron, m.direction);
            List<Viewer> old = new ArrayList<>();
            synapseViewers.removeIf(s -> s.postSynRep == m.rep && old.add(s));
            deselect(old);
            ret = new SynapseViewer(m, axon, rep, null);
        } else if (post instanceof NeuronViewer && neuronViewers.contains(post)) {
            CentralNeuron target = ((NeuronViewer) post).neuron;
            Synapse s;
            if (pre instanceof NeuronViewer && neuronViewers.contains(pre))
                s = builder.createSynapse(((NeuronViewer) pre).neuron, target, rep.receptor);
            else if (pre instanceof SensorViewer)
                s = builder.createSensorSynapse(((SensorViewer) pre).sensor, target, rep.receptor);
            else
                return null;
            ret = new SynapseViewer(pre, axon, rep, s);
        } else {
            return null;
        }
        HanituEnv.verbose(() -> "create : " + ret);
        synapseViewers.add(ret);
        modified();
        return ret;
    }

    /**
     * A copy of the neuron (see CircuitBuilder.duplicateNeuron: deep also copies its synapses, in
     * and out), placed one neuron size down and right of it. Returns the copy's viewer.
     */
    public NeuronViewer duplicateNeuron(NeuronViewer n, boolean deep) {
        if (n == null || !neuronViewers.contains(n))
            return null;
        CentralNeuron copy = builder.duplicateNeuron(n.neuron, deep);
        HanituEnv.verbose(() -> (deep ? "deep " : "") + "duplicate : " + n.neuron + " -> " + copy);
        int shift = CircuitViewEnv.ENV.neuronSize;
        NeuronViewer v = addNeuronViewer(copy, n.location[0] + shift, n.location[1] + shift);
        v.theta = n.theta;
        for (Receptor r : copy.receptors)
            receptorViewers.add(new ReceptorViewer(v, r));
        syncSynapseViewers();
        modified();
        return v;
    }

    /**
     * Removes the neuron with its receptors, its synapses in and out and its pre-motor links; the
     * neurons after it move down one id.
     */
    public void deleteNeuron(NeuronViewer n) {
        if (n == null || !neuronViewers.contains(n))
            return;
        HanituEnv.verbose(() -> "delete : " + n.neuron);
        builder.deleteNeuron(n.neuron);
        List<Viewer> removed = new ArrayList<>();
        removed.add(n);
        removed.add(n.axon);
        neuronViewers.remove(n);
        receptorViewers.removeIf(r -> r.neuron == n && removed.add(r));
        synapseViewers.removeIf(s -> (s.preSynAxon == n.axon || (s.postSynRep != null && s.postSynRep.neuron == n))
                && removed.add(s));
        neuronViewers.forEach(NeuronViewer::updateText);
        deselect(removed);
        modified();
    }

    /**
     * Removes a receptor of a central neuron and the synapses onto it; the receptors after it move
     * down one id. A motor's receptor is not removed.
     */
    public void deleteReceptor(ReceptorViewer r) {
        if (r == null || !(r.neuron instanceof NeuronViewer) || !receptorViewers.contains(r))
            return;
        HanituEnv.verbose(() -> "delete : " + ((NeuronViewer) r.neuron).neuron + "." + r.receptor);
        builder.deleteReceptor(((NeuronViewer) r.neuron).neuron, r.receptor);
        List<Viewer> removed = new ArrayList<>();
        removed.add(r);
        receptorViewers.remove(r);
        synapseViewers.removeIf(s -> s.postSynRep == r && removed.add(s));
        deselect(removed);
        modified();
    }

    /**
     * Removes a synapse, a sensor input or a pre-motor link.
     */
    public void deleteSynapse(SynapseViewer s) {
        if (s == null || !synapseViewers.contains(s))
            return;
        HanituEnv.verbose(() -> "delete : " + s);
        if (s.synapse != null)
            builder.deleteSynapse(s.synapse);
        else if (s.neuron instanceof MotorViewer)
            builder.setPreMotorNeuron(null, ((MotorViewer) s.neuron).direction);
        synapseViewers.remove(s);
        deselect(Collections.singletonList(s));
        modified();
    }

    // ============================================================ helpers

    private NeuronViewer addNeuronViewer(CentralNeuron n, int x, int y) {
        NeuronViewer v = new NeuronViewer(n);
        v.setLocation(x, y);
        // neuronViewers.get(id) must be the viewer of neuron id.
        neuronViewers.add(n.id, v);
        return v;
    }

    /**
     * Adds a viewer for every synapse, sensor input and pre-motor link of the model that has none.
     */
    private void syncSynapseViewers() {
        Set<Synapse> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<MotorViewer> linked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SynapseViewer s : synapseViewers) {
            if (s.synapse != null) shown.add(s.synapse);
            else if (s.neuron instanceof MotorViewer) linked.add((MotorViewer) s.neuron);
        }
        for (NeuronViewer n : neuronViewers)
            for (Synapse s : n.neuron.targets)
                if (!shown.contains(s))
                    addSynapseViewer(n, n.axon, s);
        for (SensorViewer[] array : new SensorViewer[][]{foodSensorViewer, toxicantSensorViewer})
            for (SensorViewer sv : array)
                for (Synapse s : sv.sensor.targets)
                    if (!shown.contains(s))
                        addSynapseViewer(sv, sv.axon, s);
        for (MotorViewer m : motorViewer) {
            CentralNeuron pre = m.motor.preMotorNeuron;
            if (pre != null && !linked.contains(m) && pre.id < neuronViewers.size()
                    && neuronViewers.get(pre.id).neuron == pre)
                synapseViewers.add(new SynapseViewer(m, neuronViewers.get(pre.id).axon, m.rep, null));
        }
    }

    private void addSynapseViewer(AbstractNeuronViewer owner, AxonViewer axon, Synapse s) {
        ReceptorViewer rep = findReceptorViewer(s.targetReceptor);
        if (rep == null) {
            HanituEnv.verbose(() -> "no receptor viewer for " + s);
            return;
        }
        synapseViewers.add(new SynapseViewer(owner, axon, rep, s));
    }

    private ReceptorViewer findReceptorViewer(Receptor r) {
        for (ReceptorViewer v : receptorViewers)
            if (v.receptor == r)
                return v;
        return null;
    }

    /**
     * Drops removed viewers from the selection; losing the primary one clears the selection.
     */
    private void deselect(Collection<? extends Viewer> removed) {
        ViewMode mode = menu.mode;
        if (mode == null)
            return;
        mode.getSelectedList().removeAll(removed);
        if (mode.selected != null && removed.contains(mode.selected))
            mode.setSelected(null);
    }

    /**
     * Marks the file modified after an edit, and lays the viewers out again.
     */
    private void modified() {
        layoutViewers();
        menu.file.setCurrentFileModified(true);
    }

    /**
     * The style places sensors, motors, axons and receptors while it paints, and draws synapse
     * lines before it places their ends; a paint into a scratch image puts every end in place, so
     * the next real paint draws new or moved viewers right at once.
     */
    void layoutViewers() {
        if (view.style == null)
            return;
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            view.style.paint(g);
        } finally {
            g.dispose();
        }
    }
}
