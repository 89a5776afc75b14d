/*
 * Builds and caches, for each business model id, a context that maps rule ids to their expanded
 * left-side member scopes. It keeps only rules whose left metric is not aggregated and whose right
 * side references an aggregated metric. Contexts live in a Guava LoadingCache that holds up to 16
 * entries and evicts an entry after 10 idle minutes. Each context is stamped with a version string
 * kept in the shared Cache. listRuleScopeFromLocalCache reloads a context when its stamp differs
 * from the shared one, and clearCache drops both the shared version and the local entry. A
 * background thread calls cleanUp periodically.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则执行缓存服务<br>
 * 本地缓存+redis
 */
public class RuleExecutionCacheService {

    private static final Log log = LogFactory.getLog(RuleExecutionCacheService.class);

    /**
     * getCacheKey appends the model id and "v1" to this prefix, so model 100 gives
     * "epm:cacheRuleExecution:v100v1".
     */
    public static final String CACHE_RULE_GRAPHNODE_Version_KEY = "epm:cacheRuleExecution:v";

    private static final long MODEL_MAX_SIZE = 16;
    /**
     * Minutes, used both as the idle expiry and as the first delay of the cleanup task.
     */
    private static final long MODEL_OVER_TIME = 10;

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class loading makes that step thread-safe.
     */
    private static class InnerClass {
        private static RuleExecutionCacheService instance = new RuleExecutionCacheService();
    }

    public static RuleExecutionCacheService getInstance() {
        return InnerClass.instance;
    }

    /**
     * On a miss the loader calls initCache, so the first lookup for a model pays the full build
     * cost.
     */
    private static LoadingCache<Long, RuleExecutionCacheContext> caches = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.MINUTES)
            .build(new CacheLoader<Long, RuleExecutionCacheContext>() {
                @Override
                public RuleExecutionCacheContext load(Long bizModelId) {
                    return getInstance().initCache(bizModelId);
                }
            });

    static {
        try {
            // Guava expires entries only during cache operations, so this task calls cleanUp to
            // evict idle contexts even when no lookups arrive: first after 10 minutes, then every
            // 30.
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理规则执行缓存");
                caches.cleanUp();
            }, MODEL_OVER_TIME, 30, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.warn("定时清理规则执行缓存", e);
        }
    }

    public RuleExecutionCacheContext listRuleScopeFromLocalCache(Long bizModelId) {
        RuleExecutionCacheContext ruleContext;
        try {
            // Loads through initCache on a miss; an ExecutionException is logged and rethrown as
            // KDBizException with its message.
            ruleContext = caches.get(bizModelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        // Reading the version creates and stores a new one if the shared key is missing. After
        // clearCache on any node, the next call therefore sees a mismatch.
        String versionNum = getVersionFromRedis(bizModelId);
        if (ruleContext != null && !ruleContext.getVersionId().equals(versionNum)) {
            // With the default CacheLoader.reload the reload runs synchronously, so the get below
            // returns the newly built context. If reloading fails, Guava keeps the old value.
            caches.refresh(bizModelId);
            try {
                ruleContext = caches.get(bizModelId);
            } catch (ExecutionException ex) {
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        if (ruleContext != null) {
            return ruleContext;
        }
        return new RuleExecutionCacheContext();
    }

    private String getCacheKey(Long bizModelId) {
        StringBuilder keyBuilder = new StringBuilder(CACHE_RULE_GRAPHNODE_Version_KEY);
        keyBuilder.append(bizModelId);
        // Suffix fixed into every key, so all readers and writers must build keys only through
        // this method.
        keyBuilder.append("v1");
        return keyBuilder.toString();
    }

    public RuleExecutionCacheContext initCache(Long bizModelId) {
        // Only model.id is read from the business model; it is needed to reach the model's member
        // cache.
        DynamicObject busDy = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "model.id",
                new QFilter[] { new QFilter("id", "=", bizModelId) });
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(busDy.getLong("model.id"));
        RuleExecutionCacheContext ruleContext = new RuleExecutionCacheContext();
        // The version is read before the rules are expanded. If clearCache runs during the build,
        // the stored stamp is already stale and the next lookup reloads.
        String versionNum = getVersionFromRedis(bizModelId);
        log.info("规则执行缓存版本号：" + versionNum);
        ruleContext.setVersionId(versionNum);
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        // 过滤右边有合计的规则
        List<RuleDto> filterRules = ruleDtos.stream().filter(rule -> {
            // Only the first member of the left Metric set is tested, so a rule must set at least
            // one left metric.
            String ruleMet = rule.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
            Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
            if (ruleMetMember.hasAgg()) {
                return false;
            }

            Map<String, Map<String, Set<String>>> rightMembers = rule.getRightMembers();
            for (Map<String, Set<String>> rightMemberScope : rightMembers.values()) {
                Set<String> rMetSet = rightMemberScope.get(SysDimensionEnum.Metric.getNumber());
                if (rMetSet == null || rMetSet.isEmpty()) {
                    continue;
                }
                Member rMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null,
                        rMetSet.iterator().next());
                if (rMetMember.hasAgg()) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        // Keyed by rule id; each value maps a left dimension to the numbers of every member
        // returned for the rule's members in RangeEnum.ALL range under that dimension's view.
        Map<Long, Map<String, Set<String>>> ruleExecutionLeftMap = new HashMap<>(10);
        for (RuleDto rule : filterRules) {
            Map<String, Set<String>> executionLeftMap = Maps.newHashMapWithExpectedSize(5);
            rule.getLeftMembers().forEach((k, v) -> {
                // computeIfAbsent lets the several members of one dimension add into a single set,
                // so duplicate numbers collapse.
                Set<String> newSet = executionLeftMap.computeIfAbsent(k, val -> Sets.newHashSet());
                v.forEach(e -> newSet.addAll(modelCache
                        .getMember(k, rule.getViewMap().get(k), e, RangeEnum.ALL.getIndex()).stream()
                        .map(BaseCache::getNumber).collect(Collectors.toSet())));
            });
            ruleExecutionLeftMap.put(rule.getId(), executionLeftMap);
        }
        ruleContext.setRuleExecutionLeftMap(ruleExecutionLeftMap);
        return ruleContext;
    }

    private String getVersionFromRedis(Long bizModelId) {
        // A null or empty value counts as absent; the new id is stored so later readers on any
        // node compare against the same stamp.
        String versionStr = Cache.get().get(getCacheKey(bizModelId));
        if (StringUtils.isNotEmpty(versionStr)) {
            return versionStr;
        }
        String newVersionNum = DBServiceHelper.genStringId();
        Cache.get().set(getCacheKey(bizModelId), newVersionNum);
        return newVersionNum;
    }

    /**
     * 清除缓存
     */
    public void clearCache(Long bizModelId) {
        if (bizModelId == null) {
            return;
        }
        // Removing the shared version makes contexts cached in other JVMs stale on their next
        // lookup; the local entry is also dropped so it is rebuilt right away.
        Cache.get().remove(getCacheKey(bizModelId));
        caches.invalidate(bizModelId);
    }

}
