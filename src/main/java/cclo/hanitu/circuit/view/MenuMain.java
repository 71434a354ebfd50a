/*
 * Builds the builder window's menus and owns the objects behind them: the file and help sessions,
 * the property dialog, and the current view mode and style. The constructor adds the File, Edit,
 * View and Help menus, in that order, to one MenuSession. setMode and setViewStyle swap the active
 * interaction mode and drawing style on the shared view panel.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.gui.FileSession;
import cclo.hanitu.gui.HelpSession;
import cclo.hanitu.gui.MenuSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JMenuItem;

public class MenuMain {
    private final VisualBuilder host;

    MenuSession session;
    FileSession<VisualBuilder> file;
    HelpSession about;
    ViewMode mode;
    ViewStyle style;
    PropertyDialog property;

    public MenuMain(VisualBuilder host) {
        this.host = host;
        session = new MenuSession(host);
        initFileMenu();
        initEditMenu();
        initViewMenu();
        initHelpMenu();
    }

    private void initFileMenu() {
        file = new FileSession<>(host);
        // A new file just clears the builder.
        file.setOnNewFileEvent(VisualBuilder::clear);
        // Loading goes through setCircuit with false as its second argument, and the handler
        // always reports success.
        file.setOnOpenFileEvent((builder, path) -> {
            builder.setCircuit(path, false);
            return true;
        });
        // The printer is closed by try-with-resources once the circuit is written, and the handler
        // then reports success.
        file.setOnSaveFileEvent((builder, output) -> {
            try (VisualCircuitPrinter p = new VisualCircuitPrinter(output, builder)) {
                p.write(builder.getCircuit());
            }
            return true;
        });
        file.setOnUpdateEvent((builder) -> {
            builder.setTitle(null);
            builder.view.repaint();
        });
        // The property dialog is created later, in initEditMenu. This lambda reads the field only
        // at quit time, so it is set by then. The mode stays null until setMode is first called.
        file.setOnQuitEvent((builder) -> {
            builder.dispose();
            property.dispose();
            if (mode != null)
                mode.destroy();
        });
        file.registerMenu(session);
    }

    private void initEditMenu() {
        property = new PropertyDialog(host);
        List<JMenuItem> list = new ArrayList<>();
        list.add(MenuSession.createMenuItem("Property",
                'P',
                (e) -> property.setVisible(true)));
        session.addMenuItems("Edit", list);
    }

    private void initViewMenu() {
        List<JMenuItem> list = new ArrayList<>();
        // Both check boxes read and write global flags in CircuitViewEnv.ENV, then repaint so the
        // view shows the change at once.
        list.add(MenuSession.createCheckBoxMenuItem("Receptor ID", 'R',
                () -> CircuitViewEnv.ENV.receptorIdDisplay,
                (e, b) -> {
                    CircuitViewEnv.ENV.receptorIdDisplay = b;
                    host.view.repaint();
                }));
        list.add(MenuSession.createCheckBoxMenuItem("Synapse Strength", 'S',
                () -> CircuitViewEnv.ENV.synapseConnectStrengthDisplay,
                (e, b) -> {
                    CircuitViewEnv.ENV.synapseConnectStrengthDisplay = b;
                    host.view.repaint();
                }));
        session.addMenuItems("View", list);
    }

    private void initHelpMenu() {
        HelpSession.HelpDocBuilder builder = new HelpSession.HelpDocBuilder();
        builder.setDescription(
                "    Hanitu Circuit Visual Builder is one of \n" +
                        "the Hanitu Tool which used to build Hanitu \n" +
                        "circuit with graphic user interface.\n"
        );
        about = new HelpSession(host, builder.toString());
        about.registerMenu(session);
    }

    public void setViewStyle(ViewStyle style) {
        // A null style is ignored, and the current style stays in place.
        if (style != null) {
            this.style = style;
            host.view.setStyle(style);
        }
    }

    public void setMode(ViewMode mode) {
        Objects.requireNonNull(mode);
        // The incoming mode copies the old selection before the old mode removes its listeners.
        // setup then attaches the new listeners, so the old and new modes are not both listening
        // after the swap.
        if (this.mode != null) {
            mode.transferFromMode(this.mode);
            this.mode.destroy();
        }
        mode.setup();
        this.mode = mode;
    }
}
