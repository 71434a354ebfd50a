/*
 * Defines the jobs that can be launched, each a HanituRun subclass whose public fields carry
 * HanituInfo annotations naming the argument or option that fills them. start calls setup and then
 * run. setup reads files and builds objects into private fields, and run then shows a window or
 * prints lines to standard output. Firingrate extends Filter so it reuses Filter's selection
 * options and filtered spike iterator, then turns those spikes into rate samples. The options and
 * arguments must be in place before start, because setup reads them.
 */
package cclo.hanitu;

import cclo.hanitu.circuit.view.VisualBuilder;
import cclo.hanitu.tool.concentration.Distribution;
import cclo.hanitu.tool.firingrate.FiringRateData;
import cclo.hanitu.tool.firingrate.FiringRateScalar;
import cclo.hanitu.tool.firingrate.FiringRateStream;
import cclo.hanitu.tool.spike.SpikeData;
import cclo.hanitu.tool.spike.SpikeStream;
import cclo.hanitu.world.WorldConfig;
import cclo.hanitu.world.WorldConfigLoader;
import cclo.hanitu.world.plot.DisplayFrame;
import cclo.hanitu.world.plot.LocationLoader;
import cclo.hanitu.world.view.WorldBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.IntPredicate;

/**
 * The base of every job that HanituBoot starts: options and arguments are set first, then start
 * runs setup and run.
 */
public abstract class HanituRun {

    /**
     * Reads the input the run needs; nothing is shown or printed yet.
     */
    public void setup() throws IOException {
    }

    /**
     * Uses what setup built, so it must not be called on an instance whose setup has not finished.
     */
    public abstract void run();

    public void start() throws IOException {
        // setup goes first so that run finds its builder, frame or spike iterator. An IOException
        // from setup leaves start before run, so nothing is shown or printed.
        setup();
        run();
    }

    /**
     * Handles an option that no field takes. Returns false when the option is unknown.
     */
    public boolean extendOption(String key, String value, ListIterator<String> it) {
        // Subclasses that add options override this and fall back to it, so a key that no override
        // handles ends up here and is refused.
        return false;
    }

    /**
     * Handles an argument that no field takes. Returns false when the argument is unknown.
     */
    public boolean extendArgument(int index, String value, ListIterator<String> it) {
        // As with options, a false return marks the argument as unknown.
        return false;
    }

    /**
     * Extra text for the help document, or null.
     */
    public String extendHelpDoc() {
        // Null adds nothing to the help text.
        return null;
    }

    @HanituInfo.Tip("Hanitu circuit visual builder")
    public static class Circuit extends HanituRun {

        @HanituInfo.Argument(index = 0, value = "file")
        @HanituInfo.Description("Loading the circuit file.")
        public String circuitFilePath;

        /**
         * Set for a file that does not exist yet: the builder opens empty and saves under it.
         */
        public String newFileName;

        /**
         * Created in setup and started in run.
         */
        private VisualBuilder builder;

        @Override
        public void setup() throws IOException {
            builder = new VisualBuilder();
            // newFileName is checked first, so it wins when both names are set. The true flag
            // marks the path as a file to create rather than read. With neither name set, no
            // circuit is given to the builder.
            if (newFileName != null) {
                builder.setCircuit(Paths.get(newFileName), true);
            } else if (circuitFilePath != null) {
                builder.setCircuit(Paths.get(circuitFilePath), false);
            }
        }

        @Override
        public void run() {
            builder.start();
        }
    }

    @HanituInfo.Tip("Hanitu world config builder")
    public static class World extends HanituRun {

        @HanituInfo.Argument(index = 0, value = "file")
        @HanituInfo.Description("Loading the world configuration file.")
        public String worldConfigFileName;

        private WorldBuilder builder;

        @Override
        public void setup() throws IOException {
            builder = new WorldBuilder();
            // Without a file name the builder is started without a world config.
            if (worldConfigFileName != null) {
                builder.setWorldConfig(Paths.get(worldConfigFileName));
            }
        }

        @Override
        public void run() {
            builder.start();
        }
    }

    @HanituInfo.Tip("Plot the Locations file over a world")
    public static class Plot extends HanituRun {

