/*
 * Decides whether a member may be deleted by running three checks in order: view membership,
 * business rule formula members, then cube data. It returns at the first check that finds a use.
 * The member, plus its descendants when asked, is gathered once into an id-to-number map. The view
 * and data checks use the ids and the rule check uses the numbers. isUsedByRule reads every rule
 * set of the model and scans the fixed-dimension JSON of their formula rows.
 */
package kd.epm.eb.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The program's member quote service, called by name through the dispatch: tells whether a member
 * is still used, so it may not be deleted.
 */
public class MemberQuoteService {

    /**
     * Returns (true, message) when the member, or where "checkChild" asks one of its descendants, is
     * referenced by a view other than "viewId" (unless "excludeViewMember"), by a business rule's
     * members, or holds cube data (unless "dataCheck" is false); else (false, null).
     */
    public Pair<Boolean, String> checkQuoteResult(Long modelId, Long dimId, Long memberId, MemberTypeEnum type,
            Map<String, Object> optMap) {
        // The dimension is not null-checked. A member missing from the cache is still checked by
        // id, with a null number.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimId);
        Member member = modelCache.getMemberByAnyView(dimension.getNumber(), memberId);
        Map<Long, String> members = new HashMap<>();
        members.put(memberId, member == null ? null : member.getNumber());
        // checkChild must be Boolean.TRUE itself; absent or any other value skips the children.
        // Each member from getAllMembers is added by id and number.
        if (member != null && Boolean.TRUE.equals(optMap.get("checkChild"))) {
            for (Member child : member.getAllMembers()) {
                members.put(child.getId(), child.getNumber());
            }
        }
        // With no viewId option, a row in any view blocks deletion; with one, rows of that view
        // are ignored.
        if (!Boolean.TRUE.equals(optMap.get("excludeViewMember"))) {
            QFilter filter = new QFilter("memberid", "in", members.keySet());
            Object viewId = optMap.get("viewId");
            if (viewId != null) {
                filter.and("view", "!=", viewId);
            }
            if (QueryServiceHelper.exists("eb_viewmember", filter.toArray())) {
                return Pair.of(true, ResManager.loadKDString("成员已被其它视图引用，不能删除。", "MemberQuoteService_0", "epm-eb-business"));
            }
        }
        // Numbers, not ids, are matched here, because formula members are stored by dimension
        // number and member number.
        if (isUsedByRule(modelId, dimension.getNumber(), new HashSet<>(members.values()))) {
            return Pair.of(true, ResManager.loadKDString("成员已被业务规则引用，不能删除。", "MemberQuoteService_1", "epm-eb-business"));
        }
        // Any dataCheck value other than Boolean.FALSE, absence included, runs the data check. A
        // non-empty result from getIsLeaf is taken as data found.
        if (!Boolean.FALSE.equals(optMap.get("dataCheck"))
                && !MemberCheckUtils.get().getIsLeaf(modelId, dimId, null, members.keySet(), modelCache).isEmpty()) {
            return Pair.of(true, ResManager.loadKDString("成员存在数据，不能删除。", "MemberQuoteService_2", "epm-eb-business"));
        }
        return Pair.of(false, null);
    }

    /**
     * Makes two queries: first every rule set id of the model, then the formula rows of those
     * rules. Returns true at the first formula member with the same dimension and a number in the
     * set. For example, dimension Account with numbers {A1, A2} matches a member whose dimNumber
     * is Account and number is A2.
     */
    private boolean isUsedByRule(Long modelId, String dimNumber, Set<String> numbers) {
        Set<Object> ruleIds = new HashSet<>();
        for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset", "id", new QFilter("model", "=", modelId).toArray())) {
            ruleIds.add(rule.getLong("id"));
        }
        // With no rule sets there is nothing to scan, and the second query is skipped.
        if (ruleIds.isEmpty()) {
            return false;
        }
        for (DynamicObject acc : QueryServiceHelper.query("eb_bizrulesetacc", "dimenstionjsonfix",
                new QFilter("ruleid", "in", ruleIds).toArray())) {
            String json = acc.getString("dimenstionjsonfix");
            // Null or empty JSON is skipped rather than parsed.
            List<FormulaMemberDto> dtos = json == null || json.isEmpty() ? null : JSON.parseArray(json, FormulaMemberDto.class);
            if (dtos == null) {
                continue;
            }
            for (FormulaMemberDto dto : dtos) {
                if (dimNumber.equals(dto.getDimNumber()) && numbers.contains(dto.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }
}
