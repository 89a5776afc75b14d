package kd.epm.eb.olap.impl.utils;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * Values the MDX engine's dimension tables carry for a member.
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /**
     * The MDX name of a dimension: its short number in backticks, e.g. `ACC`.
     */
    public static String handlerDimShortNum(String shortNumber) {
        return "`" + shortNumber + "`";
    }

    /**
     * The weight a member is added to its parent with: -1 for a subtracting member, 0 for a
     * skipped one, 1 otherwise.
     */
    public static int getWeight(Member member) {
        String aggType = member.getAggType();
        // The constant is compared first, so a null or unknown agg type falls through to weight 1.
        if (AggOprtEnum.SUBSTRACT.getSign().equals(aggType)) {
            return -1;
        }
        if (AggOprtEnum.SKIP.getSign().equals(aggType)) {
            return 0;
        }
        return 1;
    }

    /**
     * The "disableAgg" flag: 0 when the member's values aggregate to its parent, 1 when they do
     * not.
     */
    public static int getAggregate(Member member) {
        // The flag is inverted on purpose for its column: 1 means aggregation is disabled.
        return member.hasAgg() ? 0 : 1;
    }
}
