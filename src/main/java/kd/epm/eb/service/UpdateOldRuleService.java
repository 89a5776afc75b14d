/*
 * Walks every rule of the model and upgrades it in three independent passes: the rule row, its
 * formula member rows and its function rows. Each pass writes back with direct SQL only when it
 * filled something in. Default views are computed per rule from that rule's business model. View
 * numbers are cached across rules in one map, so each found view is queried once. The method is
 * synchronized, so concurrent calls on one service instance run one at a time.
 */
package kd.epm.eb.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.lang3.StringUtils;

/**
 * Upgrades the rules of a model stored in the older form, before rules carried views.
 * A rule is old when, for a dimension that has views (not View.NoViewDimNums), it lacks the view:
 * no rule view (ruleview, dimension number -> view number), a usage-scope member without
 * viewIdLong, a formula member (eb_bizrulesetacc.dimenstionjsonfix) without viewId, or a function
 * naming members without "allvals_view_id"; or it has no parse form of its formula
 * (formulastringforparse). Each missing view becomes the default view of the dimension in the
 * rule's business model; the missing parse form becomes the display form. The update is recorded
 * as "oldrule_&lt;modelId&gt;" with UpdateRecordHelper.
 */
public class UpdateOldRuleService {

    private static final Log log = LogFactory.getLog(UpdateOldRuleService.class);