        /**
         * Both arguments have defaults, so Plot can run with no arguments at all.
         */
        @HanituInfo.Argument(index = 0, value = "config")
        @HanituInfo.Description("Loading the world configuration file. Default is '" + HanituInfo.WORLD_CONFIG_DEFAULT_FILENAME + "'.")
        public String worldConfigFileName = HanituInfo.WORLD_CONFIG_DEFAULT_FILENAME;

        @HanituInfo.Argument(index = 1, value = "location")
        @HanituInfo.Description("Loading the location file. Default is '" + HanituInfo.LOCATION_DEFAULT_FILENAME + "'.")
        public String locationFileName = HanituInfo.LOCATION_DEFAULT_FILENAME;

        @HanituInfo.Option(value = "output", shortName = 'o', arg = "file")
        @HanituInfo.Description("Copy the location lines into this file.")
        public String outputFileName;

        public DisplayFrame frame;
        private LocationLoader loader;

        @Override
        public void setup() throws IOException {
            // The world config is loaded before any window exists, so an unreadable config stops
            // setup before anything is shown.
            WorldConfig world = new WorldConfigLoader().load(Paths.get(worldConfigFileName));
            loader = new LocationLoader(locationFileName);
            if (outputFileName != null) {
                // Location lines are copied to this stream as well as plotted.
                loader.setOutputStream(new PrintStream(outputFileName));
            }
            frame = new DisplayFrame();
            frame.setWorldConfig(world);
        }

        /**
         * Blocks until the window closes.
         */
        @Override
        public void run() {
            HanituEnv.verbose(() -> "plot : " + locationFileName);
            // The frame pulls lines from the loader, which closeReading can later tell that the
            // input has ended.
            frame.start(loader);
        }

        /**
         * No more location lines will come: the playback stops at the last one.
         */
        public void closeReading() {
            loader.closeReading();
        }
    }

    @HanituInfo.Tip("Filter spikes by user, worm, neuron, type and time")
    public static class Filter extends HanituRun {

        @HanituInfo.Argument(index = 0, value = "file")
        @HanituInfo.Description("Reading the spike file. Default is '" + HanituInfo.SPIKE_DEFAULT_FILENAME + "'.")
        public String spikeFileName = HanituInfo.SPIKE_DEFAULT_FILENAME;

        @HanituInfo.Option(value = "user", shortName = 'u', arg = "expr", group = 0)
        @HanituInfo.Description("Keep the spikes of these users. expr is n (n only), :n (0 to n), a,b,... (any listed) or a:b (a to b).")
        public String user;

        @HanituInfo.Option(value = "worm", shortName = 'w', arg = "expr", group = 0)
        @HanituInfo.Description("Keep the spikes of these worms; expr as for --user.")
        public String worm;

        @HanituInfo.Option(value = "neuron", shortName = 'n', arg = "expr", group = 0)
        @HanituInfo.Description("Keep the spikes of these neurons; expr as for --user.")
        public String neuron;

        @HanituInfo.Option(value = "type", shortName = 't', arg = "expr", group = 0)
        @HanituInfo.Description("Keep the spikes of these types; expr as for --user.")
        public String type;

        /**
         * -1 marks an unset bound; setup turns the pair of times into a range.
         */
        @HanituInfo.Option(value = "start", shortName = 's', arg = "ms", group = 1)
        @HanituInfo.Description("Drop the spikes before this time, in ms.")
        public double startTime = -1;

        @HanituInfo.Option(value = "end", shortName = 'e', arg = "ms", group = 1)
        @HanituInfo.Description("Drop the spikes after this time, in ms.")
        public double endTime = -1;

        private InputStream input;
        /**
         * The spikes that pass, read from the file while run walks them.
         */
        protected Iterator<SpikeData> spikes;

