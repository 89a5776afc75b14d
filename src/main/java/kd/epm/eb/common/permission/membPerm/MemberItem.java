package kd.epm.eb.common.permission.membPerm;

/**
 * One member of a cell, as the permission checker sees it: the member id and whether it is a
 * member of the dimension tree or of a view.
 */
public class MemberItem {

    private final boolean dimMember;
    private final Long memberId;

    public MemberItem(boolean dimMember, Long memberId) {
        this.dimMember = dimMember;
        this.memberId = memberId;
    }

    /**
     * The checker compares this id with the permitted ids of the member's dimension.
     */
    public Long getMemberId() {
        return memberId;
    }
}
