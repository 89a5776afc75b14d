package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A dimension of the model (epm_dimension row) with its own member tree (view id 0) and its views.
 */
public class Dimension extends BaseCache {

    private static final long serialVersionUID = 1L;

    /** The none member number used when a dimension row does not name one. */
    static final String DEFAULT_NONE_NUMBER = "None";

    private final String shortNumber;
    private final String memberModel;
    private final String fieldMapped;
    private final String noneNumber;
    private final boolean userDefined;
    /**
     * Transient: trees and views are not serialized. Field initializers do not run on
     * deserialization, so in a deserialized copy these fields are null.
     */
    final transient MemberTree tree = new MemberTree();
    /**
     * Insertion order is kept, so getViewList returns views in the order they were added.
     */
    final transient Map<Long, View> views = new LinkedHashMap<>(4);

    Dimension(Long id, String number, String name, String shortNumber, String memberModel, String fieldMapped,
            String noneNumber, boolean userDefined) {
        super(id, number, name);
        this.shortNumber = shortNumber;
        this.memberModel = memberModel;
        this.fieldMapped = fieldMapped;
        // A null or empty none number falls back to "None".
        this.noneNumber = noneNumber == null || noneNumber.isEmpty() ? DEFAULT_NONE_NUMBER : noneNumber;
        this.userDefined = userDefined;
    }

    /** Member entities that carry a simple name (Entity, Account and the user-defined tree). */
    public static boolean hasSimpleName(String memberModel) {
        if (memberModel == null) {
            return false;
        }
        // The comparison ignores case.
        return memberModel.equalsIgnoreCase(SysDimensionEnum.Entity.getMemberTreemodel())
                || memberModel.equalsIgnoreCase(SysDimensionEnum.Account.getMemberTreemodel())
                || memberModel.equalsIgnoreCase(SysDimensionEnum.Project.getMemberTreemodel());
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** The member entity of this dimension, e.g. epm_accountmembertree. */
    public String getMemberModel() {
        return memberModel;
    }

    /** The table of the member entity. */
    public String getMemberTable() {
        // For epm_accountmembertree this gives t_epm_accountmembertree.
        return "t_" + memberModel;
    }

    /** The column suffix that holds this (user-defined) dimension in fact side tables. */
    public String getFieldMapped() {
        return fieldMapped;
    }

    public String getNoneNumber() {
        return noneNumber;
    }

    /** True for a user-defined dimension. */
    public boolean hasUserDefinedDim() {
        return userDefined;
    }

    /** Every dimension is kept as a parent-child tree. */
    public boolean isKeepTree() {
        // Always true; no dimension is kept flat.
        return true;
    }

    /** True when some member of the dimension carries an aggregation sign. */
    public boolean hasWeight() {
        // Scans the whole tree and stops at the first non-empty sign.
        for (Member m : tree.all()) {
            if (m.getAggType() != null && !m.getAggType().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The metric dimension tells per member whether its values aggregate. */
    public boolean hasAggregate() {
        return SysDimensionEnum.Metric.getNumber().equals(getNumber());
    }

    /** The budget period dimension carries a date per member. */
    public boolean hasProperty() {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
    }

    /** Budget period members are ordered by number. */
    public boolean isOrder() {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
    }

    public View getView(Long viewId) {
        // A null id gives null here, not the dimension tree.
        return viewId == null ? null : views.get(viewId);
    }

    /** The ids of this dimension's views. */
    public List<Long> getViewList() {
        return new ArrayList<>(views.keySet());
    }

    MemberTree tree(Long viewId) {
        View view = getView(viewId);
        // An unknown view id falls back to the dimension tree here, whereas getMember returns null
        // for an unknown view.
        return view != null ? view.tree : tree;
    }

    /** The member with this number in the view (or the dimension tree for view 0 or null). */
    public Member getMember(Long viewId, String number) {
        // Both 0 and null select the dimension tree.
        if (viewId != null && viewId != 0L) {
            View view = getView(viewId);
            return view == null ? null : view.tree.get(number);
        }
        return tree.get(number);
    }

    /** The members with these member ids in the view (or the dimension tree for view 0). */
    public List<Member> getMembers(Set<Long> memberIds, long viewId) {
        // Null ids give an empty list; ids not in the tree are skipped.
        List<Member> list = new ArrayList<>(memberIds == null ? 0 : memberIds.size());
        if (memberIds == null) {
            return list;
        }
        MemberTree t = tree(viewId);
        for (Long id : memberIds) {
            Member m = t.get(id);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    public List<Member> getAllMembers() {
        // A copy, so callers may change the list freely.
        return new ArrayList<>(tree.all());
    }

    public List<Member> getAllMembers(Long viewId) {
        return new ArrayList<>(tree(viewId).all());
    }

    /** All members of the dimension tree depth first, children in dseq order. */
    public List<Member> getAllMemberSort() {
        return tree.sorted();
    }

    /** Members that exist only in views of this dimension, not in its own tree. */
    public List<Member> getViewMember() {
        List<Member> list = new ArrayList<>(4);
        for (View view : views.values()) {
            for (Member m : view.tree.all()) {
                // Membership is checked by id, not by number.
                if (tree.get(m.getId()) == null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    Collection<View> viewValues() {
        return views.values();
    }
}
