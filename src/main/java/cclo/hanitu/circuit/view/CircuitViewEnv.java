/*
 * Holds the circuit viewer's drawing settings (sizes, display switches, colors, strokes, fonts and
 * a number format) as public mutable fields of the shared instance ENV. A static initializer
 * indexes every instance field by a dotted lower-case name derived from its field name, and
 * getTip, getter and setter use that index to describe, read and change a setting by name through
 * reflection. propertyCmp sorts those names so settings ending in the same word sit together. Code
 * that copies a setting, as viewers do with sizes in their constructors, keeps the copied value
 * after a later change.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.HanituInfo.Tip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CircuitViewEnv {

    /**
     * The one shared instance; the constructor is package-private, so code outside this package
     * cannot create another and changes settings through this object.
     */
    public static CircuitViewEnv ENV = new CircuitViewEnv();

    @Tip("the size of the viable range")
    public int viewSize = 500;
    @Tip("the size of the worm body")
    public int bodySize = 430;
    @Tip("the size of the neuron")
    public int neuronSize = 30;
    @Tip("the distance of the neuron component from the neuron center")
    public int receptorRadius = 20;
    @Tip("the size of the axon")
    public int axonSize = 15;
    @Tip("the size of the receptor")
    public int receptorSize = 15;
    @Tip("the alpha value of the un-selected object when fade option is on")
    public int fadeAlpha = 50;

    @Tip("display the id of the receptor")
    public boolean receptorIdDisplay = true;
    @Tip("display the strength value of the synapse connection")
    public boolean synapseConnectStrengthDisplay = true;

    @Tip("make synapse line width present its strength value")
    public boolean synapseStrengthWidthSwitch = false;
    @Tip("fade the color of the un-selected object when a object is selected by mouse")
    public boolean fadeUnselectedSwitch = true;

    //color
    @Tip("the color of the background")
    public Color backgroundColor = Color.WHITE;

    @Tip("the color of the worm body")
    public Color bodyColor = Color.LIGHT_GRAY;

    @Tip("the color the neuron id text")
    public Color neuronTextColor = Color.BLACK;
    @Tip("the color of the neuron")
    public Color neuronColor = Color.BLACK;
    @Tip("the color of the neuron when it is selected")
    public Color neuronHighlightColor = Color.ORANGE;
    @Tip("the color of the axon")
    public Color axonColor = Color.RED;
    @Tip("the color of the axon when it is selected")
    public Color axonHighlightColor = Color.ORANGE;
    @Tip("the color of the receptor id text")
    public Color receptorTextColor = Color.BLACK;
    @Tip("the color of the receptor")
    public Color receptorColor = Color.GRAY;
    @Tip("the color of the receptor when it is selected")
    public Color receptorHighlightColor = Color.ORANGE;
    @Tip("the color of the synapse weight text")
    public Color synapseTextColor = Color.BLACK;
    @Tip("the color of the synapse")
    public Color synapseColor = Color.GREEN;
    @Tip("the color of the synapse when it is selected")
    public Color synapseHighlightColor = Color.ORANGE;

    @Tip("the color of the food sensor")
    public Color foodSensorColor = Color.CYAN;
    @Tip("the color of the toxicant sensor")
    public Color toxicantSensorColor = Color.YELLOW;
    @Tip("the color of the motor")
    public Color motorColor = Color.RED;

    //stroke
    @Tip("the line width of the worm body")
    public BasicStroke bodyStroke = new BasicStroke(50);
    @Tip("the default line width")
    public BasicStroke defaultStroke = new BasicStroke(2);
    @Tip("the line width of the neuron")
    public BasicStroke neuronStroke = new BasicStroke(4);
    @Tip("the line width of the neuron when it is selected")
    public BasicStroke neuronHighlightStroke = new BasicStroke(4);
    @Tip("the line width of the axon")
    public BasicStroke axonStroke = new BasicStroke(3);
    @Tip("the line width of the axon when it is selected")
    public BasicStroke axonHighlightStroke = new BasicStroke(3);
    @Tip("the line width of the receptor")
    public BasicStroke receptorStroke = new BasicStroke(3);
    @Tip("the line width of the receptor when it is selected")
    public BasicStroke receptorHighlightStroke = new BasicStroke(3);
    @Tip("the line width of the synapse")
    public BasicStroke synapseStroke = new BasicStroke(2);
    @Tip("the line width of the synapse when it is selected")
    public BasicStroke synapseHighlightStroke = new BasicStroke(3);
    //font
    @Tip("the font of the id show in neuron")
    public Font neuronTextFont = new Font("FreeMono", Font.BOLD, 20);
    @Tip("the font of the id show near the receptor")
    public Font receptorTextFont = new Font("FreeMono", 0, 15);
    @Tip("the font of the id show near by the receptor when it is selected")
    public Font receptorHighlightTextFont = new Font("FreeMono", Font.BOLD, 17);
    @Tip("the font of the weight show near by the synapse")
    public Font synapseTextFont = new Font("FreeMono", 0, 15);
    @Tip("the font of the weight show near by the synapse when it is selected")
    public Font synapseHighlightTextFont = new Font("FreeMono", Font.BOLD, 17);

    //format
    @Tip("the format style of the float point number showing")
    public String floatDisplayFormat = "%.2f";
    /**
     * Maps each dotted property name, such as view.size, to its instance field; filled once by the
     * static block below.
     */
    private static final Map<String, Field> MAP;

    static {
        MAP = new HashMap<>();
        for (Field f : CircuitViewEnv.class.getDeclaredFields()) {
            // Static fields are skipped, so ENV, MAP and propertyCmp never become properties.
            if (!Modifier.isStatic(f.getModifiers())) MAP.put(getPropertyName(f.getName()), f);
        }
    }

    CircuitViewEnv() {
    }

    /**
     * Turns a camelCase field name into dotted lower-case, e.g. fadeUnselectedSwitch becomes
     * fade.unselected.switch; a name without capitals is returned as is.
     */
    private static String getPropertyName(String name) {
        Matcher m = Pattern.compile("[A-Z]").matcher(name);
        if (m.find()) {
            do {
                // replaceFirst rewrites only the first capital, so the matcher is reset on the new
                // string and the loop repeats until no capital is left.
                name = m.replaceFirst("." + m.group().toLowerCase());
            } while (m.reset(name).find());
        }
        return name;
    }

    public static Set<String> getPropertyNames() {
        // Returns the key set of the shared map itself, not a copy.
        return MAP.keySet();
    }

    static Map<String, Field> getPropertyMap() {
        return Collections.unmodifiableMap(MAP);
    }

    public static String getTip(String property) {
        Field f = MAP.get(property);
        // Unknown names throw; a field without a Tip annotation gives null.
        if (f == null) throw new RuntimeException("no field with property name : " + property);
        Tip tip = f.getAnnotation(Tip.class);
        return tip == null ? null : tip.value();
    }

    public <T> Supplier<T> getter(String property) {
        // The field is looked up once, when the getter is made, and each get reads the current
        // value from this instance; the cast to T is unchecked, so a wrong type fails only where
        // the caller uses the value.
        Field f = MAP.get(property);
        if (f == null) throw new RuntimeException("no field with property name : " + property);
        return () -> {
            try {
                return (T) f.get(this);
            } catch (IllegalAccessException e) {
                throw new RuntimeException();
            }
        };
    }

    public <T> Consumer<T> setter(String property) {
        Field f = MAP.get(property);
        if (f == null) throw new RuntimeException("no field with property name : " + property);
        return v -> {
            try {
                // Field.set checks the value's type at run time and unboxes for primitive fields,
                // so an Integer can set an int field but a String there throws
                // IllegalArgumentException; access failures are rethrown unchecked.
                f.set(this, v);
            } catch (IllegalAccessException e) {
                throw new RuntimeException();
            }
        };
    }

    /**
     * Formats a font as family, style word and size, e.g. "FreeMono BOLD 20"; style 0 prints
     * PLAIN.
     */
    public static String getFontFormat(Font f) {
        String style = "PLAIN";
        switch (f.getStyle()) {
            case Font.BOLD:
                style = "BOLD";
                break;
            case Font.ITALIC:
                style = "ITALIC";
                break;
            case Font.BOLD | Font.ITALIC:
                style = "BOLDITALIC";
                break;
        }
        return String.format("%s %s %d", f.getFamily(), style, f.getSize());
    }

    /**
     * Orders property names by their last segment first, so settings of one kind group together:
     * axon.color, body.color and neuron.color all come before any name ending in size.
     */
    static final Comparator<String> propertyCmp = (o1, o2) -> {
        int i1 = o1.lastIndexOf(".");
        int i2 = o2.lastIndexOf(".");
        // A name without a dot is placed after the other name.
        if (i1 == -1) return 1;
        if (i2 == -1) return -1;
        int r = o1.substring(i1 + 1).compareTo(o2.substring(i2 + 1));
        if (r == 0) {
            // With equal last segments, segments are compared from the front; e.g. neuron.color
            // precedes neuron.highlight.color because o1 runs out of dots first, and two equal
            // names end at 0.
            i1 = i2 = 0;
            while (r == 0) {
                int n1 = o1.indexOf(".", i1);
                int n2 = o2.indexOf(".", i2);
                if (n1 == n2 && n1 == -1) return 0;
                if (n1 == -1) return -1;
                if (n2 == -1) return 1;
                r = o1.substring(i1, n1).compareTo(o2.substring(i2, n2));
                i1 = n1 + 1;
                i2 = n2 + 1;
            }
        }
        return r;
    };
}
