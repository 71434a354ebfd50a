package cclo.hanitu;

import cclo.hanitu.tool.util.StringExpression;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The environment of Hanitu lib.
 */
public class HanituEnv {

    public static final String PROPERTY_HOME ="cclo.hanitu.home";

    /**
     * A home folder of this application.
     */
    public static final String HOME = System.getProperty(PROPERTY_HOME);

    public static final String PROPERTY_OUTPUT ="cclo.hanitu.output";

    public static final String PROPERTY_DEBUG_HEADER ="cclo.hanitu.debug.head";

    public static final String PROPERTY_VERBOSE_HEADER ="cclo.hanitu.verbose.head";

    public static final String DEFAULT_DEBUG_HEADER = "";

    public static final String DEFAULT_VERBOSE_HEADER = "";

    private static final String OUTPUT = System.getProperty(PROPERTY_OUTPUT);

    private static String DEBUG_HEADER = System.getProperty(PROPERTY_DEBUG_HEADER,DEFAULT_DEBUG_HEADER);

    private static String VERBOSE_HEADER = System.getProperty(PROPERTY_VERBOSE_HEADER,DEFAULT_VERBOSE_HEADER);

    public static final String PROPERTY_TRACE_HEADER ="cclo.hanitu.trace.head";

    public static final String PROPERTY_TRACE_ALL ="cclo.hanitu.trace.all";

    public static final String PROPERTY_TRACE_IGNORE ="cclo.hanitu.trace.ignore";

    public static final String DEFAULT_TRACE_HEADER = "";

    public static final String DEFAULT_TRACE_IGNORE = "java,javax,sun";

    private static String TRACE_HEADER = System.getProperty(PROPERTY_TRACE_HEADER,DEFAULT_TRACE_HEADER);

    private static final boolean TRACE_ALL = Boolean.getBoolean(PROPERTY_TRACE_ALL);

    private static final Map<String, String> TRACE_IGNORE_SET = new HashMap<>();

    private static PrintStream OUTPUT_STREAM;

    public static boolean DEBUG = false;

    public static boolean VERBOSE = false;

    private final static Pattern PATTERN_Q = Pattern.compile("");

    static {
        for(String group :  System.getProperty(PROPERTY_TRACE_IGNORE, DEFAULT_TRACE_IGNORE).split(";")) {
            if(!group.isEmpty()) {
                List<String> names = Arrays.asList(group.split(","));
                names.forEach(name -> TRACE_IGNORE_SET.put(name,names.get(0)));
            }
        }
        if(OUTPUT!=null) {
            if(OUTPUT.equals("-2")) {
                OUTPUT_STREAM = System.err;
            }
            else if(OUTPUT.equals("-")) {
                OUTPUT_STREAM = System.out;
            }
            else {
                PrintStream stream;
                try {
                    stream = new PrintStream(OUTPUT);
                } catch (FileNotFoundException e) {
                    System.err.println(e.getMessage());
                    System.err.println("redirect to standard error stream");
                    stream = System.err;
                }
                OUTPUT_STREAM = stream;
            }
        }
        else {
            OUTPUT_STREAM = System.err;
        }
    }

    public static String formatHead(String format) {
        if(format==null || format.isEmpty()) {
            return "";
        }
        if(!format.contains("%")) {
            return format;
        }
        Thread currentThread = Thread.currentThread();
        Function<Character,String> stackOperator = formatStackTraceOperator(currentThread.getStackTrace()[3]);
        StringExpression expr = new StringExpression();
        expr.setUnitFlag(op->{
            switch (op) {
                case 't': {
                    String name = currentThread.getName();
                    if(name.contains("AWT-EventQueue")) {
                        return "event";
                    }
                    return name;
                }
                case 'T': {
                    return currentThread.getName();
                }
                case '%': {
                    return "%";
                }
                default:
                    return stackOperator.apply(op);
            }
        });
        return expr.format(format);
    }

    /**
     * @param st the stack trace element
     * format the stack element to custom format
     * support following parameters:
     * <ul>
     *   <li>C class name</li>
     *   <li>c text color + class name</li>
     *   <li>m text color + simple method name</li>
     *   <li>M method name</li>
     *   <li>f script file name</li>
     *   <li>l line number</li>
     * </ul>
     * @return return the format string
     */
    public static String formatStackTraceHead(StackTraceElement st) {
        return formatStackTraceHead(TRACE_HEADER,st);
    }

