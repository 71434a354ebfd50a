/*
 * Launches a HanituRun subclass from the command line. main picks the class either by a lowercase
 * simple-name shortcut or by its fully qualified name, strips the global flags, then calls boot,
 * which parses the remaining tokens into the run object and calls start. The parsing tables are
 * built once per class by reflection over public fields annotated Option or Argument and over the
 * annotations on extendOption and extendArgument, then cached. Each run gets its own instance that
 * shares those tables but holds its own target, token list, iterator and position counter. Help
 * and version requests unwind as exceptions that main catches.
 */
package cclo.hanitu;

import cclo.hanitu.HanituInfo.Argument;
import cclo.hanitu.HanituInfo.Description;
import cclo.hanitu.HanituInfo.Option;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * 起動定義を支援する。
 */
public class HanituBoot {
    
    /**
     * Thrown by parseGlobalArguments on -h or --help and caught in main, which then prints the
     * help for the run object that was already created.
     */
    public static class HanituHelpInterruption extends RuntimeException{}
    
    /**
     * Thrown on --version; main catches it, prints the version and returns without calling boot.
     */
    public static class HanituVersionInterruption extends RuntimeException{}
    
    /**
     * Keys are lowercased simple class names, such as "circuit" for HanituRun.Circuit; two classes
     * with the same simple name would leave only the later one.
     */
    static final Map<String, Class> SHORTCUT = new HashMap<>();
    
    private static void addShortCut(Class<? extends HanituRun> o) {
        SHORTCUT.put(o.getSimpleName().toLowerCase(), o);
    }
    
    static {
        addShortCut(HanituRun.Circuit.class);
        addShortCut(HanituRun.World.class);
        addShortCut(HanituRun.Plot.class);
        addShortCut(Run.class);
        addShortCut(HanituRun.Filter.class);
        addShortCut(HanituRun.Firingrate.class);
        addShortCut(HanituRun.Concentration.class);
    }
    
    /**
     * This static block comes after the one that fills SHORTCUT, and Java runs static initializers
     * in textual order, so the class list printed by align is complete.
     */
    private static final String HELP_DOC;
    static {
        StringBuilder sb = new StringBuilder();
        sb.append("Usage").append("\n");
        sb.append("  java -jar ")
                .append(HanituInfo.HANITU_JAR_NAME)
                .append(" [class] [arguments]")
                .append("\n");
        sb.append("\n");
        sb.append("Class list:\n");
        HanituHelp.align(sb, SHORTCUT);
        HELP_DOC = sb.toString();
    }
    
    // コマンドラインからの直接実行のエントリポイント
    public static void main(String[] args) {
        // With no arguments at all, main prints usage to standard error and exits with status 0.
        if (args.length == 0) {
            System.err.println(HELP_DOC);
            System.exit(0);
        } else {
            HanituRun run = null;
            try {
                Class cls;
                // The lookup is an exact match, so "Circuit" misses the shortcut and is then tried
                // as a fully qualified class name.
                if (SHORTCUT.containsKey(args[0])) {
                    cls = SHORTCUT.get(args[0]);
                } else {
                    cls = Class.forName(args[0]);
                }
                // newInstance needs an accessible no-argument constructor; a class that is not a
                // HanituRun fails the cast, lands in the Throwable handler and exits with 1.
                run = (HanituRun) cls.newInstance();
                // Global flags are removed from every position, so a trailing "--debug" or "-h" is
                // honoured even after program options.
                List<String> ls = parseGlobalArguments(Arrays.copyOfRange(args, 1, args.length));
                HanituEnv.debug(() -> "args : " + ls.toString());
                boot(run, ls);
            } catch (HanituHelpInterruption e) {
                // run is already assigned here, because the interruptions are only thrown after
                // the class has been instantiated.
                System.out.println(new HanituHelp().buildHelpDoc(run));
            } catch (HanituVersionInterruption e) {
                System.out.println(HanituInfo.version());
            } catch (Throwable e) {
                // In debug mode the error is printed coloured with its stack trace; otherwise only
                // its toString is printed. Both paths exit with status 1.
                if (HanituEnv.DEBUG) {
                    HanituEnv.debug(ps -> {
                        ps.println(HanituEnv.colorMessage(e.toString(), "1;31", "1;33"));
                        HanituEnv.trace(ps, e);
                    });
                } else {
                    System.err.println(e);
                }
                System.exit(1);
            }
        }
    }
    
