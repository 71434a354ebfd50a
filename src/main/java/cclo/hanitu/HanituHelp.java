/*
 * Builds the text help page for a HanituRun from the annotations on its class, read directly or
 * through HanituBoot (title, tip, argument list and option set), followed by fixed sections for
 * version, license, authors, group and web site. buildHelpDoc sets the section order and hands one
 * shared StringBuilder to each append method, which writes its section and ends each line with a
 * newline. wrap lays out the run's free-form extended help, using marker lines to change the
 * indent level and breaking long lines to a column width. align pads a table or a map into
 * columns.
 */
package cclo.hanitu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class HanituHelp {

    public static final String PROPERTY_COLUMNS = "cclo.hanitu.columns";

    /**
     * Read once at class load; Integer.getInteger falls back to 80 when the property is missing or
     * not a valid integer, and wrap uses it as the total line width.
     */
    private static final int COLUMNS = Integer.getInteger(PROPERTY_COLUMNS,80);

    public static final String KEYWORD_DESCRIPTION = "Description";
    public static final String KEYWORD_VERSION = "Version";
    public static final String KEYWORD_USAGE = "Usage";
    public static final String KEYWORD_OPTIONS = "Options";
    public static final String KEYWORD_LICENSE = "License";
    public static final String KEYWORD_AUTHORS = "Authors";
    public static final String KEYWORD_GROUP = "Group";
    public static final String KEYWORD_WEBSITE = "Web-Site";

    /**
     * wrap tests each doc line as "\n" + line + "\n" against these markers, so a marker only
     * counts when the whole line is exactly that text between the percent signs.
     */
    public static final String KEYWORD_TITLE = "\n%TITLE%\n";
    public static final String KEYWORD_BLOCK_START = "\n%BLOCK_START%\n";
    public static final String KEYWORD_BLOCK_END = "\n%BLOCK_END%\n";
    public static final String KEYWORD_LIST = "";
    public static final String KEYWORD_NEWLINE = "\n%NEWLINE%\n";

    public String buildHelpDoc(HanituRun run) {
        Class<? extends HanituRun> cls = run.getClass();
        StringBuilder sb = new StringBuilder();
        appendTitle(sb,cls.getAnnotation(HanituInfo.Description.class));
        appendDescription(sb,cls.getAnnotation(HanituInfo.Tip.class));
        sb.append("\n");
        // The short lower-case class name is shown only if HanituBoot.SHORTCUT has it as a key;
        // otherwise the usage line falls back to the fully qualified class name.
        String name = cls.getSimpleName().toLowerCase();
        if(!HanituBoot.SHORTCUT.containsKey(name)) {
            name = cls.getName();
        }
        appendUsage(sb,name,HanituBoot.getArgumentInfo(cls));
        sb.append("\n");
        appendOptions(sb,HanituBoot.getOptionInfo(cls));
        sb.append("\n");
        appendExtendHelp(sb,run.extendHelpDoc());
        sb.append("\n");
        appendVersion(sb);
        sb.append("\n");
        appendLicense(sb);
        sb.append("\n");
        appendAuthors(sb);
        sb.append("\n");
        appendGroup(sb);
        sb.append("\n");
        appendWebsite(sb);
        sb.append("\n");
        return sb.toString();
    }

    protected void appendTitle(StringBuilder sb,HanituInfo.Description description) {
        sb.append("").append(HanituInfo.HANITU_TOOL_SET_NAME).append("");
        if(description!=null) {
            sb.append(" - ").append(description.value()).append("\n");
        }
    }

    protected void appendDescription(StringBuilder sb,HanituInfo.Tip tip) {
        if(tip!=null) {
            sb.append("\n");
            for(String line : tip.value().split("\n")) {
                sb.append("  ").append(line).append("\n");
            }
        }
    }

    protected void appendUsage(StringBuilder sb,String className, List<HanituInfo.Argument> ar) {
        sb.append(colorTitle(KEYWORD_USAGE));
        sb.append("  java -jar ").append(HanituInfo.HANITU_JAR_NAME).append(" ").append(className);
        sb.append(" [options]");
        ar.forEach(a->{
            if(a!=null) {
                // A negative index marks a repeatable argument and gets a trailing "..."; a null
                // list entry is still shown, as [?].
                sb.append(" [").append(a.value()).append("]").append(a.index()<0?"...":"");
            }
            else {
                sb.append(" [?]");
            }
        });
        sb.append("\n");
    }

    protected void appendOptions(StringBuilder sb,Set<HanituInfo.Option> op) {
        sb.append(colorTitle(KEYWORD_OPTIONS));
        // Global options are written first, then this class's options in ascending group number.
        HanituBoot.appendGlobalOption(this, sb);
        op.stream().sorted(Comparator.comparingInt(HanituInfo.Option::group)).forEach(o->{
            char c = o.shortName();
            String name = o.value();
            String arg = o.arg();
            String description = o.description();
            // The char 0 and "" are treated as "not set" and turned into null, so appendOption
            // leaves out those parts.
            appendOption(sb,c==0?null:Character.valueOf(c),"".equals(name)?null:name,"".equals(arg)?null:arg,"".equals(description)?null:description);
            sb.append("\n");
        });
    }

    /**
     * The short name comes first, then ", " only when a long name follows, then the long name and
     * any [arg]; the description is placed on the following lines, each indented by four spaces.
     */
    public void appendOption(StringBuilder builder,Character s,String l,String arg,String description) {
        builder.append("  ");
        if(s!=null) {
            builder.append("").append(s).append("");
            if(l!=null) {
                builder.append(", ");
            }
        }
        if(l!=null) {
            builder.append("").append(l).append("");
        }
        if(arg!=null) {
            builder.append(" [").append(arg).append("]");
        }
        if(description!=null) {
            builder.append("\n");
            for (String line : description.split("\n")) {
                builder.append("    ").append(line).append("\n");
            }
        }
    }

    protected void appendExtendHelp(StringBuilder sb,String doc) {
        wrap(sb,doc);
    }

    protected void appendVersion(StringBuilder sb) {
        sb.append(colorTitle(KEYWORD_VERSION));
        sb.append("  ").append(HanituInfo.VERSION).append("\n");
    }

    protected void appendLicense(StringBuilder sb) {
        sb.append(colorTitle(KEYWORD_LICENSE));
        sb.append("  ").append("").append("\n");
    }

    protected void appendAuthors(StringBuilder sb) {
        sb.append(colorTitle(KEYWORD_AUTHORS));
        align(sb,HanituInfo.AUTHORS);
    }

    protected void appendGroup(StringBuilder sb) {
        sb.append(colorTitle(KEYWORD_GROUP));
        for(String line : "This application is developed by the Sample Research Group.".split("\n")) {
            sb.append("  ").append(line).append("\n");
        }
    }

    protected void appendWebsite(StringBuilder sb) {
        sb.append(colorTitle(KEYWORD_WEBSITE));
        align(sb,HanituInfo.WEB_SITE);
    }

    protected static String colorTitle(String title) {
        return "" + title + "";
    }

    /**
     * Each column is appended to every row, and then every row is padded to the longest row so far
     * plus one space, so each column starts at the same offset in all rows. Example: rows
     * {"a","x"} and {"bbb","y"} give "a   " and "bbb " after column 0, then "a   x " and "bbb y ".
     */
    public static void align(StringBuilder builder,String[][] matrix) {
        int row = matrix.length;
        int column = Stream.of(matrix).mapToInt(t -> t.length).max().orElse(0);
        List<StringBuilder> list = new ArrayList<>(row);
        for (int i=0;i<row;i++) {
            list.add(new StringBuilder());
        }
        IntStream.range(0, column).forEach(col -> {
            int max = 0;
            for(int r=0;r<row;r++) {
                StringBuilder cell = list.get(r);
                cell.append(matrix[r][col]);
                max = Math.max(max, cell.length());
            }
            for(int r=0;r<row;r++) {
                StringBuilder cell = list.get(r);
                for (int len = cell.length();len < max;len++) {
                    cell.append(' ');
                }
                cell.append(' ');
            }
        });
        list.forEach(line->builder.append("  ").append(line).append("\n"));
    }

    public static void align(StringBuilder builder,Map<String,?> matrix) {
        List<String> list = new ArrayList<>(matrix.keySet());
        // Each key is padded to the longest key plus one space, then its value follows via
        // Objects.toString, so a null value prints as "null".
        int max = list.stream().mapToInt(String::length).max().orElse(1);
        list.stream().map(k->{
            StringBuilder t = new StringBuilder(k);
            for (int len = t.length();len < max;len++) {
                t.append(' ');
            }
            t.append(' ').append(Objects.toString(matrix.get(k)));
            return t.toString();
        }).forEach(line->builder.append("  ").append(line).append("\n"));
    }

    public static void wrap(StringBuilder builder,String doc) {
        if(doc==null) {
            return;
        }
        // level counts two-space indents: it starts at 1, BLOCK_START and BLOCK_END step it up and
        // down, and TITLE sets it to 0 so the next plain line is written through colorTitle.
        int level = 1;
        StringBuilder tmp = new StringBuilder();
        for(String line : doc.split("\n")) {
            String word = "\n" + line + "\n";
            switch (word) {
                case KEYWORD_NEWLINE :{
                    builder.append("\n");
                    continue;
                }
                case KEYWORD_BLOCK_START: {
                    level++;
                    continue;
                }
                case KEYWORD_BLOCK_END: {
                    level--;
                    continue;
                }
                case KEYWORD_TITLE: {
                    level = 0;
                    continue;
                }
                // Empty doc lines are dropped; a blank line in the output comes only from a
                // NEWLINE marker.
                case "\n\n" : {
                    continue;
                }
                default: {
                    if(line.startsWith(KEYWORD_LIST.substring(1))) {
                        if(builder.charAt(builder.length()-1)!='\n') {
                            builder.append("\n");
                        }
                        for(int i=0;i<level;i++) {
                            builder.append("  ");
                        }
                        builder.append("").append(line.substring(KEYWORD_LIST.length()-1)).append("\n");
                        continue;
                    }
                    if(level==0) {
                        builder.append(colorTitle(line));
                        continue;
                    }
                    tmp.setLength(0);
                    tmp.append(line);
                    // Text width left after the indent; at level 1 with 80 columns, 78 characters
                    // fit.
                    int limit = COLUMNS - level * 2;
                    while(tmp.length()>limit) {
                        // This finds the last space at or before index limit; the text up to it is
                        // written and the space itself is removed.
                        int c = tmp.lastIndexOf(" ",limit);
                        for(int i=0;i<level;i++) {
                            builder.append("  ");
                        }
                        if(c>0) {
                            builder.append(tmp,0,c).append("\n");
                            tmp.delete(0,c+1);
                        }
                        else {
                            // With no usable space, limit-1 characters and a "-" are written, so
                            // the line still fits. Example: a 100-character word at level 1 gives
                            // 77 characters plus "-", leaving 23 for the next pass.
                            builder.append(tmp,0,limit-1).append("-\n");
                            tmp.delete(0,limit-1);
                        }
                    }
                    // Whatever is left, now no longer than limit, is written as a final line at
                    // the same indent.
                    if(tmp.length()!=0) {
                        for(int i=0;i<level;i++) {
                            builder.append("  ");
                        }
                        builder.append(tmp).append("\n");
                        tmp.setLength(0);
                    }
                }
            }
        }
    }

}