    /**
     * @param clearCache whether the rule caches of the changed business models are cleared, so
     *                   the next read sees the upgraded rules
     */
    public synchronized void autoUpdateOldRule(Long modelId, Boolean clearCache) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bizruleset",
                "id,number,bizctrlrange,usescope,ruleview,formulastring,formulastringforparse",
                new QFilter("model", "=", modelId).toArray());
        // Business models that had at least one rule changed; only their caches are cleared at the
        // end.
        Set<Long> changedBizModels = new HashSet<>(4);
        // Shared across all rules: view id to view number, filled on demand by viewNumber.
        Map<Long, String> viewNumbers = new LinkedHashMap<>(16);
        for (DynamicObject rule : rules) {
            long ruleId = rule.getLong("id");
            long bizModelId = rule.getLong("bizctrlrange");
            // Only dimensions with views and a non-empty view id get a default. A dimension
            // missing here is never filled in by any of the three passes.
            Map<String, Long> defaultViews = new LinkedHashMap<>(16);
            Map<String, Long> busViews = modelCache.getViewsByBusModel(bizModelId);
            if (busViews != null) {
                busViews.forEach((dim, viewId) -> {
                    if (!View.NoViewDimNums.contains(dim) && IDUtils.isNotEmptyLong(viewId)) {
                        defaultViews.put(dim, viewId);
                    }
                });
            }
            // Each pass runs even when an earlier one changed something, because |= does not
            // short-circuit the way || would.
            boolean changed = upgradeRuleRow(rule, defaultViews, viewNumbers);
            changed |= upgradeFormulaMembers(ruleId, defaultViews);
            changed |= upgradeFunctions(ruleId, defaultViews);
            if (changed) {
                log.info("升级旧规则：" + rule.getString("number"));
                changedBizModels.add(bizModelId);
            }
        }
        // Runs once after the loop, whether or not any rule changed.
        UpdateRecordHelper.isUpdated("oldrule_" + modelId);
        // Boolean.TRUE.equals treats a null flag as false, so caches are then kept.
        if (Boolean.TRUE.equals(clearCache)) {
            for (Long bizModelId : changedBizModels) {
                RuleCacheService.getInstance().clearCache(bizModelId);
            }
        }
    }

    /**
     * Fills in up to three values in memory. Only when at least one was filled does it issue a
     * single update writing all three columns, unchanged ones included.
     */
    private boolean upgradeRuleRow(DynamicObject rule, Map<String, Long> defaultViews, Map<Long, String> viewNumbers) {
        String ruleView = rule.getString("ruleview");
        String useScope = rule.getString("usescope");
        String parseFormula = rule.getString("formulastringforparse");
        boolean changed = false;
        // A blank rule view is rebuilt from all default views as dimension number to view number.
        // A non-blank rule view is kept as is, even if it lacks some dimensions. A view whose
        // number is not found is written with a null number.
        if (StringUtils.isBlank(ruleView) && !defaultViews.isEmpty()) {
            Map<String, String> ruleViewMap = new LinkedHashMap<>(16);
            defaultViews.forEach((dim, viewId) -> ruleViewMap.put(dim, viewNumber(viewId, viewNumbers)));
            ruleView = JSON.toJSONString(ruleViewMap);
            changed = true;
        }
        if (StringUtils.isNotBlank(useScope)) {
            List<FormulaCondition> conditions = JSON.parseArray(useScope, FormulaCondition.class);
            boolean scopeChanged = false;
            for (FormulaCondition condition : conditions) {
                Long viewId = defaultViews.get(condition.getDimensionNumber());
                // Conditions whose dimension has no default view, or that have no member list, are
                // left alone. Members that already carry a view id keep it.
                if (viewId == null || condition.getMemberList() == null) {
                    continue;
                }
                for (MemberCondition member : condition.getMemberList()) {
                    if (IDUtils.isEmptyLong(member.getViewIdLong())) {
                        member.setViewIdLong(viewId);
                        scopeChanged = true;
                    }
                }
            }
            // The scope is re-serialized only when a member gained a view, so untouched rules keep
            // their original JSON text.
            if (scopeChanged) {
                useScope = JSON.toJSONString(conditions);
                changed = true;
            }
        }
        // The parse form is copied verbatim from the display form; nothing is parsed here.
        if (StringUtils.isBlank(parseFormula) && StringUtils.isNotBlank(rule.getString("formulastring"))) {
            parseFormula = rule.getString("formulastring");
            changed = true;
        }
        if (changed) {
            // Writes straight to the table through DB.execute, not through the ORM entity.
            DB.execute(BgBaseConstant.epm,
                    "update t_eb_bizruleset set fruleview = ?, fusescope = ?, fformulastringforparse = ? where fid = ?",
                    new Object[]{ruleView, useScope, parseFormula, rule.getLong("id")});
        }
        return changed;
    }

    /**
     * Saves each formula row on its own, and only when one of its members gained a view. For
     * example, a member of dimension Account with an empty view id gets the Account default view.
     * A member of a dimension without a default is left empty.
     */
    private boolean upgradeFormulaMembers(long ruleId, Map<String, Long> defaultViews) {
        boolean changed = false;
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_bizrulesetacc", "id,dimenstionjsonfix",
                new QFilter("ruleid", "=", ruleId).toArray());
        for (DynamicObject row : rows) {
            String json = row.getString("dimenstionjsonfix");
            if (StringUtils.isBlank(json)) {
                continue;
            }
            List<FormulaMemberDto> dtos = JSON.parseArray(json, FormulaMemberDto.class);
            boolean rowChanged = false;
            for (FormulaMemberDto dto : dtos) {
                Long viewId = defaultViews.get(dto.getDimNumber());
                if (viewId != null && IDUtils.isEmptyLong(dto.getViewId())) {
                    dto.setViewId(viewId);
                    rowChanged = true;
                }
            }
            if (rowChanged) {
                DB.execute(BgBaseConstant.epm, "update t_eb_bizrulesetacc set fdimenstionjsonfix = ? where fid = ?",
                        new Object[]{JSON.toJSONString(dtos), row.getLong("id")});
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Each function row is JSON with the dimension number under the DIMENSIONLIST key. The view id
     * is added only when four things hold: the dimension has a default view, the JSON has a
     * DIMEMBER or DIMEMBERRANGE entry, the CHILD_IS_FUN key is absent, and the present view id is
     * empty.
     */
    private boolean upgradeFunctions(long ruleId, Map<String, Long> defaultViews) {
        boolean changed = false;
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_rulefunctionsentity", "id,functioninfostr",
                new QFilter("ruleid", "=", ruleId).toArray());
        for (DynamicObject row : rows) {
            String json = row.getString("functioninfostr");
            if (StringUtils.isBlank(json)) {
                continue;
            }
            JSONObject values = JSON.parseObject(json);
            // A missing dimension key yields a null number, which has no default view, so that row
            // is skipped.
            Long viewId = defaultViews.get(values.getString(FunctionItemEnum.DIMENSIONLIST.getKey()));
            boolean namesMembers = values.containsKey(FunctionItemEnum.DIMEMBER.getKey())
                    || values.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (viewId != null && namesMembers && !values.containsKey(RuleFunction.CHILD_IS_FUN)
                    && IDUtils.isEmptyLong(IDUtils.toLong(values.get(RuleFunction.VIEW_ID)))) {
                // Stored as a string, not a number, in the function JSON.
                values.put(RuleFunction.VIEW_ID, String.valueOf(viewId));
                DB.execute(BgBaseConstant.epm, "update t_eb_rulefunctionsentity set ffunctioninfostr = ? where fid = ?",
                        new Object[]{values.toJSONString(), row.getLong("id")});
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Queries eb_dimensionview once per view id and remembers the number. A missing view gives
     * null, which computeIfAbsent does not store, so that id is queried again on the next call.
     */
    private String viewNumber(Long viewId, Map<Long, String> viewNumbers) {
        return viewNumbers.computeIfAbsent(viewId, id -> {
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "number",
                    new QFilter("id", "=", id).toArray());
            return view == null ? null : view.getString("number");
        });
    }
}
