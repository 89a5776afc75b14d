package kd.epm.eb.common.permission.membPerm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Checks cells against member permissions: dimension number -> ids of the members the user may use.
 * A dimension without an entry is unrestricted.
 */
public class DimMemberPermChecker {

    private final Map<String, Set<Long>> permMembers;

    public DimMemberPermChecker(Map<String, Set<Long>> permMembers) {
        // The map is copied, so the caller's later puts do not change the checker; the member sets
        // are shared.
        this.permMembers = permMembers == null ? Collections.emptyMap() : new HashMap<>(permMembers);
    }

    /** True when no dimension is restricted. */
    public boolean hasAllPerm() {
        return permMembers.isEmpty();
    }

    /** True when every restricted dimension of the cell holds a permitted member. */
    public boolean check(Map<String, MemberItem> memberGroup) {
        // Every restricted dimension must pass. Example: with {D1: {1, 2}}, a cell at D1 member 3
        // fails and a cell at member 1 passes.
        for (Map.Entry<String, Set<Long>> entry : permMembers.entrySet()) {
            MemberItem item = memberGroup == null ? null : memberGroup.get(entry.getKey());
            // A restricted dimension missing from the cell passes, and so does a null cell map.
            if (item != null && !entry.getValue().contains(item.getMemberId())) {
                return false;
            }
        }
        return true;
    }
}
