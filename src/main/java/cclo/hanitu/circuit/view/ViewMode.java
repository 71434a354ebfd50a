/*
 * Base interaction mode for the circuit view. It listens to mouse events on the view panel and key
 * events on the builder frame, and it holds the current selection: one direct selection plus a set
 * of extra selected viewers. The methods that change the selection repaint the view unless
 * silenceSelected is set, which bulk operations use to stop repaints midway. setup must be paired
 * with destroy, and transferFromMode carries a selection from one mode to the next. Hit-testing
 * checks element kinds in a fixed priority order. The input handlers here only record the last
 * mouse press and leave the rest empty for subclasses to override.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.HanituEnv;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ViewMode implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    protected final VisualBuilder builder;

    /**
     * Position of the last press in view coordinates, with the panel offset removed, plus the
     * button that was pressed.
     */
    public int lastMousePressedX;
    public int lastMousePressedY;
    public int lastMousePressedButton;

    /**
     * The direct selection. The viewers in selectedList are selected alongside it, and the direct
     * one may also be in that set.
     */
    protected transient Viewer selected;
    protected final Set<Viewer> selectedList = new HashSet<>();
    /**
     * While true, setSelected and appendSelected update the selection but skip their repaint.
     */
    protected boolean silenceSelected = false;

    public ViewMode(VisualBuilder builder) {
        this.builder = builder;
    }

    /**
     * Mouse listeners go on the view and the key listener goes on the builder frame. Calling setup
     * twice without destroy registers this mode twice.
     */
    public void setup() {
        builder.view.addMouseListener(this);
        builder.view.addMouseMotionListener(this);
        builder.view.addMouseWheelListener(this);
        builder.addKeyListener(this);
    }

    public void destroy() {
        builder.view.removeMouseListener(this);
        builder.view.removeMouseMotionListener(this);
        builder.view.removeMouseWheelListener(this);
        builder.removeKeyListener(this);
    }

    public void transferFromMode(ViewMode mode) {
        // The direct selection is shared by reference and the set is copied, so later changes to
        // the old mode's set do not reach this one.
        selected = mode.selected;
        selectedList.clear();
        selectedList.addAll(mode.selectedList);
    }

    public String getFrameTitle() {
        return builder.getTitle();
    }

    public int getFrameX() {
        return builder.getX();
    }

    public int getFrameY() {
        return builder.getY();
    }

    public int getFrameWidth() {
        return builder.getWidth();
    }

    public int getFrameHeight() {
        return builder.getHeight();
    }

    public int getViewPanelX() {
        return builder.view.x;
    }

    public void setViewPanelX(int x) {
        builder.view.x = x;
    }

    public int getViewPanelY() {
        return builder.view.y;
    }

    public void setViewPanelY(int y) {
        builder.view.y = y;
    }

    /**
     * Converts the event's screen position to frame coordinates. For example, screen x 500 with
     * the frame at x 100 gives 400.
     */
    public int getMouseXOnFrame(MouseEvent e) {
        return e.getXOnScreen() - builder.getX();
    }

    public int getMouseYOnFrame(MouseEvent e) {
        return e.getYOnScreen() - builder.getY();
    }

    public boolean hasSelected() {
        return selected != null;
    }

    /**
     * Unlike isSelected, this is true only for the direct selection and never for members of
     * selectedList.
     */
    public boolean isDirectSelected(Viewer v) {
        return v != null && selected == v;
    }

    public boolean isSelected(Viewer v) {
        if (v == null) return false;
        return selected == v || selectedList.contains(v);
    }

    protected boolean isRelativeToSelect(Viewer v) {
        // False when either side is null or when v is the selection itself. Otherwise
        // selected.isRelative(v) decides.
        return v != null && selected != null && v != selected && selected.isRelative(v);
    }

    public void setSelected(Viewer v) {
        // Replaces the whole selection. The extra set is cleared first, so v becomes the only
        // selected viewer, and null clears everything.
        selectedList.clear();
        selected = v;
        if (silenceSelected) return;
        HanituEnv.debug(() -> "select : " + v);
        builder.view.repaint();
    }

    public void appendSelected(Viewer v) {
        HanituEnv.debug(() -> "select : + " + v);
        // The previous direct selection moves into the set unless there was none or it is already
        // there, and v becomes the new direct selection. Example: with A selected, appending B
        // leaves B direct and {A} in the set.
        if (selected == null) {
        } else if (!selectedList.contains(selected)) {
            selectedList.add(selected);
        }
        selected = v;
        if (silenceSelected) return;
        builder.view.repaint();
    }

    public Set<Viewer> getSelectedList() {
        return selectedList;
    }

    public void clearSelected() {
        // Clears the selection without repainting, so the caller must repaint if the view should
        // update.
        selected = null;
        selectedList.clear();
    }

    public void duplicateSelected(boolean deep) {
        // Runs only when the direct selection is a neuron, and extra selected viewers that are not
        // neurons are not copied. Afterwards the copy of the direct selection becomes the new
        // direct selection and the other copies join the set, so the duplicates replace the
        // originals as the selection.
        if (selected instanceof NeuronViewer) {
            // message style silence selection
            silenceSelected = true;
            NeuronViewer copy = builder.duplicateNeuron((NeuronViewer) selected, deep);
            List<Viewer> list = selectedList.stream()
                    .filter(v -> v instanceof NeuronViewer)
                    .map(v -> builder.duplicateNeuron((NeuronViewer) v, deep))
                    .collect(Collectors.toList());
            silenceSelected = false;
            setSelected(copy);
            selectedList.addAll(list);
        }
    }

    public void deleteSelected() {
        // Works on a snapshot of the set plus the direct selection, not on the live set. The
        // direct selection is null when nothing is selected, so null entries are skipped. Viewers
        // of any kind other than neuron, receptor or synapse are left in place.
        List<Viewer> tmp = new ArrayList<>(selectedList);
        tmp.add(selected);
        // message style silence remove selection list one-by-one
        silenceSelected = true;
        for (Viewer v : tmp) {
            if (v == null) continue;

            if (v instanceof NeuronViewer)
                builder.deleteNeuron((NeuronViewer) v);
            else if (v instanceof ReceptorViewer)
                builder.deleteReceptor((ReceptorViewer) v);
            else if (v instanceof SynapseViewer)
                builder.deleteSynapse((SynapseViewer) v);
        }
        silenceSelected = false;
        // The flag is cleared before setSelected(null) so that this final clear repaints the view.
        setSelected(null);
    }

    public void updateView() {
        builder.view.repaint();
    }

    private <V extends Viewer> V findTouch(Collection<V> c, int x, int y, boolean switchSelect) {
        // Returns the closest viewer whose isTouch distance is below 10, skipping the direct
        // selection when switchSelect is set. For example, distances 12, 7 and 3 give the viewer
        // at 3, and if every distance is 10 or more the result is null.
        double min = Double.POSITIVE_INFINITY;
        V ret = null;
        for (V v : c) {
            if (switchSelect && v == selected) continue;
            double d = v.isTouch(x, y);
            if (d < min && d < 10) {
                min = d;
                ret = v;
            }
        }
        return ret;
    }

    /**
     * Find what Viewer is touching the point x and y
     *
     * @param x            point x
     * @param y            point y
     * @param switchSelect if want to switch mode but want to ignore selected one.
     * @return the touched viewer, or null if nothing is touched
     */
    public Viewer findTouch(final int x, final int y, final boolean switchSelect) {
        // A viewer counts only when isTouch returns exactly 0. Kinds are checked in this order:
        // receptors, neurons (axon before body), food sensors, toxicant sensors, motors, and then
        // synapses by nearest distance, so an earlier kind wins where they overlap. Touching a
        // sensor or its axon returns the axon, and touching a motor or its rep returns the rep.
        Predicate<Viewer> test = (t) -> (!switchSelect || t != selected) && t.isTouch(x, y) == 0;
        for (ReceptorViewer r : builder.receptorViewers) {
            if (test.test(r)) return r;
        }
        for (NeuronViewer n : builder.neuronViewers) {
            if (test.test(n.axon)) return n.axon;
            if (test.test(n)) return n;
        }
        for (SensorViewer s : builder.foodSensorViewer) {
            if (test.test(s)) return s.axon;
            if (test.test(s.axon)) return s.axon;
        }
        for (SensorViewer s : builder.toxicantSensorViewer) {
            if (test.test(s)) return s.axon;
            if (test.test(s.axon)) return s.axon;
        }
        for (MotorViewer m : builder.motorViewer) {
            if (test.test(m)) return m.rep;
            if (test.test(m.rep)) return m.rep;
        }
        return findTouch(builder.synapseViewers, x, y, switchSelect);
    }

    /**
     * The base mode supplies no extra sub-panels, and the returned list cannot be modified.
     */
    public List<ViewSubPanel> getViewSubPanel() {
        return Collections.emptyList();
    }

    // interfaces /////////////////////////////////////////////////////////////

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Subtracts the panel's drawing offset, so a click at x 120 with view.x at 20 records 100.
        lastMousePressedX = e.getX() - builder.view.x;
        lastMousePressedY = e.getY() - builder.view.y;
        lastMousePressedButton = e.getButton();
    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void mouseDragged(MouseEvent e) {

    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {

    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

}
