/*
 * Motor body neuron with its own receptor and the central neuron feeding it; the copy constructor
 * does not copy either.
 */
package cclo.hanitu.circuit;

import java.util.Objects;

public class Motor extends BodyNeuron {

	public Receptor receptor = new Receptor();
	public CentralNeuron preMotorNeuron;

	public Motor() {

	}

	public Motor(Motor m) {
		super(m);
	}

	@Override
	public String toString() {
		return "Motor[<" + Objects.toString(preMotorNeuron, "?") + "]";
	}
}
