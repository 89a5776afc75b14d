package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helpers that keep a block of code together as a lambda.
 */
public class LambdaUtils {

    public static void run(Runnable block) {
        // Runs at once, on the calling thread.
        block.run();
    }

    public static <T> T get(Supplier<T> block) {
        return block.get();
    }

    /**
     * The first element that matches, or null.
     */
    public static <T> T getTarget(Collection<T> items, Predicate<T> predicate) {
        // A null collection gives null, the same as no match. A null element that matches also
        // returns null.
        if (items == null) {
            return null;
        }
        for (T item : items) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Splits the elements in order: the left list holds those that match, the right list the rest.
     */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> items, Predicate<T> predicate) {
        List<T> matched = new ArrayList<>();
        List<T> notMatched = new ArrayList<>();
        // A null collection gives two empty lists. Both lists are new and can be changed.
        if (items != null) {
            for (T item : items) {
                // The predicate is tested once per element.
                if (predicate.test(item)) {
                    matched.add(item);
                } else {
                    notMatched.add(item);
                }
            }
        }
        return Pair.of(matched, notMatched);
    }
}
