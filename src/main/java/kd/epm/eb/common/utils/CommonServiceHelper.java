package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Common helpers.
 */
public class CommonServiceHelper {

    /**
     * The stack trace of the throwable as text.
     */
    public static String getStackTraceStr(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Hands every combination of the cartesian product of the lists (one element of each list,
     * in list order) to the callback; the callback returns true to stop. An empty list yields no
     * combination.
     */
    public static <T> void buildDescartes(List<List<T>> lists, Predicate<List<T>> callback) {
        if (lists == null || lists.isEmpty()) {
            return;
        }
        // A null or empty list makes the product empty, so the callback is never called.
        for (List<T> list : lists) {
            if (list == null || list.isEmpty()) {
                return;
            }
        }
        int[] index = new int[lists.size()];
        while (true) {
            // A new list is built each time, so the callback may keep it.
            List<T> combination = new ArrayList<>(lists.size());
            for (int i = 0; i < lists.size(); i++) {
                combination.add(lists.get(i).get(index[i]));
            }
            if (callback.test(combination)) {
                return;
            }
            // Odometer step: advance the last index and carry leftwards on wrap, e.g. sizes 2 and
            // 3 give (0,0), (0,1), (0,2), (1,0).
            int pos = lists.size() - 1;
            while (pos >= 0 && ++index[pos] == lists.get(pos).size()) {
                index[pos] = 0;
                pos--;
            }
            // A carry past the first list means every combination has been visited.
            if (pos < 0) {
                return;
            }
        }
    }
}
