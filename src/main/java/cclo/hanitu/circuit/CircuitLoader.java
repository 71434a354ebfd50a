/*
 * Parses a circuit configuration file line by line into a Circuit through a state machine:
 * parseLine dispatches on the current state, and each section handler reads keyed values or
 * switches state on section keywords. The loader shares mutable cursor fields between handlers
 * (current neuron, receptor, pending synapse, target ID, sensor settings), so values carry over
 * from line to line. startLoading creates the CircuitBuilder, and endLoading turns it into the
 * Circuit. Neuron-to-neuron synapses are collected as DummySynapse records and only built when the
 * head section meets "Communication". Input, output and body sections then attach sensor synapses,
 * pre-motor neurons and body parameters.
 */
package cclo.hanitu.circuit;

import cclo.hanitu.FileLoader;
import cclo.hanitu.HanituEnv;

import java.util.ArrayList;
import java.util.Arrays;

public class CircuitLoader extends FileLoader<Circuit> {
    public static final String CIRCUIT_CONFIG_FILE_TYPE = "circuit_config";

    /**
     * Parser states. Beyond these, the code also uses 0 as the initial state, -1 once input is
     * exhausted and -2 after an unrecoverable error.
     */
    protected static final int HEAD_STATE = 1;
    protected static final int NEURON_PAR_STATE = 2;
    protected static final int NEURON_NOISE_STATE = 3;
    protected static final int NEURON_COM_STATE = 4;
    protected static final int NEURON_REP_STATE = 5;
    protected static final int NEURON_TARGET_STATE = 6;
    protected static final int COMMUNICATION_STATE = 7;
    protected static final int INPUT_STATE = 9;
    protected static final int OUTPUT_STATE = 10;
    protected static final int BODY_STATE = 11;

    /**
     * Created anew in startLoading; all parsed values end up in objects obtained from it.
     */
    protected CircuitBuilder builder;
    /**
     * Neuron whose section is being parsed; set by a NeuronID line and cleared on Endneuron.
     * Receptor and target entries use its id as the owning or presynaptic neuron.
     */
    protected CentralNeuron neuron;
    /**
     * Receptor created by the latest "Receptor" line in a ReceptorPar section; Tau and RRevPot
     * lines write into it.
     */
    protected Receptor receptor;
    /**
     * Latest synapse record in the current Targetneuron section; Weight and G lines apply to it.
     */
    protected DummySynapse dummySynapse;
    /**
     * Created when the total neuron count is read, filled by target(), and consumed and cleared
     * when the head section reaches Communication.
     */
    protected ArrayList<DummySynapse> dummySynapseList;
    /**
     * Counts NeuronID sections entered, not distinct IDs, so a repeated ID counts twice in the
     * check before Communication.
     */
    protected int neuronCounter;

    /**
     * postSynapseNeuronID holds the Targetneuron ID in neuron sections; in the input section it
     * holds the neuron whose sensor synapse is still pending, with -1 meaning none. direction is a
     * value read from the file in the input section but a running counter in the output section.
     */
    protected int postSynapseNeuronID, receptorID, direction, type;
    /**
     * Input-section values; they are never reset between NeuID entries, so an entry that omits a
     * key reuses the previous entry's value.
     */
    protected double g, weight;

    /**
     * Holds a neuron-to-neuron synapse as read, with the line it came from for error messages,
     * until the builder can create it.
     */
    protected static class DummySynapse {
        int pre, post, rep;
        double weight, conductance;
        int lineNumber;
    }

    public CircuitLoader() {
        super();
    }

    public CircuitLoader(boolean failOnLoad) {
        super(failOnLoad);
    }

    // ----------- file loading api -------------

    @Override
    protected boolean isFileTypeSupport(String value) {
        return value.equals(CIRCUIT_CONFIG_FILE_TYPE);
    }

    @Override
    public boolean isVersionSupport(String expr) {
        // Accepts "1" and anything starting with "1.": "1.2" passes, while "10" and "2.0" do not.
        return expr.equals("1") || expr.startsWith("1.");
    }

