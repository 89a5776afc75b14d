/*
 * Holds the state shared while rules of one model are queried: the model and property caches, the
 * rule list, left and right member lists keyed by Long, and a memoised map of expanded member
 * sets. getPubMemberCache turns a dimension, member number, range and view into a key. Only on the
 * first request for that key does it expand the member, through memberPropCache for a property
 * condition or through modelCache with the range otherwise. It maps each resulting number through
 * memberCache before storing it, and modelCache and memberPropCache must be set before a new key
 * is computed.
 */
package kd.epm.eb.olap.impl.bizrule.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

public class QueryRuleDtoBizContext {

    private Long modelId;

    private Long businessModelId;

    private IModelCacheHelper modelCache;

    private MemberPropCache memberPropCache;

    // userViewId Map
    private Map<String, Long> viewMap;

    // member Map
    private ObjectCache memberCache = new ObjectCache();
    /**
     * Each value is computed on the first request for its key, and the same set instance is
     * returned afterwards, so a caller that changes a returned set changes it for all later
     * callers.
     */
    private Map<String, Set<String>> pubMemberCache = new ConcurrentHashMap<>(16);

    private List<RuleDto> dtos;

    private Map<Long, List<FormulaMemberDto>> leftMemberObjs = new HashMap<>(16);

    private Map<Long, List<RuleRightItemDto>> rightMemberObjs = new HashMap<>(16);

    private CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum;

    public QueryRuleDtoBizContext() {
    }

    public QueryRuleDtoBizContext(Long modelId, IModelCacheHelper modelCache, MemberPropCache memberPropCache) {
        this.modelId = modelId;
        this.modelCache = modelCache;
        this.memberPropCache = memberPropCache;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public void setMemberPropCache(MemberPropCache memberPropCache) {
        this.memberPropCache = memberPropCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<Long, List<FormulaMemberDto>> getLeftMemberObjs() {
        return leftMemberObjs;
    }

    public void setLeftMemberObjs(Map<Long, List<FormulaMemberDto>> leftMemberObjs) {
        this.leftMemberObjs = leftMemberObjs;
    }

    public Map<Long, List<RuleRightItemDto>> getRightMemberObjs() {
        return rightMemberObjs;
    }

    public void setRightMemberObjs(Map<Long, List<RuleRightItemDto>> rightMemberObjs) {
        this.rightMemberObjs = rightMemberObjs;
    }

    public List<RuleDto> getDtos() {
        return dtos;
    }

    public void setDtos(List<RuleDto> dtos) {
        this.dtos = dtos;
    }

    public CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum() {
        return customAttributeRelationTypeEnum;
    }

    public void setCustomAttributeRelationTypeEnum(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum) {
        this.customAttributeRelationTypeEnum = customAttributeRelationTypeEnum;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public ObjectCache getMemberCache() {
        return memberCache;
    }

    public void setMemberCache(ObjectCache memberCache) {
        this.memberCache = memberCache;
    }

    /**
     * Passes the range index as its decimal string, so 9 becomes "9". A null viewId is also
     * accepted, and the other overload treats it as 0.
     */
    public Set<String> getPubMemberCache(String dimNumber, String memberNumber, int rangeIndex, Long viewId) {
        MemberCondition memberCondition = new MemberCondition(memberNumber, String.valueOf(rangeIndex));
        memberCondition.setViewIdLong(viewId);
        return getPubMemberCache(dimNumber, memberCondition);
    }

    public Set<String> getPubMemberCache(String dimNumber, MemberCondition memberCondition) {
        String memberNumber = memberCondition.getNumber();
        String range = memberCondition.getRange();
        Long viewId = memberCondition.getViewIdLong();
        // A null view id becomes 0, so requests with no view and with view 0 share one entry, and
        // both query the caches with view 0.
        if (viewId == null) {
            viewId = 0L;
        }
        // 维度编码#userview#memb或prop#成员编码#rangeEnum
        String cacheKey = buildCacheKey(dimNumber, "memb", memberNumber, String.valueOf(memberCondition.getRange()), viewId);
        // A property condition replaces "memb" with "prop" in the key, so a member and a property
        // value with the same number never share an entry; dimension Entity, view 0, number E01
        // and range 9 give cache`Entity#0#prop#E01#9.
        if (memberCondition.isProp()) {
            cacheKey = buildCacheKey(dimNumber, "prop", memberNumber, String.valueOf(memberCondition.getRange()), viewId);
        }
        // The lambda needs an effectively final copy, because viewId may have been reassigned
        // above.
        Long finalViewId = viewId;
        // RuleService's workers query one context from several threads, hence the concurrent map.
        return pubMemberCache.computeIfAbsent(cacheKey, v -> {
            if (memberCondition.isProp()) {
                // Looks the value up by the condition's long number, while the key uses the plain
                // number, and takes every member that carries that value in the view; this branch
                // ignores the range and applies no SKIP filter.
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimNumber, memberCondition.getLongnumber());
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, finalViewId, customPropertyValue);
                return propMemberList.stream().map(e -> (String) memberCache.valueOf(e.getNumber())).collect(Collectors.toSet());
            }
            // Integer.parseInt throws NumberFormatException for a null or non-numeric range;
            // computeIfAbsent then stores nothing, so the next call with that key tries again.
            List<Member> member = modelCache.getMemberIncludeCosmic(dimNumber, finalViewId, memberNumber, Integer.parseInt(range));
            return member.stream()
                    .filter(e -> {
                        // The requested member is always kept, even if its aggregation type is
                        // SKIP; other members in the range with that type are dropped.
                        if (e.getNumber().equals(memberNumber)) {
                            return true;
                        }
                        if (AggOprtEnum.SKIP.getSign().equals(e.getAggType())) {
                            return false;
                        }
                        return true;
                    }).map(e -> (String) memberCache.valueOf(e.getNumber())).collect(Collectors.toSet());
        });
    }

    /**
     * Parts are ordered dimension, view, type, member, range, so ("Account", "memb", "A1", "5",
     * 3L) gives cache`Account#3#memb#A1#5.
     */
    private String buildCacheKey(String dimNumber, String type, String memberNumber, String rangeEnum, Long viewId) {
        return "cache`" + dimNumber + "#" + viewId + "#" + type + "#" + memberNumber + '#' + rangeEnum;
    }
}
