package kd.epm.eb.common.utils;

/**
 * Helpers for parsing formula text.
 */
public class ParseUtils {

    /**
     * The half-width form of a full-width character: the ideographic space becomes a space and
     * the full-width forms of ASCII '!'..'~' become those ASCII characters; any other character is
     * returned as it is.
     */
    public static char toDBC(char c) {
        if (c == '\u3000') {
            return ' ';
        }
        // The full-width forms of '!'..'~' form one block.
        if (c >= '\uFF01' && c <= '\uFF5E') {
            // Each full-width form sits 0xFEE0 above its ASCII character: 0xFF01 - 0xFEE0 = 0x21,
            // which is '!'.
            return (char) (c - 0xFEE0);
        }
        return c;
    }
}