    /**
     * Writes help lines for the four flags that parseGlobalArguments consumes, each followed by a
     * newline.
     */
    public static void appendGlobalOption(HanituHelp help, StringBuilder builder) {
        help.appendOption(builder, 'h', "help", null, "show this document.");
        builder.append("\n");
        help.appendOption(builder, null, "version", null, "show application version and exit.");
        builder.append("\n");
        help.appendOption(builder, null, "verbose", null, "print log information on standard output.");
        builder.append("\n");
        help.appendOption(builder, null, "debug", null, "print debug information on standard output.");
        builder.append("\n");
    }
    
    /**
     * Example: ["--debug", "in.txt", "-n", "3"] sets DEBUG and returns ["in.txt", "-n", "3"].
     * Because these tokens never reach the program parser, a run class cannot declare its own -h,
     * --help, --version, --debug or --verbose.
     */
    private static List<String> parseGlobalArguments(String[] args) {
        ListIterator<String> it = Arrays.asList(args).listIterator();
        ArrayList<String> ret = new ArrayList(args.length);
        while (it.hasNext()) {
            String arg = it.next();
            switch (arg) {
                case "-h": 
                case "--help": throw new HanituHelpInterruption();
                case "--version": throw new HanituVersionInterruption();
                case "--debug": HanituEnv.DEBUG = true; break;
                case "--verbose": HanituEnv.VERBOSE = true; break;
                default: ret.add(arg);
            }
        }
        return ret;
    }

    /**
     * The first call for a class builds its reflection tables through the private constructor;
     * later calls return the cached template, whose target and args are null.
     */
    private static HanituBoot getInstance(Class<? extends HanituRun> cls) {
        return CACHE.computeIfAbsent(cls, c -> new HanituBoot(cls));
    }
    
    private static HanituBoot newInstance(HanituRun run, List<String> args) {
        return new HanituBoot(getInstance(run.getClass()), run, args);
    }
    
    /**
     * Parsing happens before start, so annotated fields are set by the time start runs; any parse
     * error propagates and start is not called.
     */
    public static void boot(HanituRun run, List<String> args) throws Throwable {
        newInstance(run, args).parseProgramArguments();
        run.start();
    }
    
    //-----------------------------------------------------------------
    
    private static final Map<Class<?>, HanituBoot> CACHE = new HashMap();
    
    /**
     * Keys are "-x" or "--name". The value is consulted for help text and to tell a flag (empty
     * arg()) from an option that takes a value.
     */
    private final Map<String, Option> optionData;
    private final List<Argument> argumentData;
    /**
     * Same keys as optionData, mapped to the handler that stores or forwards the option.
     */
    private final Map<String, BiPredicate<HanituBoot, String>> options;
    /**
     * Indexed by positional slot; null entries mark gaps between declared indices.
     */
    private final List<BiPredicate<HanituBoot, String>> arguments;
    /**
     * Handler for the catch-all argument declared with a negative index, used for every token past
     * the last positional slot; null if none is declared.
     */
    private final BiPredicate<HanituBoot, String> leftArgument;
    private final HanituRun target;

    private final List<String> args;
    /**
     * Per-run iterator over args; handlers and extendOption or extendArgument receive it so they
     * can consume following tokens.
     */
    private ListIterator<String> it;
    /**
     * Counts positional tokens accepted so far; it selects the slot and is passed to
     * extendArgument.
     */
    private int argumentIndex;
    
    /**
     * Shares the template's tables by reference and adds only the per-run target and token list.
     */
    private HanituBoot(HanituBoot boot, HanituRun target, List<String> args) {
        this.target = Objects.requireNonNull(target);
        this.optionData = boot.optionData;
        this.argumentData = boot.argumentData;
        this.options = boot.options;
        this.arguments = boot.arguments;
        this.leftArgument = boot.leftArgument;
        this.args = args;
    }
    
