/*
 * View mode that adds nothing to ViewMode's behaviour and only passes the builder on.
 */
package cclo.hanitu.circuit.view;

public class LabMode extends ViewMode {
    public LabMode(VisualBuilder builder) {
        super(builder);
    }
}
