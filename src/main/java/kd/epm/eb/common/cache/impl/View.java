package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A dimension view (eb_dimensionview row) and its member tree (eb_viewmember rows).
 */
public class View extends BaseCache {

    /**
     * Kept at 1 so views serialized earlier still read after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /** Dimensions that have no views: their members are always read from the dimension tree. */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new java.util.HashSet<>(
            java.util.Arrays.asList("BudgetPeriod", "Version", "Currency", "DataType", "AuditTrail", "ChangeType", "Metric")));

    private final String source;
    private final Long dimensionId;
    private final Long groupId;
    /**
     * Transient: the member tree is not written when a view is serialized.
     */
    final transient MemberTree tree = new MemberTree();

    View(Long id, String number, String name, String source, Long dimensionId, Long groupId) {
        super(id, number, name);
        this.source = source;
        this.dimensionId = dimensionId;
        this.groupId = groupId;
    }

    /** The view source: "0" created by a user, "1" preset. */
    public String getSource() {
        return source;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public List<Member> getAllMembers() {
        // A fresh list on every call, so callers may change it without touching the tree.
        return new ArrayList<>(tree.all());
    }

    /** All members depth first, children in dseq order. */
    public List<Member> getAllMemberSort() {
        return tree.sorted();
    }
}
