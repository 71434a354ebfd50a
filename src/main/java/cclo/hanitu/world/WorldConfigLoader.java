/*
 * Reads a world config file as a keyword-driven state machine. startLoading creates the
 * WorldConfig that parseLine fills and endLoading returns. The current state picks the parser for
 * each line, and section keywords change that state. The worm and molecule fields point at the
 * record most recently opened, so the key lines that follow fill it in place. From state 0,
 * SetWormInf opens worms, which EndSetWormInf closes back to 0. SetWorld opens the world section,
 * WorldPar its parameters, and FoodLocation or MoleculeLocation the molecule sections nested
 * inside.
 */
package cclo.hanitu.world;

import cclo.hanitu.FileLoader;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

public class WorldConfigLoader extends FileLoader<WorldConfig> {

    public static final String WORLD_CONFIG_TYPE = "world_config";

    /**
     * State numbers passed to setState, with 0 as the start state. EndSetWorld sets -1, which
     * matches no case in parseLine, so every line after it is ignored. This includes a worm
     * section, which therefore has to come first.
     */
    public static final int WORM_STATE = 1;
    public static final int WORLD_STATE = 2;
    public static final int WORLD_PARA_STATE = 3;
    public static final int FOOD_STATE = 4;
    public static final int TOXICANT_STATE = 5;

    /**
     * These start null. Attribute lines are only usable after a UserID, FID or CID line in their
     * section has opened a record.
     */
    private WorldConfig world;
    private WormConfig worm;
    private MoleculeConfig molecule;

    public WorldConfigLoader() {
    }

    public WorldConfigLoader(boolean failOnLoad) {
        super(failOnLoad);
    }

    @Override
    protected boolean isFileTypeSupport(String type) {
        return type.equals(WORLD_CONFIG_TYPE);
    }

    @Override
    protected void startLoading() {
        world = new WorldConfig();
    }

    @Override
    protected WorldConfig endLoading() {
        return world;
    }

    @Override
    protected void parseLine() {
        // FOOD_STATE and TOXICANT_STATE share parseMolecule, which tells them apart through
        // getCurrentState.
        switch (getCurrentState()) {
            case 0:
                parseInit();
                break;
            case WORM_STATE:
                parseWorms();
                break;
            case WORLD_STATE:
                parseWorld();
                break;
            case WORLD_PARA_STATE:
                parseWorldParameter();
                break;
            case FOOD_STATE:
            case TOXICANT_STATE:
                parseMolecule();
                break;
        }
    }

    /**
     * Recovery helper used when a section keyword appears where an end marker was expected. It
     * switches directly to the state that keyword opens, and any other line leaves the state
     * unchanged.
     */
    private void setStateByKeyword() {
        switch (getCurrentLine()) {
            case "SetWormInf":
                setState(WORM_STATE);
                break;
            case "SetWorld":
                setState(WORLD_STATE);
                break;
            case "WorldPar":
                setState(WORLD_PARA_STATE);
                break;
            case "FoodLocation":
                setState(FOOD_STATE);
                break;
            case "MoleculeLocation":
                setState(TOXICANT_STATE);
                break;
        }
    }

    /**
     * At the top level, whole lines are matched. %meta. is skipped and only SetWorld or SetWormInf
     * may open a section.
     */
    protected void parseInit() {
        switch (getCurrentLine()) {
            case "%meta.":
                break;
            case "SetWorld":
                setState(WORLD_STATE);
                break;
            case "SetWormInf":
                setState(WORM_STATE);
                break;
            default:
                // The empty list offers no expected keywords for the message.
                throwUnexpectedKeywordException(Collections.EMPTY_LIST);
        }
    }

    protected void parseWorms() {
        // Value sections switch on getKey, the key of a key-value line. The marker-only sections
        // match the whole line.
        switch (getKey()) {
            case "%meta.":
                break;
            case "UserID":
                // The worm is added to the list as soon as UserID is read, and later keys mutate
                // that same object. A worm with no WormID line keeps id 0.
                worm = new WormConfig();
                worm.user = getIntValue();
                world.worms.add(worm);
                break;
            case "WormID":
                worm.id = getIntValue();
                break;
            case "InitialX":
                worm.x = getIntValue();
                break;
            case "InitialY":
                worm.y = getIntValue();
                break;
            case "Wormsize":
                worm.size = getIntValue();
                break;
            case "Time_decay":
                worm.timeDecay = getFloatValue();
                break;
            case "Step_decay":
                worm.stepDecay = getFloatValue();
                break;
            case "Filename":
                worm.circuitFileName = getStrValue();
                // The existence check runs only when fail-on-load is enabled. A relative name is
                // resolved against the process working directory, not the config file.
                if (isFailOnLoad() && worm.circuitFileName != null
                        && !Files.isRegularFile(Paths.get(worm.circuitFileName))) {
                    throwException("file not found", "for file : " + worm.circuitFileName);
                }
                break;
            case "EndMoleculeLocation":
            case "EndFoodLocation":
            case "EndSetWorld":
                // If this call returns, control falls through into EndSetWormInf and closes the
                // section as if the right marker had been given.
                throwErrorKeywordException("EndSetWormInf");
            case "EndSetWormInf":
                setState(0);
                break;
            case "MoleculeLocation":
            case "FoodLocation":
            case "SetWorld":
            case "WorldPar":
            case "SetWormInf":
                // The missing EndSetWormInf is reported, and then the new section keyword is
                // honoured.
                throwErrorKeywordException("EndSetWormInf");
                setStateByKeyword();
                break;
            default:
                String r = throwUnexpectedKeywordException(
                        Arrays.asList("UserID", "WormID", "InitialX", "InitialY", "Wormsize", "Time_decay", "Step_decay",
                                "Filename", "EndSetWormInf"));
                assert r != null;
                // throwUnexpectedKeywordException returns a keyword string, which is handed to
                // tryRescue.
                tryRescue(r, null);
        }
    }

