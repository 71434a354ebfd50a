/*
 * Draws one frame of the circuit view: paint clears the panel, applies the view's scale and
 * offset, then draws the worm body, synapse lines, sensors, motors, neurons and receptors in a
 * fixed back-to-front order through abstract hooks that each concrete style fills in. The builder
 * supplies the viewer collections and the panel, and the mode answers selection questions.
 * getColor and get turn those answers into faded, highlighted or plain colours and values for the
 * hooks to use.
 */
package cclo.hanitu.circuit.view;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * for render modify, handle main display method
 */
public abstract class ViewStyle {

    /**
     * Source of every viewer collection that paint walks.
     */
    protected final VisualBuilder builder;

    /**
     * Taken from builder.view at construction; it supplies the scale, the offset and the panel
     * size.
     */
    protected final ViewPanel view;

    /**
     * Selection state read by getColor and get.
     */
    protected final ViewMode mode;

    public ViewStyle(VisualBuilder builder, ViewMode mode) {

        this.builder = builder;
        this.view = builder.view;
        this.mode = mode;
    }

    /**
     * Display method, paint background and all viewers
     * @param g Graphics2D
     */
    public void paint(Graphics2D g) {

        // Drawn before the scale and translate below, so the fill covers the whole panel in device
        // pixels rather than in circuit coordinates.
        paintBackground(g);

        g.scale(view.sx, view.sy);
        g.translate(view.x, view.y);

        paintWormBody(g);

        // Synapse lines go down before any body, so neurons and receptors are painted over them. A
        // synapse that lacks either its presynaptic axon or its postsynaptic receptor has no end
        // to draw and is skipped.
        builder.synapseViewers.stream()
                .filter(s -> s.preSynAxon != null && s.postSynRep != null)
                .forEach(s -> paintSynapseLine(g, s));

        // Reads indices 0 to 3 of the food sensor, toxicant sensor and motor arrays, so each array
        // must hold at least four entries.
        for (int i = 0; i < 4; i++) {

            SensorViewer sensor;
            sensor = builder.foodSensorViewer[i];
            paintSensor(g, sensor);
            paintSensorText(g, sensor);
            paintSensorAxon(g, sensor.axon);

            sensor = builder.toxicantSensorViewer[i];
            paintSensor(g, sensor);
            paintSensorText(g, sensor);
            paintSensorAxon(g, sensor.axon);

            MotorViewer motor = builder.motorViewer[i];
            paintMotor(g, motor);
            paintMotorText(g, motor);
            paintMotorReceptor(g, motor.rep);
        }

        for (NeuronViewer n : builder.neuronViewers) {

            paintNeuronBody(g, n);
            paintNeuronText(g, n);
            paintNeuronAxon(g, n.axon);
        }

        for (ReceptorViewer r : builder.receptorViewers) {
            paintReceptorBody(g, r);
        }

        // Receptor labels are drawn in a second pass after all receptor bodies, so no body is
        // painted over a label.
        if (CircuitViewEnv.ENV.receptorIdDisplay) {
            for (ReceptorViewer r : builder.receptorViewers) {
                paintReceptorText(g, r);
            }
        }

        if (CircuitViewEnv.ENV.synapseConnectStrengthDisplay) {
            builder.synapseViewers.stream()
                    .filter(s -> s.synapse != null)
                    .forEach(s -> paintSynapseText(g, s));
        }

    }

    protected void paintBackground(Graphics2D g) {
        g.setColor(CircuitViewEnv.ENV.backgroundColor);
        g.fillRect(0, 0, view.getWidth(), view.getHeight());
    }

    protected abstract void paintWormBody(Graphics2D g);

    protected abstract void paintNeuronBody(Graphics2D g, NeuronViewer n);

    protected abstract void paintNeuronText(Graphics2D g, NeuronViewer n);

    protected abstract void paintNeuronAxon(Graphics2D g, AxonViewer axon);

    protected abstract void paintReceptorBody(Graphics2D g, ReceptorViewer r);

    protected abstract void paintReceptorText(Graphics2D g, ReceptorViewer r);

    protected abstract void paintSynapseLine(Graphics2D g, SynapseViewer s);

    protected abstract void paintSynapseText(Graphics2D g, SynapseViewer s);

    protected abstract void paintSensor(Graphics2D g, SensorViewer sensor);

    protected abstract void paintSensorAxon(Graphics2D g, AxonViewer axon);

    protected abstract void paintSensorText(Graphics2D g, SensorViewer sensor);

    protected abstract void paintMotor(Graphics2D g, MotorViewer motor);

    protected abstract void paintMotorReceptor(Graphics2D g, ReceptorViewer motor);

    protected abstract void paintMotorText(Graphics2D g, MotorViewer motor);

    /**
     * Fades c to ENV.fadeAlpha only when fading is on, something is selected, and target is
     * neither selected nor related to the selection; a null target keeps c. For example, c = (200,
     * 0, 0) with fadeAlpha 64 becomes (200, 0, 0, 64). A fadeAlpha outside 0 to 255 makes the
     * Color constructor throw.
     */
    protected Color getColor(Viewer target, Color c) {

        if (CircuitViewEnv.ENV.fadeUnselectedSwitch
                && mode.hasSelected()
                && target != null
                && !mode.isSelected(target)
                && !mode.isRelativeToSelect(target)) {

            return new Color(c.getRed(), c.getGreen(), c.getBlue(), CircuitViewEnv.ENV.fadeAlpha);
        }

        return c;
    }

    /**
     * Only a directly selected target gets the selected colour. With fading off, every other
     * target gets unSelected. With fading on, a target outside the selection and its relatives is
     * faded while anything is selected, and a selected or related target keeps unSelected at full
     * alpha.
     */
    protected Color getColor(Viewer target, Color unSelected, Color selected) {

        if (target == null) {
            return unSelected;
        }

        if (!CircuitViewEnv.ENV.fadeUnselectedSwitch) {
            return mode.isDirectSelected(target) ? selected : unSelected;
        }

        if (mode.isDirectSelected(target)) {
            return selected;
        }

        if (!mode.isSelected(target) && !mode.isRelativeToSelect(target)) {

            if (mode.hasSelected()) {

                return new Color(unSelected.getRed(), unSelected.getGreen(), unSelected.getBlue(), CircuitViewEnv.ENV.fadeAlpha);
            }
            return unSelected;
        }

        return unSelected;

    }

    /**
     * Unlike getColor, this picks selected for any target that is selected or related to the
     * selection, not just a directly selected one, and it ignores the fade switch.
     */
    protected <T> T get(Viewer target, T unSelected, T selected) {

        if (target == null) {
            return unSelected;
        }

        if (mode.isSelected(target)) {
            return selected;
        }

        if (mode.isRelativeToSelect(target)) {
            return selected;
        }

        return unSelected;
    }

}
