/*
 * Loads each Account member of one model with its metric entries, and groups the metric numbers by
 * member id.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The metrics set on Account members (the member's entry entryentity).
 */
public class MetricUtils {

    private MetricUtils() {
    }

    /** Account member id -> numbers of its metrics. */
    public static Map<Long, Set<String>> queryMetricByAccount(Long modelId) {
        Map<Long, Set<String>> map = new HashMap<>(64);
        for (DynamicObject account : BusinessDataServiceHelper.load("epm_accountmembertree", "id,entryentity.metric",
                new QFilter("model", "=", modelId).toArray())) {
            for (DynamicObject entry : account.getDynamicObjectCollection("entryentity")) {
                DynamicObject metric = entry.getDynamicObject("metric");
                // Entries with no metric set are skipped, so a member whose entries all lack one
                // gets no key in the map.
                if (metric != null) {
                    // The LinkedHashSet keeps first-seen order and drops a metric listed twice on
                    // one member.
                    map.computeIfAbsent(account.getLong("id"), k -> new LinkedHashSet<>(4)).add(metric.getString("number"));
                }
            }
        }
        return map;
    }
}
