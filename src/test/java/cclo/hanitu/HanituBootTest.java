/*
 * Checks the command-line front end two ways: by starting HanituBoot as the main class in a fresh
 * JVM and reading its exit code and standard error, and by calling HanituBoot.boot on an annotated
 * HanituRun subclass and reading back the fields it filled. Options declares one field of each
 * annotated kind (a text option with a short name, an int, a boolean flag, a repeated list option,
 * a first positional and a catch-all positional list), so each test can probe how one kind of
 * argument is bound. The field ran shows whether boot went on to call run after binding.
 */
package cclo.hanitu;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HanituBootTest {

    /**
     * Each annotated field is a binding target; per the positionals test, index -1 on rest
     * collects every positional after index 0.
     */
    public static class Options extends HanituRun {
        @HanituInfo.Option(value = "name", shortName = 'n', arg = "text")
        public String name;
        @HanituInfo.Option(value = "count", arg = "n")
        public int count;
        @HanituInfo.Option("flag")
        public boolean flag;
        @HanituInfo.Option(value = "item", arg = "text")
        public List<String> items;
        @HanituInfo.Argument(index = 0, value = "first")
        public String first;
        @HanituInfo.Argument(index = -1, value = "rest")
        public List<String> rest;
        /**
         * Set only by run, so a test can tell that boot got past binding and reached the run.
         */
        boolean ran;

        @Override
        public void run() {
            ran = true;
        }
    }

    /**
     * Declares one positional and nothing else, so a second positional has no field to go to; the
     * errors test expects "unknown argument : b" for it.
     */
    public static class OneArgument extends HanituRun {
        @HanituInfo.Argument(index = 0, value = "file")
        public String file;

        @Override
        public void run() {
        }
    }

    /**
     * A fresh Options per call, so no field value carries over from one case to the next.
     */
    private static Options boot(String... args) throws Throwable {
        Options o = new Options();
        HanituBoot.boot(o, Arrays.asList(args));
        return o;
    }

    /**
     * Uses the test's own JVM and classpath with HanituBoot as the main class; callers read the
     * exit value and streams after waitFor has returned.
     */
    private static Process java(String... args) throws IOException, InterruptedException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new java.util.ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), HanituBoot.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        p.waitFor();
        return p;
    }

    @Test
    void commandLine() throws Exception {
        // With no arguments the expected result is exit 0 and a usage listing on standard error in
        // which each command name is indented by two spaces and followed by a space.
        Process p = java();
        assertEquals(0, p.exitValue());
        String usage = new String(p.getErrorStream().readAllBytes());
        for (String name : List.of("circuit", "world", "plot", "run", "filter", "firingrate", "concentration")) {
            assertTrue(usage.contains("  " + name + " "), name);
        }

        // An unknown command must fail with exit 1 and exactly one line of error text.
        p = java("nosuch");
        assertEquals(1, p.exitValue());
        assertEquals(1, new String(p.getErrorStream().readAllBytes()).lines().count());

        p = java("plot", "--bogus");
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getErrorStream().readAllBytes()).contains("unknown option : --bogus"));

        // Help and version go to System.out in this JVM, so System.out is swapped for a buffer and
        // restored in finally; otherwise a failing call would leave later tests printing into the
        // buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            HanituBoot.main(new String[]{"plot", "--help"});
            HanituBoot.main(new String[]{"plot", "--version"});
        } finally {
            System.setOut(old);
        }
        String help = out.toString();
        assertTrue(help.contains("java -jar HanituToolSet.jar plot [options] [config] [location]"), help);
        assertTrue(help.contains("output [file]"), help);
        // The version call comes second, so the combined output must end with the version line.
        assertTrue(help.endsWith("Hanitu Tool Set v2.0-beta" + System.lineSeparator()), help);
    }

    @Test
    void optionForms() throws Throwable {
        // The same option in four spellings: "--name=a", "--name b", the value glued to the short
        // name in "-nc", and "-n d"; "--name=" yields an empty string rather than a missing value.
        assertEquals("a", boot("--name=a").name);
        assertEquals("b", boot("--name", "b").name);
        assertEquals("c", boot("-nc").name);
        assertEquals("d", boot("-n", "d").name);
        assertEquals("", boot("--name=").name);
        assertEquals(5, boot("--count", "5").count);
        // The list option keeps values in order across repeats and across both spellings, and the
        // bare "x" between options lands in the positional first.
        Options o = boot("--flag", "x", "--item", "i", "--item=j");
        assertTrue(o.flag);
        assertEquals("x", o.first);
        assertEquals(List.of("i", "j"), o.items);
        assertTrue(o.ran);
    }

    @Test
    void positionals() throws Throwable {
        // An option between positionals is still bound: "a" goes to index 0 and "b", "c" to rest.
        Options o = boot("a", "--flag", "b", "c");
        assertEquals("a", o.first);
        assertEquals(List.of("b", "c"), o.rest);
        assertFalse(boot().flag);
    }

    @Test
    void errors() {
        assertTrue(assertThrows(IllegalArgumentException.class, () -> boot("--bogus")).getMessage().contains("unknown option"));
        // a lone dash is handed to the run whole, which does not take it here
        assertTrue(assertThrows(IllegalArgumentException.class, () -> boot("-")).getMessage().contains("unknown option : -"));
        // "--name" as the last word has no value to take, reported as "lost arguments"; "x" for
        // the int option must also throw.
        assertTrue(assertThrows(RuntimeException.class, () -> boot("--name")).getMessage().contains("lost arguments"));
        assertThrows(RuntimeException.class, () -> boot("--count", "x"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> HanituBoot.boot(new OneArgument(), List.of("a", "b"))).getMessage().contains("unknown argument : b"));
    }
}
