package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The members a rule function refers to in one dimension.
 * <ul>
 * <li>members: every member the function can read for the rule's left scope;</li>
 * <li>filterMembers: when set, the members the function keeps after its own filter;</li>
 * <li>skip: the members follow the left cell (the dimension is not fixed by the item);</li>
 * <li>loop: the function yields a set of members, iterated for each left cell;</li>
 * <li>hasRefMember: whether the function names members of its own (false when they come only
 * from the left cell);</li>
 * <li>refPropSet: the properties the function reads as conditions;</li>
 * <li>otherFuncRefMem: the members of the related function nested in this one.</li>
 * </ul>
 */
public class FunctionRefMember {

    private String dimNumber;

    /**
     * Insertion order is kept. setMembers replaces this set with the caller's own set, which may
     * be null.
     */
    private Set<String> members = new LinkedHashSet<>(16);

    /**
     * Null means the function applies no filter of its own; no setter here.
     */
    private Set<String> filterMembers;

    private boolean skip;

    private boolean loop;

    /**
     * A Boolean, so null means never set; unboxing the getter's result then throws.
     */
    private Boolean hasRefMember;

    /**
     * No setter here; null unless assigned elsewhere.
     */
    private Set<String> refPropSet;

    /**
     * Members of the nested function; null when there is none.
     */
    private FunctionRefMember otherFuncRefMem;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getMembers() {
        return members;
    }

    public void setMembers(Set<String> members) {
        this.members = members;
    }

    public Set<String> getFilterMembers() {
        return filterMembers;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public Boolean isHasRefMember() {
        return hasRefMember;
    }

    public void setHasRefMember(Boolean hasRefMember) {
        this.hasRefMember = hasRefMember;
    }

    public Set<String> getRefPropSet() {
        return refPropSet;
    }

    public FunctionRefMember getOtherFuncRefMem() {
        return otherFuncRefMem;
    }

    public void setOtherFuncRefMem(FunctionRefMember otherFuncRefMem) {
        this.otherFuncRefMem = otherFuncRefMem;
    }
}