    @Override
    protected void startLoading() {
        // Each load starts with a fresh builder, so nothing from an earlier file carries over.
        builder = new CircuitBuilder();
    }

    @Override
    protected Circuit endLoading() {
        // Builds the circuit from whatever the handlers have put into the builder.
        return builder.createCircuit();
    }

    @Override
    protected void parseLine() {
        // In state 0 the first line is parsed by head() right away rather than skipped. States -1
        // and -2 match no case, so further lines are ignored.
        switch (getCurrentState()) {
            // initial state: switch to head and parse the current line there
            case 0 -> {
                setState(HEAD_STATE);
                head();
            }
            case HEAD_STATE -> head();
            case NEURON_PAR_STATE -> neuronParameter();
            case NEURON_NOISE_STATE -> neuronNoise();
            case NEURON_COM_STATE -> neuronComponent();
            case NEURON_REP_STATE -> receptor();
            case NEURON_TARGET_STATE -> target();
            case COMMUNICATION_STATE -> communication();
            case INPUT_STATE -> input();
            case OUTPUT_STATE -> output();
            case BODY_STATE -> body();
        }
    }

    /**
     * Matches the whole line, not its key, so only a bare section keyword changes state; any other
     * line leaves the state as it was.
     */
    private void setStateByKeyword() {
        switch (getCurrentLine()) {
            case "Inputneuron" -> setState(INPUT_STATE);
            case "OutputNeuron" -> setState(OUTPUT_STATE);
            case "Communication" -> setState(COMMUNICATION_STATE);
            case "BodyPar" -> setState(BODY_STATE);
            case "MembranceNoise" -> setState(NEURON_NOISE_STATE);
            case "ReceptorPar" -> setState(NEURON_REP_STATE);
        }
    }