        @Override
        public void setup() throws IOException {
            SpikeStream stream = new SpikeStream();
            // predicate gives null for an option that was not given.
            stream.setTestUser(predicate("user", user));
            stream.setTestWorm(predicate("worm", worm));
            stream.setTestNeuron(predicate("neuron", neuron));
            stream.setTestType(predicate("type", type));
            // -1 leaves a bound unset. SpikeStream ignores an end without a start, so a lone end
            // gets an open start.
            if (endTime != -1) {
                stream.setTimeRange(startTime == -1 ? Double.NEGATIVE_INFINITY : startTime, endTime);
            } else if (startTime != -1) {
                // Worked cases: "--start 100 --end 500" gives setTimeRange(100, 500), "--end 500"
                // gives (-Infinity, 500), and "--start 100" gives setTimeRange(100).
                stream.setTimeRange(startTime);
            }
            HanituEnv.verbose(() -> "spike file : " + spikeFileName);
            // Kept in a field so that close can release it once run has walked the spikes.
            input = Files.newInputStream(Paths.get(spikeFileName));
            // Trimmed and without blank lines, so the format detector counts the real fields.
            Iterator<String> lines = HanituCommon.filter(
                    HanituCommon.map(HanituCommon.toIterator(input), String::trim),
                    line -> !line.isEmpty());
            // The spike iterator reads from the open input, so the stream must stay open until run
            // has finished.
            spikes = stream.map(lines);
        }

        /**
         * Turns a selection expression into a test. A NumberFormatException is rethrown with the
         * option name, so "--worm x" reports "bad expression for --worm : 'x'".
         */
        private static IntPredicate predicate(String name, String expr) {
            if (expr == null) {
                return null;
            }
            try {
                return SpikeStream.parse(expr);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad expression for --" + name + " : '" + expr + "'");
            }
        }

        @Override
        public void run() {
            try {
                // The count only feeds the verbose message. It is copied into total because the
                // lambda may capture only an effectively final variable.
                int count = 0;
                while (spikes.hasNext()) {
                    System.out.println(spikes.next());
                    count++;
                }
                int total = count;
                HanituEnv.verbose(() -> "spikes kept : " + total);
            } finally {
                // The input is closed even when printing throws.
                close();
            }
        }

