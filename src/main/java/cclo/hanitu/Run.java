/*
 * Launches the native Flysim daemon and the native Hanitu program as child processes, each run in
 * its own directory, after copying the world configuration and every worm circuit file into
 * Hanitu's directory. Executable locations come from required system properties read at class
 * initialization; output redirection comes from optional ones. setup() must run before run(): it
 * stages the files and creates either a Plot fed from Hanitu's location file or, with no-plot, a
 * local location file to copy into. run() waits for the location file, streams it until a process
 * exits, and close() stops both processes and releases the streams.
 */
package cclo.hanitu;

import cclo.hanitu.world.WorldConfig;
import cclo.hanitu.world.WorldConfigLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * run native flysim and hanitu then call running an update plot
 */
@HanituInfo.Tip("Run native Flysim/Hanitu and plot")
public class Run extends HanituRun {

    public static final String PROPERTY_FLYSIM = "cclo.hanitu.flysim";
    public static final String PROPERTY_FLYSIM_PORT = "cclo.hanitu.flysim.port";
    public static final String PROPERTY_FLYSIM_OUT = "cclo.hanitu.flysim.out";
    public static final String PROPERTY_FLYSIM_ERR = "cclo.hanitu.flysim.err";

    public static final String PROPERTY_HANITU = "cclo.hanitu.hanitu";
    public static final String PROPERTY_HANITU_OUT = "cclo.hanitu.hanitu.out";
    public static final String PROPERTY_HANITU_ERR = "cclo.hanitu.hanitu.err";

    // flysim and hanitu native command
    private static String EXECUTE_FORMAT;
    /**
     * Platform null device, which getStream uses to discard a stream.
     */
    private static String NULL;

    private static final Path FLYSIM;
    private static final Path HANITU;
    private static final Path FLYSIM_DIR;
    private static final Path HANITU_DIR;
    private static final int FLYSIM_PORT;

    // argument
    public String flysimOut = System.getProperty(PROPERTY_FLYSIM_OUT);
    public String flysimErr = System.getProperty(PROPERTY_FLYSIM_ERR);
    public String hanituOut = System.getProperty(PROPERTY_HANITU_OUT);
    public String hanituErr = System.getProperty(PROPERTY_HANITU_ERR);

    @HanituInfo.Option("no-plot")
    @HanituInfo.Description("doesn't show hanitu plot")
    public boolean noPlot = false;
    @HanituInfo.Argument(index = 0, value = "config")
    @HanituInfo.Description("Loading the world configuration file. Default is '" + HanituInfo.WORLD_CONFIG_DEFAULT_FILENAME + "'.")
    public String worldConfigFileName = HanituInfo.WORLD_CONFIG_DEFAULT_FILENAME;

    public boolean popupWaitWhenStart = true;

    private Process processFlysim;
    private Process processHanitu;
    private Path locationFilePath;
    private Plot plot;
    private BufferedReader input;
    private PrintStream output;
    private JDialog wait;
    private boolean escape;

    static {
        String os = System.getProperty("os.name").toLowerCase();

        // Only Unix-like and Windows names are accepted; any other OS throws here and fails class
        // initialization. On Unix-like systems the executable name gets a ./ prefix so it names
        // the file in the working directory instead of being searched on PATH.
        if (os.contains("nix") || os.contains("nux")) {
            NULL = "/dev/null";
            EXECUTE_FORMAT = "./%s";
        } else if (os.contains("win")) {
            NULL = "NUL";
            EXECUTE_FORMAT = "%s";
        } else {
            throw new IllegalArgumentException("unsupported os : " + os);
        }

        String p = System.getProperty(PROPERTY_FLYSIM);
        // A missing executable property ends the JVM with status 1 rather than failing later at
        // launch.
        if (p == null) {
            System.err.println("system property '" + PROPERTY_FLYSIM + "' not set");
            System.exit(1);
        }
        FLYSIM = Paths.get(p).toAbsolutePath().normalize();
        p = System.getProperty(PROPERTY_HANITU);
        if (p == null) {
            System.err.println("system property '" + PROPERTY_HANITU + "' not set");
            System.exit(1);
        }
        HANITU = Paths.get(p).toAbsolutePath().normalize();

        // The parent directories become the working directories of the two processes, and Hanitu's
        // is also where its input files are copied.
        FLYSIM_DIR = FLYSIM.getParent();
        HANITU_DIR = HANITU.getParent();

        // Integer.getInteger returns 8889 when the property is unset or not a parseable integer.
        FLYSIM_PORT = Integer.getInteger(PROPERTY_FLYSIM_PORT, 8889);
    }

    /**
     * Null, empty, "null" or "/dev/null" discard output through the null device, "-" shares this
     * JVM's stream, and anything else names a file that is overwritten.
     */
    private static ProcessBuilder.Redirect getStream(String file) {
        if (file == null || file.isEmpty() || file.equals("null") || file.equals("/dev/null")) {
            return ProcessBuilder.Redirect.to(new File(NULL));
        }
        if (file.equals("-")) {
            return ProcessBuilder.Redirect.INHERIT;
        }
        return ProcessBuilder.Redirect.to(new File(file));
    }

