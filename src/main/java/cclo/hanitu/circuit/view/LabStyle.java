/*
 * Drawing style tied to LabMode, which keeps the mode under its own type next to the one given to
 * DefaultStyle.
 */
package cclo.hanitu.circuit.view;

import java.awt.Color;

public class LabStyle extends DefaultStyle {
    protected final LabMode lab;

    public LabStyle(VisualBuilder builder, LabMode mode) {
        super(builder, mode);
        this.lab = mode;
    }

    @Override
    protected Color getColor(Viewer v, Color low, Color high) {
        throw new UnsupportedOperationException();
    }
}
