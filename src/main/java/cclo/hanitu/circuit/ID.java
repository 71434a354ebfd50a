package cclo.hanitu.circuit;

/**
 * Something numbered inside a circuit. The id is an index: a neuron's id is its place in
 * Circuit.neurons(), a receptor's id its place in its neuron's receptors. CircuitBuilder renumbers
 * them after a delete so that this stays true.
 */
public class ID {

    public int id;

    public ID() {
    }
}
