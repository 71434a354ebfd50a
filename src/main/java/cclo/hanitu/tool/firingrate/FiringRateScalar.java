/*
 * Weighting kernels that score a spike by its time offset t from an evaluation point, within a
 * window of width w. Each factory returns a lambda that gives zero outside the window. The weight
 * factories build an interpolated kernel from a sample table, given either directly or read from a
 * file with one number per line.
 */
package cclo.hanitu.tool.firingrate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

@FunctionalInterface
public interface FiringRateScalar {
    public double rate(double time, int window);

    static public FiringRateScalar normal(double std) {
        double std2 = std * std * 2;
        // The Gaussian is not normalised: its peak at t = 0 is 1, and any |t| of at least w/2
        // gives 0. With std 1000, t = 1000 yields exp(-0.5), about 0.61.
        return (t, w) -> 2 * Math.abs(t) >= w ? 0 : Math.exp(-t * t / std2);
    }

    static public FiringRateScalar uniform() {
        return (t, w) -> 2 * Math.abs(t) < w ? 1 : 0;
    }

    static public FiringRateScalar half() {
        // Only the past half of the window counts: t = 0, and negative t with |t| < w/2, give 1.
        return (t, w) -> t <= 0 && -2 * t < w ? 1 : 0;
    }

    static public FiringRateScalar expDecay(double half) {
        // The rate is chosen so that exp(rate * t) equals 0.5 at t = -half.
        double rate = Math.log(2) / half;
        return (t, w) -> {
            if (t == 0) {
                return 1.0;
            } else if (t > 0) {
                return 0.0;
            } else if (-2 * t >= w) {
                return 0.0;
            }
            return Math.exp(rate * t);
        };
    }

    static public FiringRateScalar weight(double... weight) {
        final int length = weight.length;
        return (time, window) -> {
            if (2 * Math.abs(time) >= window) {
                return 0;
            }
            // Maps t in [-w/2, w/2) onto [0, length), and window / 2 uses integer division. For
            // example, with length 4, w 10000 and t -2500, the position is 2500 * 4 / 10000 = 1.0,
            // so idx is 1 and the fraction is 0.
            double position = (time + (window / 2)) * length / window;
            int idx = (int) position;
            position -= idx;
            // Linear interpolation between neighbouring samples, with the upper neighbour clamped
            // to the last entry.
            return weight[idx] * (1 - position) + weight[Math.min(idx + 1, length - 1)] * position;
        };
    }

    static public FiringRateScalar weight(String filename) throws IOException {
        try (Stream<String> stream = Files.lines(Paths.get(filename))) {
            return weight(stream.mapToDouble(Double::parseDouble).toArray());
        }
    }
}
