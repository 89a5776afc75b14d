package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Member queries by long number, and the MDX name of a member.
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** The MDX path of a member from its long number: "A!B!C" gives [A].[B].[C]. */
    public static String getMdx(String longNumber) {
        StringBuilder sb = new StringBuilder();
        // Empty parts from a leading, trailing or doubled '!' are skipped, so "!A!!B" gives
        // [A].[B].
        for (String part : longNumber.split("!")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            // A ']' inside a part is doubled so it cannot close the bracket: "a]b" gives [a]]b].
            sb.append('[').append(part.replace("]", "]]")).append(']');
        }
        return sb.toString();
    }

    /** The descendants (long number under one of the given ones) in a member entity. */
    public static DynamicObject[] queryAllChildrenByLongNumber(Long modelId, Long dimensionId, List<String> longNumbers,
            String fields, String memberModel) {
        // Rows must belong to both the model and the dimension.
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        return load(memberModel, fields, filter, longNumbers);
    }

    /** The descendants (long number under one of the given ones) in a view. */
    public static DynamicObject[] queryViewAllChildrenByLongNumber(Long modelId, Long dimensionId, Long viewId,
            List<String> longNumbers, String fields) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).and("view", "=", viewId);
        return load("eb_viewmember", fields, filter, longNumbers);
    }

    private static DynamicObject[] load(String entity, String fields, QFilter base, List<String> longNumbers) {
        // No long numbers means no filter, so nothing is loaded rather than the whole dimension.
        if (longNumbers == null || longNumbers.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter like = null;
        for (String longNumber : longNumbers) {
            // The trailing '!' limits matches to descendants: "A" matches "A!B" but neither "AB"
            // nor "A" itself.
            QFilter f = new QFilter("longnumber", "like", longNumber + "!%");
            // Each long number adds an OR branch.
            like = like == null ? f : like.or(f);
        }
        // The two filters must both hold: the base filter AND any of the long-number branches.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(base);
        filters.add(like);
        return BusinessDataServiceHelper.load(entity, fields, filters.toArray(new QFilter[0]));
    }
}
