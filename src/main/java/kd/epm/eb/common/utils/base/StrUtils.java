package kd.epm.eb.common.utils.base;

/**
 * Text formatting.
 */
public class StrUtils {

    /**
     * Replaces each "{}" in the pattern by the next argument, in order; placeholders without an
     * argument stay, extra arguments are dropped.
     */
    public static String format(String pattern, Object... args) {
        if (pattern == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
        int argIndex = 0;
        int from = 0;
        int at;
        // Stops when the arguments run out or no "{}" is left, so format("{}-{}", 1) gives "1-{}";
        // a null argument is written as "null".
        while (argIndex < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
            sb.append(pattern, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(pattern.substring(from));
        return sb.toString();
    }
}