    /**
     * Fields are registered before methods, so a method annotation reusing a field's option name
     * or argument index is rejected as a duplicate. tmp maps slot to handler, with -1 for the
     * catch-all.
     */
    private HanituBoot(Class<? extends HanituRun> cls) {
        HanituEnv.debug(() -> "booting class : " + cls.getName());
        
        this.target = null;
        this.optionData = new HashMap();
        this.argumentData = new ArrayList();
        this.options = new HashMap();
        this.arguments = new ArrayList();
        this.args = null;
        
        Map<Integer, BiPredicate<HanituBoot, String>> tmp = new HashMap();
        
        processOptionField(this, cls);
        processArgumentField(this, cls, tmp);
        
        processOptionMethod(this, cls);
        processArgumentMethod(this, cls, tmp);
        
        // The catch-all is taken out so that only non-negative slots remain to be laid out below.
        if (tmp.containsKey(-1)) {
            this.leftArgument = tmp.remove(-1);
        } else {
            this.leftArgument = null;
        }
        
        // Example: slots {0, 2} yield [h0, null, h2]. The null at index 1 makes
        // parseProgramArguments pass the second positional token to target.extendArgument.
        tmp.keySet().stream()
                .sorted()
                .peek(i -> {
                    while (this.arguments.size() < i) {
                        this.arguments.add(null);
                    }
                })
                .map(tmp::get)
                .forEach(this.arguments::add);
        
        // At most one entry can be negative, since every negative index collapses to -1 and
        // duplicates are rejected. Moving the sorted head to the end therefore lists the catch-all
        // last.
        this.argumentData.sort(Comparator.comparingInt(Argument::index));
        if (!this.argumentData.isEmpty()
                && this.argumentData.get(0).index() < 0) {
            this.argumentData.add(this.argumentData.remove(0));
        }
        
        HanituEnv.debug(() -> "options : " + this.options.keySet());
        
    }
    
    /**
     * Uses getFields, so only public fields, including inherited ones, are scanned. Each option is
     * registered under its short key, its long key or both, and a key seen twice throws while the
     * template is built.
     */
    private static void processOptionField(
            HanituBoot self,
            Class<? extends HanituRun> cls) {
        for (Field f : cls.getFields()) {
            Option op = f.getAnnotation(Option.class);
            if (op != null) {
                // helpOption only replaces the help description with @Description when the option's
                // own description is empty. The setter registered for parsing is the same in both
                // cases.
                Option helpOption = op; 
                if ("".equals(op.description())) {
                    Description d = f.getAnnotation(Description.class);
                    if (d != null) {
                        helpOption = new Option() {
                            @Override public String value() { return op.value(); }
                            @Override public char shortName() { return op.shortName(); }
                            @Override public String arg() { return op.arg(); }
                            @Override public int group() { return op.group(); }
                            @Override public String description() { return d.value(); }
                            @Override public Class<? extends Annotation> annotationType() { return op.annotationType(); }
                        };
                    }
                }
                // A shortName of 0 means the option has no short form, and an empty value() means
                // it has no long form.
                if (op.shortName() != 0) {
                    String n = "-" + op.shortName();
                    if (self.optionData.containsKey(n)) {
                        throw new IllegalArgumentException("duplicate option name : " + op.shortName());
                    }
                    self.optionData.put(n, helpOption);
                    self.options.put(n, setter(f));
                } 
                if (!"".equals(op.value())) {
                    String n = "--" + op.value();
                    if (self.optionData.containsKey(n)) {
                        throw new IllegalArgumentException("duplicate option name : " + op.value());
                    }
                    self.optionData.put(n, helpOption);
                    self.options.put(n, setter(f));
                }
            }
        }
    }

    /**
     * Negative indices are normalised to -1. The error message finds the earlier argument with the
     * same normalised slot through Math.max(index, -1).
     */
    private static void processArgumentField(
            HanituBoot self,
            Class<? extends HanituRun> cls,
            Map<Integer, BiPredicate<HanituBoot, String>> tmp) {
        for (Field f : cls.getFields()) {
            Argument argument = f.getAnnotation(Argument.class);
            if (argument != null) {
                int i = argument.index() < 0 ? -1 : argument.index();
                if (tmp.containsKey(i)) {
                    throw new IllegalArgumentException("duplicate argument place : " + argument.value() + " <> " + self.argumentData.stream().filter(a -> Math.max(a.index(), -1) == i).findFirst().get().value());
                }
                self.argumentData.add(argument);
                tmp.put(i, setter(f));
            }
        }
    }
    
