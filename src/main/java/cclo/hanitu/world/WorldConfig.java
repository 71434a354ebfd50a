/*
 * Holds world settings, food sources, toxicant sources and worms loaded from a world config file.
 * The copy constructor rebuilds every list element through that element's copying constructor, so
 * the new lists hold new objects. Lookups scan the lists linearly and return the first match.
 * resolveFilePath rewrites absolute worm circuit paths so they are relative to a given directory.
 */
package cclo.hanitu.world;

import cclo.hanitu.HanituEnv;
import cclo.hanitu.HanituInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Significant parameters for virtual world
 *
 */
public class WorldConfig {
    @HanituInfo.Tip("The energy level increased or decreased when a worm touches a food or a toxicant, respectively.")
    public int nutrient;

    @HanituInfo.Description("transform A")
    @HanituInfo.Tip("Define the relation between the sensory neuron input rate and the odorant concentration")
    public int transformAff;

    @HanituInfo.Description("transform B")
    @HanituInfo.Tip("Define the relation between the sensory neuron input rate and the odorant concentration")
    public int transformBff;

    @HanituInfo.Description(value = "boundary", unit = "0.1mm")
    @HanituInfo.Tip("The boundary (between -60 and 60 for both x and y) of the virtual world.")
    public int boundary;

    /**
     * Defines what criteria will end the simulation
     *
     */
    @HanituInfo.Tip("Criteria for the simulation termination.")
    public int type;

    @HanituInfo.Description(value = "depth", unit = "0.1mm")
    @HanituInfo.Tip("Height of the world. Used for calculating the odorant concentration.")
    public double depth;

    /**
     * The count in <code>count</code> is defined as the concentration, then the
     * <code>fixFoodCount</code> will tell the program to keep the concentration
     * unchanged.
     */
    @HanituInfo.Tip("It tells the program that the amount of food in each food source does not decrease when the food is eaten by the worms.")
    public boolean fixFoodCount;

    @HanituInfo.Tip("fix the location of the worm")
    public boolean fixWormLocation;

    /**
     * These lists are final and start empty. The copy constructor fills them rather than replacing
     * them.
     */
    public final List<MoleculeConfig> foods = new ArrayList<>();
    public final List<MoleculeConfig> toxicant = new ArrayList<>();
    public final List<WormConfig> worms = new ArrayList<>();

    public WorldConfig() {
    }

    public WorldConfig(WorldConfig wc) {
        this.nutrient = wc.nutrient;
        this.transformAff = wc.transformAff;
        this.transformBff = wc.transformBff;
        this.boundary = wc.boundary;
        this.type = wc.type;
        this.depth = wc.depth;
        this.fixFoodCount = wc.fixFoodCount;
        this.fixWormLocation = wc.fixWormLocation;
        // Each molecule is rebuilt with its own id, so editing the copy's food or toxicant entries
        // leaves the source untouched.
        wc.foods.stream().map(f -> new MoleculeConfig(f.id, f)).forEach(this.foods::add);
        wc.toxicant.stream().map(f -> new MoleculeConfig(f.id, f)).forEach(this.toxicant::add);
        // Each worm is rebuilt from its user, its id and the source worm.
        wc.worms.stream().map(w -> new WormConfig(w.user, w.id, w)).forEach(this.worms::add);
    }

    /**
     * Returns the first worm matching both user and id, or null if none does.
     */
    public WormConfig getWorm(int user, int id) {
        for (WormConfig w : worms) {
            if (w.user == user && w.id == id) {
                return w;
            }
        }
        return null;
    }

    public MoleculeConfig getMolecule(MoleculeType type, int id) {
        // FOOD searches foods, and every other type searches toxicant. The type test also skips
        // entries whose stored type differs from the one requested.
        for (MoleculeConfig m : (type == MoleculeType.FOOD ? foods : toxicant)) {
            if (m.type == type && m.id == id) {
                return m;
            }
        }
        return null;
    }

    /**
     * Only names starting with "/" change. For example, with current /data/run, the name
     * /data/run/c/a.txt becomes c/a.txt. Path.relativize throws IllegalArgumentException if
     * current is relative while the circuit path is absolute.
     */
    public void resolveFilePath(Path current) {
        HanituEnv.debug(() -> "relative : " + current);
        // Null names are removed first, so startsWith never receives null.
        worms.stream()
                .filter(worm -> worm.circuitFileName != null)
                .filter((worm) -> worm.circuitFileName.startsWith("/"))
                .peek((w) -> HanituEnv.debug(() -> "mv : " + w.circuitFileName))
                .forEach(worm -> {
                    worm.circuitFileName = current.relativize(Paths.get(worm.circuitFileName)).toString();
                });
    }

}
