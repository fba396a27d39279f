/*
 * Fills $$name$$-style placeholders in a template from a map. Names are found by scanning for
 * delimiter pairs, and each found name with a map entry has all of its occurrences replaced
 * literally. Names missing from the map stay untouched.
 */
package app.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class TemplateUtils {

    public static final String DEFAULT_DELIMITER = "$$";

    public static String replaceParams(String templete, Map<String, String> context) {
        return replaceParams(templete, DEFAULT_DELIMITER, context);
    }

    public static String replaceParams(String templete, String split, Map<String, String> context) {
        Set<String> params = extractParamNames(templete, split);
        for (String paramName : params) {
            if (context.containsKey(paramName)) {
                String value = context.get(paramName);
                if (value == null) {
                    value = "";
                }
                // \Q...\E makes the delimiter and name match literally, and quoteReplacement keeps
                // $ and \ in the value literal; a null value becomes empty.
                String quotedRegx = '\\' + "Q" + split + paramName + split + '\\' + "E";
                templete = templete.replaceAll(quotedRegx, Matcher.quoteReplacement(value));

            }
        }
        return templete;
    }

    /**
     * Skips scanning and always uses the $$ delimiter with the caller's names.
     */
    public static String replaceParamsByNames(String templete, Map<String, String> context, Set<String> paramNames) {
        String split = DEFAULT_DELIMITER;
        for (String paramName : paramNames) {
            if (context.containsKey(paramName)) {
                String value = context.get(paramName);
                if (value == null) {
                    value = "";
                }
                String quotedRegx = '\\' + "Q" + split + paramName + split + '\\' + "E";
                templete = templete.replaceAll(quotedRegx, Matcher.quoteReplacement(value));
            }
        }
        return templete;
    }

    public static Set<String> extractParamNames(String templete, String split) {
        Set<String> paramNames = new HashSet<String>();
        int cursor = 0;
        // split must be non-empty, because the cursor advances by its length. For "a$$x$$b$$y$$",
        // the first pass finds x between 3 and 4 and moves the cursor to 6. The next pass finds y
        // between 9 and 10, and a cursor of 12 ends the loop. An unclosed opening delimiter stops
        // the scan.
        for (; cursor < templete.length(); cursor += split.length()) {
            int startIndex = templete.indexOf(split, cursor);
            if (startIndex == -1) {
                break;
            }
            startIndex = startIndex + split.length();
            int endIndex = templete.indexOf(split, startIndex);
            if (endIndex == -1) {
                break;
            }
            // continue scanning after the closing delimiter
            cursor = endIndex;
            paramNames.add(templete.substring(startIndex, endIndex));
        }
        return paramNames;
    }

}
