/*
 * Draws the circuit in its default look: a circular worm body, neurons as circles with their axon
 * and receptors on a ring around them, and synapses as labelled lines from axon to receptor. paint
 * first places the four food sensors, four toxicant sensors and four motors around the body, then
 * hands over to the base class. The axon and receptor hooks store each computed location on its
 * viewer, and the synapse hooks read it from there.
 */
package cclo.hanitu.circuit.view;

import java.awt.Font;
import java.awt.Graphics2D;

public class DefaultStyle extends ViewStyle {

    public DefaultStyle(final VisualBuilder builder, final ViewMode mode){
        super(builder, mode);
    }

    @Override
    public void paint(final Graphics2D g){
        // Index 0 sits on the top edge, 1 on the bottom, 2 on the left and 3 on the right. With
        // viewSize 600, bodySize 400 and neuronSize 20, food sensor 0 lands at (320, 100),
        // toxicant sensor 0 at (280, 100) and motor 0 just outside the body at (300, 80).
        final int center = CircuitViewEnv.ENV.viewSize >> 1;
        final int size = CircuitViewEnv.ENV.bodySize >> 1;
        final int shift = CircuitViewEnv.ENV.neuronSize;
        builder.foodSensorViewer[0].setLocation(center + shift, center - size);
        builder.foodSensorViewer[1].setLocation(center - shift, center + size);
        builder.foodSensorViewer[2].setLocation(center - size, center - shift);
        builder.foodSensorViewer[3].setLocation(center + size, center + shift);
        builder.toxicantSensorViewer[0].setLocation(center - shift, center - size);
        builder.toxicantSensorViewer[1].setLocation(center + shift, center + size);
        builder.toxicantSensorViewer[2].setLocation(center - size, center + shift);
        builder.toxicantSensorViewer[3].setLocation(center + size, center - shift);
        builder.motorViewer[0].setLocation(center, center - size - shift);
        builder.motorViewer[1].setLocation(center, center + size + shift);
        builder.motorViewer[2].setLocation(center - size - shift, center);
        builder.motorViewer[3].setLocation(center + size + shift, center);
        super.paint(g);
    }

    @Override
    protected void paintWormBody(final Graphics2D g){
        // draw body
        g.setColor(CircuitViewEnv.ENV.bodyColor);
        g.setStroke(CircuitViewEnv.ENV.bodyStroke);
        int c = CircuitViewEnv.ENV.viewSize >> 1;
        int s = CircuitViewEnv.ENV.bodySize;
        // This moves from the view center to the oval's top-left corner. With viewSize 600 and
        // bodySize 400 the oval spans 100 to 500 on both axes.
        c -= (s >> 1);
        g.drawOval(c, c, s, s);
    }

    @Override
    protected void paintNeuronBody(final Graphics2D g, final NeuronViewer n){
        // draw circle
        drawCircle(g, n);
    }

    @Override
    protected void paintNeuronText(final Graphics2D g, final NeuronViewer n){
        // draw text
        int textSize = g.getFont().getSize();
        // The label is centered by assuming each character is about half the font size wide. A
        // 12-point, two-character label shifts 6 left and 6 down.
        g.drawString(n.text, n.location[0] - (textSize * n.text.length() / 4), n.location[1]
                + (textSize >> 1));
    }

    /**
     * The axon takes slot 0 on the ring of radius receptorRadius, and its location is kept on the
     * viewer so the synapse lines can use it.
     */
    @Override
    protected void paintNeuronAxon(final Graphics2D g, final AxonViewer a){
        // calculate location
        getNeuronComponentLocation(a.neuron, 0, a.location, CircuitViewEnv.ENV.receptorRadius);
        // draw circle
        drawCircle(g, a);
    }

    /**
     * A receptor with id k takes slot k + 1 because slot 0 belongs to the axon. Its triangle
     * points toward its own neuron.
     */
    @Override
    protected void paintReceptorBody(final Graphics2D g, final ReceptorViewer r){
        // calculate location
        getNeuronComponentLocation(r.neuron, r.receptor.id + 1, r.location,
                CircuitViewEnv.ENV.receptorRadius);
        // draw triangle
        drawTriangle(g, r, r.neuron);
    }

    @Override
    protected void paintReceptorText(final Graphics2D g, final ReceptorViewer r){
        int id = r.receptor.id;
        // calculate location
        int[] t = new int[2];
        // This uses the receptor's slot but 20 pixels further out, and writes into a scratch array
        // so the receptor's stored location is untouched.
        getNeuronComponentLocation(r.neuron, id + 1, t, CircuitViewEnv.ENV.receptorRadius + 20);
        final Font f = g.getFont();
        // draw text
        g.drawString(Integer.toString(id), t[0] - (f.getSize() / 2), t[1] + (f.getSize() / 2));
    }

