/*
 * Static helpers that show modal error or information dialogs over a component. When verbose or
 * debug output is on, they also echo the text, and for the string forms the call stack, through
 * HanituEnv.
 */
package cclo.hanitu.gui;

import cclo.hanitu.HanituEnv;

import java.awt.Component;
import java.util.StringJoiner;

import javax.swing.JOptionPane;

public class MessageSession {

    /**
     * Throws so that the helper class is never instantiated.
     */
    private MessageSession() {
        throw new RuntimeException();
    }

    public static void showError(Component c, String... message) {
        if (HanituEnv.VERBOSE || HanituEnv.DEBUG) {
            // The stack is captured here, outside the logging lambda, so the trace shows the path
            // into showError.
            final StackTraceElement[] st = Thread.currentThread().getStackTrace();
            HanituEnv.debug((out) -> {
                out.print(HanituEnv.colorMessage("message : ", "1;33"));
                for (String line : message) {
                    out.println("  " + line);
                }
                out.println(HanituEnv.colorMessage("trace : ", "1;33"));
                HanituEnv.trace(out, st, 2);

            });
        }

        // Each string becomes one dialog line.
        StringJoiner sj = new StringJoiner("\n");
        for (String s : message) {
            sj.add(s);
        }
        JOptionPane.showMessageDialog(c, sj.toString(), "error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(Component c, Throwable ex) {
        HanituEnv.verbose(ex);
        StringBuilder sb = new StringBuilder();
        // Walks the cause chain and writes class and message per level; a RuntimeException caused
        // by an IOException yields four lines.
        for (Throwable e = ex; e != null; e = e.getCause()) {
            sb.append(e.getClass()).append("\n");
            sb.append(e.getMessage()).append("\n");
        }
        JOptionPane.showMessageDialog(c, sb.toString(), "error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(Component c, String message, Throwable ex) {
        HanituEnv.verbose(message, ex);
        StringBuilder sb = new StringBuilder();
        sb.append(message).append("\n");
        for (Throwable e = ex; e != null; e = e.getCause()) {
            sb.append(e.getClass()).append("\n");
            sb.append(e.getMessage()).append("\n");
        }
        JOptionPane.showMessageDialog(c, sb.toString(), "error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showMessage(Component c, String... message) {
        if (HanituEnv.VERBOSE) {
            final StackTraceElement[] st = Thread.currentThread().getStackTrace();
            HanituEnv.verbose((out) -> {
                out.print(HanituEnv.colorMessage("message : ", "1;33"));
                for (String line : message) {
                    out.println("  " + line);
                }
                out.println(HanituEnv.colorMessage("trace : ", "1;33"));
                HanituEnv.trace(out, st, 2);

            });
        }

        StringJoiner sj = new StringJoiner("\n");
        for (String s : message) {
            sj.add(s);
        }
        JOptionPane.showMessageDialog(c, sj.toString(), "message", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void notImplementYet(Component c) {
        // Element 0 is getStackTrace and element 1 is this method, so element 2 names the caller
        // that was reached.
        StackTraceElement st = Thread.currentThread().getStackTrace()[2];
        HanituEnv.debug(() -> "fixme:" + st.getClassName() + "." + st.getMethodName());
        JOptionPane.showMessageDialog(c, "this function is not implement yet. please wait for new version", "Sorry", JOptionPane.INFORMATION_MESSAGE);
    }

}
