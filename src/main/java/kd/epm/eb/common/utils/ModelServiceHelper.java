package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model-level rights.
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * Whether the user holds the model's root right: a model administrator (eb_modeladmin row), or a
     * user with no member permission rows in the model (unrestricted).
     */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        // The admin check comes first, so an admin who also has permission rows keeps the root
        // right.
        if (QueryServiceHelper.exists("eb_modeladmin",
                new QFilter("model", "=", modelId).and("user", "=", userId).toArray())) {
            return true;
        }
        // Having no eb_memberperm rows counts as unrestricted, so a user never given any row holds
        // the root right.
        return !QueryServiceHelper.exists("eb_memberperm",
                new QFilter("model", "=", modelId).and("user", "=", userId).toArray());
    }
}
