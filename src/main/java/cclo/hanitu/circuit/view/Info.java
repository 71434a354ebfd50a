/*
 * Abstract source of a display name and its field descriptions.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.gui.FieldInfo;

import java.util.List;

public abstract class Info {
    public abstract String getName();

    public abstract List<FieldInfo> getFields();

}
