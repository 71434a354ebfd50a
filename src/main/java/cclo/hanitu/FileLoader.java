package cclo.hanitu;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Line-driven loader. Each non-blank line is trimmed and handed to parseLine, which reads it
 * through getKey and the value getters and moves the state on. A "%meta.KEY VALUE" line comes to
 * parseLine as the line and key "%meta.", with KEY and VALUE as meta key and value; the header and
 * version metas are checked here first. At the end of input parseLine is called once more with a
 * null line.
 *
 * With failOnLoad set, the first error stops the load with an IOException naming the file and the
 * line. Without it, every error is reported on standard error and the parse goes on.
 *
 * @param <T> the loaded type
 */
public abstract class FileLoader<T> {

    public static final String META = "%meta.";

    /**
     * Carries an error out of the parse when failOnLoad is set.
     */
    private static class LoadError extends RuntimeException {
        LoadError(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a line that is parsed again meets another unexpected keyword, so a rescue never
     * loops.
     */
    private static class RescueFailure extends RuntimeException {
    }

    private final boolean failOnLoad;

    private BufferedReader reader;
    private String fileName;
    private int state;
    private String line;
    private int lineNumber;
    private String key;
    private String value;
    private String metaKey;
    private String metaValue;
    private int rescue;

    public FileLoader() {
        this(false);
    }

    public FileLoader(boolean failOnLoad) {
        this.failOnLoad = failOnLoad;
    }

    public boolean isFailOnLoad() {
        return failOnLoad;
    }

    public T load(Path path) throws IOException {
        fileName = path.toString();
        state = 0;
        lineNumber = 0;
        rescue = 0;
        try (BufferedReader r = Files.newBufferedReader(path)) {
            reader = r;
            startLoading();
            while (state >= 0 && nextLine()) {
                if (line.startsWith(META)) {
                    readMeta();
                }
                parse();
            }
            if (state >= 0) {
                // end of input
                setLine(null);
                parse();
            }
            return endLoading();
        } catch (LoadError e) {
            throw new IOException(e.getMessage());
        } finally {
            reader = null;
        }
    }

    protected abstract boolean isFileTypeSupport(String type);

    protected boolean isVersionSupport(String version) {
        return true;
    }

    protected abstract void startLoading();

    protected abstract T endLoading();

    protected abstract void parseLine();

    // ----------- parse state -------------

    protected int getCurrentState() {
        return state;
    }

    /**
     * 0 is the initial state, -1 ends the parse and -2 marks an unrecoverable error.
     */
    protected void setState(int state) {
        HanituEnv.debug(() -> "state : " + this.state + " -> " + state);
        this.state = state;
    }

    protected String getFileName() {
        return fileName;
    }

    /**
     * The trimmed line, "%meta." for a meta line, null at the end of input.
     */
    protected String getCurrentLine() {
        return line;
    }

    protected int getCurrentLineNumber() {
        return lineNumber;
    }

    protected String getKey() {
        return key;
    }

    /**
     * The first word of a line.
     */
    protected String getKey(String line) {
        String[] words = line.trim().split("\\s+", 2);
        return words[0];
    }

    protected int getIntValue() {
        return Integer.parseInt(value);
    }

    protected double getFloatValue() {
        return Double.parseDouble(value);
    }

    /**
     * The rest of the line after the key, or null when there is none.
     */
    protected String getStrValue() {
        return value.isEmpty() ? null : value;
    }

    protected String getMetaKey() {
        return metaKey;
    }

    protected String getMetaValue() {
        return metaValue;
    }

    private boolean nextLine() throws IOException {
        String ln;
        do {
            ln = reader.readLine();
            if (ln == null) {
                return false;
            }
            lineNumber++;
            ln = ln.trim();
        } while (ln.isEmpty());
        setLine(ln);
        return true;
    }

    private void setLine(String ln) {
        line = ln;
        if (ln == null) {
            key = null;
            value = null;
        } else {
            String[] words = ln.split("\\s+", 2);
            key = words[0];
            value = words.length > 1 ? words[1] : "";
        }
    }

    private void readMeta() {
        String[] words = line.substring(META.length()).split("\\s+", 2);
        metaKey = words[0];
        metaValue = words.length > 1 ? words[1] : "";
        line = key = META;
        value = "";
        switch (metaKey) {
            case "header":
                if (!isFileTypeSupport(metaValue)) {
                    throwError("unsupported file type : " + metaValue);
                }
                break;
            case "version":
                if (!isVersionSupport(metaValue)) {
                    throwError("unsupported version : " + metaValue);
                }
                break;
        }
    }

    /**
     * Parses the current line; what it throws is reported as an error of that line.
     */
    private void parse() {
        try {
            parseLine();
        } catch (LoadError e) {
            throw e;
        } catch (RuntimeException e) {
            if (line == null) {
                throwError("unexpected end of file");
            } else {
                throwError(e.toString());
            }
        }
    }

    // ----------- error and rescue -------------

    private void report(String... message) {
        StringBuilder sb = new StringBuilder();
        sb.append(fileName).append(':').append(lineNumber).append(": ").append(String.join(", ", message));
        if (failOnLoad) {
            throw new LoadError(sb.toString());
        }
        System.err.println(sb);
    }

    protected void throwError(String... message) {
        report(message);
    }

    protected void throwException(String... message) {
        report(message);
    }

    /**
     * Reports a missing keyword, then lets the parse go on as if it were there.
     */
    protected void throwErrorKeywordException(String expected) {
        report("missing keyword : " + expected, "before : " + line);
    }

    /**
     * Reports the current key as unexpected and returns the expected keyword nearest to it in
     * spelling, which the caller rescues with; null when nothing is expected.
     */
    protected String throwUnexpectedKeywordException(List<String> expected) {
        if (rescue > 0) {
            throw new RescueFailure();
        }
        if (expected.isEmpty()) {
            report("unexpected keyword : " + line);
            return null;
        }
        String ret = null;
        int min = Integer.MAX_VALUE;
        for (String k : expected) {
            int d = distance(key, k);
            if (d < min) {
                min = d;
                ret = k;
            }
        }
        report("unexpected keyword : " + key, "expect one of : " + expected, "read as : " + ret);
        return ret;
    }

    /**
     * Levenshtein distance.
     */
    private static int distance(String a, String b) {
        int[] d = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            d[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int prev = d[0];
            d[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int t = d[j];
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[j] = Math.min(Math.min(d[j] + 1, d[j - 1] + 1), prev + cost);
                prev = t;
            }
        }
        return d[b.length()];
    }

    /**
     * Parses the current line again in the current state, as after a state change.
     */
    protected void reParseLine() {
        parseLine();
    }

    /**
     * Parses the current line again with its key replaced, and its value too when value is not
     * null. A second unexpected keyword stops there and the line is dropped.
     */
    protected void reParseLine(String key, String value) {
        String old = line;
        setLine(value == null ? (this.value.isEmpty() ? key : key + " " + this.value) : key + " " + value);
        rescue++;
        try {
            parseLine();
        } catch (RescueFailure e) {
            HanituEnv.verbose(() -> "drop line : " + old);
        } finally {
            rescue--;
        }
    }

    /**
     * As reParseLine, but a line that fails under the replaced key is reported and dropped.
     */
    protected void tryRescue(String key, String value) {
        String old = line;
        try {
            reParseLine(key, value);
        } catch (LoadError e) {
            throw e;
        } catch (RuntimeException e) {
            throwError("cannot read as " + key + " : " + old);
        }
    }

    /**
     * Reads on until a line passes the test, which becomes the current line and is returned; null
     * at the end of input.
     */
    protected String skipUntil(Predicate<String> test) {
        try {
            while (nextLine()) {
                if (test.test(line)) {
                    return line;
                }
                HanituEnv.debug(() -> "skip : " + line);
            }
        } catch (IOException e) {
            throwError(e.toString());
        }
        setLine(null);
        return null;
    }

    /**
     * Runs the action; what it throws is reported and null returned.
     */
    protected <R> R tryInRescueMode(Supplier<R> action) {
        rescue++;
        try {
            return action.get();
        } catch (LoadError e) {
            throw e;
        } catch (RuntimeException e) {
            throwError(e.toString());
            return null;
        } finally {
            rescue--;
        }
    }

    /**
     * Runs the action; what it throws is reported and the parse goes on.
     */
    protected void tryDo(Runnable action) {
        try {
            action.run();
        } catch (LoadError e) {
            throw e;
        } catch (RuntimeException e) {
            throwError(e.toString());
        }
    }
}
