/*
 * Caches, per business model id, the model's rules plus a symmetric map of rules linked through
 * their off-successor lists, and stamps each cached context with a version string kept in the
 * shared cache. Every read compares the local version with the shared one and rebuilds on
 * mismatch. clearCache deletes the shared version, so the next read generates a new one and other
 * local contexts stop matching. The singleton listens on the event bus, so virtual-member events
 * extend the member sets of cached rules in place, and a background thread runs cache cleanup
 * periodically.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.jetbrains.annotations.NotNull;

/**
 * 规则缓存服务
 */
public class RuleCacheService {

    private static final Log log = LogFactory.getLog(RuleCacheService.class);

    public final static String CACHE_RULE_GRAPHNODE_Version_KEY = "epm:cacheRule:v";
    private static final long MODEL_MAX_SIZE = 16;
    private static final long MODEL_OVER_TIME = 2;

    /**
     * Initializing the holder creates the instance and registers it on the event bus; without that
     * registration, update would never receive events.
     */
    private static class InnerClass {
        private static RuleCacheService instance = new RuleCacheService();
        static { EventBusUtil.register(instance); }
    }

    public static RuleCacheService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Shared by all callers: at most 16 business models, each evicted 2 hours after its last
     * access; a miss builds the context through initCache.
     */
    private static LoadingCache<Long, RuleCacheContext> caches = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE).expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS).
                    build(new CacheLoader<Long, RuleCacheContext>() {
                        @Override
                        public RuleCacheContext load(Long bizModelId) {
                            return RuleCacheService.getInstance().initCache(bizModelId);
                        }
                    });

    static {
        try {
            //定时清理缓存
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            // Guava evicts expired entries only while the cache is being used; this job calls
            // cleanUp 10 minutes after class load and then every 30 minutes, on one thread.
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理规则缓存");
                caches.cleanUp();
            }, 10, 30, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.warn("定时清理规则缓存任务失败", e);
        }
    }

    public RuleCacheContext listRuleFromLocalCache(Long bizModelId) {
        RuleCacheContext ruleContext;
        try {
            // A checked loader failure arrives as ExecutionException and is rethrown as
            // KDBizException with the same message.
            ruleContext = caches.get(bizModelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        String versionNum = getVersionFromRedis(bizModelId);
        // A differing version means the rules changed elsewhere: refresh reloads through
        // initCache, and the second get returns the rebuilt context.
        if (ruleContext != null && !ruleContext.getVersionId().equals(versionNum)) {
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
        return new RuleCacheContext();
    }

    private String getCacheKey(Long bizModelId) {
        // Example: business model 100 gives "epm:cacheRule:v100v3".
        return CACHE_RULE_GRAPHNODE_Version_KEY + bizModelId + "v3";
    }

    public RuleCacheContext initCache(@NotNull Long bizModelId) {
        // A zero id throws NullPointerException with this message before anything is read.
        if (bizModelId == 0) {
            throw new NullPointerException("getFromCache error.(bizModelId is null)");
        }

        RuleCacheContext ruleContext = new RuleCacheContext();

        // The version is read before the rules are loaded. If it changes during loading, the
        // context keeps the older value and the next read rebuilds it.
        String versionNum = getVersionFromRedis(bizModelId);
        log.info("规则缓存版本号：" + versionNum);
        ruleContext.setVersionId(versionNum);

        List<RuleDto> ruleDtos = RuleService.getInstance().listRule(bizModelId, true,null);
        //清除函数的显示文本
        ruleDtos.forEach(r -> {
            List<RuleFunction> functions = r.getFunctions();
            if (functions!=null){
                // Every function's show string is blanked in the cached rule copies.
                functions.forEach(f->f.setFunctionShowStr(""));
            }
        });
        // The map is symmetric. Example: rule 1 with offSuccessors "2,3" yields "1"→{2,3}, "2"→{1}
        // and "3"→{1}, and sets from several rules merge.
        Map<String, Set<String>> offSuccessorMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtos) {
            try {
                String offSuccessors = ruleDto.getOffSuccessors();
                if (StringUtils.isEmpty(offSuccessors)) {
                    continue;
                }
                String[] split = offSuccessors.split(",");
                Set<String> refRuleId = offSuccessorMap.computeIfAbsent(ruleDto.getId() + "", v -> new HashSet<>(16));
                refRuleId.addAll(Arrays.asList(split));
                for (String s : split) {
                    Set<String> refRule = offSuccessorMap.computeIfAbsent(s, v -> new HashSet<>(16));
                    refRule.add(ruleDto.getId() + "");
                }
            } catch (Exception e) {
            }
        }

        // The unmodifiable wrappers block changes to the list and map themselves, but the RuleDto
        // objects inside stay mutable, and update edits their member sets.
        ruleContext.setRuleDtoList(Collections.unmodifiableList(ruleDtos));
        ruleContext.setOffSuccessorMap(Collections.unmodifiableMap(offSuccessorMap));
        return ruleContext;
    }

    private String getVersionFromRedis(Long bizModelId) {
        // A missing or empty version is replaced by a freshly generated id, which is stored and
        // returned.
        String versionStr = Cache.get().get(getCacheKey(bizModelId));
        if (StringUtils.isNotEmpty(versionStr)) {
            return versionStr;
        }
        String newVersionNum = DBServiceHelper.genStringId();
        Cache.get().set(getCacheKey(bizModelId), newVersionNum);
        return newVersionNum;
    }

    @Subscribe
    public void update(VirtualMemberAddEvent event) {
        // Events without a model id or a member map are ignored; up to 1000 business models of
        // that model are then handled.
        if (event.getModelId() == null || event.getVirtualMemberMap() == null) {
            return;
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel", new QFilter("model", "=", event.getModelId()).toArray(), null, 1000);
        Map<String, Map<String, String>> virtualMemberMap = event.getVirtualMemberMap();
        Set<Entry<String, Map<String, String>>> entries = virtualMemberMap.entrySet();
        for (Object bizModelId : pkIds) {
            try {
                // get loads a context for models not yet cached, so the event also applies to
                // freshly loaded rules.
                RuleCacheContext ruleContext = caches.get((Long) bizModelId);
                if (ruleContext == null) continue;
                List<RuleDto> ruleDtoList = ruleContext.getRuleDtoList();
                for (RuleDto ruleDto : ruleDtoList) {
                    Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
                    Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
                    appendIn(entries, leftMembers);
                    for (Map<String, Set<String>> value : rightMembers.values()) {
                        appendIn(entries, value);
                    }
                }
            } catch (ExecutionException e) {
                log.info(CommonServiceHelper.getStackTraceStr(e));
            }
        }
    }

    /**
     * For each dimension in the event whose member set in the rule is non-empty, each mapped value
     * joins the set when its key is already there. Example: entries {"Entity"→{"A"→"A1"}} turn
     * {"A"} into {"A","A1"}.
     */
    private void appendIn(Set<Entry<String, Map<String, String>>> entries, Map<String, Set<String>> leftMembers) {
        for (Entry<String, Map<String, String>> entry : entries) {
            String dimNumber = entry.getKey();
            Set<String> strings = leftMembers.get(dimNumber);
            if (strings != null && !strings.isEmpty()) {
                entry.getValue().forEach((k, v) -> {
                    if (strings.contains(k))
                        strings.add(v);
                });
            }
        }
    }

    public void clearCache(Long bizModelId) {
        if (bizModelId == null) {
            return;
        }
        log.info("清除规则缓存");
        // The shared version, the local context and the execution cache are all cleared; removing
        // the version makes every other node's cached context mismatch on its next read.
        Cache.get().remove(getCacheKey(bizModelId));
        caches.invalidate(bizModelId);
        RuleExecutionCacheService.getInstance().clearCache(bizModelId);
    }
}
