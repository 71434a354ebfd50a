/*
 * Collects the exact, case-sensitive string tokens of the circuit text format as constants: keys
 * for neuron, receptor and synapse parameters, parameter keys for the motor and the two sensor
 * kinds, and markers that open and close each block or entry. The class only carries constants and
 * cannot be instantiated.
 */
package cclo.hanitu.circuit;

public class CircuitKeywords {
    //neuron
    public static final String TOTAL_NEURON_NUMBER = "Total_neuron_number";
    /**
     * NEURON and BODY_TARGET_NEURON have different spellings, NeuronID and NeuID, so one cannot
     * stand in for the other.
     */
    public static final String NEURON = "NeuronID";
    public static final String BODY_TARGET_NEURON = "NeuID";
    public static final String RECEPTOR = "Receptor";
    public static final String TARGET_NEURON = "Targetneuron";
    public static final String CAPACITANCE = "C";
    public static final String CONDUCTANCE = "G";
    public static final String NEURON_REVERSAL_POTENTIAL = "NRevPot";
    public static final String NEURON_RESET_POTENTIAL = "ResetPot";
    public static final String RECEPTOR_REVERSAL_POTENTIAL = "RRevPot";
    public static final String SPIKING_THRESHOLD = "Threshold";
    public static final String REFRACTORY_PERIOD = "Refperiod";
    public static final String SPIKE_DELAY = "Spikedelay";
    public static final String CONNECTION_WEIGHT = "Weight";
    public static final String TIME_CONSTANT = "Tau";
    public static final String BODY_DIRECTION = "Direction";
    public static final String MODEL_TYPE = "Type";
    public static final String NOISE_MEAN = "mean";
    public static final String NOISE_STD = "std";

    //motor
    public static final String MOTOR_CAPACITANCE = "Mcm";
    public static final String MOTOR_TIME_CONSTANT = "Mtau";
    public static final String MOTOR_WEIGHT = "Mweight";
    public static final String MOTOR_SILENCE_PERIOD = "Msilence";
    public static final String MOTOR_SPIKING_THRESHOLD = "Mvth";
    public static final String MOTOR_REVERSAL_POTENTIAL = "Mvl";
    public static final String MOTOR_RESET_POTENTIAL = "Mreset";

    public static final String FOOD_SENSOR_CAPACITANCE = "SFcm";
    public static final String FOOD_SENSOR_TIME_CONSTANT = "SFtau";
    public static final String FOOD_SENSOR_WEIGHT = "SFweight";
    public static final String FOOD_SENSOR_SILENCE_PERIOD = "SFsilence";
    public static final String FOOD_SENSOR_SPIKING_THRESHOLD = "SFvth";
    public static final String FOOD_SENSOR_REVERSAL_POTENTIAL = "SFvl";
    public static final String FOOD_SENSOR_RESET_POTENTIAL = "SFreset";

    public static final String TOXICANT_SENSOR_CAPACITANCE = "SCcm";
    public static final String TOXICANT_SENSOR_TIME_CONSTANT = "SCtau";
    public static final String TOXICANT_SENSOR_WEIGHT = "SCweight";
    public static final String TOXICANT_SENSOR_SILENCE_PERIOD = "SCsilence";
    public static final String TOXICANT_SENSOR_SPIKING_THRESHOLD = "SCvth";
    public static final String TOXICANT_SENSOR_REVERSAL_POTENTIAL = "SCvl";
    public static final String TOXICANT_SENSOR_RESET_POTENTIAL = "SCreset";


    /**
     * Entry closers differ from block closers: EndReceptor closes one Receptor entry while
     * EndReceptorPar closes the ReceptorPar block, and EndTargetneuron closes a Targetneuron
     * entry.
     */
    public static final String CLOSE_NEURON = "EndNeupar";
    public static final String CLOSE_RECEPTOR = "EndReceptor";
    public static final String CLOSE_SYNAPSE = "EndTargetneuron";
    /**
     * Endneuron uses a lowercase n and EndNeupar is a different token, so both must be matched
     * with exact case.
     */
    public static final String BLOCK_END_NEURON = "Endneuron";
    public static final String BLOCK_BEGIN_RECEPTOR = "ReceptorPar";
    public static final String BLOCK_END_RECEPTOR = "EndReceptorPar";
    /**
     * Each end marker is End followed by its begin marker, e.g. EndMembranceNoise contains
     * MembranceNoise, so telling them apart needs whole-token comparison rather than a substring
     * or suffix test.
     */
    public static final String BLOCK_BEGIN_NOISE = "MembranceNoise";
    public static final String BLOCK_END_NOISE = "EndMembranceNoise";

    public static final String BLOCK_BEGIN_COMMUNICATION = "Communication";
    public static final String BLOCK_END_COMMUNICATION = "EndCommunication";

    public static final String BLOCK_BEGIN_SENSOR = "Inputneuron";
    public static final String BLOCK_END_SENSOR = "EndInputneuron";

    public static final String BLOCK_BEGIN_MOTOR = "OutputNeuron";
    public static final String BLOCK_END_MOTOR = "EndOutputNeuron";

    public static final String BLOCK_BEGIN_BODY = "BodyPar";
    public static final String BLOCK_END_BODY = "EndBodyPar";


    /**
     * Throwing here also stops instantiation through reflection, not just from outside the class.
     */
    private CircuitKeywords() {
        throw new UnsupportedOperationException();
    }
}
