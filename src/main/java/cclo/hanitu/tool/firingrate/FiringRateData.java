package cclo.hanitu.tool.firingrate;

/**
 * One sample: the time in seconds and the rate in spikes per second (or, from
 * FiringRateStream.testScalar, the scalar's weight at that time offset).
 */
public class FiringRateData {

    public final double time;
    public final double rate;

    public FiringRateData(double time, double rate) {
        this.time = time;
        this.rate = rate;
    }

    @Override
    public String toString() {
        return time + " " + rate;
    }
}
