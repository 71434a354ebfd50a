/*
 * Base for an overlay drawn on the view panel; it holds the builder, the panel, a visibility flag,
 * and a position and size for the subclass's paint.
 */
package cclo.hanitu.circuit.view;

import java.awt.Graphics2D;

public abstract class ViewSubPanel {

    protected final VisualBuilder builder;

    protected final ViewPanel view;

    boolean visible;

    int x, y;
    int width, height;

    public ViewSubPanel(VisualBuilder top) {
        this.builder = top;
        this.view = builder.view;
    }

    public abstract void paint(Graphics2D g);

}
