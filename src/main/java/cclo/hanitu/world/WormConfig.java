/*
 * Holds one worm's settings: a user and id that together identify it, a start position and radius,
 * energy decay rates and a circuit file name. The annotations give a label, unit and tip for each
 * editable field.
 */
package cclo.hanitu.world;

import cclo.hanitu.HanituInfo;

public class WormConfig {

    public int id;
    public int user;

    @HanituInfo.Description(value = "initial x", unit = "0.1mm")
    @HanituInfo.Tip("Worm’s initial location in x.")
    public int x;

    @HanituInfo.Description(value = "initial y", unit = "0.1mm")
    @HanituInfo.Tip("Worm’s initial location in y.")
    public int y;

    @HanituInfo.Description(value = "size", unit = "0.1mm")
    @HanituInfo.Tip("Radius of the worm.")
    public int size;

    @HanituInfo.Description(value = "time decay", unit = "points/sec")
    @HanituInfo.Tip("Constant energy level decay per second.")
    public double timeDecay;

    @HanituInfo.Description(value = "step decay", unit = "points/step")
    @HanituInfo.Tip("Energy decay per step of the worm.")
    public double stepDecay;

    @HanituInfo.Description("circuit file")
    @HanituInfo.Tip("The circuit configuration file of the worm.")
    public String circuitFileName;

    public WormConfig() {
    }

    /**
     * Copies every field from wc except user and id, which take the given values instead. wc must
     * not be null.
     */
    public WormConfig(int user, int id, WormConfig wc) {
        this.user = user;
        this.id = id;
        this.x = wc.x;
        this.y = wc.y;
        this.size = wc.size;
        this.timeDecay = wc.timeDecay;
        this.stepDecay = wc.stepDecay;
        this.circuitFileName = wc.circuitFileName;
    }

    /**
     * Treats each worm as a circle of radius size centred at x, y. The test is strict, so circles
     * that only touch do not overlap. Example: dx 3, dy 4 and sizes 2 and 3 give 25 < 25, which is
     * false.
     */
    public static boolean isLocationOverlap(WormConfig wc, WormConfig other) {
        int dx = wc.x - other.x;
        int dy = wc.y - other.y;
        int dd = wc.size + other.size;
        return dx*dx + dy*dy < dd*dd;
    }

    @Override
    public int hashCode() {
        // Uses only id and user, matching equals, so changing a worm's position or settings keeps
        // its hash stable in hash sets.
        int hash = 5;
        hash = 19 * hash + this.id;
        hash = 19 * hash + this.user;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing classes means a subclass instance never equals a plain WormConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WormConfig other = (WormConfig) obj;
        if (this.id != other.id) {
            return false;
        }
        return this.user == other.user;
    }

}
