/*
 * Builds the right-click menus of edit mode, choosing one by the kind of viewer under the pointer
 * and wiring each item to a VisualBuilder action. Empty space offers a new neuron, and a neuron
 * offers a new receptor or deletion. Receptors of a NeuronViewer and synapses offer deletion. Any
 * other target, such as a motor receptor or an axon, opens no menu.
 */
package cclo.hanitu.circuit.view;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EditModePopupMenu {

    /**
     * The class has only static helpers, so construction always fails, even by reflection.
     */
    private EditModePopupMenu(){
        throw new RuntimeException();
    }

    static void showPopupMenu(final VisualBuilder builder, final Viewer v, final int x,
            final int y){
        if(v == null){
            showWormBody(builder, x, y);
        } else if(v instanceof NeuronViewer){
            showNeuron(builder, (NeuronViewer) v, x, y);
        } else if(v instanceof ReceptorViewer && ((ReceptorViewer) v).neuron instanceof NeuronViewer){
            showReceptor(builder, (ReceptorViewer) v, x, y);
        } else if(v instanceof SynapseViewer){
            showSynapse(builder, (SynapseViewer) v, x, y);
        }
    }

    static void showNeuron(final VisualBuilder builder, final NeuronViewer n, final int x,
            final int y){
        final JPopupMenu menu = new JPopupMenu();
        menu.add(createNewReceptor(builder, n));
        menu.add(deleteNeuron(builder, n));
        // x and y are in the frame's coordinates, matching what EditMode passes in.
        menu.show(builder, x, y);
    }

    static void showReceptor(final VisualBuilder builder, final ReceptorViewer r, final int x,
            final int y){
        final JPopupMenu menu = new JPopupMenu();
        menu.add(deleteReceptor(builder, r));
        menu.show(builder, x, y);
    }

    static void showSynapse(final VisualBuilder builder, final SynapseViewer s, final int x,
            final int y){
        final JPopupMenu menu = new JPopupMenu();
        menu.add(deleteSynapse(builder, s));
        menu.show(builder, x, y);
    }

    static void showWormBody(final VisualBuilder builder, final int x, final int y){
        final JPopupMenu menu = new JPopupMenu();
        // Turns frame coordinates into view coordinates (frame insets, menu bar and panel position
        // off, then the pan offset), so the new neuron appears where the menu was opened.
        final java.awt.Point p = javax.swing.SwingUtilities.convertPoint(builder, x, y, builder.view);
        // The view position is worked out once, when the menu opens, and captured by the item's
        // action.
        menu.add(createNewNeuron(builder, p.x - builder.view.x, p.y - builder.view.y));
        menu.show(builder, x, y);
    }

    private static JMenuItem createNewReceptor(final VisualBuilder builder, final NeuronViewer n){
        JMenuItem item = new JMenuItem("Create New Receptor");
        // Each builder action runs only when its item is chosen, not when the menu is built.
        item.addActionListener(e -> builder.createNewReceptor(n));
        return item;
    }

    private static JMenuItem deleteNeuron(final VisualBuilder builder, final NeuronViewer n){
        JMenuItem item = new JMenuItem("Delete Neuron");
        item.addActionListener(e -> builder.deleteNeuron(n));
        return item;
    }

    private static JMenuItem deleteReceptor(final VisualBuilder builder, final ReceptorViewer r){
        JMenuItem item = new JMenuItem("Delete Receptor");
        item.addActionListener(e -> builder.deleteReceptor(r));
        return item;
    }

    private static JMenuItem deleteSynapse(final VisualBuilder builder, final SynapseViewer s){
        JMenuItem item = new JMenuItem("Delete Synapse");
        item.addActionListener(e -> builder.deleteSynapse(s));
        return item;
    }

    private static JMenuItem createNewNeuron(final VisualBuilder builder, final int x, final int y){
        JMenuItem item = new JMenuItem("Create New Neuron");
        item.addActionListener(e -> builder.createNewNeuron(x, y, true));
        return item;
    }

}
