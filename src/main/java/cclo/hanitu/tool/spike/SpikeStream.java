/*
 * Turns text lines into filtered spike records. map wraps a line iterator with a one-line
 * look-ahead and converts each line through a format detector. The detector picks a parser from
 * the field count of the first line and keeps it. Results pass through filter, which applies an
 * optional time range and optional integer predicates on user, worm, neuron and type. parse builds
 * such predicates from compact expressions.
 */
package cclo.hanitu.tool.spike;

import cclo.hanitu.HanituCommon;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpikeStream {

    /**
     * -1 marks an unset bound. filter compares against -1 directly, so a bound actually set to -1
     * counts as unset.
     */
    private double startTime = -1;
    private double endTime = -1;

    /**
     * A null predicate accepts every value.
     */
    private IntPredicate testUser;
    private IntPredicate testWorm;
    private IntPredicate testNeuron;
    private IntPredicate testType;

    public void setTestUser(IntPredicate testUser) {
        this.testUser = testUser;
    }

    public void setTestWorm(IntPredicate testWorm) {
        this.testWorm = testWorm;
    }

    public void setTestNeuron(IntPredicate testNeuron) {
        this.testNeuron = testNeuron;
    }

    public void setTestType(IntPredicate testType) {
        this.testType = testType;
    }

    /**
     * @param expr
     *                 a predicate in string, a predicate in string perform as
     *                 following.
     *                 <p>
     *                 (1) single integer: accept the number equal to this
     *                 number.
     *                 <p>
     *                 (2) ":a": accept the non-negative number less than or
     *                 equal to this number.
     *                 <p>
     *                 (3) "a,b,c,...": accept the number equal to any listed
     *                 in this string.
     *                 <p>
     *                 (4) "a:b": accept any number between (including) these
     *                 two numbers.
     * 
     * @return a predicate accept those numbers as described in the input
     *         expression
     */
    public static IntPredicate parse(String expr) {
        // The colon is checked before commas. An expression holding both is treated as a range, so
        // each side of the colon must be a single integer.
        int index = expr.indexOf(":");
        if (index == 0) {
            int value = Integer.parseInt(expr.substring(1));
            // ":5" accepts 0 through 5.
            return number -> number >= 0 && number <= value;
        } else if (index > 0) {
            int start = Integer.parseInt(expr.substring(0, index));
            int end = Integer.parseInt(expr.substring(index + 1));
            // "2:4" accepts 2, 3 and 4. If start is greater than end, nothing matches.
            return number -> number >= start && number <= end;
        }

        if (expr.contains(",")) {
            // "1,3,7" accepts exactly those three values, and duplicates collapse in the set.
            Set<Integer> set = Stream.of(expr.split(",")).map(Integer::parseInt).collect(Collectors.toSet());
            return set::contains;
        } else {
            int value = Integer.parseInt(expr);
            return number -> number == value;
        }
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    /**
     * Only a lower bound applies, because endTime is reset to unset.
     */
    public void setTimeRange(double start) {
        this.startTime = start;
        this.endTime = -1;
    }

    public void setTimeRange(double start, double end) {
        this.startTime = start;
        this.endTime = end;
    }

    public Iterator<SpikeData> map(Iterator<String> it) {
        Iterator<SpikeData> stream = new Iterator<SpikeData>() {
            Function<String, SpikeData> f = new SpikeDataFormatDetector();
            String next;

            @Override
            public boolean hasNext() {
                // The buffered line lets hasNext be called repeatedly without consuming input. A
                // null line from the source also ends the stream.
                if (next == null && it.hasNext()) {
                    next = it.next();
                }
                return next != null;
            }

            @Override
            public SpikeData next() {
                if (next == null && it.hasNext()) {
                    next = it.next();
                }
                if (next == null) {
                    throw new NoSuchElementException();
                }
                String ret = next;
                next = null;
                // A detector is created per map call, so each stream keeps the format of its own
                // first line.
                return f.apply(ret);
            }
        };
        return HanituCommon.filter(stream, this::filter);
    }

    public boolean filter(SpikeData s) {
        // If either bound is unset, only startTime is checked. Setting only an end bound while
        // start stays -1 therefore filters nothing by time. When both are set, both ends are
        // inclusive.
        if (startTime == -1 || endTime == -1) {
            if (startTime != -1 && s.time < startTime) {
                return false;
            }
        } else {
            if (s.time < startTime || s.time > endTime) {
                return false;
            }
        }

        return (testUser == null || testUser.test(s.user)) && (testWorm == null || testWorm.test(s.worm))
                && (testNeuron == null || testNeuron.test(s.neuron)) && (testType == null || testType.test(s.type));
    }

    public static class SpikeDataFormatDetector implements Function<String, SpikeData> {
        Function<String, SpikeData> function = null;

        @Override
        public SpikeData apply(String line) {
            if (function == null) {
                // The line is split on runs of spaces or tabs. For example, "12.5 3 7" has 3
                // fields and selects parseWormSpike. Later lines go to the same parser whatever
                // their field count.
                int count = line.split("[ \t]+").length;
                if (count == 4 || count == 5) {
                    function = SpikeData::parseWormsSpike;
                } else if (count == 2 || count == 3) {
                    function = SpikeData::parseWormSpike;
                } else if (count == 1) {
                    function = SpikeData::parseTimeSerial;
                } else {
                    throw new RuntimeException("unknown Spike data format");
                }
            }
            return function.apply(line);
        }
    }
}
