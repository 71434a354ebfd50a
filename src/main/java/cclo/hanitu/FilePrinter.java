package cclo.hanitu;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes an object as keyword lines that FileLoader reads back: "KEY VALUE" lines, keyword lines,
 * blank lines and "%meta.KEY VALUE" lines.
 *
 * @param <T> the printed type
 */
public abstract class FilePrinter<T> implements AutoCloseable {

    protected final PrintStream out;

    public FilePrinter(OutputStream stream) {
        this(new PrintStream(stream));
    }

    public FilePrinter(PrintStream out) {
        this.out = out;
    }

    public abstract void write(T t);

    protected void meta(String key, String value) {
        out.println(FileLoader.META + key + " " + value);
    }

    protected void meta(String key, int value) {
        meta(key, Integer.toString(value));
    }

    protected void meta(String key, double value) {
        meta(key, Double.toString(value));
    }

    protected void kv(String key, int value) {
        kv(key, Integer.toString(value));
    }

    protected void kv(String key, double value) {
        kv(key, Double.toString(value));
    }

    protected void kv(String key, String value) {
        out.println(key + " " + value);
    }

    protected void line(String line) {
        out.println(line);
    }

    protected void newline() {
        out.println();
    }

    @Override
    public void close() {
        out.close();
    }
}
