/*
 * Base for each drawable circuit element, identified by name, with display text, an x, y location
 * and a size, plus hooks for hit testing and for relation to other viewers.
 */
package cclo.hanitu.circuit.view;

public abstract class Viewer {

    final String name;

    String text;

    final int[] location = new int[2];

    int size;

    public Viewer(String name) {
        this.name = name;
        this.text = name;
    }

    public void setLocation(int x, int y) {
        location[0] = x;
        location[1] = y;
    }

    /**
     * Returns a hit distance, where POSITIVE_INFINITY means no hit; this base always returns that.
     */
    public double isTouch(int x, int y) {
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Returns 0 when (x, y) lies strictly inside the circle of radius r around center, else
     * infinity; the box checks reject far points before squaring. With center (10, 10) and r 5,
     * the point (13, 13) gives 9 + 9 < 25, a hit, while (14, 14) gives 32, a miss.
     */
    protected static double isTouchSurround(int[] center, int r, int x, int y) {

        x -= center[0];
        y -= center[1];

        if ((x < 0 && x < -r) || x > r) {
            return Double.POSITIVE_INFINITY;
        }
        if ((y < 0 && y < -r) || y > r) {
            return Double.POSITIVE_INFINITY;
        }

        return x * x + y * y < r * r ? 0 : Double.POSITIVE_INFINITY;
    }

    public boolean isRelative(Viewer other) {
        return false;
    }

    /**
     * Equal only when both runtime class and name match; this stays consistent with hashCode,
     * which uses the name alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Viewer viewer = (Viewer) o;
        if (!name.equals(viewer.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Viewer:" + name;
    }
}