    /**
     * @param format the format string
     * @param st the stack trace element
     * format the stack element to custom format
     * support following parameters:
     * <ul>
     *   <li>C class name</li>
     *   <li>c text color + class name</li>
     *   <li>m text color + simple method name</li>
     *   <li>M method name</li>
     *   <li>f script file name</li>
     *   <li>l line number</li>
     * </ul>
     * @return return the format string
     */
    public static String formatStackTraceHead(String format,StackTraceElement st) {
        StringExpression expr = new StringExpression();
        expr.setUnitFlag(formatStackTraceOperator(st));
        return expr.format(format);
    }

    static Function<Character,String> formatStackTraceOperator(StackTraceElement st) {
        return op->{
            switch (op) {
                case 'c' : {
                    String c = st.getClassName().replaceAll("","");
                    int i = c.indexOf("$");
                    if(i<0) {
                        return c;
                    }
                    return c.substring(0,i).replaceAll("","") + "$" + c.substring(i+1);
                }
                case 'q' : {
                    String c = st.getClassName();
                    Matcher m = PATTERN_Q.matcher(c);
                    if(m.find()) {
                        StringBuilder sb = new StringBuilder();
                        int offset = 0;
                        do {
                            sb.append(m.group(1)).append(".");
                            offset = m.end();
                        } while(m.find(offset));
                        sb.append(c.substring(offset));
                        return sb.toString();
                    }
                    return c;
                }
                case 'Q' : {
                    return st.getClassName();
                }
                case 'm' : {
                    String m = st.getMethodName();
                    if(m.startsWith("lambda")) {
                        return "lambda:" + st.getLineNumber();
                    }
                    if(m.length()<10) {
                        return m;
                    }
                    StringBuilder sb = new StringBuilder();
                    int len = m.length();
                    for(int i=0;i<len;i++) {
                        char c = m.charAt(i);
                        if(Character.isUpperCase(c) ||c=='_') {
                            if(sb.length()==0) {
                                sb.append(m.substring(0,i));
                            }
                            if(c=='_') {
                                if(i+1<len) {
                                    sb.append(m.charAt(++i));
                                }
                            }
                            else {
                                sb.append(c);
                            }
                        }
                    }
                    if(sb.length()==0) {
                        return m;
                    }
                    return sb.toString();
                }
                case 'C' : {
                    return st.getClassName().replaceAll("","");
                }
                case 'M' : {
                    return st.getMethodName();
                }
                case 'f' : {
                    String f = st.getFileName();
                    return f==null ? "???" : f;
                }
                case 'l' : {
                    return Integer.toString(st.getLineNumber());
                }
                case '%' : {
                    return "%";
                }
                default:
                    return null;
            }
        };
    }

    /**
     * @param message the message
     * @param color the color that previous format does not have
     * append the color to key in message
     * <p>e.g. trace : a.b.c.b.MyClass(MyClass.java:18)
     * >>
     * <p><font color=red>trace</font> : a.b.c.b.MyClass(MyClass.java:18)
     * @return return the message
     */
    public static String colorMessage(String message,String color) {
        int i = -1;
        if(message.contains("")) {
            return message;
        }
        if((i = message.indexOf(":"))>=0 || (i = message.indexOf("="))>=0) {

        }
        if(i>=0) {
            String title = message.substring(0,i).trim();
            String value = message.substring(i+1).trim();
            return "" + color + "" + title + "" + message.charAt(i) + " " + value;
        }
        return "" + color + "" + message + "";
    }

    /**
     * @param message the message
     * @param color1 if message contains key ":" or "="
     * @param color2 if message contains key ":" or "=" not found
     * append the color to key in message
     * <p>e.g. trace : a.b.c.b.MyClass(MyClass.java:18)
     * >>
     * <p><font color=red>trace</font> : a.b.c.b.MyClass(MyClass.java:18)
     * @return return the message
     */
    public static String colorMessage(String message,String color1,String color2) {
        int i = -1;
        if(message.contains("")) {
            return message;
        }
        if((i = message.indexOf(":"))>=0 || (i = message.indexOf("="))>=0) {

        }
        if(i>=0) {
            String title = message.substring(0,i).trim();
            String value = message.substring(i+1).trim();
            return "" + color1 + "" + title + "" + message.charAt(i) + " " + value;
        }
        return "" + color2 + "" + message + "";
    }

