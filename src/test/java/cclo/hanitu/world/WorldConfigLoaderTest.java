package cclo.hanitu.world;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.*;

public class WorldConfigLoaderTest {

    @TempDir
    Path dir;

    /**
     * The sample config with every worm naming an existing circuit file by its absolute path, so a
     * strict load of it passes.
     */
    private String sample;

    @BeforeEach
    public void setUp() throws Exception {
        Path circuit = Files.createFile(dir.resolve("circuit.txt"));
        sample = Files.readString(Paths.get(getClass().getResource("/world_config.txt").toURI()))
                .replace("circuit.txt", circuit.toString());
    }

    private Path write(String text) throws IOException {
        return Files.writeString(dir.resolve("world_config.txt"), text);
    }

    /**
     * Replaces the first match of from by to; the error is expected on the first line that starts
     * with at.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // the first worm's circuit file is missing
        "Filename /|Filename /missing/|Filename /missing/|file not found",
        // MoleculeLocation opens before the food block ends
        "EndFoodLocation\\n|''|MoleculeLocation|missing keyword : EndFoodLocation",
        "CID 1|FID 3|FID 3|missing keyword : CID",
        "Count 80|Cout 80|Cout|unexpected keyword : Cout",
    })
    public void strictLoadStopsAtTheFirstError(String from, String to, String at, String message) throws Exception {
        assertEquals(3, new WorldConfigLoader(true).load(write(sample)).worms.size());
        List<String> lines = sample.replaceFirst(from, to).lines().collect(Collectors.toList());
        int line = 1 + IntStream.range(0, lines.size()).filter(i -> lines.get(i).startsWith(at)).findFirst().getAsInt();
        Path file = write(String.join("\n", lines));
        IOException e = assertThrows(IOException.class, () -> new WorldConfigLoader(true).load(file));
        assertTrue(e.getMessage().startsWith(file + ":" + line + ": " + message), e.getMessage());
    }

    @Test
    public void looseLoadReportsAndRecovers() throws Exception {
        Path file = write(sample.replaceFirst("Filename /", "Filename /missing/")
                .replace("EndFoodLocation\n", "")
                .replace("CID 1", "FID 3")
                .replace("Count 80", "Cout 80"));
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        WorldConfig world;
        try {
            System.setErr(new PrintStream(buffer, true));
            world = new WorldConfigLoader(false).load(file);
        } finally {
            System.setErr(err);
        }
        // a missing circuit file is no error here; the other three are reported once each
        List<String> errors = buffer.toString().lines().collect(Collectors.toList());
        assertEquals(3, errors.size(), buffer.toString());
        assertTrue(errors.get(2).contains("read as : Count"), errors.get(2));
        assertTrue(world.worms.get(0).circuitFileName.startsWith("/missing/"));
        // the FID in the toxicant block makes a food, and the misspelt Count fills it
        assertEquals(List.of(1, 2, 3), world.foods.stream().map(f -> f.id).collect(Collectors.toList()));
        assertEquals(80, world.foods.get(2).count);
        assertTrue(world.toxicant.isEmpty());
        assertEquals(60, world.boundary);
    }
}
