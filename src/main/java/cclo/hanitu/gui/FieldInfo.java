/*
 * Describes one editable, named setting as a getter, an optional setter and an optional string
 * parser, with a tip and a unit for display. Subclasses scale numbers, carry an int alongside an
 * array, attach a button action, or show booleans as label pairs. The static by*Field factories
 * build these from public fields of an object by reflection. They check the field's type, take its
 * display name from the Description annotation or from its camel-case name split into words, copy
 * the unit and tip annotations, and run an optional additionAction with the new value after each
 * write.
 */
package cclo.hanitu.gui;

import cclo.hanitu.HanituInfo;

import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

public class FieldInfo<T> {

    final String name;

    String tip;

    String unit;

    /**
     * Source of the current value; it is null in BooleanFieldInfo, which reads through its own
     * nativeGetter.
     */
    final Supplier<T> getter;

    /**
     * Null marks the field read-only, and set and setByString then do nothing.
     */
    final Consumer<T> setter;

    /**
     * Parses user text into T. Without it setByString does nothing, as for every FieldInfo made by
     * byField.
     */
    final Function<String, T> mapper;

    public FieldInfo(String name, Supplier<T> getter, Consumer<T> setter) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.mapper = null;
    }

    public FieldInfo(String name, Supplier<T> getter, Consumer<T> setter, Function<String, T> mapper) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.mapper = mapper;
    }

    public T get() {
        return getter.get();
    }

    public void set(T v) {
        if (setter != null) {
            setter.accept(v);
        }
    }

    public void setByString(String v) {
        if (mapper != null && setter != null) {
            setter.accept(mapper.apply(v));
        }
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Shows a stored double multiplied by factor and divides by factor on the way back. With
     * factor 1000, a stored 0.002 shows as 2.0, and entering "5" stores 0.005.
     */
    public static class ValueFieldInfo extends FieldInfo<Double> {

        final double factor;

        final DoubleConsumer nativeSetter;

        public ValueFieldInfo(String name, double factor, Supplier<Double> getter, DoubleConsumer setter) {
            // The base setter stays null, so every write goes through nativeSetter.
            super(name, getter, null);
            this.factor = factor;
            this.nativeSetter = setter;
        }

        @Override
        public Double get() {
            return super.get() * factor;
        }

        @Override
        public void set(Double value) {
            if (nativeSetter != null) {
                nativeSetter.accept(value / factor);
            }
        }

        @Override
        public void setByString(String v) {
            if (nativeSetter != null) {
                nativeSetter.accept(Double.parseDouble(v) / factor);
            }
        }
    }

    /**
     * Holds an int value together with an array given at construction.
     */
    public static class ArrayFieldInfo<T> extends FieldInfo<Integer> {

        final T[] array;

        public ArrayFieldInfo(String name, T[] array, Supplier<Integer> getter, Consumer<Integer> setter) {
            super(name, getter, setter);

            this.array = array;
        }

        @Override
        public Integer get() {
            return super.get();
        }

        /**
         * Text that is not a number throws NumberFormatException before anything is written.
         */
        @Override
        public void setByString(String v) {
            set(Integer.parseInt(v));
        }

    }

    /**
     * Read-only text paired with an ActionListener; with a null setter, set does nothing.
     */
    public static class ActionFieldInfo extends FieldInfo<String> {

        final ActionListener action;

        public ActionFieldInfo(String name, Supplier<String> text, ActionListener action) {
            super(name, text, null);
            this.action = action;
        }

    }

    /**
     * Presents a boolean as one of three fixed label pairs chosen by option, or, with
     * CUSTOMS_OPTIONS, as text from an overriding get(boolean).
     */
    public static class BooleanFieldInfo extends FieldInfo<String> {

        public static final int YES_NO_OPTIONS = 0;
        public static final int ON_OFF_OPTIONS = 1;
        public static final int TRUE_FALSE_OPTIONS = 2;
        public static final int CUSTOMS_OPTIONS = 3;

        final Supplier<Boolean> nativeGetter;

        final Consumer<Boolean> nativeSetter;

        final int option;

        public BooleanFieldInfo(String name, Supplier<Boolean> getter, Consumer<Boolean> setter, int option) {
            // Both base lambdas are null, and get and set are overridden to use the native pair
            // instead.
            super(name, null, null);

            this.nativeGetter = getter;

            this.nativeSetter = setter;

            this.option = option;

            // option must be one of YES_NO_OPTIONS to CUSTOMS_OPTIONS.
            if (option < YES_NO_OPTIONS || option > CUSTOMS_OPTIONS) {
                throw new IllegalArgumentException("not accept option : " + option);
            }

        }

        @Override
        public String get() {

            boolean test = nativeGetter.get();
            String t, f;
            switch (option) {
                case YES_NO_OPTIONS:
                    t = "Yes";
                    f = "No";
                    break;
                case ON_OFF_OPTIONS:
                    t = "On";
                    f = "Off";
                    break;
                case TRUE_FALSE_OPTIONS:
                    t = "True";
                    f = "False";
                    break;
                case CUSTOMS_OPTIONS:
                    return get(test);
                default:
                    throw new IllegalStateException();
            }

            return test ? t : f;
        }

        /**
         * A subclass using CUSTOMS_OPTIONS must override this, or get throws.
         */
        public String get(boolean test) {
            throw new UnsupportedOperationException("should be override");
        }

        /**
         * Accepts only the exact, case-sensitive labels of the chosen pair, and any other string
         * throws IllegalStateException. CUSTOMS_OPTIONS throws unless this method is overridden.
         */
        @Override
        public void set(String v) {
            String t, f;
            switch (option) {
                case YES_NO_OPTIONS:
                    t = "Yes";
                    f = "No";
                    break;
                case ON_OFF_OPTIONS:
                    t = "On";
                    f = "Off";
                    break;
                case TRUE_FALSE_OPTIONS:
                    t = "True";
                    f = "False";
                    break;
                case CUSTOMS_OPTIONS:
                    throw new UnsupportedOperationException("should be override");
                default:
                    throw new IllegalStateException();
            }

            if (t.equals(v)) {
                nativeSetter.accept(false);
            } else if (f.equals(v)) {
                nativeSetter.accept(true);
            } else {
                throw new IllegalStateException("unknown state : " + v);
            }
        }
    }

    /**
     * A Description annotation takes priority. Otherwise each uppercase letter becomes a space
     * followed by its lowercase form, so fadeAlpha reads as "fade alpha".
     */
    private static String getFieldName(Field field) {
        HanituInfo.Description d = field.getAnnotation(HanituInfo.Description.class);
        if (d == null) {
            String name = field.getName();
            StringBuilder tmp = new StringBuilder();
            int length = name.length();
            for (int i = 0; i < length; i++) {
                char c = name.charAt(i);
                if (Character.isUpperCase(c)) {
                    tmp.append(' ').append(Character.toLowerCase(c));
                } else {
                    tmp.append(c);
                }
            }
            return tmp.toString();
        }

        return d.value();
    }

    public static <T> FieldInfo<T> byField(Object target, String fieldName, T nullValue)
            throws NoSuchFieldException, IllegalAccessException {
        return byField(target, fieldName, nullValue, null);
    }

    /**
     * nullValue must not be null; its runtime class fixes the accepted field type, and it is
     * returned whenever the field holds null.
     */
    public static <T> FieldInfo<T> byField(Object target, String fieldName, T nullValue, Consumer<T> additionAction)
            throws NoSuchFieldException, IllegalAccessException {

        Class<?> cls = target.getClass();

        Field field = cls.getField(fieldName);
        Class<?> fieldType = field.getType();

        Class<?> nullType = Objects.requireNonNull(nullValue).getClass();

        if (!Modifier.isPublic(field.getModifiers())) {
            throw new IllegalAccessException("field " + fieldName + " doesn't public");
        }

        // A primitive field is accepted only as int with an Integer nullValue or as long with a
        // Long one. double and float fields must go through byValueField, and other primitives are
        // rejected.
        if (fieldType.isPrimitive()) {
            if ((fieldType == int.class && nullType == Integer.class)
                    || (fieldType == long.class && nullType == Long.class)) {
                // matching primitive and wrapper type, accepted
            } else if (fieldType == double.class || fieldType == float.class) {
                throw new IllegalArgumentException("use byValueField instead : " + fieldName + " in " + cls.getName());
            } else {
                throw new IllegalArgumentException("field '" + fieldName + "' cannot cast to type " + fieldType.getName());
            }
        } else if (!nullType.isAssignableFrom(fieldType)) {
            throw new IllegalArgumentException("field '" + fieldName + "' cannot cast to type " + nullType.getName());
        }

        // Field.get boxes primitives, so the cast to T holds for the accepted pairings.
        Supplier<T> g = () -> {
            try {
                @SuppressWarnings("unchecked")
                T ret = (T) field.get(target);
                return ret == null ? nullValue : ret;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };

        // additionAction runs only after the field write succeeds.
        Consumer<T> c = v -> {
            try {
                field.set(target, v);

                if (additionAction != null) {
                    additionAction.accept(v);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };

        FieldInfo<T> ret = new FieldInfo<>(getFieldName(field), g, c);

        trySetUnit(field, ret);
        trySetTip(field, ret);

        return ret;
    }

    public static ValueFieldInfo byValueField(Object target, String fieldName, double factor)
            throws NoSuchFieldException, IllegalAccessException {

        return byValueField(target, fieldName, factor, null);
    }

    public static ValueFieldInfo byValueField(Object target, String fieldName, double factor, DoubleConsumer additionAction)
            throws NoSuchFieldException, IllegalAccessException {

        Class<?> cls = target.getClass();

        Field field = cls.getField(fieldName);
        Class<?> type = field.getType();

        if (!Modifier.isPublic(field.getModifiers())) {
            throw new IllegalAccessException("field " + fieldName + " doesn't public");
        }
        // Accepts double, int or any Number subclass; the getter reads every accepted type through
        // Number.doubleValue.
        if (!(type == double.class || type == int.class || Number.class.isAssignableFrom(type))) {
            throw new IllegalArgumentException("field " + fieldName + " doesn't numeric type");
        }

        Supplier<Double> g = () -> {
            try {
                return ((Number) field.get(target)).doubleValue();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };

        DoubleConsumer c = v -> {
            try {
                // int and Integer fields store the rounded value, so 2.6 is stored as 3, while
                // additionAction still receives the unrounded 2.6.
                field.set(target, type == int.class || type == Integer.class ? (Object) (int) Math.round(v) : v);

                if (additionAction != null) {
                    additionAction.accept(v);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };

        // The getter and setter here work on raw stored values, and ValueFieldInfo applies factor
        // around them.
        ValueFieldInfo ret = new ValueFieldInfo(getFieldName(field), factor, g, c);

        trySetUnit(field, ret);

        trySetTip(field, ret);

        return ret;
    }

    public static <T> ArrayFieldInfo<T> byArrayField(Object target, String fieldName, T[] array)
            throws NoSuchFieldException, IllegalAccessException {

        return byArrayField(target, fieldName, array, null);
    }

    public static <T> ArrayFieldInfo<T> byArrayField(Object target, String fieldName, T[] array, IntConsumer additionAction)
            throws NoSuchFieldException, IllegalAccessException {

        Class<?> cls = target.getClass();

        Field field = cls.getField(fieldName);
        Class<?> type = field.getType();

        if (!Modifier.isPublic(field.getModifiers())) {
            throw new IllegalAccessException("field " + fieldName + " doesn't public");
        }
        // Only int or Integer fields are accepted.
        if (!(type == int.class || Integer.class.isAssignableFrom(type))) {
            throw new IllegalArgumentException("field " + fieldName + " doesn't int type");
        }

        Supplier<Integer> g = () -> {
            try {
                return (Integer) field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };

        Consumer<Integer> c = v -> {
            try {
                field.set(target, v);

                if (additionAction != null) {
                    additionAction.accept(v);
                }

            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };


        ArrayFieldInfo<T> ret = new ArrayFieldInfo<>(getFieldName(field), array, g, c);

        trySetTip(field, ret);

        return ret;

    }

    public static BooleanFieldInfo byBooleanField(Object target, String fieldName, int options)
            throws NoSuchFieldException, IllegalAccessException {

        return byBooleanField(target, fieldName, options, null);
    }

    public static BooleanFieldInfo byBooleanField(Object target, String fieldName, int options, Consumer<Boolean> additionAction)
            throws NoSuchFieldException, IllegalAccessException {

        Class<?> cls = target.getClass();

        Field field = cls.getField(fieldName);
        Class<?> type = field.getType();

        if (!Modifier.isPublic(field.getModifiers())) {
            throw new IllegalAccessException("field " + fieldName + " doesn't public");
        }
        // Only boolean or Boolean fields are accepted. The option is checked by the
        // BooleanFieldInfo constructor, which throws for values outside 0 to 3.
        if (!(type == boolean.class || Boolean.class.isAssignableFrom(type))) {
            throw new IllegalArgumentException("field " + fieldName + " doesn't boolean type");
        }

        Supplier<Boolean> g = () -> {
            try {
                return (Boolean) field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };

        Consumer<Boolean> c = v -> {
            try {
                field.set(target, v);

                if (additionAction != null) {
                    additionAction.accept(v);
                }

            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };

        BooleanFieldInfo ret = new BooleanFieldInfo(getFieldName(field), g, c, options);

        trySetTip(field, ret);

        return ret;
    }

    private static void trySetUnit(Field field, FieldInfo ret) {
        HanituInfo.Description a = field.getAnnotation(HanituInfo.Description.class);
        // A unit annotation with no text leaves the unit unset.
        if (a != null && !a.unit().isEmpty()) {
            ret.setUnit(a.unit());
        }
    }

    private static void trySetTip(Field field, FieldInfo ret) {
        HanituInfo.Tip t = field.getAnnotation(HanituInfo.Tip.class);
        if (t != null) {
            ret.setTip(t.value());
        }
    }

}
