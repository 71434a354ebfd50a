/*
 * Tests a WorldBuilder opened on the bundled world_config.txt. The first test adds and deletes
 * worms and foods through the builder. It checks that the title gains a "* " prefix, that entries
 * are renumbered, that tab titles match, and that saving and reloading prints the same config. The
 * second test moves one worm beside another and checks that only the moved worm's first viewer
 * field turns red.
 */
package cclo.hanitu.world.view;

import cclo.hanitu.world.MoleculeConfig;
import cclo.hanitu.world.MoleculeType;
import cclo.hanitu.world.WorldConfig;
import cclo.hanitu.world.WorldConfigLoader;
import cclo.hanitu.world.WorldConfigPrinter;
import cclo.hanitu.world.WormConfig;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class WorldBuilderTest {

    /**
     * The config as the printer writes it, without the create time line.
     */
    private static String text(WorldConfig world) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (WorldConfigPrinter p = new WorldConfigPrinter(out)) {
            p.write(world);
        }
        // Removes the first "%meta.createtime " line, so that two printouts compare only on world
        // content.
        return out.toString().replaceFirst("%meta.createtime .*\n", "");
    }

    @Test
    public void editSaveAndLoadAgain(@TempDir Path dir) throws Exception {
        WorldBuilder builder = new WorldBuilder();
        try {
            builder.setWorldConfig(Paths.get(getClass().getResource("/world_config.txt").toURI()));
            assertFalse(builder.getTitle().startsWith("* "));

            // a second worm of user 1 and a third food, as the Edit menu makes them
            builder.createNewWorm(new WormConfig(1, 1, builder.world.getWorm(1, 0)));
            builder.createNewMolecule(builder.menu.askNewFood());
            assertNull(builder.createNewWorm(null));
            // deleting renumbers the rest: worm (0,1) becomes (0,0), foods 2 and 3 become 1 and 2
            WormConfig worm = builder.world.getWorm(0, 1);
            MoleculeConfig food = builder.world.getMolecule(MoleculeType.FOOD, 2);
            assertNotNull(builder.deleteWorm(0, 0));
            assertNotNull(builder.deleteMolecule(MoleculeType.FOOD, 1));
            assertTrue(builder.getTitle().startsWith("* "));

            List<String> tabs = new ArrayList<>();
            for (int i = 0; i < builder.tab.getTabCount(); i++) {
                tabs.add(builder.tab.getTitleAt(i));
            }
            // Tab order is the world tab, then worms by user and index, then foods, then
            // toxicants.
            assertEquals(List.of("world", "worm [u=0,0]", "worm [u=1,0]", "worm [u=1,1]", "food [1]", "food [2]",
                    "toxicant [1]"), tabs);
            assertSame(worm, builder.world.getWorm(0, 0));
            assertSame(food, builder.world.getMolecule(MoleculeType.FOOD, 1));

            Path saved = dir.resolve("world_config.txt");
            assertTrue(builder.menu.file.doSaveFile(saved));
            WorldConfig loaded = new WorldConfigLoader(false).load(saved);
            // A save and reload round trip must print the same text as the edited world in memory.
            assertEquals(text(builder.world), text(loaded));

        } finally {
            // Disposing in finally runs even when an assertion fails.
            builder.dispose();
        }
    }

    @Test
    public void loadedOverlapShowsRed() throws Exception {
        WorldConfig wc = new WorldConfigLoader(false).load(Paths.get(getClass().getResource("/world_config.txt").toURI()));
        // Shifting worm 1 one unit in x from worm 0, at the same y, makes the two worms overlap
        // before the builder loads them.
        wc.worms.get(1).x = wc.worms.get(0).x + 1;
        wc.worms.get(1).y = wc.worms.get(0).y;
        WorldBuilder builder = new WorldBuilder();
        try {
            builder.setWorldConfig(wc);
            assertEquals(Color.RED, builder.getWormViewer(0, 1).session.getField(0).getForeground());
            assertEquals(Color.BLACK, builder.getWormViewer(1, 0).session.getField(0).getForeground());
        } finally {
            builder.dispose();
        }
    }
}
