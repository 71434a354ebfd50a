/*
 * Swing panel that draws the circuit. The current style paints first, then each visible sub-panel
 * in the order it was added, so sub-panels appear on top. It also holds the drawing offset that
 * the view modes read and change.
 */
package cclo.hanitu.circuit.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ViewPanel extends JPanel {
    private final VisualBuilder host;

    /**
     * Drawing offset in pixels, starting at 20, 20. ViewMode subtracts it from mouse positions.
     */
    int x = 20, y = 20;
    double sx = 1.0, sy = 1.0;
    protected ViewStyle style;
    protected List<ViewSubPanel> panels = new ArrayList<>();

    public ViewPanel(VisualBuilder host) {
        this.host = host;
        // Square preferred size taken from the viewSize setting.
        setPreferredSize(new Dimension(CircuitViewEnv.ENV.viewSize, CircuitViewEnv.ENV.viewSize));
    }

    public void setStyle(ViewStyle style) { this.style = style; }

    @Override
    public void paint(Graphics g) {
        if (style != null) style.paint((Graphics2D)g);
        panels.forEach(p -> { if (p.visible) p.paint((Graphics2D) g); });
    }

    public boolean addSubPanel(ViewSubPanel viewSubPanel) {
        return panels.add(viewSubPanel);
    }

    public boolean removeSubPanel(ViewSubPanel o) {
        return panels.remove(o);
    }
}
