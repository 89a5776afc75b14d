// Stand-in for the application platform: resource texts. The program's strings are returned as given (no translation
// tables here), with the arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the text; arguments, if any, fill {0}-style placeholders.
     */
    public static String loadKDString(String text, String key, String app, Object... args) {
        if (text == null || args == null || args.length == 0 || !text.contains("{")) {
            return text;
        }
        try {
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Returns the text with its placeholders filled: "%1", "%2", … take the argument of that
     * position, and each "%s" takes the next argument in turn.
     */
    public static String loadResFormat(String text, String key, String app, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length() + 16);
        int next = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length()) {
                char d = text.charAt(i + 1);
                if (d == 's') {
                    result.append(next < args.length ? args[next] : "");
                    next++;
                    i += 2;
                    continue;
                }
                if (Character.isDigit(d)) {
                    int end = i + 1;
                    while (end < text.length() && Character.isDigit(text.charAt(end))) {
                        end++;
                    }
                    int index = Integer.parseInt(text.substring(i + 1, end)) - 1;
                    if (index >= 0 && index < args.length) {
                        result.append(args[index]);
                        i = end;
                        continue;
                    }
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }
}
