/*
 * recordErrorCalc stores one row per failed rule calculation: the rule, the dataset, and the scope
 * and views as JSON. retryErrorCalc reads a model's rows, rebuilds each request from that JSON and
 * runs it again through CalcBizTemplate. A row is then deleted, or it keeps an updated message if
 * the run fails again. A single instance is shared through getInstance.
 */
package kd.epm.eb.olap.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Rule calculations that failed during a rule chain are kept in eb_ruleerrorcalc (rule, dataset,
 * member scope, views) and run again later: a retried calculation that succeeds, or whose rule
 * is gone or disabled, is removed; one that fails again stays with its new message.
 */
public class RuleRetryService {

    private static final Log log = LogFactory.getLog(RuleRetryService.class);

    public static final String ENTITY = "eb_ruleerrorcalc";

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * creates the instance only once.
     */
    private static class InnerClass {
        private static RuleRetryService instance = new RuleRetryService();
    }

    public static RuleRetryService getInstance() {
        return InnerClass.instance;
    }

    private RuleRetryService() {
    }

    /**
     * Records a failed calculation of one rule over a scope.
     */
    public void recordErrorCalc(AlgoCalcRequest request, RuleDto rule, String message) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        obj.set("model", request.getModelId());
        obj.set("bizruleid", rule.getId());
        obj.set("datasetid", request.getDatasetId());
        // Stored as JSON so retryErrorCalc can parse it back into Map<String, Set<String>>.
        obj.set("memberinfo", JSON.toJSONString(request.getMemberInfo()));
        // A null view map is stored as {}, so the retry parses an empty map rather than null.
        obj.set("viewmap", JSON.toJSONString(request.getViewMap() == null ? Collections.emptyMap() : request.getViewMap()));
        // Cut to at most 2000 chars; a null message stays null.
        obj.set("errormsg", StringUtils.left(message, 2000));
        obj.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    public void retryErrorCalc(Long modelId, IModelCacheHelper modelCache) {
        // Ordered by id, so the oldest failures run first.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "id,bizruleid,datasetid,memberinfo,viewmap", new QFilter("model", "=", modelId).toArray(), "id");
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            long ruleId = row.getLong("bizruleid");
            Long datasetId = row.getLong("datasetid");
            Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
            // The rule must be in the local cache of the dataset's business model and have status
            // TRUE. A null status counts as disabled.
            Optional<RuleDto> rule = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList()
                    .stream().filter(r -> r.getId() == ruleId && Boolean.TRUE.equals(r.getStatus())).findFirst();
            // When no such rule exists, control falls through to the delete, dropping the row.
            if (rule.isPresent()) {
                Map<String, Set<String>> memberInfo = JSON.parseObject(row.getString("memberinfo"),
                        new TypeReference<Map<String, Set<String>>>() {
                        });
                Map<String, Long> viewMap = JSON.parseObject(row.getString("viewmap"),
                        new TypeReference<Map<String, Long>>() {
                        });
                AlgoCalcRequest request = new AlgoCalcRequest(modelId, datasetId, viewMap, memberInfo,
                        Collections.singletonList(rule.get()));
                try {
                    // Each row runs alone, with its single rule over its stored scope and views.
                    CalcBizTemplate.newInstance().doService(request);
                } catch (Exception e) {
                    log.error("规则重算失败：" + rule.get().getNumber(), e);
                    // The row is reloaded by id and only its message changes. The continue skips
                    // the delete, so the row is tried again on the next call, and the other rows
                    // still run.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY);
                    obj.set("errormsg", StringUtils.left(e.getMessage(), 2000));
                    SaveServiceHelper.update(new DynamicObject[]{obj});
                    continue;
                }
            }
            // Reached when the rerun succeeds or the rule is gone or disabled.
            DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", id).toArray());
        }
    }
}