    /**
     * The Option annotations on extendOption are read with getAnnotationsByType, so repeated
     * annotations are all registered. Their handlers pass the key without dashes ("n" or "size")
     * plus the value to extendOption.
     */
    private static void processOptionMethod(
            HanituBoot self,
            Class<? extends HanituRun> cls) {
        Method method;
        try {
            method = cls.getMethod("extendOption", String.class, String.class, ListIterator.class);
            
            for (Option op : method.getAnnotationsByType(Option.class)) {
                if (op.shortName() != 0) {
                    String key = Character.toString(op.shortName());
                    String name = "-" + key;
                    if (self.optionData.containsKey(name)) {
                        throw new IllegalArgumentException("duplicate option name : " + op.shortName());
                    }
                    self.optionData.put(name, op);
                    self.options.put(name, (boot, v) -> boot.target.extendOption(key, v, boot.it));
                } 
                if (!"".equals(op.value())) {
                    String key = op.value();
                    String name = "--" + key;
                    if (self.optionData.containsKey(name)) {
                        throw new IllegalArgumentException("duplicate option name : " + op.value());
                    }
                    self.optionData.put(name, op);
                    self.options.put(name, (boot, v) -> boot.target.extendOption(key, v, boot.it));
                }
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("un-reachable : " + e.toString());
        }
        
    }
    
    /**
     * Every slot declared on extendArgument forwards to that same method, which tells the slots
     * apart by the argumentIndex it receives.
     */
    private static void processArgumentMethod(
            HanituBoot self,
            Class<? extends HanituRun> cls,
            Map<Integer, BiPredicate<HanituBoot, String>> tmp) {
        Method method;
        try {
            method = cls.getMethod("extendArgument", int.class, String.class, ListIterator.class);
            
            for (Argument argument : method.getAnnotationsByType(Argument.class)) {
                int i = argument.index() < 0 ? -1 : argument.index();
                if (tmp.containsKey(i)) {
                    throw new IllegalArgumentException("duplicate argument place : " + argument.value() + " <> " + self.argumentData.stream().filter(a -> Math.max(a.index(), -1) == i).findFirst().get().value());
                }
                self.argumentData.add(argument);
                tmp.put(i, (boot, v) -> boot.target.extendArgument(boot.argumentIndex, v, boot.it));
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("un-reachable : " + e.toString());
        }
        
    }
    
    /**
     * Builds a handler that writes the token into field f of the run target. A false return, on
     * IllegalAccessException, ends up as an "unknown option" or "unknown argument" error.
     * Unsupported field types throw while the template is built, not while parsing.
     */
    private static BiPredicate<HanituBoot, String> setter(Field f) {
        Class<?> type = f.getType();
        // Boolean fields ignore the value and are set to true, so they act as presence flags.
        if (type == Boolean.TYPE) {
            return (boot, v) -> {
                try {
                    HanituEnv.debug(() -> f.getName() + " : true");
                    f.set(boot.target, true);
                    return true;
                } catch (IllegalAccessException e) {
                    return false;
                }
            };
        } else if (type == String.class) {
            return (boot, v) -> {
                try {
                    HanituEnv.debug(() -> f.getName() + " : " + v);
                    f.set(boot.target, v);
                    return true;
                } catch (IllegalAccessException e) {
                    return false;
                }
            };
        } else if (type == Integer.TYPE) {
            return (boot, v) -> {
                try {
                    HanituEnv.debug(() -> f.getName() + " : " + v);
                    // A NumberFormatException propagates and is rewrapped by parseProgramArguments
                    // with the offending token in the message.
                    f.set(boot.target, Integer.parseInt(v));
                    return true;
                } catch (IllegalAccessException e) {
                    return false;
                }
            };
        } else if (type == Float.TYPE) {
            return (boot, v) -> {
                try {
                    HanituEnv.debug(() -> f.getName() + " : " + v);
                    f.set(boot.target, Float.parseFloat(v));
                    return true;
                } catch (IllegalAccessException e) {
                    return false;
                }
            };
        } else if (type == Double.TYPE) {
            return (boot, v) -> {
                try {
                    HanituEnv.debug(() -> f.getName() + " : " + v);
                    f.set(boot.target, Double.parseDouble(v));
                    return true;
                } catch (IllegalAccessException e) {
                    return false;
                }
            };
        } else if (List.class.isAssignableFrom(type)) {
            // List fields accumulate: each occurrence appends, and an ArrayList is created if the
            // field is still null. Example: "-i a -i b" gives [a, b].
            return (boot, v) -> {
                try {
                    HanituEnv.debug(() -> f.getName() + " : << " + v);
                    List list = (List) f.get(boot.target);
                    if (list == null) {
                        list = new ArrayList();
                        f.set(boot.target, list);
                    }
                    list.add(v);
                    return true;
                } catch (IllegalAccessException e) {
                    return false;
                }
            };
        } else {
            throw new IllegalArgumentException("unsupported field option type : " + type.getSimpleName());
        }
    }
    
    /**
     * Every token starting with "-" is handled as an option, so a positional value such as -1 is
     * routed to option handling rather than to an argument slot.
     */
    private void parseProgramArguments() {
        argumentIndex = 0;
        for (it = this.args.listIterator(); it.hasNext();) {
            String arg = it.next();
            if (arg.startsWith("-")) {
                try {
                    String key;
                    BiPredicate<HanituBoot, String> c;
                    if ((key = getOptionKey(arg)) != null
                            && (c = options.get(key)) != null) {
                        // For a flag the handler gets null and no token is consumed; otherwise
                        // getOptionValue takes the inline value or advances the shared iterator
                        // past the next token.
                        if ("".equals(optionData.get(key).arg())) {
                            if (c.test(this, null)) {
                                continue;
                            }
                        } else {
                            if (c.test(this, getOptionValue(arg, it))) {
                                continue;
                            }
                        }
                    } else {
                        // An unregistered key goes to extendOption with the raw token, dashes and
                        // any inline value included, and a null value, unlike registered method
                        // options, which receive the stripped key.
                        if (target.extendOption(arg, null, it)) {
                            continue;
                        }
                    }
                } catch (RuntimeException e) {
                    throw new RuntimeException("for option '" + arg + "' : " + e.getMessage(), e);
                }
                // This throw sits outside the try, so the unknown-option message is not prefixed
                // with "for option".
                throw new IllegalArgumentException("unknown option : " + arg);
            } else {
                BiPredicate<HanituBoot, String> c;
                // Example: slot 0 plus a catch-all, with tokens "a b c": a goes to slot 0, while b
                // and c go to the catch-all with argumentIndex 1 and 2. argumentIndex advances
                // only when a handler accepts the token.
                if (argumentIndex < arguments.size()) {
                    c = arguments.get(argumentIndex);
                } else {
                    c = leftArgument;
                }
                try {
                    if (c != null) {
                        if (c.test(this, arg)) {
                            argumentIndex++;
                            continue;
                        }
                    } else {
                        if (target.extendArgument(argumentIndex, arg, it)) {
                            argumentIndex++;
                            continue;
                        }
                    }
                } catch (RuntimeException e) {
                    throw new RuntimeException("for argument '" + arg + "' : " + e.getMessage(), e);
                }
                throw new IllegalArgumentException("unknown argument : " + arg);
            }
        }
    }
    
    /**
     * "--size=3" and "--size" both give "--size", "-n5" gives "-n", and "abc" and "-" give null.
     */
    static String getOptionKey(String arg) {
        if (arg.startsWith("--")) {
            if (arg.contains("=")) {
                return arg.substring(0, arg.indexOf("="));
            } else {
                return arg;
            }
        } else if (arg.startsWith("-") && arg.length() > 1) {
            // Only one letter forms the short key. In "-abc", "bc" becomes the value if -a takes
            // one; if -a is a flag, "bc" is dropped without an error.
            return arg.substring(0, 2);
        } else {
            return null;
        }
    }
    
    /**
     * "--size=3" gives "3" and "--size=" gives "". "-n5" gives "5". A bare "--size" or "-n"
     * consumes the next token from the shared iterator, so that token is not parsed again; running
     * out of tokens throws "lost arguments".
     */
    static String getOptionValue(String arg, ListIterator<String> it) {
        try {
            if (arg.startsWith("--")) {
                if (arg.contains("=")) {
                    return arg.substring(arg.indexOf("=") + 1);
                } else {
                    return it.next();
                }
            } else if (arg.startsWith("-")) {
                if (arg.length() > 2) {
                    return arg.substring(2);
                } else {
                    return it.next();
                }
            } else {
                throw new IllegalArgumentException("not a option : " + arg);
            }
        } catch (NoSuchElementException e) {
            throw new IllegalArgumentException("lost arguments : " + arg);
        }
    }

    /**
     * Returns the cached list itself, sorted by index with the catch-all last.
     */
    static public List<Argument> getArgumentInfo(Class<? extends HanituRun> r) {
        return getInstance(r).argumentData;
    }
    
    /**
     * Copies the values into a set, so an option registered under both a short and a long key
     * appears once; order is not kept.
     */
    static public Set<Option> getOptionInfo(Class<? extends HanituRun> r) {
        return new HashSet(getInstance(r).optionData.values());
    }
}
