/*
 * Runs the "run" command end to end in a fresh JVM inside a temporary directory, with the two
 * simulator executables pointed by system properties at copies of programs from the stubs folder.
 * The helper run copies those programs and the sample world and circuit configs into the directory
 * before each start, so every test begins from the same files and the working tree is left
 * untouched. The tests then check the exit code, what was printed, which files were written and
 * that no process whose command line names the directory is left alive.
 */
package cclo.hanitu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunTest {

    @TempDir
    Path dir;

    /**
     * COPY_ATTRIBUTES carries the source files' attributes, such as permission bits, over to the
     * copies the child process will launch.
     */
    private Process run(String config) throws Exception {
        for (String name : List.of("flysim", "hanitu")) {
            Files.createDirectories(dir.resolve(name));
            Files.copy(Paths.get("stubs", name, name), dir.resolve(name).resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
        }
        for (String name : List.of("world_config.txt", "circuit.txt")) {
            Files.copy(Paths.get("src/test/resources", name), dir.resolve(name));
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The working directory is the temp directory, so the relative config name and the files
        // the run writes resolve there; "--no-plot" keeps the run to text output.
        Process p = new ProcessBuilder(java,
                "-Dcclo.hanitu.flysim=" + dir.resolve("flysim/flysim"),
                "-Dcclo.hanitu.hanitu=" + dir.resolve("hanitu/hanitu"),
                "-cp", System.getProperty("java.class.path"), HanituBoot.class.getName(),
                "run", "--no-plot", config)
                .directory(dir.toFile())
                .start();
        p.waitFor();
        return p;
    }

    @Test
    void noPlot() throws Exception {
        Process p = run("world_config.txt");
        assertEquals(0, p.exitValue(), new String(p.getErrorStream().readAllBytes()));
        List<String> printed = new String(p.getInputStream().readAllBytes()).lines().toList();
        // Standard output must match Locations.txt line for line: 50 lines of 16 tab-separated
        // fields, six of which are checked against fixed values.
        assertEquals(Files.readAllLines(dir.resolve("Locations.txt")), printed);
        assertEquals(50, printed.size());
        for (String line : printed) {
            String[] f = line.split("\t");
            assertEquals(16, f.length);
            assertEquals(List.of("0", "0", "0", "1", "1", "0"), List.of(f[1], f[2], f[6], f[7], f[11], f[12]));
        }
        // Every child started for this run must have exited by the time the command returns.
        assertFalse(ProcessHandle.allProcesses()
                .anyMatch(h -> h.info().commandLine().orElse("").contains(dir.toString())));
    }

    @Test
    void missingCircuitFile() throws Exception {
        // A config whose single worm block names a circuit file that does not exist.
        Files.writeString(dir.resolve("broken.txt"),
                "SetWormInf\nUserID 0\nWormID 0\nFilename missing.txt\nEndSetWormInf\n");
        Process p = run("broken.txt");
        // Expected: exit 1, one error line naming the missing file, and no world config placed in
        // the hanitu folder, so the failure must come before the simulator input is staged.
        assertEquals(1, p.exitValue());
        List<String> err = new String(p.getErrorStream().readAllBytes()).lines().toList();
        assertEquals(1, err.size());
        assertTrue(err.get(0).contains("missing.txt"), err.get(0));
        assertFalse(Files.exists(dir.resolve("hanitu/world_config.txt")));
    }
}
