package cclo.hanitu.tool.util;

import java.util.function.Function;

/**
 * Fills a format string: each "%X" is replaced by what the unit flag function answers for the
 * character X. An unanswered flag, or a "%" at the end, stays as it is.
 */
public class StringExpression {

    private Function<Character, String> unitFlag = c -> null;

    public void setUnitFlag(Function<Character, String> unitFlag) {
        this.unitFlag = unitFlag;
    }

    public String format(String format) {
        StringBuilder sb = new StringBuilder();
        int length = format.length();
        for (int i = 0; i < length; i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < length) {
                char flag = format.charAt(++i);
                String value = unitFlag.apply(flag);
                if (value == null) {
                    sb.append('%').append(flag);
                } else {
                    sb.append(value);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
