/*
 * Runs the Filter, Firingrate and Concentration commands through `HanituBoot.boot`, with arguments
 * as on a command line. It compares their captured standard output as text, with line ends turned
 * into `\n`. Spike input goes to one `spikes.txt` in a per-test directory. Bad-input cases check
 * the single message of the `IllegalArgumentException` thrown.
 */
package cclo.hanitu.tool;

import cclo.hanitu.HanituBoot;
import cclo.hanitu.HanituRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

public class AnalysisCommandTest {

    @TempDir
    Path dir;

    private static String boot(HanituRun run, String... args) throws Throwable {
        // System.out is swapped for a buffer and restored in `finally`, so later tests print
        // normally even when `boot` throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            HanituBoot.boot(run, Arrays.asList(args));
        } finally {
            System.setOut(old);
        }
        // Platform line separators become `\n`, so the expected strings hold on every system.
        return buffer.toString().replace(System.lineSeparator(), "\n");
    }

    private String file(String... lines) throws IOException {
        // Every call writes the same `spikes.txt`, so a second call replaces the first file's
        // lines.
        Path p = dir.resolve("spikes.txt");
        Files.write(p, Arrays.asList(lines));
        return p.toString();
    }

    @Test
    public void filterKeepsMatchingSpikesInTheirOwnFormat() throws Throwable {
        // Of the eight lines only 20 and 40 pass every test. 10 and 50 have other users, 41 is
        // past the inclusive end 40, 30 and 35 fail the `-w` or `--type` test, and the empty line
        // gives nothing.
        String f = file("10\t0\t0\t1\t0", "20\t1\t0\t2\t1", "30\t1\t1\t3\t2", "35\t1\t0\t2\t2",
                "40\t1\t0\t3\t0", "41\t1\t0\t3\t0", "", "50\t2\t0\t3\t1");
        String out = boot(new HanituRun.Filter(),
                "--user", "1", "-w", ":0", "--neuron=2:4", "--type", "0,1", "--start", "15", "--end", "40", f);
        assertEquals("20\t1\t0\t2\t1\n40\t1\t0\t3\t0\n", out);
    }

    @Test
    public void firingrateSamplesSelectedSpikesAndScalarShape() throws Throwable {
        String f = file("100 0 0 1", "200 0 0 1", "400 2 0 1", "900 0 1 1");
        // With `--half` a spike counts only if it lies at most half a window before the sample. At
        // 0.5 s the user 0 spikes at 100 and 200 ms both count, giving 2.0; at 1.0 s only 900 ms
        // counts. The user 2 spike at 400 ms is dropped.
        String out = boot(new HanituRun.Firingrate(), "--user", "0", "--window", "1000", "--step", "500", "--half", f);
        assertEquals("0.0 0.0\n0.5 2.0\n1.0 1.0\n1.5 0.0\n", out);

        // `--shape` prints the kernel sampled every step across the window, from -2 to 2 s, and
        // the spike file is not read. Here it is 1 at 0, 0.5 one decay time back, and 0 at both
        // edges.
        String[] shape = boot(new HanituRun.Firingrate(), "--shape", "--exp", "1000", "--window", "4000", "--step", "1000",
                dir.resolve("missing.txt").toString()).split("\n");
        assertEquals(5, shape.length);
        assertEquals("-2.0 0.0", shape[0]);
        assertEquals(0.5, Double.parseDouble(shape[1].split(" ")[1]), 1e-12);
        assertEquals("0.0 1.0", shape[2]);
        assertEquals("2.0 0.0", shape[4]);
    }

    @Test
    public void concentrationAtEachDistance() throws Throwable {
        // One line per distance, each the distance, a space, and the computed value.
        String[] out = boot(new HanituRun.Concentration(), "--count", "2", "--delay", "10", "0", "3").split("\n");
        assertEquals(2, out.length);
        assertTrue(out[0].startsWith("0 ") && out[1].startsWith("3 "));
        assertEquals(324.1177580993634, Double.parseDouble(out[0].substring(2)), 1e-9);
        assertEquals(96.68233341640301, Double.parseDouble(out[1].substring(2)), 1e-9);

        String[] defaults = boot(new HanituRun.Concentration(), "0").split(" ");
        assertEquals(1.6205904110856074e8, Double.parseDouble(defaults[1]), 1);
    }

    @Test
    public void badInputFailsWithOneMessage() throws Throwable {
        String f = file("10 0 0 1 0");
        Throwable e = assertThrows(IllegalArgumentException.class, () -> boot(new HanituRun.Filter(), "--user", "1:x", f));
        assertEquals("bad expression for --user : '1:x'", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> boot(new HanituRun.Concentration()));
        assertEquals("no distance given", e.getMessage());
        // The first line sets a three-field format, so the five-field line after it is rejected.
        e = assertThrows(IllegalArgumentException.class, () -> boot(new HanituRun.Filter(), file("10 0 0", "20 1 0 1 0")));
        assertTrue(e.getMessage().startsWith("bad spike line"));
    }
}
