package kd.epm.eb.common.permission.pojo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group of dimensions whose member permissions restrict a dataset's cells.
 */
public class PermDimGroup {

    /**
     * Keeps the order the dimensions were given in; duplicates are kept once.
     */
    private final Set<String> dimNumbers = new LinkedHashSet<>(4);

    public PermDimGroup(Set<String> dimNumbers) {
        // Null gives an empty group.
        if (dimNumbers != null) {
            this.dimNumbers.addAll(dimNumbers);
        }
    }
}
