/*
 * Writes a Circuit as a line-oriented text configuration using the FilePrinter helpers meta, line,
 * kv and newline. write walks the circuit in a fixed order and calls a public pre/process/post
 * hook at every step: a header, then one block per central neuron holding its parameters,
 * receptors and outgoing synapses, then a Communication block with sensor inputs, motor outputs
 * and body parameters. The sequence of hook calls in write is what fixes the file layout, and some
 * hooks are empty, giving override points that write nothing by default.
 */
package cclo.hanitu.circuit;

import cclo.hanitu.FilePrinter;

import java.io.OutputStream;
import java.io.PrintStream;

import static cclo.hanitu.circuit.Direction.BACKWARD;
import static cclo.hanitu.circuit.Direction.FORWARD;
import static cclo.hanitu.circuit.Direction.LEFTWARD;
import static cclo.hanitu.circuit.Direction.RIGHTWARD;
import static cclo.hanitu.circuit.SensorType.FOOD;
import static cclo.hanitu.circuit.SensorType.TOXICANT;

public class CircuitPrinter extends FilePrinter<Circuit> {

	public CircuitPrinter(OutputStream w) {
		super(w);
	}

	public CircuitPrinter(PrintStream out) {
		super(out);
	}

	@Override
	public void write(Circuit c) {
		begin();
		preCircuit();
			processCircuit(c);
			for (CentralNeuron n : c.neurons()) {
				preNeuron();
					processNeuron(n);
				// Neuron parameters are closed with EndNeupar before the receptor list starts,
				// while Endneuron is written by postNeuron only after the synapse list, so
				// receptors and synapses sit inside the neuron block.
				postNeuronParameter(n);
				preReceptor();
					for (Receptor r : n.receptors) {
						processReceptor(r);
						postReceptorParameter(r);
					}
				postReceptor();
					for (Synapse s : n.targets) {
						processSynapse(s);
						postSynapseParameter(s);
					}
				postNeuron();
			}
		postCircuit();
		preCommunication();
			preInput();
				// Inputs go out food before toxicant and, within each type, forward, backward,
				// leftward, rightward; every entry also carries its own Type and Direction keys.
				c.sensor(FOOD, FORWARD).targets.forEach(s -> processInput(s, FORWARD, FOOD));
				c.sensor(FOOD, BACKWARD).targets.forEach(s -> processInput(s, BACKWARD, FOOD));
				c.sensor(FOOD, LEFTWARD).targets.forEach(s -> processInput(s, LEFTWARD, FOOD));
				c.sensor(FOOD, RIGHTWARD).targets.forEach(s -> processInput(s, RIGHTWARD, FOOD));
				c.sensor(TOXICANT, FORWARD).targets.forEach(s -> processInput(s, FORWARD, TOXICANT));
				c.sensor(TOXICANT, BACKWARD).targets.forEach(s -> processInput(s, BACKWARD, TOXICANT));
				c.sensor(TOXICANT, LEFTWARD).targets.forEach(s -> processInput(s, LEFTWARD, TOXICANT));
				c.sensor(TOXICANT, RIGHTWARD).targets.forEach(s -> processInput(s, RIGHTWARD, TOXICANT));
			postInput();
			preOutput();
				// Exactly one output entry per direction is written, in the same direction order,
				// whether or not a pre-motor neuron is set.
				processOutput(c.motor(FORWARD).preMotorNeuron, FORWARD);
				processOutput(c.motor(BACKWARD).preMotorNeuron, BACKWARD);
				processOutput(c.motor(LEFTWARD).preMotorNeuron, LEFTWARD);
				processOutput(c.motor(RIGHTWARD).preMotorNeuron, RIGHTWARD);
			postOutput();
			preBody();
				processBody(c.motor());
				processBody(c.sensor(FOOD));
				processBody(c.sensor(TOXICANT));
			postBody();
		postCommunication();
		end();
	}

	public void begin() {
		meta("header", "circuit_config");
		meta("version", "1.2");
		// createtime is the current epoch milliseconds, so printing the same circuit twice does
		// not give identical files.
		meta("createtime", Long.toString(System.currentTimeMillis()));
		newline();
	}

	public void end() {
		// Only flushes; the stream stays open for the caller.
		out.flush();
	}

	public void preCircuit() {

	}

	public void postCircuit() {

	}

	public void preNeuron() {

	}

	public void postNeuron() {
		line("Endneuron");
		newline();
	}

	public void preReceptor() {
		line("ReceptorPar");
	}

	public void postReceptor() {
		line("EndReceptorPar");
	}

	public void preCommunication() {
		line("Communication");
		newline();
	}

	public void postCommunication() {
		line("EndCommunication");
	}

	public void preInput() {
		line("Inputneuron");
	}

