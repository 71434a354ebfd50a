package cclo.hanitu.world.plot;

import cclo.hanitu.HanituRun;
import cclo.hanitu.world.WorldConfigLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class PlotTest {

    private static String resource(String name) throws Exception {
        return Paths.get(PlotTest.class.getResource(name).toURI()).toString();
    }

    @Test
    public void plotShowsTheFirstRecord(@TempDir Path dir) throws Exception {
        HanituRun.Plot plot = new HanituRun.Plot();
        plot.worldConfigFileName = resource("/world_config.txt");
        plot.locationFileName = resource("/Locations.txt");
        plot.outputFileName = dir.resolve("copy.txt").toString();
        plot.setup();

        BufferedImage image = new BufferedImage(plot.frame.getWidth(), plot.frame.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        double[] time = {-1};
        plot.frame.setOnStartEvent(() -> {
            time[0] = plot.frame.getSimulationTime();
            plot.frame.render(image.createGraphics());
            plot.frame.terminate();
        });
        plot.run();
        plot.frame.closeLocation();

        // one line read and copied
        String first = Files.readAllLines(Paths.get(plot.locationFileName)).get(0);
        assertEquals(List.of(first), Files.readAllLines(dir.resolve("copy.txt")));
        String[] fields = first.split("\t");
        assertEquals(Integer.parseInt(fields[0]) / 1000.0, time[0]);
        // each worm's ring, in its user's colour, 10 pixels right of its place in the view of
        // 500 pixels from (20, 20)
        double boundary = new WorldConfigLoader().load(Paths.get(plot.worldConfigFileName)).boundary;
        Color[] colors = {Color.RED, Color.GREEN};
        for (int i = 1; i + 4 < fields.length; i += 5) {
            int x = (int) (Double.parseDouble(fields[i + 2]) * 10);
            int y = (int) (Double.parseDouble(fields[i + 3]) * 10);
            int px = (int) ((x / boundary + 1) * 250 + 20);
            int py = (int) ((1 - y / boundary) * 250 + 20);
            assertEquals(colors[Integer.parseInt(fields[i])].getRGB(), image.getRGB(px + 10, py), first);
        }
    }

    /**
     * Records at 0, 100, ... ms of one worm whose x is the record's index.
     */
    private static LocationLoader loader(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i * 100).append("\t0\t0\t").append(i / 10.0).append("\t0\t100\n");
        }
        return new LocationLoader(new StringReader(sb.toString()));
    }

    @Test
    public void seekBackAndForward() {
        LocationLoader l = loader(10);
        List<Integer> xs = new ArrayList<>();
        // forward reads on to the first record at or after the time
        assertEquals(0.5, l.setLocationAtTime(0.45, w -> xs.add(w.x)));
        assertEquals(0.5, l.getLastTime());
        // back goes through history, to the record at or after the time as well
        assertEquals(0.2, l.setLocationAtTime(0.2, w -> xs.add(w.x)));
        assertEquals(0.0, l.setLocationAtTime(0.0, w -> xs.add(w.x)));
        assertEquals(0.1, l.nextLocation(w -> xs.add(w.x)));
        assertEquals(0.3, l.setLocationAtTime(0.25, w -> xs.add(w.x)));
        assertEquals(0.4, l.nextLocation(w -> xs.add(w.x)));
        assertEquals(0.5, l.nextLocation(w -> xs.add(w.x)));
        assertEquals(0.6, l.nextLocation(w -> xs.add(w.x)));
        // the end is the next line while there is one
        assertEquals(0.7, l.setLocationAtTime(-1, w -> xs.add(w.x)));
        assertEquals(List.of(5, 2, 0, 1, 3, 4, 5, 6, 7), xs);
    }

    @Test
    public void skipSteps() {
        LocationLoader l = loader(10);
        l.setSkip(2);
        assertEquals(0.2, l.nextLocation(w -> {}));
        assertEquals(0.5, l.nextLocation(w -> {}));
        // the same steps through history
        assertEquals(0.1, l.setLocationAtTime(0.1, w -> {}));
        assertEquals(0.4, l.nextLocation(w -> {}));
        l.setSkip(0);
        assertEquals(0.5, l.nextLocation(w -> {}));
        assertEquals(0.6, l.nextLocation(w -> {}));
        // steps past the newest record read are read on
        assertEquals(0.5, l.setLocationAtTime(0.5, w -> {}));
        l.setSkip(2);
        assertEquals(0.8, l.nextLocation(w -> {}));
    }

    @Test
    public void waitUntilCloseReading() {
        LocationLoader l = loader(3);
        l.nextLocation(w -> {});
        l.nextLocation(w -> {});
        l.nextLocation(w -> {});
        // at the end of input more may come
        assertEquals(-1, l.nextLocation(w -> {}));
        assertEquals(LocationLoader.LOCATION_WAIT, l.getState());
        assertEquals(0.2, l.getCurrentTime());
        assertEquals(0.0, l.setLocationAtTime(0.0, w -> {}));
        assertEquals(LocationLoader.LOCATION_NORMAL, l.getState());
        // the end is the newest record while no line is ready
        assertEquals(0.2, l.setLocationAtTime(-1, w -> {}));
        assertEquals(LocationLoader.LOCATION_WAIT, l.getState());

        l.closeReading();
        assertEquals(-1, l.nextLocation(w -> {}));
        assertTrue(l.isClosed());
        assertEquals(-1, l.setLocationAtTime(0.2, w -> {}));
        assertEquals(0.1, l.setLocationAtTime(0.1, w -> {}));
        assertEquals(0.2, l.nextLocation(w -> {}));
        assertEquals(-1, l.nextLocation(w -> {}));
        assertTrue(l.isClosed());
    }

    @Test
    public void malformedLine() {
        LocationLoader l = new LocationLoader(new StringReader("0 0 0 1.5 -0.44 80 1 0 2\n"
                + "100.5 0 0 1 1 80\n"
                + "200 0 0 2 2 70\n"));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        l.setOutputStream(new PrintStream(copy, true));
        List<WormData> worms = new ArrayList<>();
        // a trailing group of fewer than five fields is dropped
        assertEquals(0.0, l.nextLocation(worms::add));
        assertEquals(1, worms.size());
        assertEquals(15, worms.get(0).x);
        assertEquals(-4, worms.get(0).y);
        assertEquals(80, worms.get(0).hp);
        // a time that is not whole milliseconds stops the read; the line is neither kept nor
        // copied, and the next one reads on
        assertThrows(NumberFormatException.class, () -> l.nextLocation(worms::add));
        assertEquals(0.2, l.nextLocation(worms::add));
        assertEquals(0.2, l.setLocationAtTime(0.1, w -> {}));
        assertEquals(List.of("0 0 0 1.5 -0.44 80 1 0 2", "200 0 0 2 2 70"), copy.toString().lines().toList());
    }
}
