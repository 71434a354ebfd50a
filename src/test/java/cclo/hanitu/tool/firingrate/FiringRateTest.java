/*
 * Checks FiringRateStream's sampling of spike times and the weight each FiringRateScalar kernel
 * gives at an offset from the sample time. The offset is measured within a given window. `rates`
 * builds spikes that carry only a time and returns each output sample as text.
 */
package cclo.hanitu.tool.firingrate;

import cclo.hanitu.tool.spike.SpikeData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.DoubleStream;

import static org.junit.jupiter.api.Assertions.*;

public class FiringRateTest {

    private static List<String> rates(FiringRateScalar scalar, double... times) {
        // The window, step and kernel are set on the stream before `map` is called.
        FiringRateStream stream = new FiringRateStream();
        stream.timeWindow = 1000;
        stream.timeStep = 500;
        stream.scalar = scalar;
        Iterator<SpikeData> spikes = DoubleStream.of(times).mapToObj(t -> {
            SpikeData s = new SpikeData();
            s.time = t;
            return s;
        }).iterator();
        List<String> ret = new ArrayList<>();
        stream.map(spikes).forEachRemaining(d -> ret.add(d.toString()));
        return ret;
    }

    @Test
    public void windowEdges() {
        // a spike at exactly +window/2 is not yet in the window, at -window/2 it has a zero weight,
        // under exp as well
        assertEquals(List.of("0.0 0.0", "0.5 1.0", "1.0 0.0", "1.5 1.0", "2.0 0.0", "2.5 0.0"),
                rates(FiringRateScalar.uniform(), 500, 1500));
        // With exp decay too, a spike at exactly -window/2 adds zero.
        assertEquals("1.0 0.0", rates(FiringRateScalar.expDecay(500), 500).get(2));
        // Even with no spikes, one sample at time 0 is produced.
        assertEquals(List.of("0.0 0.0"), rates(FiringRateScalar.uniform()));
    }

    @Test
    public void scalars(@TempDir Path dir) throws Exception {
        FiringRateScalar u = FiringRateScalar.uniform();
        // The uniform kernel is 1 strictly inside (-window/2, window/2) and 0 at either edge.
        assertEquals(1, u.rate(-4.9, 10));
        assertEquals(1, u.rate(4.9, 10));
        assertEquals(0, u.rate(5, 10));
        assertEquals(0, u.rate(-5, 10));

        FiringRateScalar n = FiringRateScalar.normal(2);
        assertEquals(1, n.rate(0, 10));
        // The normal kernel peaks at 1 and gives exp(-0.5) one width from the centre, as a
        // Gaussian does.
        assertEquals(Math.exp(-0.5), n.rate(-2, 10), 1e-12);
        assertEquals(0, n.rate(5, 10));

        FiringRateScalar h = FiringRateScalar.half();
        // The half kernel keeps only offsets from -window/2, exclusive, up to 0; any positive
        // offset gives 0.
        assertEquals(1, h.rate(0, 10));
        assertEquals(1, h.rate(-4.9, 10));
        assertEquals(0, h.rate(-5, 10));
        assertEquals(0, h.rate(0.1, 10));

        FiringRateScalar e = FiringRateScalar.expDecay(1000);
        assertEquals(1, e.rate(0, 10000));
        // The exp-decay kernel gives 0.5 one decay time before the sample, and 0 after it and at
        // the window edge.
        assertEquals(0.5, e.rate(-1000, 10000), 1e-12);
        assertEquals(0, e.rate(-5000, 10000));
        assertEquals(0, e.rate(1, 10000));

        Path f = dir.resolve("weight.txt");
        Files.write(f, List.of("1", "2", "3", "4", "5"));
        FiringRateScalar w = FiringRateScalar.weight(f.toString());
        // The numbers fit index = (t + window/2) / (window / count), read between neighbouring
        // weights. For t = -4, (−4+5)/2 = 0.5 lies halfway between 1 and 2, giving 1.5.
        assertEquals(1.5, w.rate(-4, 10), 1e-12);
        assertEquals(3.5, w.rate(0, 10), 1e-12);
        // the last fifth of the window stays on the last weight
        assertEquals(5, w.rate(4, 10), 1e-12);
        assertEquals(0, w.rate(5, 10));
        assertEquals(0, w.rate(-5, 10));
    }
}
