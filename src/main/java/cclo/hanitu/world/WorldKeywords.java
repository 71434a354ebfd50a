/*
 * Holds the key strings and block-marker strings of the world configuration text format as
 * constants, and the class cannot be instantiated. WorldConfigPrinter writes them: each block has
 * a start marker, its key-value lines, then an end marker.
 */
package cclo.hanitu.world;

public class WorldKeywords {

    /**
     * Block markers come in start and end pairs, and the printer writes the matching end line
     * after each block's entries.
     */
    public static final String BLOCK_START_WORM = "SetWormInf";
    public static final String BLOCK_END_WORM = "EndSetWormInf";

    /**
     * Keys written once per worm inside the worm block, in this order, by WorldConfigPrinter.
     */
    public static final String USER = "UserID";
    public static final String WORM_ID = "WormID";
    public static final String WORM_INIT_X = "InitialX";
    public static final String WORM_INIT_Y = "InitialY";
    public static final String WORM_SIZE = "Wormsize";
    public static final String WORM_TIME_DECAY = "Time_decay";
    public static final String WORM_STEP_DECAY = "Step_decay";
    public static final String WORM_CIRCUIT_FILE = "Filename";

    public static final String BLOCK_START_WORLD = "SetWorld";
    public static final String BLOCK_END_WORLD = "EndSetWorld";
    /**
     * The printer opens the parameter block right after the world block and closes it just before
     * the world block's end line, with the food and toxicant blocks in between.
     */
    public static final String BLOCK_START_WORLD_PARAMETER = "WorldPar";
    public static final String BLOCK_END_WORLD_PARAMETER = "EndWorldPar";

    public static final String NUTRIENT = "Nutrient";
    public static final String TRANSFORM_A = "TransformA";
    public static final String TRANSFORM_B = "TransformB";
    public static final String WORLD_BOUNDARY = "Boundary";
    public static final String WORLD_TYPE = "Type";
    public static final String WORLD_DEPTH = "Depth";
    public static final String FOOD_COUNT_MODE = "CountMode";
    public static final String FIXED_MODE = "Fixed";

    public static final String BLOCK_START_FOOD = "FoodLocation";
    public static final String BLOCK_END_FOOD = "EndFoodLocation";

    public static final String BLOCK_START_TOXICANT = "MoleculeLocation";
    public static final String BLOCK_END_TOXICANT = "EndMoleculeLocation";

    /**
     * The printer chooses between these two id keys by the molecule's type. The other molecule
     * keys are shared by food and toxicant entries.
     */
    public static final String MOLECULE_FOOD_ID = "FID";
    public static final String MOLECULE_TOXICANT_ID = "CID";
    public static final String MOLECULE_X = "X";
    public static final String MOLECULE_Y = "Y";
    public static final String MOLECULE_COUNT = "Count";
    public static final String MOLECULE_DIFFUSE = "Diffuse";
    public static final String MOLECULE_CONCENTRATION = "Concentration";
    public static final String MOLECULE_DELAY = "Delay_time";

    /**
     * Per-case transform keys. The printer shown writes only TRANSFORM_A and TRANSFORM_B, taking
     * their values from the transformAff and transformBff fields.
     */
    public static final String TRANSFORM_A_FF = "TransformAFF";
    public static final String TRANSFORM_A_FT = "TransformAFT";
    public static final String TRANSFORM_A_TF = "TransformATF";
    public static final String TRANSFORM_A_TT = "TransformATT";
    public static final String TRANSFORM_B_FF = "TransformBFF";
    public static final String TRANSFORM_B_FT = "TransformBFT";
    public static final String TRANSFORM_B_TF = "TransformBTF";
    public static final String TRANSFORM_B_TT = "TransformBTT";

    /**
     * Throwing from the private constructor blocks instantiation, even through reflection.
     */
    private WorldKeywords() {
        throw new RuntimeException();
    }

}
