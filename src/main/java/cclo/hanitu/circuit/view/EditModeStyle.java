/*
 * Adds edit-mode colours, strokes and fonts to the default drawing. Each hook sets the Graphics2D
 * state and then lets DefaultStyle draw the shape, passing normal and highlight values to get and
 * getColor along with the viewer being painted. When synapseStrengthWidthSwitch is on, paint first
 * finds the strongest synapse, so every line in the frame is scaled against the same maximum.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.circuit.SensorType;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

public class EditModeStyle extends DefaultStyle {

    public EditModeStyle(final VisualBuilder builder, final ViewMode mode){
        super(builder, mode);
    }

    /**
     * Holds the largest weight times conductance among synapses that have a model. paint refreshes
     * it only while the width switch is on, and it is 1.0 when there are no such synapses.
     */
    private float maxWeight;

    private BasicStroke getSynapseStroke(final SynapseViewer s){
        // A synapse viewer without a model, or any synapse while the switch is off, gets the fixed
        // stroke.
        if(s.synapse == null)
            return CircuitViewEnv.ENV.synapseStroke;
        if(CircuitViewEnv.ENV.synapseStrengthWidthSwitch){
            // Width is 40% of axonSize for the strongest synapse and falls off linearly, never
            // below 1. With axonSize 10 the strongest line is 4 wide, and one a tenth as strong
            // gets 0.4, which is raised to 1. Negative products are also raised to 1.
            float strength = CircuitViewEnv.ENV.axonSize * 0.4f
                    * (float) (s.synapse.weight * s.synapse.conductance) / maxWeight;
            if(strength < 1)
                strength = 1;
            return new BasicStroke(strength);
        }
        return CircuitViewEnv.ENV.synapseStroke;
    }

    @Override
    public void paint(final Graphics2D g){
        if(CircuitViewEnv.ENV.synapseStrengthWidthSwitch){
            // This is computed before delegating because the synapse hooks read it while the base
            // class paints.
            maxWeight = (float) builder.synapseViewers.stream().map(v -> v.synapse)
                    .filter(s -> s != null).mapToDouble(s -> s.weight * s.conductance).max()
                    .orElse(1.0d);
        }
        super.paint(g);
    }

    @Override
    protected void paintNeuronBody(final Graphics2D g, final NeuronViewer n){
        g.setColor(getColor(n, CircuitViewEnv.ENV.neuronColor,
                CircuitViewEnv.ENV.neuronHighlightColor));
        g.setStroke(get(n, CircuitViewEnv.ENV.neuronStroke,
                CircuitViewEnv.ENV.neuronHighlightStroke));
        super.paintNeuronBody(g, n);
    }

    @Override
    protected void paintNeuronText(final Graphics2D g, final NeuronViewer n){
        g.setFont(CircuitViewEnv.ENV.neuronTextFont);
        g.setColor(getColor(n, CircuitViewEnv.ENV.neuronTextColor));
        super.paintNeuronText(g, n);
    }

    @Override
    protected void paintNeuronAxon(final Graphics2D g, final AxonViewer a){
        g.setColor(getColor(a, CircuitViewEnv.ENV.axonColor, CircuitViewEnv.ENV.axonHighlightColor));
        g.setStroke(get(a, CircuitViewEnv.ENV.axonStroke, CircuitViewEnv.ENV.axonHighlightStroke));
        super.paintNeuronAxon(g, a);
    }

    @Override
    protected void paintReceptorBody(final Graphics2D g, final ReceptorViewer r){
        g.setColor(getColor(r, CircuitViewEnv.ENV.receptorColor,
                CircuitViewEnv.ENV.receptorHighlightColor));
        g.setStroke(get(r, CircuitViewEnv.ENV.receptorStroke,
                CircuitViewEnv.ENV.receptorHighlightStroke));
        super.paintReceptorBody(g, r);
    }

    @Override
    protected void paintReceptorText(final Graphics2D g, final ReceptorViewer r){
        g.setFont(get(r, CircuitViewEnv.ENV.receptorTextFont,
                CircuitViewEnv.ENV.receptorHighlightTextFont));
        g.setColor(getColor(r, CircuitViewEnv.ENV.receptorTextColor));
        super.paintReceptorText(g, r);
    }

    @Override
    protected void paintSynapseLine(final Graphics2D g, final SynapseViewer s){
        g.setColor(getColor(s, CircuitViewEnv.ENV.synapseColor,
                CircuitViewEnv.ENV.synapseHighlightColor));
        // The strength-based stroke is passed as the normal stroke, alongside the highlight
        // stroke.
        g.setStroke(get(s, getSynapseStroke(s), CircuitViewEnv.ENV.synapseHighlightStroke));
        super.paintSynapseLine(g, s);
    }

    @Override
    protected void paintSynapseText(final Graphics2D g, final SynapseViewer s){
        g.setFont(get(s, CircuitViewEnv.ENV.synapseTextFont,
                CircuitViewEnv.ENV.synapseHighlightTextFont));
        g.setColor(getColor(s, CircuitViewEnv.ENV.synapseTextColor));
        super.paintSynapseText(g, s);
    }

    @Override
    protected void paintSensor(final Graphics2D g, final SensorViewer s){
        // Any sensor type other than FOOD uses the toxicant colour. Sensors and motors get a fixed
        // neuron stroke with no highlight variant.
        if(s.sensor.type == SensorType.FOOD)
            g.setColor(getColor(s, CircuitViewEnv.ENV.foodSensorColor));
        else
            g.setColor(getColor(s, CircuitViewEnv.ENV.toxicantSensorColor));
        g.setStroke(CircuitViewEnv.ENV.neuronStroke);
        super.paintSensor(g, s);
    }

    @Override
    protected void paintSensorAxon(final Graphics2D g, final AxonViewer a){
        g.setColor(getColor(a, CircuitViewEnv.ENV.axonColor, CircuitViewEnv.ENV.axonHighlightColor));
        g.setStroke(get(a, CircuitViewEnv.ENV.axonStroke, CircuitViewEnv.ENV.axonHighlightStroke));
        super.paintSensorAxon(g, a);
    }

    /**
     * Sensor and motor labels reuse the neuron text font and colour.
     */
    @Override
    protected void paintSensorText(final Graphics2D g, final SensorViewer n){
        g.setFont(CircuitViewEnv.ENV.neuronTextFont);
        g.setColor(getColor(n, CircuitViewEnv.ENV.neuronTextColor));
        super.paintSensorText(g, n);
    }

    @Override
    protected void paintMotor(final Graphics2D g, final MotorViewer m){
        g.setStroke(CircuitViewEnv.ENV.neuronStroke);
        g.setColor(getColor(m, CircuitViewEnv.ENV.motorColor));
        super.paintMotor(g, m);
    }

    @Override
    protected void paintMotorReceptor(final Graphics2D g, final ReceptorViewer r){
        // Motor receptors share the colours and strokes of neuron receptors.
        g.setColor(getColor(r, CircuitViewEnv.ENV.receptorColor,
                CircuitViewEnv.ENV.receptorHighlightColor));
        g.setStroke(get(r, CircuitViewEnv.ENV.receptorStroke,
                CircuitViewEnv.ENV.receptorHighlightStroke));
        super.paintMotorReceptor(g, r);
    }

    @Override
    protected void paintMotorText(final Graphics2D g, final MotorViewer n){
        g.setFont(CircuitViewEnv.ENV.neuronTextFont);
        g.setColor(getColor(n, CircuitViewEnv.ENV.neuronTextColor));
        super.paintMotorText(g, n);
    }
}
