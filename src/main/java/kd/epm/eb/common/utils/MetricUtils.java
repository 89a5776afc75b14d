package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The metrics set on Account members (eb_accountmetric rows).
 */
public class MetricUtils {

    private MetricUtils() {
    }

    /** Account member id -> numbers of its metrics. */
    public static Map<Long, Set<String>> queryMetricByAccount(Long modelId) {
        Map<Long, Set<String>> map = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("eb_accountmetric", "account,metric.number as metricnumber",
                new QFilter("model", "=", modelId).toArray(), "seq")) {
            map.computeIfAbsent(row.getLong("account"), k -> new LinkedHashSet<>(4)).add(row.getString("metricnumber"));
        }
        return map;
    }
}
