package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One member of a dimension tree: the dimension's own tree (view id 0) or a view's tree. In a view
 * tree the id is the dimension member id (column memberid), so the same member has the same id in
 * every tree.
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private Long viewId;
    private String showNumber;
    private String longNumber;
    private Member parent;
    private final List<Member> children = new ArrayList<>(4);
    private boolean leaf;
    private int level;
    private int dseq;
    private String aggType;
    private String datatype;
    private String source;
    private Long datasetId;
    private boolean agg;
    private Date periodDate;
    private Date periodEndDate;

    Member(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getShowNumber() {
        // An empty show number counts as unset, so the member's own number is shown instead.
        return showNumber == null || showNumber.isEmpty() ? getNumber() : showNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Member getParent() {
        return parent;
    }

    public Long getParentId() {
        // A root reports parent id 0 rather than null.
        return parent == null ? 0L : parent.getId();
    }

    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    /** Direct children in dseq order. */
    public List<Member> getChildren() {
        // Callers get a read-only view. The child list changes only through addChild and
        // sortChildren, and only MemberTree.link calls those.
        return Collections.unmodifiableList(children);
    }

    /** This member followed by all its descendants, depth first in dseq order. */
    public List<Member> getAllMembers() {
        // The list is rebuilt on every call and is the caller's to change. The member itself is
        // always first, so subList(1, size) gives only the descendants.
        List<Member> list = new ArrayList<>(16);
        collect(this, list);
        return list;
    }

    /**
     * This recurses once per tree level, so stack depth grows with tree depth.
     */
    private static void collect(Member m, List<Member> list) {
        list.add(m);
        for (Member c : m.children) {
            collect(c, list);
        }
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getLevel() {
        return level;
    }

    public int getDseq() {
        return dseq;
    }

    /** The aggregation sign ("+", "-", "~"). */
    public String getAggType() {
        return aggType;
    }

    /** The metric data type (for Metric members). */
    public String getDatatype() {
        return datatype;
    }

    /** The member source index (preset, import, invisible...). */
    public String getSource() {
        return source;
    }

    /** The dataset an Account member belongs to; 0 when none. */
    public Long getDatasetId() {
        return datasetId;
    }

    /** For Metric members: whether values of this metric aggregate up the trees. */
    public boolean hasAgg() {
        return agg;
    }

    /** For BudgetPeriod members: the first day of the period. */
    public Date getPeriodDate() {
        return periodDate;
    }

    /**
     * Package-private. It is read when view members copy period data from the dimension member
     * with the same id.
     */
    Date getPeriodEndDate() {
        return periodEndDate;
    }

    void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    void setParent(Member parent) {
        this.parent = parent;
    }

    void addChild(Member child) {
        children.add(child);
    }

    void sortChildren() {
        // Ties on dseq are broken by number, so sibling order does not depend on the order the
        // rows were read.
        children.sort((a, b) -> a.dseq != b.dseq ? Integer.compare(a.dseq, b.dseq) : a.getNumber().compareTo(b.getNumber()));
    }

    void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    void setLevel(int level) {
        this.level = level;
    }

    void setDseq(int dseq) {
        this.dseq = dseq;
    }

    void setAggType(String aggType) {
        this.aggType = aggType;
    }

    void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    void setSource(String source) {
        this.source = source;
    }

    void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    void setAgg(boolean agg) {
        this.agg = agg;
    }

    void setPeriodDate(Date periodDate) {
        this.periodDate = periodDate;
    }

    void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }
}