    /**
     * @param line the line string
     * @return return the escaped string
     * escape the color tag in the string.
     */
    public static String escapeColor(String line) {
        return line.replaceAll("","");
    }

    /**
     * @param message the messages
     * print the messages to the output stream
     */
    public static void verbose(String message) {
        if(VERBOSE || DEBUG) {
            String head = formatHead(DEBUG ? DEBUG_HEADER : VERBOSE_HEADER);
            synchronized (OUTPUT_STREAM) {
                for (String line : message.split("\n")) {
                    OUTPUT_STREAM.print(head);
                    OUTPUT_STREAM.println(colorMessage(line,"1;31","1;33"));
                }
            }
        }
    }

    /**
     * @param action the consumer of the output stream
     * run this consumer if verbose is enable,and print the messages to the output stream
     */
    public static void verbose(Consumer<PrintStream> action) {
        if(VERBOSE || DEBUG) {
            String head = formatHead(DEBUG ? DEBUG_HEADER : VERBOSE_HEADER);
            synchronized (OUTPUT_STREAM) {
                OUTPUT_STREAM.print(head);
                action.accept(OUTPUT_STREAM);
            }
        }
    }

    /**
     * @param object the object supplier
     * get the object from the supplier and print the messages to the output stream
     */
    public static void verbose(Supplier<?> object) {
        if(VERBOSE || DEBUG) {
            String head = formatHead(DEBUG ? DEBUG_HEADER : VERBOSE_HEADER);
            synchronized (OUTPUT_STREAM) {
                for (String line : Objects.toString(object.get()).split("\n")) {
                    OUTPUT_STREAM.print(head);
                    OUTPUT_STREAM.println(colorMessage(line, "1;31", "1;33"));
                }
            }
        }
    }