    @Override
    protected void paintSynapseLine(final Graphics2D g, final SynapseViewer s){
        // draw line
        g.drawLine(s.preSynAxon.location[0], s.preSynAxon.location[1], s.postSynRep.location[0],
                s.postSynRep.location[1]);
    }

    /**
     * The label shows weight times conductance scaled by 1e9, placed a quarter of the way from
     * axon to receptor. An axon at (100, 100) and a receptor at (200, 100) put the text at (125,
     * 100).
     */
    @Override
    protected void paintSynapseText(final Graphics2D g, final SynapseViewer s){
        // draw text
        g.drawString(String.format(CircuitViewEnv.ENV.floatDisplayFormat,
                (s.synapse.weight * s.synapse.conductance) * 1e9), s.preSynAxon.location[0] * 0.75f
                + s.postSynRep.location[0] * 0.25f, s.preSynAxon.location[1] * 0.75f
                + s.postSynRep.location[1] * 0.25f);
    }

    // ================================================
    // Single neuron viewer
    // ================================================

    @Override
    protected void paintSensor(final Graphics2D g, final SensorViewer s){
        drawCircle(g, s);
    }

    @Override
    protected void paintSensorAxon(final Graphics2D g, final AxonViewer a){
        getNeuronComponentLocation(a.neuron, 0, a.location, CircuitViewEnv.ENV.receptorRadius);
        drawCircle(g, a);
    }

    @Override
    protected void paintSensorText(final Graphics2D g, final SensorViewer n){
        int textSize = g.getFont().getSize();
        g.drawString(n.text, n.location[0] - (textSize * n.text.length() / 4), n.location[1]
                + (textSize >> 1));
    }

    @Override
    protected void paintMotor(final Graphics2D g, final MotorViewer m){
        drawCircle(g, m);
    }

    @Override
    protected void paintMotorReceptor(final Graphics2D g, final ReceptorViewer r){
        // When the owner is not a NeuronViewer, the ring has a single slot, so slot 0 points
        // straight along the owner's theta.
        getNeuronComponentLocation(r.neuron, 0, r.location, CircuitViewEnv.ENV.receptorRadius);
        drawTriangle(g, r, r.neuron);
    }

    @Override
    protected void paintMotorText(final Graphics2D g, final MotorViewer n){
        int textSize = g.getFont().getSize();
        g.drawString(n.text, n.location[0] - (textSize * n.text.length() / 4), n.location[1]
                + (textSize >> 1));
    }

    /**
     * Draws a triangle outline of radius viewer.size with one vertex aimed at center, or straight
     * up when center is null, since screen y grows downward.
     */
    protected static void drawTriangle(final Graphics2D g, final Viewer viewer, final Viewer center){
        final int vx = viewer.location[0];
        final int vy = viewer.location[1];
        double theta;
        if(center != null)
            theta = Math.atan2(center.location[1] - vy, center.location[0] - vx);
        else
            theta = -Math.PI / 2;
        // draw triangle
        final double inc = 2 * Math.PI / 3;
        final int size = viewer.size;
        // Each pass draws one edge. theta advances inside the second point's expression, and Java
        // evaluates left to right, so three passes close the triangle.
        for(int i = 0; i < 3; ++i){
            g.drawLine(vx + (int) (size * Math.cos(theta)), vy + (int) (size * Math.sin(theta)), vx
                    + (int) (size * Math.cos(theta += inc)), vy + (int) (size * Math.sin(theta)));
        }
    }

    protected static void drawCircle(final Graphics2D g, final Viewer v){
        g.drawOval(v.location[0] - v.size, v.location[1] - v.size, v.size << 1, v.size << 1);
    }

    protected static void drawCircle(final Graphics2D g, final int[] place, final int radius){
        g.drawOval(place[0] - radius, place[1] - radius, radius << 1, radius << 1);
    }

    protected static int[] getNeuronComponentLocation(final AbstractNeuronViewer neuron, int id,
            final int[] location, final int radius){
        // Slots are spread evenly from the neuron's theta. With 3 receptors there are 4 slots, so
        // id 2 sits 180 degrees from the axon. The results are truncated to int and written into
        // the passed array.
        int all;
        if(neuron instanceof NeuronViewer){
            all = ((NeuronViewer) neuron).neuron.receptors.size() + 1;
        } else
            all = 1;
        double t = (2 * Math.PI * id / all) + neuron.theta;
        location[0] = (int) (neuron.location[0] + radius * Math.cos(t));
        location[1] = (int) (neuron.location[1] + radius * Math.sin(t));
        return location;
    }
}
