/*
 * Plot-side copy of one food or toxicant entry. It holds an id, a type and the position fields
 * inherited from DrawingData, filled from a MoleculeConfig.
 */
package cclo.hanitu.world.plot;

import cclo.hanitu.world.MoleculeConfig;
import cclo.hanitu.world.MoleculeType;
import cclo.hanitu.world.view.DrawingData;

public class MoleculeData extends DrawingData {

    public int id;
    public MoleculeType type;

    public MoleculeData() {
    }

    public MoleculeData(MoleculeConfig c) {
        this.id = c.id;
        this.type = c.type;
        this.x = c.x;
        this.y = c.y;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when type is unset.
        return String.format("%s[%d](x=%d, y=%d)", type.name(), id, x, y);
    }

}