    /**
     * @param th the throwable
     * print exception class name,exception message and the stack trace to the output stream
     */
    public static void verbose(Throwable th) {
        if(VERBOSE || DEBUG) {
            String head = formatHead(DEBUG ? DEBUG_HEADER : VERBOSE_HEADER);
            synchronized (OUTPUT_STREAM) {
                OUTPUT_STREAM.print(head);
                OUTPUT_STREAM.println(colorMessage("class :" + th.getClass().getName(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("title : " + th.getMessage(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("trace : ","1;33"));
                trace(OUTPUT_STREAM,th);
            }
        }
    }

    /**
     * @param message the title of this exception
     * @param th the throwable
     * print exception message, class name,exception message and the stack trace to the output stream
     */
    public static void verbose(String message,Throwable th) {
        if(VERBOSE || DEBUG) {
            String head = formatHead(DEBUG ? DEBUG_HEADER : VERBOSE_HEADER);
            synchronized (OUTPUT_STREAM) {
                OUTPUT_STREAM.print(head);
                OUTPUT_STREAM.println(colorMessage("class :" + th.getClass().getName(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("title : " + message, "1;33"));
                OUTPUT_STREAM.println(colorMessage("message : " + th.getMessage(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("trace : ","1;33"));
                trace(OUTPUT_STREAM,th);
            }
        }
    }

    /**
     * @param message the messages
     * print the messages only if debug is enable,the messages will append to the output stream
     */
    public static void debug(String message) {
        if(DEBUG) {
            String head = formatHead(DEBUG_HEADER);
            synchronized (OUTPUT_STREAM) {
                for (String line : message.split("\n")) {
                    OUTPUT_STREAM.print(head);
                    OUTPUT_STREAM.println(colorMessage(line,"1;31","1;33"));
                }
            }
        }
    }

    /**
     * @param action the consumer of the output stream
     * run this consumer only if debug is enable,and print the messages to the output stream
     */
    public static void debug(Consumer<PrintStream> action) {
        if(DEBUG) {
            String head = formatHead(DEBUG_HEADER);
            synchronized (OUTPUT_STREAM) {
                OUTPUT_STREAM.print(head);
                action.accept(OUTPUT_STREAM);
            }
        }
    }

    /**
     * @param object the object supplier
     * get the object from the supplier if debug is enable, and print the messages to the output stream
     */
    public static void debug(Supplier<?> object) {
        if(DEBUG) {
            String head = formatHead(DEBUG_HEADER);
            synchronized (OUTPUT_STREAM) {
                for (String line : Objects.toString(object.get()).split("\n")) {
                    OUTPUT_STREAM.print(head);
                    OUTPUT_STREAM.println(colorMessage(line, "1;31", "1;33"));
                }
            }
        }
    }

    /**
     * @param th the throwable
     * print exception class name,exception message and the stack trace to the output stream
     */
    public static void debug(Throwable th) {
        if(DEBUG) {
            String head = formatHead(DEBUG_HEADER);
            synchronized (OUTPUT_STREAM) {
                OUTPUT_STREAM.print(head);
                OUTPUT_STREAM.println(colorMessage("class :" + th.getClass().getName(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("title : " + th.getMessage(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("trace : ","1;33"));
                trace(OUTPUT_STREAM,th);
            }
        }
    }

    /**
     * @param message the title of this exception
     * @param th the throwable
     * print exception message, class name,exception message and the stack trace to the output stream
     */
    public static void debug(String message,Throwable th) {
        if(DEBUG) {
            String head = formatHead(DEBUG_HEADER);
            synchronized (OUTPUT_STREAM) {
                OUTPUT_STREAM.print(head);
                OUTPUT_STREAM.println(colorMessage("class :" + th.getClass().getName(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("title : " + message, "1;33"));
                OUTPUT_STREAM.println(colorMessage("message : " + th.getMessage(), "1;33"));
                OUTPUT_STREAM.println(colorMessage("trace : ","1;33"));
                trace(OUTPUT_STREAM,th);
            }
        }
    }

    /**
     * @param ps the output stream
     * @param st the stack trace
     * print the stack trace to the output stream
     */
    public static void trace(PrintStream ps,StackTraceElement[] st) {
        trace(ps,st,0,st.length,0);
    }

    /**
     * @param ps the output stream
     * @param st the stack trace
     * @param start the start point of the stack trace
     * print the stack trace to the output stream
     */
    public static void trace(PrintStream ps,StackTraceElement[] st,int start) {
        trace(ps,st,start,st.length,0);
    }

    /**
     * print the stack trace to the output stream
     * @param ps the output stream
     * @param st the stack trace
     * @param start the start point of the stack trace
     * @param end the end point of the stack trace to print
     * @param level the indentation level of the printed stack elements
     */
    public static void trace(PrintStream ps,StackTraceElement[] st,int start,int end,int level) {
        synchronized (ps) {
            String preIgnorePkg = null;
            for(int i=start;i<end;i++) {
                StackTraceElement element = st[i];
                String pkg = element.getClassName().replaceAll("\\..+","");
                if(!TRACE_ALL && TRACE_IGNORE_SET.containsKey(pkg)) {
                    pkg = TRACE_IGNORE_SET.get(pkg);
                    if(preIgnorePkg!=null && preIgnorePkg.equals(pkg)) {
                        continue;
                    }
                    for(int j=0;j<=level;j++) {
                        ps.print("  ");
                    }
                    ps.println("" + pkg + "");
                    preIgnorePkg = pkg;
                }
                else {
                    for(int j=0;j<=level;j++) {
                        ps.print("  ");
                    }
                    ps.println(formatStackTraceHead(TRACE_HEADER,element));
                    preIgnorePkg = null;
                }
            }
        }
    }

    /**
     * @param ps the output stream
     * @param th the throwable
     * print the stack trace of the throwable to the output stream,
     * include the causes and the suppressed exceptions of the throwable if exist.
     */
    public static void trace(PrintStream ps,Throwable th) {
        synchronized (ps) {
            trace(ps,th.getStackTrace());
            for (Throwable cause = th.getCause(); cause != null; cause = cause.getCause()) {
                ps.println("\u001b[1;33mcause\u001b[1;31m " + cause.getClass().getName() + "" + cause.getMessage());
                trace(ps, cause.getStackTrace());
            }
            for (Throwable e : th.getSuppressed()) {
                ps.println("  \u001b[1;33msuppressed\u001b[1;31m " + e.getClass().getName() + "" + e.getMessage());
                StackTraceElement[] st = e.getStackTrace();
                trace(ps, st, 0, st.length, 1);
            }
        }
    }

}
