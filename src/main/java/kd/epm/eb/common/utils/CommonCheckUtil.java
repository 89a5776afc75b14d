package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Checks on the AuditTrail dimension.
 */
public class CommonCheckUtil {

    private CommonCheckUtil() {
    }

    /**
     * An AuditTrail member may be cut or deleted unless it is the last member on its level under its
     * parent that other members of that level can stand in for: when the member has siblings whose
     * aggregation differs from its own, at least one sibling of its own kind must remain.
     */
    public static boolean checkCanCutOrDelete(IModelCacheHelper modelCache, String memberNumber) {
        String dim = SysDimensionEnum.AuditTrail.getNumber();
        Member member = modelCache.getMember(dim, 0L, memberNumber);
        // An unknown member may always be cut or deleted.
        if (member == null) {
            return true;
        }
        boolean otherKind = false;
        boolean sameKind = false;
        for (Member sibling : modelCache.getBrother(0L, member, false)) {
            if (java.util.Objects.equals(sibling.getAggType(), member.getAggType())) {
                sameKind = true;
            } else {
                otherKind = true;
            }
        }
        // Siblings of the other kind only give false; no siblings, or at least one of the same
        // kind, give true.
        return !otherKind || sameKind;
    }
}
