/*
 * Writes a WorldConfig out as a text file. The output starts with three meta entries, then a worm
 * block, then a world block. The world block holds the world parameters and the food and toxicant
 * blocks. write fixes the order, and each protected pre, process or post hook emits one block's
 * start line, key-value lines or end line through helpers inherited from FilePrinter. A subclass
 * can therefore change one block's output by overriding its hook.
 */
package cclo.hanitu.world;

import cclo.hanitu.FilePrinter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Objects;

public class WorldConfigPrinter extends FilePrinter<WorldConfig> {

    public WorldConfigPrinter(OutputStream stream) {
        super(stream);
    }

    public WorldConfigPrinter(PrintStream out) {
        super(out);
    }

    @Override
    public void write(WorldConfig world) {
        // The meta header is written ahead of every block.
        begin();

        preWorm();
        for (WormConfig w : world.worms) {
            // A blank line separates each worm's entries from the previous worm or from the block
            // start line.
            out.println();
            processWorm(w);
        }
        out.println();
        postWorm();

        // The parameter block is not closed here. postWorld writes both end lines after the food
        // and toxicant blocks, so in the output those two blocks sit inside the parameter block.
        preWorld();
        out.println();
        processWorldParameter(world);
        out.println();

        preFood();
        // processMolecule picks the id key from each molecule's own type, not from the list it is
        // in. A toxicant stored in the food list is written with the toxicant id key inside the
        // food block.
        world.foods.forEach(WorldConfigPrinter.this::processMolecule);
        postFood();

        out.println();

        preToxicant();
        world.toxicant.forEach(WorldConfigPrinter.this::processMolecule);
        postToxicant();

        out.println();

        postWorld();
    }

    public void begin() {
        meta("header", "world_config");
        meta("version", "1.1");
        // Creation time is written as milliseconds since the epoch, so the header differs on each
        // run.
        meta("createtime", Long.toString(System.currentTimeMillis()));
        newline();
    }

    protected void preWorm() {
        line(WorldKeywords.BLOCK_START_WORM);
    }

    protected void processWorm(WormConfig worm) {
        kv(WorldKeywords.USER, worm.user);
        kv(WorldKeywords.WORM_ID, worm.id);
        kv(WorldKeywords.WORM_INIT_X, worm.x);
        kv(WorldKeywords.WORM_INIT_Y, worm.y);
        kv(WorldKeywords.WORM_SIZE, worm.size);
        kv(WorldKeywords.WORM_TIME_DECAY, worm.timeDecay);
        kv(WorldKeywords.WORM_STEP_DECAY, worm.stepDecay);
        // A null circuit file name is written as an empty value, not as the text null.
        kv(WorldKeywords.WORM_CIRCUIT_FILE, Objects.toString(worm.circuitFileName, ""));
    }

    protected void postWorm() {
        line(WorldKeywords.BLOCK_END_WORM);
    }

    protected void preWorld() {
        line(WorldKeywords.BLOCK_START_WORLD);
        line(WorldKeywords.BLOCK_START_WORLD_PARAMETER);
    }

    protected void processWorldParameter(WorldConfig world) {
        kv(WorldKeywords.NUTRIENT, world.nutrient);
        kv(WorldKeywords.TRANSFORM_A, world.transformAff);
        kv(WorldKeywords.TRANSFORM_B, world.transformBff);
        kv(WorldKeywords.WORLD_BOUNDARY, world.boundary);
        kv(WorldKeywords.WORLD_TYPE, world.type);
        kv(WorldKeywords.WORLD_DEPTH, world.depth);
        // Both boolean flags are written as 1 for true and 0 for false.
        kv(WorldKeywords.FOOD_COUNT_MODE, world.fixFoodCount ? 1 : 0);
        kv(WorldKeywords.FIXED_MODE, world.fixWormLocation ? 1 : 0);
    }

    protected void postWorld() {
        line(WorldKeywords.BLOCK_END_WORLD_PARAMETER);
        line(WorldKeywords.BLOCK_END_WORLD);
    }

    protected void preFood() {
        line(WorldKeywords.BLOCK_START_FOOD);
    }

    protected void processMolecule(MoleculeConfig molecule) {
        if (molecule.type == MoleculeType.FOOD) {
            kv(WorldKeywords.MOLECULE_FOOD_ID, molecule.id);
        } else if (molecule.type == MoleculeType.TOXICANT) {
            kv(WorldKeywords.MOLECULE_TOXICANT_ID, molecule.id);
        } else {
            // Any other type, including null, throws and stops the write part way, after earlier
            // lines were already printed.
            throw new RuntimeException();
        }
        kv(WorldKeywords.MOLECULE_X, molecule.x);
        kv(WorldKeywords.MOLECULE_Y, molecule.y);
        kv(WorldKeywords.MOLECULE_COUNT, molecule.count);
        kv(WorldKeywords.MOLECULE_DIFFUSE, molecule.diffuse);
        kv(WorldKeywords.MOLECULE_CONCENTRATION, molecule.concentration);
        kv(WorldKeywords.MOLECULE_DELAY, molecule.delay);
    }

    protected void postFood() {
        line(WorldKeywords.BLOCK_END_FOOD);
    }

    protected void preToxicant() {
        line(WorldKeywords.BLOCK_START_TOXICANT);
    }

    protected void postToxicant() {
        line(WorldKeywords.BLOCK_END_TOXICANT);
    }

}
