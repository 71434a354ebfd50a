/*
 * Neuron viewer whose touch size is half the configured neuron size, read from ENV once at
 * construction.
 */
package cclo.hanitu.circuit.view;

public class AbstractNeuronViewer extends Viewer {

	double theta = -Math.PI / 2;

	public AbstractNeuronViewer(String name) {
		super(name);
		size = CircuitViewEnv.ENV.neuronSize >> 1;
	}

	@Override
	public double isTouch(int x, int y) {
		return isTouchSurround(location, size, x, y);
	}
}
