/*
 * Holds the state the formula nodes share while one rule is written out, as plain fields behind
 * getters and setters. Every map and set starts empty rather than null, and the getters return the
 * live collections, so a node that adds to one changes what every later node reads. A setter
 * stores the caller's collection itself, not a copy, so changes the caller makes afterwards show
 * up here too.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * What the formula nodes read while writing a rule as MDX (toMdx) or as an OLAP-server string
 * (toShrekString). The calculation fills the shared part once (dataset, calculation dimension,
 * model, fixed dimensions, views, default members, linking) and the rule part per rule (rule, main
 * dimension, left members, right items, functions). Nodes set periodShift, toNumber and condition
 * while writing their children, record virtual members of functions in functionVirtualMap and the
 * member properties they read in dimAttributeMap.
 * <p>
 * A bean: IfExpr copies it with BeanUtils.copyProperties, so the maps are shared by the copy.
 */
public class Environment {

    private RuleDto ruleDto;
    private Long bizModelId;
    private String mainDimNumber;
    /**
     * Keyed by text, each key holding a set of texts; empty until setLeftMembers replaces it.
     */
    private Map<String, Set<String>> leftMembers = new HashMap<>(16);
    private Map<String, RuleRightItemDto> ruleRightItemDtoMap = new HashMap<>(16);
    private IModelCacheHelper modelCache;
    private String calcDimNumber;
    /**
     * One set for the current dataset, while otherCubeFixDimension keeps a separate set under each
     * Long key.
     */
    private Set<String> fixDimension = new HashSet<>(16);
    private Map<String, Long> analyzeViewMap = new HashMap<>(16);
    private Map<Long, Set<String>> otherCubeFixDimension = new HashMap<>(16);
    /**
     * Two levels: a Long key, then a text key leading to a Member.
     */
    private Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>(16);
    private boolean needLink;
    private boolean toNumber;
    private Map<String, RuleFunction> functionMap = new HashMap<>(16);
    /**
     * Two levels of text maps that nodes add to while writing; nothing here clears it, so entries
     * stay until the map is replaced.
     */
    private Map<String, Map<String, String>> functionVirtualMap = new HashMap<>(16);
    /**
     * Null until a node sets it; nodes change it while writing their children, so the value a node
     * sees depends on the order the nodes run in.
     */
    private String periodShift;
    private boolean hasVirMember;
    /**
     * Like toNumber, false by default and changed only through its setter.
     */
    private boolean condition;
    /**
     * Its values are HashSets made by addDimAttribute, so the order in which attributes were added
     * is not kept.
     */
    private Map<String, Set<String>> dimAttributeMap = new HashMap<>(16);

    /**
     * Records that the MDX reads the member property attribute of dimension dimNumber.
     */
    public void addDimAttribute(String dimNumber, String attribute) {
        // computeIfAbsent makes the set on a dimension's first attribute; being a set, it keeps a
        // repeated attribute once, so adding "a", "a" and "b" for one dimension leaves two
        // entries.
        dimAttributeMap.computeIfAbsent(dimNumber, k -> new HashSet<>(4)).add(attribute);
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    /**
     * Replaces only the rule; the other fields keep their values from the previous rule unless
     * they are set again.
     */
    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    /**
     * A null argument is stored as it is, here as in every setter, so getLeftMembers can then
     * return null despite the empty default.
     */
    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public String getCalcDimNumber() {
        return calcDimNumber;
    }

    public void setCalcDimNumber(String calcDimNumber) {
        this.calcDimNumber = calcDimNumber;
    }

    public Set<String> getFixDimension() {
        return fixDimension;
    }

    public void setFixDimension(Set<String> fixDimension) {
        this.fixDimension = fixDimension;
    }

    public Map<String, Long> getAnalyzeViewMap() {
        return analyzeViewMap;
    }

    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) {
        this.analyzeViewMap = analyzeViewMap;
    }

    public Map<Long, Set<String>> getOtherCubeFixDimension() {
        return otherCubeFixDimension;
    }

    public void setOtherCubeFixDimension(Map<Long, Set<String>> otherCubeFixDimension) {
        this.otherCubeFixDimension = otherCubeFixDimension;
    }

    public Map<Long, Map<String, Member>> getFillInDefaultMap() {
        return fillInDefaultMap;
    }

    public void setFillInDefaultMap(Map<Long, Map<String, Member>> fillInDefaultMap) {
        this.fillInDefaultMap = fillInDefaultMap;
    }

    public boolean getNeedLink() {
        return needLink;
    }

    public void setNeedLink(boolean needLink) {
        this.needLink = needLink;
    }

    public boolean getToNumber() {
        return toNumber;
    }

    public void setToNumber(boolean toNumber) {
        this.toNumber = toNumber;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, Map<String, String>> getFunctionVirtualMap() {
        return functionVirtualMap;
    }

    public void setFunctionVirtualMap(Map<String, Map<String, String>> functionVirtualMap) {
        this.functionVirtualMap = functionVirtualMap;
    }

    public String getPeriodShift() {
        return periodShift;
    }

    public void setPeriodShift(String periodShift) {
        this.periodShift = periodShift;
    }

    public boolean isHasVirMember() {
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }

    public boolean isCondition() {
        return condition;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    public Map<String, Set<String>> getDimAttributeMap() {
        return dimAttributeMap;
    }

    public void setDimAttributeMap(Map<String, Set<String>> dimAttributeMap) {
        this.dimAttributeMap = dimAttributeMap;
    }
}
