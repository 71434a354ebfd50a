/*
 * Handles mouse and keyboard editing of the circuit view: selecting, moving neurons, rotating a
 * neuron by its axon, panning, wiring synapses and opening context menus, with an info frame for
 * the selection. setup adds the Edit and View menu items, the info frame and EditModeStyle, and
 * destroy removes the same items by name and disposes the frame. A press records selectTarget. The
 * first left-button drag promotes it to dragTarget, which later drag and move events reposition
 * until release or Escape.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.gui.MenuSession;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class EditMode extends ViewMode {

    public EditMode(final VisualBuilder builder){
        super(builder);
    }

    /**
     * These labels name the created menu items and are also the keys destroy removes them by, so
     * both uses must stay in step.
     */
    private static final String[] MENU_EDIT = {"Duplicate", "Deep Duplicate", "Delete"};
    private static final String[] MENU_VIEW = {"info"};

    @Override
    public void setup(){
        super.setup();
        info = new InfoFrame(builder);
        info.reset(null);
        final MenuSession menu = builder.menu.session;
        menu.addMenuItems("Edit", Arrays.<JMenuItem>asList(
                MenuSession.createMenuItem(MENU_EDIT[0], 'D', KeyStroke.getKeyStroke(KeyEvent.VK_D,
                        0), e -> duplicateSelected(false)),
                MenuSession.createMenuItem(MENU_EDIT[1], 'D', KeyStroke.getKeyStroke(KeyEvent.VK_D,
                        KeyEvent.SHIFT_DOWN_MASK), e -> duplicateSelected(true)),
                MenuSession.createMenuItem(MENU_EDIT[2], 'E',
                        KeyStroke.getKeyStroke(KeyEvent.VK_X, 0), e -> deleteSelected())), 0);
        menu.addMenuItems("View", Arrays.<JMenuItem>asList(
                MenuSession.createMenuItem(MENU_VIEW[0], 'I', KeyEvent.VK_I, e -> {
                    // The frame opens just right of the editor window, and only if it is not
                    // already showing.
                    if(!info.isVisible()){
                        final Point location = builder.getLocation();
                        location.x += builder.getWidth();
                        info.setLocation(location);
                        info.setVisible(true);
                    }
                })), -1);
        builder.view.setStyle(new EditModeStyle(builder, this));
    }

    @Override
    public void destroy(){
        if(info != null){
            info.dispose();
            info = null;
        }
        final MenuSession menu = builder.menu.session;
        menu.removeMenuItems("Edit", new HashSet<>(Arrays.asList(MENU_EDIT)));
        menu.removeMenuItems("View", new HashSet<>(Arrays.asList(MENU_VIEW)));
        super.destroy();
    }

    private Viewer selectTarget;
    private Viewer dragTarget;
    private InfoFrame info;

    @Override
    public void mousePressed(final MouseEvent e){
        super.mousePressed(e);
        // find target
        selectTarget = findTouch(lastMousePressedX, lastMousePressedY,
                selected instanceof SynapseViewer);
        if(lastMousePressedButton == MouseEvent.BUTTON1){
            if(selectTarget == null){
                setSelected(null);
            } else if(e.isControlDown()){
                appendSelected(selectTarget);
            } else{
                setSelected(selectTarget);
            }
        } else if(lastMousePressedButton == MouseEvent.BUTTON3){
            // This branch never changes the selection, so selected still holds the choice made
            // before this right-click. Right-clicking a receptor while an axon is selected
            // therefore wires a synapse between them.
            if(selected instanceof AxonViewer && selectTarget instanceof ReceptorViewer){
                builder.createNewSynapse((AxonViewer) selected, (ReceptorViewer) selectTarget);
            } else{
                if(selectTarget != null){
                    setSelected(selectTarget);
                }
                // A null target opens the worm-body menu, which offers a new neuron.
                EditModePopupMenu.showPopupMenu(builder, selectTarget, getMouseXOnFrame(e),
                        getMouseYOnFrame(e));
            }
        }
        updateView();
    }

    @Override
    public void mouseReleased(final MouseEvent e){
        dragTarget = null;
        updateView();
    }

    @Override
    public void mouseDragged(final MouseEvent e){
        if(lastMousePressedButton == MouseEvent.BUTTON1){
            // The first drag event of a press fixes dragTarget, and marks the file changed only
            // when something was under the pointer.
            if(dragTarget == null){
                if(selectTarget != null){
                    builder.menu.file.setCurrentFileModified(true);
                }
                dragTarget = selectTarget;
            }
            dragViewer(e);
        } else if(lastMousePressedButton == MouseEvent.BUTTON2){
            dragViewPanel(e);
        }
        updateView();
    }

    @Override
    public void mouseMoved(final MouseEvent e){
        // The G key sets dragTarget without a button held, so the viewer then follows plain
        // pointer moves.
        if(dragTarget != null){
            dragViewer(e);
            updateView();
        }
    }

    @Override
    public void keyPressed(final KeyEvent e){
        switch(e.getKeyCode()){
            // The first Escape drops a drag in progress, and a second one clears the selection.
            case KeyEvent.VK_ESCAPE: // escape
                if(dragTarget != null)
                    dragTarget = null;
                else if(selected != null){
                    clearSelected();
                    selectTarget = null;
                    updateView();
                }
                break;
            case KeyEvent.VK_G:
                // This grabs the current selection so it follows the pointer until release or
                // Escape.
                dragTarget = selected;
                break;
        }
    }

    private void dragViewer(final MouseEvent e){
        if(dragTarget == null)
            return;
        if(dragTarget instanceof NeuronViewer){
            // dx and dy are taken before setLocation, so they hold the pointer's move since the
            // last event. The other selected neurons are shifted by that same amount.
            int x = e.getX() - getViewPanelX();
            int y = e.getY() - getViewPanelY();
            NeuronViewer n = (NeuronViewer) dragTarget;
            int dx = x - n.location[0];
            int dy = y - n.location[1];
            n.setLocation(x, y);
            getSelectedList().stream().filter(v -> v instanceof NeuronViewer && v != n)
                    .forEach(v -> v.setLocation(v.location[0] + dx, v.location[1] + dy));
        } else if(dragTarget instanceof AxonViewer){
            // Dragging an axon rotates its neuron: theta becomes the angle from the neuron center
            // to the pointer. The axon sits at slot 0, at angle theta, so it lands under the
            // pointer while the receptors turn with it. A pointer straight right of the center
            // gives theta 0.
            final AxonViewer av = (AxonViewer) dragTarget;
            if(av.neuron instanceof NeuronViewer){
                final int dx = e.getX() - getViewPanelX() - av.neuron.location[0];
                final int dy = e.getY() - getViewPanelY() - av.neuron.location[1];
                ((NeuronViewer) av.neuron).theta = Math.atan2(dy, dx);
            }
        }
    }

    private void dragViewPanel(final MouseEvent e){
        // The pan offset is set to the pointer position minus the coordinates recorded at the
        // press.
        setViewPanelX(e.getX() - lastMousePressedX);
        setViewPanelY(e.getY() - lastMousePressedY);
    }

    @Override
    public void setSelected(final Viewer v){
        super.setSelected(v);
        setInfo(v);
    }

    @Override
    public void appendSelected(final Viewer v){
        super.appendSelected(v);
        setInfo(v);
    }

    public void setInfo(final Viewer v){
        // While silenceSelected is set, the frame keeps its content.
        if(silenceSelected){
            return;
        }
        // Filling the info frame fires its update hook; showing is not an edit.
        final boolean modified = builder.menu.file.isCurrentFileModified();
        // A receptor or synapse on a motor shows the motor's settings, and a sensor axon shows the
        // sensor looked up by its type. Any other viewer kind leaves the frame as it was.
        if(v == null){
            info.reset(null);
        } else if(v instanceof NeuronViewer){
            info.reset(new NeuronInfo(((NeuronViewer) v).neuron));
        } else if(v instanceof ReceptorViewer){
            final ReceptorViewer r = (ReceptorViewer) v;
            if(r.neuron instanceof NeuronViewer){
                info.reset(new ReceptorInfo(r.receptor));
            } else if(r.neuron instanceof MotorViewer){
                info.reset(new MotorInfo(builder.builder.getMotor()));
            }
        } else if(v instanceof SynapseViewer){
            final SynapseViewer s = (SynapseViewer) v;
            if(s.neuron instanceof NeuronViewer)
                info.reset(new SynapseInfo(s.synapse));
            else if(s.neuron instanceof SensorViewer)
                info.reset(new SynapseInfo(s.synapse));
            else if(s.neuron instanceof MotorViewer)
                info.reset(new MotorInfo(builder.builder.getMotor()));
        } else if(v instanceof AxonViewer){
            final AxonViewer a = (AxonViewer) v;
            if(a.neuron instanceof NeuronViewer)
                info.reset(new NeuronInfo(((NeuronViewer) a.neuron).neuron));
            else if(a.neuron instanceof SensorViewer)
                info.reset(new SensorInfo(
                        builder.builder.getSensor((((SensorViewer) a.neuron).sensor.type))));
        }
        builder.menu.file.setCurrentFileModified(modified);
        // The frame is moved back to the window's right edge on each selection change.
        info.setLocation(builder.getX() + builder.getWidth(), builder.getY());
    }
}
