package cclo.hanitu.circuit;

/**
 * Side of the worm body. The ordinal minus one is the "Direction" value of an input entry in the
 * circuit file, and values()[1..4] is the order of the output neurons, so the order is part of the
 * format.
 */
public enum Direction {
    /**
     * The file's -1: no side. No sensor or motor has it; Circuit.sensor and Circuit.motor reject it.
     */
    NONE,
    FORWARD,
    BACKWARD,
    LEFTWARD,
    RIGHTWARD;

    /**
     * The four sides, in the order the view's 4-element arrays use (index i is values()[i + 1]).
     */
    public static Direction[] sides() {
        return new Direction[]{FORWARD, BACKWARD, LEFTWARD, RIGHTWARD};
    }
}
