/*
 * Window that edits the global drawing settings held in CircuitViewEnv. Each property field
 * becomes a FieldInfo editor chosen by its Java type. The editors are sorted by propertyCmp, given
 * their tips and loaded into a scrolling PropertySession, and every edit repaints the builder.
 * Showing the window places it just to the right of the builder frame.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.gui.FieldInfo;
import cclo.hanitu.gui.PropertySession;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PropertyDialog extends JFrame {
    private final VisualBuilder builder;
    private JPanel panel;

    PropertySession session;

    public PropertyDialog(VisualBuilder builder) {
        super("Property Setting Dialog");
        this.builder = builder;
        setSize(500, 500);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        Container c = getContentPane();
        c.add(initPanel(), BorderLayout.CENTER);
    }

    private JComponent initPanel() {
        panel = new JPanel();
        JScrollPane jsp = new JScrollPane(panel);
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.getVerticalScrollBar().setUnitIncrement(20); // scroll bar不會慢到想哭才怪

        initPropertyInPanel();
        return jsp;
    }

    private void initPropertyInPanel() {
        Map<String, Field> map = CircuitViewEnv.getPropertyMap();

        // Names are sorted first so the rows appear in a fixed order. Each name's Field is used
        // only to pick the editor type, while reads and writes go through ENV's getter and setter
        // for that name.
        List<FieldInfo> list = map.keySet().stream()
                .sorted(CircuitViewEnv.propertyCmp)
                .map(name -> {
                    FieldInfo fi = getFieldInfo(name, map.get(name));
                    fi.setTip(CircuitViewEnv.getTip(name));
                    return fi;
                }).collect(Collectors.toList());

        session = new PropertySession(panel);
        // The session is filled before the update callback is attached. After that, each edit
        // repaints the builder.
        session.reset(list);
        session.setOnUpdateEvent(builder::repaint);

    }

    private FieldInfo getFieldInfo(String name, Field f) {
        // Chooses an editor by the field's declared type: boolean, BasicStroke or Font, with a
        // generic FieldInfo for every other type.
        Class<?> cls = f.getType();
        if (cls == boolean.class) {
            return new FieldInfo.BooleanFieldInfo(name, CircuitViewEnv.ENV.getter(name),
                    CircuitViewEnv.ENV.setter(name), 1);
        } else if (cls == BasicStroke.class) {
            // A stroke is edited only as its line width. The current width is shown as a double,
            // and writing a value such as 2.0 replaces the stroke with new BasicStroke(2.0f),
            // which uses BasicStroke's default cap, join and dash settings.
            Supplier<BasicStroke> getter = CircuitViewEnv.ENV.getter(name);
            Consumer<BasicStroke> setter = CircuitViewEnv.ENV.setter(name);
            return new FieldInfo.ValueFieldInfo(name, 1.0,
                    () -> (double) getter.get().getLineWidth(),
                    (v) -> setter.accept(new BasicStroke((float) v))
                    );
        } else if (cls == Font.class) {
            // A font is shown as the text from getFontFormat and is written back by running
            // Font.decode on the entered text.
            Supplier<Font> getter = CircuitViewEnv.ENV.getter(name);
            Consumer<Font> setter = CircuitViewEnv.ENV.setter(name);
            return new FieldInfo<>(name,
                    () -> CircuitViewEnv.getFontFormat(getter.get()),
                    s-> setter.accept(Font.decode(s))
                    );
        } else {
            return new FieldInfo(name, CircuitViewEnv.ENV.getter(name),
                    CircuitViewEnv.ENV.setter(name));
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Example: a builder at x = 100 that is 800 pixels wide puts this window's left edge
            // at x = 900, at the same y. getLocation returns a copy, so changing p leaves the
            // builder where it is.
            Point p = builder.getLocation();
            p.x += builder.getWidth();
            setLocation(p);
        }
        super.setVisible(b);
    }
}
