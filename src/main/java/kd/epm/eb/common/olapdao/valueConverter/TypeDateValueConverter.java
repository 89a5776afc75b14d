/*
 * Converts cells only when the read includes the metric dimension: a Date value whose metric
 * member has the DATE data type becomes its getTime() milliseconds as a BigDecimal, and every
 * other value passes through unchanged. The data type of each metric is looked up in the model
 * cache once and then kept for this converter's lifetime.
 */
package kd.epm.eb.common.olapdao.valueConverter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * Date cells (those of a date-type metric) are read as milliseconds since 1970 in a BigDecimal,
 * the form the calculation engine holds dates in.
 */
public class TypeDateValueConverter implements IValueConverter {

    private final boolean hasMetric;
    private final IModelCacheHelper modelCache;
    /**
     * Metric number to whether it is date-typed; a metric with no member in the model is cached as
     * false, so its Date values stay Date.
     */
    private final Map<String, Boolean> dateMetrics = new HashMap<>(16);

    public TypeDateValueConverter(List<String> dims, IModelCacheHelper modelCache) {
        this.hasMetric = dims.contains(SysDimensionEnum.Metric.getNumber());
        this.modelCache = modelCache;
    }

    @Override
    public Object convert(Object value, Map<String, String> members) {
        // Without the metric dimension no cell can be told apart, so dates are left as they are.
        if (!hasMetric || !(value instanceof Date)) {
            return value;
        }
        String metric = members.get(SysDimensionEnum.Metric.getNumber());
        boolean isDate = dateMetrics.computeIfAbsent(metric, number -> {
            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, number);
            return member != null && MetricDataTypeEnum.DATE == MetricDataTypeEnum.getByIndex(member.getDatatype());
        });
        // For example, a Date whose getTime() is 1500 becomes BigDecimal 1500.
        return isDate ? BigDecimal.valueOf(((Date) value).getTime()) : value;
    }
}