    @Override
    public void setup() throws IOException {
        HanituEnv.debug("flysim=" + FLYSIM);
        HanituEnv.debug("hanitu=" + HANITU);

        // Must precede setupPlot, which reads the locationFilePath set here.
        setupHanitu();

        if (!noPlot) {
            setupPlot();

            HanituEnv.debug("worldConfigFileName=" + plot.worldConfigFileName);
            HanituEnv.debug("locationFileName=" + plot.locationFileName);
        } else {
            // Without a plot, lines read from Hanitu's location file are copied into a truncated
            // location file in the current directory.
            output = new PrintStream(Files.newOutputStream(Paths.get(HanituInfo.LOCATION_DEFAULT_FILENAME), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING));
        }
    }

    private void setupHanitu() throws IOException {
        WorldConfig world = new WorldConfigLoader(true).load(Paths.get(worldConfigFileName));


        // Each distinct circuit file is copied into Hanitu's directory under its bare file name.
        // Failures are collected rather than thrown at once, so one bad file does not hide the
        // others, and all are attached as suppressed exceptions to a single IOException.
        List<IOException> error = world.worms.stream()
                .map(w -> w.circuitFileName)
                .distinct()
                .map(Paths::get)
                .map(p -> {
                    try {
                        HanituEnv.debug(() -> "\033[1;31mcopy\033[m : " + p + " \033[1;33m->\033[m " + HANITU_DIR);
                        Files.copy(p, HANITU_DIR.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e1) {
                        return e1;
                    }
                    return null;
                })
                .filter(e1 -> e1 != null)
                .collect(Collectors.toList());
        if (!error.isEmpty()) {
            IOException e = new IOException("copy circuit file error");
            error.forEach(e::addSuppressed);
            throw e;
        }
        HanituEnv.debug(() -> "\033[1;31mcopy\033[m : " + worldConfigFileName + " \033[1;33m->\033[m " + HANITU_DIR);
        // Hanitu always receives the world configuration under the default file name, whatever the
        // source file was called.
        Files.copy(Paths.get(worldConfigFileName), HANITU_DIR.resolve(HanituInfo.WORLD_CONFIG_DEFAULT_FILENAME), StandardCopyOption.REPLACE_EXISTING);

        locationFilePath = HANITU_DIR.resolve(HanituInfo.LOCATION_DEFAULT_FILENAME);
        // Any old location file is removed because run() takes the file's appearance as the sign
        // that Hanitu is producing positions.
        Files.deleteIfExists(locationFilePath);
    }

    private void setupPlot() throws IOException {
        plot = new Plot();

        plot.worldConfigFileName = HANITU_DIR.resolve(HanituInfo.WORLD_CONFIG_DEFAULT_FILENAME).toString();
        plot.locationFileName = locationFilePath.toString();
        plot.outputFileName = HanituInfo.LOCATION_DEFAULT_FILENAME;
        Files.deleteIfExists(Paths.get(plot.locationFileName));
    }

    @Override
    public void run() {
        if (popupWaitWhenStart && !noPlot) {
            // The dialog's cancel button sets escape, which waitLocationFile polls.
            wait = showDialog("wait", "Please wait native process", "cancel", JOptionPane.INFORMATION_MESSAGE, () -> escape = true);
        }

        HanituEnv.verbose("setup flysim");
        ProcessBuilder flysim = new ProcessBuilder(
                String.format(EXECUTE_FORMAT, FLYSIM.getFileName()),
                "-daemon",
                Integer.toString(FLYSIM_PORT)
        );
        flysim.directory(FLYSIM_DIR.toFile());
        flysim.redirectError(getStream(flysimErr));
        flysim.redirectOutput(getStream(flysimOut));
        HanituEnv.debug(() -> "flysim pwd=" + FLYSIM_DIR);
        HanituEnv.debug(() -> flysim.command());

        HanituEnv.verbose("setup hanitu");
        ProcessBuilder hanitu = new ProcessBuilder(String.format(EXECUTE_FORMAT, HANITU.getFileName()));
        hanitu.directory(HANITU_DIR.toFile());
        hanitu.redirectError(getStream(hanituErr));
        hanitu.redirectOutput(getStream(hanituOut));
        HanituEnv.debug(() -> "hanitu pwd=" + HANITU_DIR);
        HanituEnv.debug(() -> hanitu.command());

        try {
            HanituEnv.verbose("run");
            processFlysim = flysim.start();
            processHanitu = hanitu.start();

            // A false result, from a failed process or a cancel, goes straight to close() in the
            // finally block.
            if (waitLocationFile()) {
                if (noPlot) {
                    HanituEnv.verbose("wait hanitu terminate");
                    input = Files.newBufferedReader(locationFilePath);
                    // This loop ends only after waitLocationClose sees a process exit and calls
                    // close(), which nulls both process fields; each pass also copies any new
                    // location lines.
                    while (true) {
                        if (processFlysim == null) break;
                        if (processHanitu == null) break;

                        waitLocationClose();
                    }
                } else {
                    HanituEnv.verbose("show plot");
                    plot.setup();
                    // The plot frame gets waitLocationClose as its update callback, so process
                    // exit checks run from there.
                    plot.frame.setOnUpdateEvent(this::waitLocationClose);

                    if (wait != null) {
                        wait.dispose();
                    }
                    wait = null;
                    plot.run();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            HanituEnv.verbose("closing");
            // Processes are stopped and streams closed whether run() ends normally, by cancel or
            // by exception.
            close();
        }
    }

    /**
     * Polls once a second until the location file exists. A process that exits with status 0 does
     * not end the wait; only a non-zero exit or a cancel returns false. exitValue is read only
     * once isAlive is false, so it cannot throw here.
     */
    private boolean waitLocationFile() {
        HanituEnv.verbose("wait Location file");
        while (!Files.exists(locationFilePath)) {
            if (!processFlysim.isAlive() && processFlysim.exitValue() != 0) return false;
            if (!processHanitu.isAlive() && processHanitu.exitValue() != 0) return false;
            if (escape) {
                HanituEnv.verbose("user cancel");
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {

            }
        }
        return true;
    }

    /**
     * exitValue throws IllegalThreadStateException while a process runs, so reaching the next line
     * means it has exited. Any exit ends the session through close(); a non-zero status first
     * stops the plot frame and shows an error dialog. close() calls back here to drain the last
     * lines, but by then both process fields are null, so only the copy step runs.
     */
    private void waitLocationClose() {
        if (processFlysim != null) {
            try {
                int e = processFlysim.exitValue();
                if (e != 0) {
                    HanituEnv.verbose("flysim error : " + e);
                    if (plot != null) {
                        plot.frame.terminate();
                    }
                    showDialog("error", "flysim error : " + e, "close", JOptionPane.ERROR_MESSAGE, null);
                }

                close();
            } catch (IllegalThreadStateException ignore) {
                // running
            }
        }
        if (processHanitu != null) {
            try {
                int e = processHanitu.exitValue();
                if (e != 0) {
                    HanituEnv.verbose("hanitu error : " + e);
                    if (plot != null) {
                        plot.frame.terminate();
                    }
                    showDialog("error", "hanitu error : " + e, "close", JOptionPane.ERROR_MESSAGE, null);
                } else {
                    // A clean Hanitu exit lets the plot finish reading instead of terminating it.
                    if (plot != null)
                        plot.closeReading();
                }

                close();
            } catch (IllegalThreadStateException ignore) {
                // running
            }
        }

        // Both streams are set only in no-plot mode, so with a plot this copy step is skipped.
        if (input != null && output != null) {
            String line;
            try {
                // readLine returns null at the current end of the file, so the next call resumes
                // where this one stopped as Hanitu appends.
                while ((line = input.readLine()) != null) {
                    System.out.println(line);
                    output.println(line);
                }
            } catch (IOException e) {
                HanituEnv.debug(e);
            }
        }
    }

    /**
     * Shows a single-button, non-modal dialog at once. Any property change on the pane, such as
     * the button press, runs action, then disposes the dialog.
     */
    private JDialog showDialog(String title, String message, String button, int type, Runnable action) {
        JOptionPane pane = new JOptionPane(message, type);
        pane.setOptions(new Object[]{button});
        JDialog ret = pane.createDialog(title);
        ret.setModal(false);
        ret.setVisible(true);
        pane.addPropertyChangeListener(evt -> {
            if (action != null) {
                action.run();
            }
            ret.removeAll();
            ret.dispose();
        });
        return ret;
    }

    /**
     * Stops Hanitu before Flysim, waits for each to exit and nulls the fields, so a repeated call
     * does nothing further. Before input is closed, the remaining location lines are drained
     * through waitLocationClose.
     */
    private void close() {
        if (processHanitu != null) {
            if (processHanitu.isAlive()) {
                HanituEnv.debug("destroy hanitu");
                processHanitu.destroy();
            }
            try {
                int he = processHanitu.waitFor();
                HanituEnv.debug(() -> "hanitu exit :" + he);
            } catch (InterruptedException ignore) {

            } finally {
                processHanitu = null;
            }
        }

        if (processFlysim != null) {
            if (processFlysim.isAlive()) {
                HanituEnv.verbose("destroy flysim");
                processFlysim.destroy();
            }

            try {
                int fe = processFlysim.waitFor();
                HanituEnv.verbose(() -> "flysim exit :" + fe);
            } catch (InterruptedException ignore) {

            } finally {
                processFlysim = null;
            }
        }

        if (input != null) {
            waitLocationClose();
            try {
                input.close();
            } catch (IOException ignore) {

            } finally {
                input = null;
            }
        }
        if (output != null) {
            try {
                output.close();
            } finally {
                output = null;
            }
        }
    }
}
