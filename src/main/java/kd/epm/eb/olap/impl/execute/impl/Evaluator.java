package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * What range analysis (IExpress.analyzeRange) reads: the rule, the model, the dataset and its
 * dimension numbers, and the dimension the calculation scope is split by. It also keeps the ranges
 * already worked out for rule members (by member key) while one split member is analysed, so a
 * member that appears several times in a formula is analysed once; clearCollect starts the next
 * split member.
 */
public class Evaluator {

    private final String partDimension;
    private final RuleDto ruleDto;
    private final IModelCacheHelper modelCache;
    private final String[] dimensionNum;
    private final Dataset dataSet;
    /**
     * Member key to range. Ranges are copied on the way in and out, so a caller that narrows a
     * returned range cannot change the kept one.
     */
    private final Map<String, Map<String, Set<String>>> collect = new HashMap<>(16);

    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNum,
                     Dataset dataSet) {
        this.partDimension = partDimension;
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNum = dimensionNum;
        this.dataSet = dataSet;
    }

    public String getPartDimension() {
        return partDimension;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String[] getDimensionNum() {
        return dimensionNum;
    }

    public Dataset getDataSet() {
        return dataSet;
    }

    /**
     * Because null ranges are never kept, true here means getCollect returns a non-null map.
     */
    public boolean hasCollect(String memberKey) {
        return collect.containsKey(memberKey);
    }

    /**
     * A copy of the range kept for the member key, or null when none is kept.
     */
    public Map<String, Set<String>> getCollect(String memberKey) {
        Map<String, Set<String>> range = collect.get(memberKey);
        // A new copy on every call, so each caller may change its own copy freely.
        return range == null ? null : RangeMapUtils.copy(range);
    }

    /**
     * Keeps the range worked out for a rule member during the current split member.
     */
    public void collect(String memberKey, Map<String, Set<String>> range) {
        // A null range is not kept, so the member is analysed again the next time it appears.
        if (range != null) {
            collect.put(memberKey, RangeMapUtils.copy(range));
        }
    }

    public void clearCollect() {
        // Must be called before the next split member, since a kept range holds only for the split
        // member it was worked out under.
        collect.clear();
    }
}
