/*
 * Converts a time-ordered spike iterator into sampled firing rates. The inner iterator centres a
 * window of timeWindow on current and advances current by timeStep on each call. It keeps the
 * spikes inside the window in a deque and sums the scalar's weight for each one. The output time
 * is current / 1000, and the rate is divided by timeWindow / 1000.0. testScalar samples the kernel
 * alone over one window.
 */
package cclo.hanitu.tool.firingrate;

import cclo.hanitu.tool.spike.SpikeData;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public class FiringRateStream {
    public int timeWindow = 10_000;
    public int timeStep = 1000;
    public FiringRateScalar scalar = FiringRateScalar.uniform();

    public Iterator<FiringRateData> map(Iterator<SpikeData> source) {
        return new Iter(source);
    }

    public Iterator<FiringRateData> testScalar() {
        // Both ends are inclusive. The defaults 10000 and 1000 give 11 samples, from -5000 to
        // 5000.
        final int start = -timeWindow/2;
        final int end = timeWindow/2;
        return new Iterator<FiringRateData>() {
            double current = start;

            @Override
            public boolean hasNext() {
                return current <= end;
            }

            @Override
            public FiringRateData next() {
                FiringRateData ret = new FiringRateData(
                        current / 1000,
                        scalar.rate(current, timeWindow));
                current += timeStep;
                return ret;
            }
        };
    }

    class Iter implements Iterator<FiringRateData> {
        Iterator<SpikeData> source;
        /**
         * Spikes currently in the window, oldest first. The next field holds one look-ahead spike
         * not yet admitted.
         */
        Deque<SpikeData> spikes = new LinkedList<>();
        boolean init;
        double current = 0;
        SpikeData next;

        public Iter(Iterator<SpikeData> source) {
            this.source = source;
        }

        @Override
        public boolean hasNext() {
            // Before the first next() this is always true, so even an empty source yields one
            // sample. After that, iteration continues while a spike is buffered or pending.
            return !init || next != null || !spikes.isEmpty();
        }

        @Override
        public FiringRateData next() {
            if(!init) {
                if(source.hasNext()) {
                    next = source.next();
                }
                init = true;
            }
            // Old spikes are dropped before new ones are pulled. Both steps stop at the first
            // spike that fails their test, so the source must be sorted by time.
            pollFirst(current - timeWindow / 2);
            pushLast(current + timeWindow / 2);

            FiringRateData ret = new FiringRateData(current / 1000, rate());
            current += timeStep;
            return ret;
        }

        /**
         * Pops spikes earlier than the limit, then pushes back the first one kept. A spike exactly
         * at current - w/2 stays in the deque, but uniform() gives it weight 0.
         */
        void pollFirst(double limit) {
            SpikeData s;
            do {
                s = spikes.pollFirst();
            } while (s != null && s.time < limit);
            if (s != null) {
                spikes.addFirst(s);
            }
        }

        void pushLast(double limit) {

            // Admits pending spikes strictly before current + w/2, reading ahead one spike at a
            // time until one falls at or beyond the limit or the source runs out.
            if (next != null && next.time < limit) {
                do {
                    spikes.addLast(next);
                    next = null;
                    if(source.hasNext()) {
                        next = source.next();
                    }
                } while (next != null && next.time < limit);
            }
        }
        
        double rate() {
            double rate = spikes.stream().mapToDouble(data -> data.time)
                    .map(time -> scalar.rate(time - current, timeWindow)).sum();
            // For example, 5 spikes under uniform() with the default window sum to 5, and 5 / 10.0
            // gives 0.5.
            return rate / (timeWindow / 1000.0);
        }
    }
}