	public void postInput() {
		line("EndInputneuron");
		newline();
	}

	public void preOutput() {
		line("OutputNeuron");
	}

	public void postOutput() {
		line("EndOutputNeuron");
	}

	public void preBody() {
		line("BodyPar");
		newline();
	}

	public void postBody() {
		line("EndBodyPar");
	}

	public void processCircuit(Circuit c) {
		kv("Total_neuron_number", c.neurons().size());
	}

	public void processNeuron(CentralNeuron n) {
		kv("NeuronID", n.id);
		// Capacitance and conductance are multiplied by 1e9 and potentials and noise by 1000, e.g.
		// a capacitance of 2e-10 is written as 0.2 and a threshold of -0.05 as -50.0; Refperiod
		// and Spikedelay are written unscaled.
		kv("C", n.capacitance * 1e9);
		kv("G", n.conductance * 1e9);
		kv("NRevPot", n.reversalPotential * 1000.0);
		kv("Threshold", n.threshold * 1000.0);
		kv("ResetPot", n.resetPotential * 1000.0);
		kv("Refperiod", n.refractoryPeriod);
		kv("Spikedelay", n.spikeDelay);
		line("MembranceNoise");
		kv("std", n.noiseStd * 1000.0);
		kv("mean", n.noiseMean * 1000.0);
		line("EndMembranceNoise");
	}

	public void postNeuronParameter(CentralNeuron n) {
		line("EndNeupar");
		newline();
	}

	public void processReceptor(Receptor r) {
		kv("Receptor", r.id);
		// Type is written as 0 for every receptor, whatever the Receptor holds.
		kv("Type", 0);
		kv("Tau", r.timeConstant);
		kv("RRevPot", r.reversalPotential * 1000.0);
	}

	public void postReceptorParameter(Receptor r) {
		line("EndReceptor");
	}

	public void processSynapse(Synapse s) {
		// Each synapse is written as the ids of its target neuron and receptor, and its
		// conductance gets the same 1e9 scaling as a neuron's.
		kv("Targetneuron", s.postSynapseNeuron.id);
		kv("Receptor", s.targetReceptor.id);
		kv("Weight", s.weight);
		kv("G", s.conductance * 1e9);
	}

	public void postSynapseParameter(Synapse s) {
		line("EndTargetneuron");
		newline();
	}

	public void processInput(Synapse s, Direction dir, SensorType type) {
		// A synapse without a post-synaptic neuron writes only the blank line, and its target
		// receptor is then never read.
		if (s.postSynapseNeuron != null) {
			kv("NeuID", s.postSynapseNeuron.id);
			kv("Receptor", s.targetReceptor.id);
			kv("Weight", s.weight);
			kv("G", s.conductance * 1e9);
			kv("Type", type.ordinal());
			// Type is the SensorType ordinal and Direction is the Direction ordinal minus one, so
			// the first declared direction writes -1 and the second 0.
			kv("Direction", dir.ordinal() - 1);
		}
		newline();
	}

	public void processOutput(CentralNeuron preMotor, Direction dir) {
		// A motor with no pre-motor neuron is written with NeuID -1.
		if (preMotor != null) {
			kv("NeuID", preMotor.id);
		} else {
			kv("NeuID", -1);
		}
	}

	public void processBody(Motor n) {
		kv("Mcm", n.capacitance * 1e9);
		kv("Mtau", n.timeConstant * 1000.0);
		kv("Mweight", n.weight);
		kv("Msilence", n.refractoryPeriod);
		kv("Mvth", n.threshold * 1000.0);
		kv("Mvl", n.reversalPotential * 1000.0);
		kv("Mreset", n.resetPotential * 1000.0);
		newline();
	}

	public void processBody(Sensor n) {
		// The same seven parameters are written with an SF prefix for food and SC for toxicant;
		// any other sensor type throws, so a new SensorType needs its own branch here.
		if (n.type == FOOD) {
			kv("SFcm", n.capacitance * 1e9);
			kv("SFtau", n.timeConstant * 1000.0);
			kv("SFweight", n.weight);
			kv("SFsilence", n.refractoryPeriod);
			kv("SFvth", n.threshold * 1000.0);
			kv("SFvl", n.reversalPotential * 1000.0);
			kv("SFreset", n.resetPotential * 1000.0);
		} else if (n.type == TOXICANT){
			kv("SCcm", n.capacitance * 1e9);
			kv("SCtau", n.timeConstant * 1000.0);
			kv("SCweight", n.weight);
			kv("SCsilence", n.refractoryPeriod);
			kv("SCvth", n.threshold * 1000.0);
			kv("SCvl", n.reversalPotential * 1000.0);
			kv("SCreset", n.resetPotential * 1000.0);
		} else {
			throw new IllegalArgumentException();
		}
		newline();
	}
}