        protected void close() {
            // The null check covers a run that never opened input, such as Firingrate in shape
            // mode. Setting input to null makes a second close do nothing.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {

                } finally {
                    input = null;
                }
            }
        }
    }

    /**
     * Takes the spike file and selection options of Filter.
     */
    @HanituInfo.Tip("Firing rate over time of the spikes that filter selects")
    public static class Firingrate extends Filter {

        @HanituInfo.Option(value = "window", arg = "ms", group = 2)
        @HanituInfo.Description("Width of the time window around each sample, in ms. Default is 10000.")
        public int timeWindow = 10_000;

        @HanituInfo.Option(value = "step", arg = "ms", group = 2)
        @HanituInfo.Description("Time between samples, in ms. Default is 1000.")
        public int timeStep = 1000;

        @HanituInfo.Option(value = "shape", group = 2)
        @HanituInfo.Description("Print the scalar's weight from -window/2 to +window/2 every step (time in s) instead of rates; no spike file is read.")
        public boolean testScalar;

        /**
         * Uniform stays in use unless a scalar option is given. Each handled option overwrites
         * this field, so the last one on the command line wins.
         */
        private FiringRateScalar scalar = FiringRateScalar.uniform();

        @Override
        @HanituInfo.Option(value = "uniform", group = 3, description = "Every spike in the window counts 1. This is the default scalar.")
        @HanituInfo.Option(value = "normal", arg = "std", group = 3, description = "Weight the spikes by a normal curve of this standard deviation (ms) around the sample time.")
        @HanituInfo.Option(value = "half", group = 3, description = "Only the spikes in the window up to the sample time count, each 1.")
        @HanituInfo.Option(value = "exp", arg = "half", group = 3, description = "Only the spikes in the window up to the sample time count, their weight halving every half ms back.")
        @HanituInfo.Option(value = "weight", arg = "file", group = 3, description = "Weight across the window read from the file, one number a line, interpolated between lines.")
        public boolean extendOption(String key, String value, ListIterator<String> it) {
            FiringRateScalar s;
            switch (key) {
                case "uniform":
                    s = FiringRateScalar.uniform();
                    break;
                case "normal":
                    // A value that is not a number throws NumberFormatException out of option
                    // handling, and the scalar stays as it was.
                    s = FiringRateScalar.normal(Double.parseDouble(value));
                    break;
                case "half":
                    s = FiringRateScalar.half();
                    break;
                case "exp":
                    s = FiringRateScalar.expDecay(Double.parseDouble(value));
                    break;
                case "weight":
                    try {
                        s = FiringRateScalar.weight(value);
                    } catch (IOException e) {
                        // extendOption cannot throw a checked exception, so a failure to read the
                        // weight file is wrapped as UncheckedIOException.
                        throw new UncheckedIOException(e);
                    }
                    break;
                default:
                    // Keys other than the five scalars go to the base handling, which refuses
                    // them.
                    return super.extendOption(key, value, it);
            }
            HanituEnv.debug(() -> "scalar : " + key + (value == null ? "" : " " + value));
            scalar = s;
            return true;
        }

        @Override
        public void setup() throws IOException {
            if (!testScalar) {
                // In shape mode the spike file is never opened and spikes stays null. That is fine
                // because run then asks the stream for testScalar and does not use spikes.
                super.setup();
            }
        }

        @Override
        public void run() {
            FiringRateStream stream = new FiringRateStream();
            // The options are copied onto a fresh stream on every run.
            stream.timeWindow = timeWindow;
            stream.timeStep = timeStep;
            stream.scalar = scalar;
            try {
                Iterator<FiringRateData> it = testScalar ? stream.testScalar() : stream.map(spikes);
                while (it.hasNext()) {
                    System.out.println(it.next());
                }
            } finally {
                // close is called here too; it does nothing when shape mode opened no input.
                close();
            }
        }
    }

    @HanituInfo.Tip("Molecule concentration at distances from a source")
    public static class Concentration extends HanituRun {

        @HanituInfo.Argument(index = -1, value = "distance")
        @HanituInfo.Description("Distances from the source.")
        public List<String> distances;

        @HanituInfo.Option(value = "diffusion", shortName = 'D', arg = "value")
        @HanituInfo.Description("Diffusion coefficient. Default is 1.86e-5.")
        public double diffusion = DEFAULT.getDiffusion();

        @HanituInfo.Option(value = "depth", shortName = 'H', arg = "value")
        @HanituInfo.Description("Depth of the layer. Default is 0.264.")
        public double depth = DEFAULT.getDepth();

        @HanituInfo.Option(value = "delay", shortName = 'T', arg = "time")
        @HanituInfo.Description("Time since the release. Default is 0.")
        public double delayTime = DEFAULT.getDelayTime();

        @HanituInfo.Option(value = "concentration", shortName = 'C', arg = "value")
        @HanituInfo.Description("Concentration of the source. Default is 100.")
        public double concentration = DEFAULT.getConcentration();

        @HanituInfo.Option(value = "count", shortName = 'N', arg = "n")
        @HanituInfo.Description("Number of sources. Default is 1.")
        public int count = DEFAULT.getCount();

        /**
         * Static, so it is initialised when the class loads, before any instance field initialiser
         * reads it above.
         */
        private static final Distribution DEFAULT = new Distribution();

        private Distribution distribution;
        private double[] values;

        @Override
        public void setup() {
            // Without any distance there is nothing to compute, so setup fails before anything is
            // printed.
            if (distances == null) {
                throw new IllegalArgumentException("no distance given");
            }
            values = new double[distances.size()];
            for (int i = 0; i < values.length; i++) {
                try {
                    // Every distance is parsed before any output, so one bad value such as "x"
                    // stops the run with "bad distance : 'x'" and prints no partial table. "1e-2"
                    // parses to 0.01.
                    values[i] = Double.parseDouble(distances.get(i));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("bad distance : '" + distances.get(i) + "'");
                }
            }
            // A new Distribution receives each option in turn and is used for every distance.
            distribution = new Distribution();
            distribution.setDiffusion(diffusion);
            distribution.setDepth(depth);
            distribution.setDelayTime(delayTime);
            distribution.setConcentration(concentration);
            distribution.setCount(count);
        }

        /**
         * One line per distance: the distance as given, then the concentration.
         */
        @Override
        public void run() {
            for (int i = 0; i < values.length; i++) {
                // Example: the distance "0.5" prints as "0.5" followed by a space and the
                // concentration at that distance.
                System.out.println(distances.get(i) + " " + distribution.getConcentration(values[i]));
            }
        }
    }
}
