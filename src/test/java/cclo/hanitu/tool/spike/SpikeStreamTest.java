/*
 * Checks three parts of SpikeStream: the selector syntax of `parse`, the inclusive time range used
 * by `filter`, and `map`'s choice of line format from the first line it reads. Output lines are
 * rejoined with tabs.
 */
package cclo.hanitu.tool.spike;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntPredicate;

import static org.junit.jupiter.api.Assertions.*;

public class SpikeStreamTest {

    private static void accepts(String expr, int[] yes, int[] no) {
        // Every listed value is tested against one predicate, and the failure message names the
        // expression and the value.
        IntPredicate p = SpikeStream.parse(expr);
        for (int i : yes) {
            assertTrue(p.test(i), expr + " should accept " + i);
        }
        for (int i : no) {
            assertFalse(p.test(i), expr + " should reject " + i);
        }
    }

    @Test
    public void parseForms() {
        accepts("5", new int[]{5}, new int[]{4, 6});
        // `:n` accepts 0 to n, and -1 falls outside it.
        accepts(":5", new int[]{0, 5}, new int[]{-1, 6});
        accepts("1,3", new int[]{1, 3}, new int[]{2, 0});
        accepts("2:4", new int[]{2, 3, 4}, new int[]{1, 5});
        // A reversed range is empty rather than an error.
        accepts("4:2", new int[]{}, new int[]{2, 3, 4});
        // Mixing a list with a range, an open end, empty items and non-numbers are all rejected.
        for (String bad : new String[]{"", "a", "1,2:3", "1:", "1,,2"}) {
            assertThrows(NumberFormatException.class, () -> SpikeStream.parse(bad), bad);
        }
    }

    private static SpikeData at(double time) {
        SpikeData s = new SpikeData();
        s.time = time;
        return s;
    }

    @Test
    public void timeBoundsAreInclusive() {
        SpikeStream s = new SpikeStream();
        // With only a start, the range has no upper end.
        s.setTimeRange(100);
        assertFalse(s.filter(at(99.9)));
        assertTrue(s.filter(at(100)));
        assertTrue(s.filter(at(1e9)));
        s.setTimeRange(100, 200);
        assertTrue(s.filter(at(200)));
        assertFalse(s.filter(at(200.1)));
        // an end without a start is ignored
        s.setTimeRange(-1, 200);
        assertTrue(s.filter(at(500)));
    }

    private static List<String> map(SpikeStream s, String... lines) {
        List<String> ret = new ArrayList<>();
        for (Iterator<SpikeData> it = s.map(Arrays.asList(lines).iterator()); it.hasNext(); ) {
            ret.add(it.next().toString());
        }
        return ret;
    }

    @Test
    public void shorterFormatsAreDetectedFromTheFirstLine() {
        SpikeStream s = new SpikeStream();
        s.setTestNeuron(SpikeStream.parse("3"));
        s.setTestUser(SpikeStream.parse("0"));
        // The line for neuron 4 is dropped by the neuron selector.
        assertEquals(List.of("10\t3\t1", "30.5\t3\t0"), map(s, "10 3 1", "20\t4\t2", "30.5 3 0"));
        assertEquals(List.of("12\t3", "40\t3"), map(s, "12 3", "40 3"));
        // One-field lines are bare times, and `7.0` is printed as `7`.
        assertEquals(List.of("5.5", "7"), map(new SpikeStream(), "5.5", "7.0"));
        // A line with more fields than the first one is rejected.
        assertThrows(IllegalArgumentException.class, () -> map(s, "10 3", "20 3 1 0"));
        assertThrows(RuntimeException.class, () -> map(s, "1 2 3 4 5 6"));
    }
}
