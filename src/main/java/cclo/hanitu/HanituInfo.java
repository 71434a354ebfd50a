/*
 * Holds tool-wide constants (names, default file names, version, contact and license data) and
 * declares the runtime-retained annotations that mark fields and methods as command-line options
 * and positional arguments and attach tips and descriptions to them. The version is read once, at
 * class initialization, from the first line of the META-INF/version resource, with a built-in
 * default as fallback. version() prefixes it with the tool set name. Option and Argument are
 * repeatable through their Extend containers, which apply to methods only.
 */
package cclo.hanitu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hanitu general property
 */
public class HanituInfo {
    public static final String HANITU_TOOL_SET_NAME = "Hanitu Tool Set";
    public static final String HANITU_JAR_NAME = "HanituToolSet.jar";
    public static final String WORLD_CONFIG_DEFAULT_FILENAME = "world_config.txt";
    public static final String LOCATION_DEFAULT_FILENAME = "Locations.txt";
    public static final String SPIKE_DEFAULT_FILENAME = "Spikes.txt";

    private static final String DEFAULT_VERSION = "v2.0-beta";
    public static final String VERSION;

    static {
        String tmp;
        try (InputStream stream = ClassLoader.getSystemResourceAsStream("META-INF/version");
             BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            tmp = br.readLine();
        } catch (IOException | NullPointerException ignore) {
            tmp = DEFAULT_VERSION;
        }
        VERSION = tmp;
    }

    public static String version() {
        return HANITU_TOOL_SET_NAME + " " + HanituInfo.VERSION;
    }

    public static final String[][] WEB_SITE = {
            {"lab", "http://lab.example/index.html"},
            {"code", ""}
    };
    /**
     * Each row is a name followed by its contact address.
     */
    public static final String[][] AUTHORS = {
            {"Author One", "author.one@lab.example"},
            {"Author Two", "author.two@lab.example"},
            {"Author Three", "author.three@lab.example"}
    };
    public static final String LICENSE = "GPLv3";
    public static final String DEVELOPER_DESCRIPTION = "This application is developed by Example Lab, Example University.";

    /**
     * Repeats of this annotation on one element are stored in ExtendOptions, whose target is
     * methods only, so repeated options compile on methods but not on fields.
     */
    @Target({ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @Repeatable(ExtendOptions.class)
    public @interface Option {
        // The NUL character and the empty string act as "not given" markers for the defaults
        // below, since annotation members cannot default to null.
        char EMPTY_SHORT = (char) 0;
        String EMPTY = "";

        String value() default EMPTY;

        char shortName() default EMPTY_SHORT;

        String arg() default EMPTY;

        int group() default -1;

        String description() default EMPTY;
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public @interface ExtendOptions {
        Option[] value();
    }

    @Target({ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @Repeatable(ExtendArguments.class)
    public @interface Argument {
        // Position among the positional arguments, paired with the name given in value.
        int index();

        String value();
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public @interface ExtendArguments {
        Argument[] value();
    }

    @Target({ElementType.FIELD, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public @interface Tip {
        String value();
    }

    @Target({ElementType.FIELD, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public @interface Description {
        String value();

        String unit() default "";
    }
}