    protected void parseWorld() {
        switch (getCurrentLine()) {
            case "%meta.":
                break;
            case "WorldPar":
                setState(WORLD_PARA_STATE);
                break;
            case "EndSetWorld":
                // Closing the world section moves to -1, not 0. See the state constants for what
                // that implies.
                setState(-1);
                break;
            default:
                throwUnexpectedKeywordException(Collections.EMPTY_LIST);
        }
    }

    protected void parseWorldParameter() {
        switch (getKey()) {
            case "%meta.":
                break;
            case "Nutrient":
                world.nutrient = getIntValue();
                break;
            case "TransformA":
                world.transformAff = getIntValue();
                break;
            case "TransformB":
                world.transformBff = getIntValue();
                break;
            case "Boundary":
                world.boundary = getIntValue();
                break;
            case "Type":
                world.type = getIntValue();
                break;
            case "Depth":
                world.depth = getFloatValue();
                break;
            case "CountMode":
                // Any non-zero integer enables the flag. CountMode and Fixed share this rule.
                world.fixFoodCount = getIntValue() != 0;
                break;
            case "Fixed":
                world.fixWormLocation = getIntValue() != 0;
                break;
            case "MoleculeLocation":
                // Molecule sections are entered from inside the parameter section, and their end
                // markers return to WORLD_PARA_STATE.
                setState(TOXICANT_STATE);
                break;
            case "FoodLocation":
                setState(FOOD_STATE);
                break;
            case "EndMoleculeLocation":
            case "EndFoodLocation":
            case "EndSetWorld":
            case "EndSetWormInf":
                // If the report returns, control falls through to EndWorldPar and goes back to
                // WORLD_STATE.
                throwErrorKeywordException("EndWorldPar");
            case "EndWorldPar":
                setState(WORLD_STATE);
                break;
            case "SetWorld":
            case "WorldPar":
            case "SetWormInf":
                throwErrorKeywordException("EndWorldPar");
                setStateByKeyword();
                break;
            default:
                String r = throwUnexpectedKeywordException(
                        Arrays.asList("Nutrient", "TransformA", "TransformB", "Boundary", "Type", "Depth", "CountMode",
                                "Fixed", "FoodLocation",
                                "MoleculeLocation", "EndWorldPar"));
                tryRescue(r, null);
        }
    }

    protected void parseMolecule() {
        switch (getKey()) {
            case "%meta.":
                break;
            case "FID":
                // If the report returns, a food record is still created and added to foods. CID in
                // a food section likewise still adds a toxicant record.
                if (getCurrentState() == TOXICANT_STATE) {
                    throwErrorKeywordException("CID");
                }
                molecule = new MoleculeConfig();
                molecule.type = MoleculeType.FOOD;
                molecule.id = getIntValue();
                world.foods.add(molecule);
                break;
            case "CID":
                if (getCurrentState() == FOOD_STATE) {
                    throwErrorKeywordException("FID");
                }
                molecule = new MoleculeConfig();
                molecule.type = MoleculeType.TOXICANT;
                molecule.id = getIntValue();
                world.toxicant.add(molecule);
                break;
            case "X":
                molecule.x = getIntValue();
                break;
            case "Y":
                molecule.y = getIntValue();
                break;
            case "Count":
                molecule.count = getIntValue();
                break;
            case "Diffuse":
                molecule.diffuse = getFloatValue();
                break;
            case "Concentration":
                molecule.concentration = getIntValue();
                break;
            case "Delay_time":
                molecule.delay = getIntValue();
                break;
            case "EndFoodLocation":
                if (getCurrentState() == TOXICANT_STATE) {
                    throwErrorKeywordException("EndMoleculeLocation");
                }
                // Returning to WORLD_PARA_STATE lets several food and molecule sections follow one
                // another within one WorldPar block.
                setState(WORLD_PARA_STATE);
                break;
            case "EndMoleculeLocation":
                if (getCurrentState() == FOOD_STATE) {
                    throwErrorKeywordException("EndFoodLocation");
                }
                setState(WORLD_PARA_STATE);
                break;
            case "EndSetWorld":
            case "EndSetWormInf":
                if (getCurrentState() == TOXICANT_STATE) {
                    throwErrorKeywordException("EndMoleculeLocation");
                } else if (getCurrentState() == FOOD_STATE) {
                    throwErrorKeywordException("EndFoodLocation");
                } else {
                    // parseLine calls this method only in FOOD_STATE or TOXICANT_STATE, so this
                    // branch is not reached through parseLine.
                    throw new IllegalArgumentException("un-reachable");
                }
                setState(WORLD_PARA_STATE);
                break;
            case "MoleculeLocation":
            case "FoodLocation":
            case "SetWorld":
            case "WorldPar":
            case "SetWormInf":
                if (getCurrentState() == TOXICANT_STATE) {
                    throwErrorKeywordException("EndMoleculeLocation");
                } else if (getCurrentState() == FOOD_STATE) {
                    throwErrorKeywordException("EndFoodLocation");
                }
                // After the report, the parser moves straight to the section the keyword opens.
                // For example, FoodLocation inside a MoleculeLocation section goes directly to
                // FOOD_STATE.
                setStateByKeyword();
                break;
            default:
                String r = throwUnexpectedKeywordException(Arrays.asList("FID", "CID", "X", "Y", "Count", "Diffuse",
                        "Concentration", "Delay_time", "EndFoodLocation", "EndMoleculeLocation"));
                assert r != null;
                tryRescue(r, null);
        }
    }

}
