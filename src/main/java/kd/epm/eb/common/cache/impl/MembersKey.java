package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A cell coordinate used as a map key: one member number per dimension, in a fixed dimension order.
 */
public class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] members;

    public MembersKey(String... members) {
        // The array is copied so later changes to the caller's array cannot change the hash of a
        // key already in a map. A null array gives an empty key.
        this.members = members == null ? new String[0] : members.clone();
    }

    public String[] getMembers() {
        // A copy, so a key stored in a map stays unchanged.
        return members.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        // Only for display, for example ("A", "B") gives "A!B". equals and hashCode compare the
        // elements.
        return String.join("!", members);
    }
}
