package cclo.hanitu.world;

/**
 * The kinds of molecule source in a world.
 */
public enum MoleculeType {
    FOOD,
    TOXICANT
}