    protected void head() {
        // A null line is the end of input, so parsing stops with state -1.
        if (getCurrentLine() == null) {
            // end of input
            setState(-1);
            return;
        }
        switch (getKey()) {
            case "%meta." -> {
            }
            // Every neuron is created up front, so any NeuronID or Targetneuron below the total
            // can be resolved in any order.
            case "Total_neuron_number" -> {
                HanituEnv.verbose(() -> "circuit file : " + getFileName());
                int totalNeuron = getIntValue();
                // After reporting a negative total, the loader enters the error state and creates
                // no neurons.
                if (totalNeuron < 0) {
                    throwError("negative total neuron number");
                    // error state
                    setState(-2);
                    return;
                }
                HanituEnv.verbose(() -> "total neuron : " + totalNeuron);
                for (int i = 0; i < totalNeuron; i++)
                    builder.createNeuron();
                dummySynapseList = new ArrayList<>();
                neuronCounter = 0;
            }
            // A valid ID enters the neuron's parameter section. A negative ID, or an index the
            // builder rejects, falls through to the skip below; only the out-of-range case is
            // reported.
            case "NeuronID" -> {
                int id = getIntValue();
                try {
                    if (id >= 0) {
                        neuron = builder.getNeuron(id);
                        neuronCounter++;
                        setState(NEURON_PAR_STATE);
                        break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    throwError("wrong neuron ID : " + id, "total neuron number : " + builder.neuronCount());
                }
                HanituEnv.verbose("skip neuron");
                // Skips ahead to the next NeuronID, Endneuron or Communication line. NeuronID and
                // Communication are re-parsed by head(), while Endneuron just closes the skipped
                // section. A null result, where no such line was reached, ends in the error state.
                String prevLine = tryInRescueMode(() -> skipUntil(ln -> {
                    String k = getKey(ln);
                    return k.equals("NeuronID") || k.equals("Endneuron") || k.equals("Communication");
                }));
                if (prevLine != null)
                    switch (getKey(prevLine)) {
                        case "NeuronID" -> reParseLine();
                        case "Endneuron" -> {
                            neuron = null;
                            setState(HEAD_STATE);
                        }
                        case "Communication" -> reParseLine();
                    }
                else
                    setState(-2);
            }
            case "Communication" -> {
                // Example: with a total of 3 but only NeuronID 0 and 1 defined, the counter is 2
                // and the mismatch is raised here, before any synapse is built.
                if (neuronCounter != builder.neuronCount())
                    throwException("wrong neuron count",
                            "expect total neuron number : " + builder.neuronCount(),
                            "only defined : " + neuronCounter);

                // Synapses are created only now, after all neuron sections, including those later
                // in the file, have been parsed. Any failure is reported with the record's source
                // line and endpoints.
                for (var ds : dummySynapseList) {
                    try {
                        Synapse synapse = builder.createSynapse(ds.pre, ds.post, ds.rep);
                        synapse.conductance = ds.conductance;
                        synapse.weight = ds.weight;
                    } catch (Exception e) {
                        throwException(e.getClass().getName(), e.getMessage(), "synapse at line : " + ds.lineNumber,
                                "prev neuron : " + ds.pre, "post neuron : " + ds.post, "target rep : " + ds.rep);
                    }
                }
                dummySynapseList = null;
                setState(COMMUNICATION_STATE);
            }
            // The keyword returned from the expected list is re-parsed in the head state.
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("Total_neuron_number", "NeuronID", "Communication"));
                assert r != null;
                reParseLine(r, null);
            }

        }
    }

    /**
     * Parses a neuron's parameter block. Values in the file are scaled to base units: capacitance
     * and conductance from nano (×1e-9), potentials from milli (×1e-3). For example "C 0.5" stores
     * 5e-10 and "Threshold -50" stores -0.05.
     */
    protected void neuronParameter() {
        switch (getKey()) {
            case "%meta." -> {
            }
            case "C" -> neuron.capacitance = getFloatValue() * 1e-9;
            case "G" -> neuron.conductance = getFloatValue() * 1e-9;
            case "NRevPot" -> neuron.reversalPotential = getFloatValue() * 1e-3;
            case "ResetPot" -> neuron.resetPotential = getFloatValue() * 1e-3;
            case "Threshold" -> neuron.threshold = getFloatValue() * 1e-3;
            // Refractory period and spike delay are taken as integers with no scaling.
            case "Refperiod" -> neuron.refractoryPeriod = getIntValue();
            case "Spikedelay" -> neuron.spikeDelay = getIntValue();
            case "MembranceNoise" -> setState(NEURON_NOISE_STATE);
            // Another section's opening keyword means EndNeupar was missing; after the report, the
            // parser jumps straight to that section.
            case "BodyPar", "Communication", "Inputneuron",
                    "OutputNeuron", "ReceptorPar" -> {
                throwErrorKeywordException("EndNeupar");
                setStateByKeyword();
            }
            // A stray end keyword from another section is treated as the end of this block,
            // returning to the neuron's component level.
            case "EndBodyPar", "EndCommunication", "EndInputneuron", "EndOutputNeuron",
                    "EndReceptorPar", "EndMembranceNoise", "EndReceptor", "EndTargetneuron" -> {
                throwErrorKeywordException("EndNeupar");
                setState(NEURON_COM_STATE);
            }
            case "EndNeupar" -> setState(NEURON_COM_STATE);
            // A returned EndNeupar or MembranceNoise changes section; any other keyword is passed
            // to tryRescue.
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("C", "G", "NRevPot", "ResetPot", "Threshold",
                        "Refperiod", "Spikedelay", "MembranceNoise", "EndNeupar"));
                assert r != null;
                switch (r) {
                    case "EndNeupar" -> setState(NEURON_COM_STATE);
                    case "MembranceNoise" -> setState(NEURON_NOISE_STATE);
                    default -> tryRescue(r, null);
                }
            }
        }
    }

    /**
     * Parses the membrane noise block nested in a neuron's parameters; mean and std go from milli
     * to base units, so "mean 2" stores 0.002. Every way out of it returns to the parameter state,
     * not the component state.
     */
    protected void neuronNoise() {
        switch (getKey()) {
            case "%meta." -> {
            }
            case "mean" -> neuron.noiseMean = getFloatValue() * 1e-3;
            case "std" -> neuron.noiseStd = getFloatValue() * 1e-3;
            case "BodyPar", "Communication", "Inputneuron",
                    "OutputNeuron", "ReceptorPar", "MembranceNoise" -> {
                throwErrorKeywordException("EndMembranceNoise");
                setStateByKeyword();
            }
            case "EndBodyPar", "EndCommunication", "EndInputneuron", "EndOutputNeuron", "EndReceptorPar",
                    "EndNeupar", "EndReceptor", "EndTargetneuron" -> {
                throwErrorKeywordException("EndMembranceNoise");
                setState(NEURON_PAR_STATE);
            }
            case "EndMembranceNoise" -> setState(NEURON_PAR_STATE);
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("mean", "std", "EndMembranceNoise"));
                assert r != null;
                if (r.equals("EndMembranceNoise"))
                    setState(NEURON_PAR_STATE);
                else tryRescue(r, null);
            }
        }
    }

    /**
     * Component level of a neuron section, between its parameters and Endneuron: it opens receptor
     * or target blocks or closes the neuron.
     */
    protected void neuronComponent() {
        switch (getKey()) {
            case "%meta." -> {
            }
            case "ReceptorPar" -> setState(NEURON_REP_STATE);
            case "Targetneuron" -> {
                // Valid IDs run from 0 to the neuron count minus one; for example, with 4 neurons,
                // 0 to 3.
                postSynapseNeuronID = getIntValue();
                if (0 <= postSynapseNeuronID && postSynapseNeuronID < builder.neuronCount())
                    setState(NEURON_TARGET_STATE);
                else {
                    // Only a positive out-of-range ID is reported; a negative ID drops the target
                    // quietly.
                    if (postSynapseNeuronID > 0)
                        throwException("wrong target neuron ID", "total neuron number : " + builder.neuronCount());
                    HanituEnv.verbose("skip synapse");
                    // Skips the bad target block. Reaching EndTargetneuron matches no case below,
                    // so the state stays at the component level and parsing resumes after that
                    // line.
                    String prevLine = tryInRescueMode(() -> skipUntil(ln -> {
                        String key = getKey(ln);
                        return key.equals("Targetneuron") || key.equals("ReceptorPar")
                                || key.equals("EndTargetneuron") || key.equals("Endneuron");
                    }));

                    if (prevLine != null)
                        switch (getKey(prevLine)) {
                            case "Targetneuron" -> reParseLine(getKey(prevLine), null);
                            case "ReceptorPar" -> setState(NEURON_REP_STATE);
                            case "Endneuron" -> {
                                neuron = null;
                                setState(HEAD_STATE);
                            }
                        }
                    else {
                        setState(-2);
                    }
                }
            }
            case "Endneuron" -> {
                neuron = null;
                setState(HEAD_STATE);
            }
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("ReceptorPar", "Targetneuron", "Endneuron"));
                assert r != null;
                reParseLine(r, null);
            }
        }
    }

    protected void receptor() {
        switch (getKey()) {
            case "%meta.", "Type" -> {
            }
            // Each "Receptor" line adds a new receptor to the current neuron. Tau and RRevPot
            // lines then apply to it until EndReceptor clears it.
            case "Receptor" -> tryDo(() -> receptor = builder.createReceptor(neuron.id));
            // Tau is stored as read, unlike RRevPot and the body time constants, which are scaled
            // from milli.
            case "Tau" -> receptor.timeConstant = getFloatValue();
            case "RRevPot" -> receptor.reversalPotential = getFloatValue() * 1e-3;
            case "EndReceptor" -> receptor = null;
            // As in the other blocks, a foreign opening keyword jumps to its section and a stray
            // end keyword closes this block.
            case "BodyPar", "Communication", "Inputneuron", "OutputNeuron",
                    "MembranceNoise", "ReceptorPar" -> {
                throwErrorKeywordException("EndReceptorPar");
                setStateByKeyword();
            }
            case "EndBodyPar", "EndCommunication", "EndInputneuron", "EndOutputNeuron",
                    "EndMembranceNoise", "EndTargetneuron", "EndNeupar" -> {
                throwErrorKeywordException("EndReceptorPar");
                setState(NEURON_COM_STATE);
            }
            case "EndReceptorPar" -> setState(NEURON_COM_STATE);
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("Receptor", "Type", "Tau",
                        "RRevPot", "EndReceptor", "EndReceptorPar"));
                assert r != null;
                switch (r) {
                    case "Receptor", "EndReceptor", "EndReceptorPar" -> reParseLine(r, null);
                    default -> tryRescue(r, null);
                }
            }
        }

    }

    /**
     * Parses a Targetneuron block. Each "Receptor" line starts a new synapse from the current
     * neuron to the target using that receptor index, so one block can yield several synapses;
     * Weight and G apply to the most recent one. G is scaled from nano, so "G 2" stores 2e-9.
     */
    protected void target() {
        switch (getKey()) {
            case "%meta." -> {
            }
            case "Receptor" -> {
                dummySynapse = new DummySynapse();
                dummySynapse.pre = neuron.id;
                dummySynapse.post = postSynapseNeuronID;
                dummySynapse.rep = getIntValue();
                dummySynapse.lineNumber = getCurrentLineNumber();
                dummySynapseList.add(dummySynapse);
            }
            case "Weight" -> dummySynapse.weight = getFloatValue();
            case "G" -> dummySynapse.conductance = getFloatValue() * 1e-9;
            case "BodyPar", "Communication", "Inputneuron",
                    "OutputNeuron", "MembranceNoise", "ReceptorPar" -> {
                throwErrorKeywordException("EndTargetneuron");
                setStateByKeyword();
            }
            // Leaving the block, whether normally or through a stray end keyword, clears the
            // current record so it cannot be changed from a later block.
            case "EndBodyPar", "EndCommunication", "EndInputneuron", "EndOutputNeuron", "EndMembranceNoise",
                    "EndReceptorPar", "EndReceptor", "EndNeupar" -> {
                throwErrorKeywordException("EndTargetneuron");
                dummySynapse = null;
                setState(NEURON_COM_STATE);
            }
            case "EndTargetneuron" -> {
                dummySynapse = null;
                setState(NEURON_COM_STATE);
            }
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("Receptor", "Weight", "G", "EndTargetneuron"));
                assert r != null;
                if (r.equals("EndTargetneuron")) {
                    dummySynapse = null;
                    setState(NEURON_COM_STATE);
                } else
                    tryRescue(r, null);
            }
        }
    }

    /**
     * Matches whole lines, so section keywords here must stand alone on their line.
     */
    protected void communication() {
        switch (getCurrentLine()) {
            case "%meta." -> {
            }
            case "Inputneuron" -> {
                // -1 marks that no input neuron is pending yet, so the first NeuID creates
                // nothing.
                postSynapseNeuronID = -1;
                setState(INPUT_STATE);
            }
            case "OutputNeuron" -> {
                // Output directions restart at 0 each time an OutputNeuron section opens.
                direction = 0;
                setState(OUTPUT_STATE);
            }
            case "BodyPar" -> setState(BODY_STATE);
            case "EndCommunication" -> setState(HEAD_STATE);
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("Inputneuron", "OutputNeuron", "BodyPar", "EndCommunication"));
                assert r != null;
                reParseLine(r, null);
            }
        }
    }

    /**
     * Each NeuID entry is completed only when the next NeuID or the section end arrives: the
     * pending neuron's sensor synapse is created then, using the Receptor, Type, Direction, Weight
     * and G values read since the previous NeuID.
     */
    protected void input() {
        switch (getKey()) {
            case "%meta." -> {
            }
            // The previous entry is flushed before the new ID replaces it; otherwise the earlier
            // neuron's synapse would be lost.
            case "NeuID" -> {
                if (postSynapseNeuronID >= 0)
                    createSensorSynapse(postSynapseNeuronID);
                postSynapseNeuronID = getIntValue();
            }
            case "Receptor" -> receptorID = getIntValue();
            case "Type" -> type = getIntValue();
            case "Direction" -> direction = getIntValue();
            case "Weight" -> weight = getFloatValue();
            case "G" -> g = getFloatValue() * 1e-9;
            case "BodyPar", "Communication", "Inputneuron", "OutputNeuron",
                    "MembranceNoise", "ReceptorPar" -> {
                throwErrorKeywordException("EndInputneuron");
                setStateByKeyword();
            }
            // Every exit path flushes the last pending entry before returning to the communication
            // state.
            case "EndBodyPar", "EndCommunication", "EndOutputNeuron", "EndMembranceNoise", "EndReceptorPar", "EndReceptor",
                    "EndNeupar", "EndTargetneuron" -> {
                throwErrorKeywordException("EndInputneuron");
                if (postSynapseNeuronID >= 0)
                    createSensorSynapse(postSynapseNeuronID);
                setState(COMMUNICATION_STATE);
            }
            case "EndInputneuron" -> {
                if (postSynapseNeuronID >= 0)
                    createSensorSynapse(postSynapseNeuronID);
                setState(COMMUNICATION_STATE);
            }
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("NeuID", "Receptor", "Type", "Direction", "Weight", "G", "EndInputneuron"));
                assert r != null;
                if (r.equals("EndInputneuron")) {
                    if (postSynapseNeuronID >= 0)
                        createSensorSynapse(postSynapseNeuronID);
                    setState(COMMUNICATION_STATE);
                } else
                    tryRescue(r, null);
            }
        }
    }

    /**
     * type is a direct index into SensorType, and direction is shifted by one into Direction. For
     * example, type 0 and direction 0 select the first sensor type and the second direction. An
     * index outside either array fails inside the tryDo block.
     */
    protected void createSensorSynapse(int post) {
        tryDo(() -> {
            Synapse s = builder.createSensorSynapse(SensorType.values()[type], Direction.values()[direction + 1], post, receptorID);
            s.weight = weight;
            s.conductance = g;
        });
    }

    protected void output() {
        switch (getKey()) {
            case "%meta." -> {
            }
            case "NeuID" -> {
                // A negative NeuID leaves that direction slot unassigned but still advances the
                // counter, so later entries keep their positions.
                int preNeuronId = getIntValue();
                if (preNeuronId >= 0)
                    tryDo(() -> builder.setPreMotorNeuron(preNeuronId, Direction.values()[direction + 1]));
                // each output neuron entry takes the next of the four directions
                direction = (direction + 1) % 4;
            }
            case "BodyPar", "Communication", "Inputneuron", "OutputNeuron",
                    "MembranceNoise", "ReceptorPar" -> {
                throwErrorKeywordException("EndOutputNeuron");
                setStateByKeyword();
            }
            case "EndBodyPar", "EndCommunication", "EndInputneuron", "EndMembranceNoise", "EndReceptorPar", "EndReceptor",
                    "EndNeupar", "EndTargetneuron" -> {
                throwErrorKeywordException("EndOutputNeuron");
                setState(COMMUNICATION_STATE);
            }
            case "EndOutputNeuron" -> {
                setState(COMMUNICATION_STATE);
            }
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("NeuID", "EndOutputNeuron"));
                assert r != null;
                reParseLine(r, null);
            }
        }
    }

    /**
     * Parses body parameters: the M prefix writes to the motor, SF to the FOOD sensor and SC to
     * the TOXICANT sensor. Capacitances are scaled from nano, and time constants and potentials
     * from milli; "Mtau 20" stores 0.02.
     */
    protected void body() {
        switch (getKey()) {
            case "%meta." -> {
            }
            case "Mcm" -> builder.getMotor().capacitance = getFloatValue() * 1e-9;
            case "SFcm" -> builder.getSensor(SensorType.FOOD).capacitance = getFloatValue() * 1e-9;
            case "SCcm" -> builder.getSensor(SensorType.TOXICANT).capacitance = getFloatValue() * 1e-9;
            case "Mtau" -> builder.getMotor().timeConstant = getFloatValue() * 1e-3;
            case "SFtau" -> builder.getSensor(SensorType.FOOD).timeConstant = getFloatValue() * 1e-3;
            case "SCtau" -> builder.getSensor(SensorType.TOXICANT).timeConstant = getFloatValue() * 1e-3;
            case "Mweight" -> builder.getMotor().weight = getFloatValue();
            case "SFweight" -> builder.getSensor(SensorType.FOOD).weight = getFloatValue();
            case "SCweight" -> builder.getSensor(SensorType.TOXICANT).weight = getFloatValue();
            // The silence values set refractory periods as unscaled integers, and the weights are
            // also stored as read.
            case "Msilence" -> builder.getMotor().refractoryPeriod = getIntValue();
            case "SFsilence" -> builder.getSensor(SensorType.FOOD).refractoryPeriod = getIntValue();
            case "SCsilence" -> builder.getSensor(SensorType.TOXICANT).refractoryPeriod = getIntValue();
            case "Mvth" -> builder.getMotor().threshold = getFloatValue() * 1e-3;
            case "SFvth" -> builder.getSensor(SensorType.FOOD).threshold = getFloatValue() * 1e-3;
            case "SCvth" -> builder.getSensor(SensorType.TOXICANT).threshold = getFloatValue() * 1e-3;
            case "Mvl" -> builder.getMotor().reversalPotential = getFloatValue() * 1e-3;
            case "SFvl" -> builder.getSensor(SensorType.FOOD).reversalPotential = getFloatValue() * 1e-3;
            case "SCvl" -> builder.getSensor(SensorType.TOXICANT).reversalPotential = getFloatValue() * 1e-3;
            case "Mreset" -> builder.getMotor().resetPotential = getFloatValue() * 1e-3;
            case "SFreset" -> builder.getSensor(SensorType.FOOD).resetPotential = getFloatValue() * 1e-3;
            case "SCreset" -> builder.getSensor(SensorType.TOXICANT).resetPotential = getFloatValue() * 1e-3;
            case "BodyPar", "Communication", "Inputneuron", "OutputNeuron",
                    "MembranceNoise", "ReceptorPar" -> {
                throwErrorKeywordException("EndBodyPar");
                setStateByKeyword();
            }
            // A stray end keyword from another section ends the body block early and returns to
            // the communication state.
            case "EndCommunication", "EndOutputNeuron", "EndInputneuron",
                    "EndMembranceNoise", "EndReceptorPar", "EndReceptor",
                    "EndNeupar", "EndTargetneuron" -> {
                throwErrorKeywordException("EndBodyPar");
                setState(COMMUNICATION_STATE);
            }
            case "EndBodyPar" -> {
                setState(COMMUNICATION_STATE);
            }
            // A returned EndBodyPar is re-parsed so it closes the block; any other suggested key
            // is passed to tryRescue.
            default -> {
                String r = throwUnexpectedKeywordException(Arrays.asList("Mcm", "SFcm", "SCcm",
                        "Mtau", "SFtau", "SCtau", "Mweight", "SFweight", "SCweight",
                        "Msilence", "SFsilence", "SCsilence", "Mvth", "SFvth", "SCvth",
                        "Mvl", "SFvl", "SCvl", "Mreset", "SFreset", "SCreset", "EndBodyPar"));
                assert r != null;
                if (r.equals("EndBodyPar"))
                    reParseLine(r, null);
                else tryRescue(r, null);
            }
        }
    }
}
