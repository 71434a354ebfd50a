/*
 * Viewer for a neuron's axon, sized to half the configured axon size (15 becomes 7 by integer
 * shift), and related to its host neuron or any synapse viewer that claims it.
 */
package cclo.hanitu.circuit.view;

import java.util.Objects;

public class AxonViewer extends Viewer {

	final AbstractNeuronViewer neuron;

	public AxonViewer(AbstractNeuronViewer host) {
		super(host.name + ":Axon");
		neuron = Objects.requireNonNull(host);
		size = CircuitViewEnv.ENV.axonSize >> 1;
	}

	@Override
	public boolean isRelative(Viewer other) {
		return other == neuron || (other instanceof SynapseViewer && other.isRelative(this));
	}

	@Override
	public double isTouch(int x, int y) {
		return isTouchSurround(location, size, x, y);
	}
}
