/*
 * Serializable description of one rule in a model: identity and grouping ids, the formula text,
 * its left and right MDX, period offsets and successor strings, and maps of the members the rule
 * reads and writes. Equality and hashing depend only on id, and the string form is just the
 * number. Getters return the stored collections themselves and setters store the caller's objects
 * as they are, so adding to a returned map changes the rule.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * Default Java serialization writes every non-transient field, so the maps, lists, LeafFeature
 * values and RuleFunction entries held at that moment must themselves be serializable, or writing
 * throws NotSerializableException.
 */
public class RuleDto implements Serializable {

    /**
     * Fixed at 1; serialized data stays readable only while this value and the field layout stay
     * compatible, otherwise reading fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private Long modelId;

    private String number;

    private String name;

    private Long groupId;

    private Long bizCtrlRangeId;

    private Long mainDimensionId;

    private Long mainDimensionViewId;

    private String useScope;

    private String formulaString;

    /**
     * Boxed, so status may be null as well as true or false, and unboxing a null result throws
     * NullPointerException.
     */
    private Boolean status;

    private String mdxLeft;

    private String mdxRight;

    private Long dataSetId;

    private boolean skipSelf;

    /**
     * Two LeafFeature types from different packages live in separate fields, and setting one
     * leaves the other untouched.
     */
    private LeafFeature leafFeature;

    private kd.epm.eb.olap.service.LeafFeature newLeafFeature;

    private String periodOffset;

    private String successors;

    private String offSuccessors;

    /**
     * 存放属性相关数据
     * key => 左侧成员number
     * value => 作为条件的属性编码集合
     */
    private Map<String, Set<String>> dimRefProp;

    /**
     * offsetMap, leftMembers, rightMembers, oriRightMembers and viewMap start as empty maps.
     * dimRefProp, rightMemberCacheNav, rightPageMembers, unionPageRightMembers, calcRefMember,
     * functions and ruleRightItemDto stay null until set, so only their getters can return null on
     * a fresh instance.
     */
    private Map<String, Integer> offsetMap = new HashMap<>(2);

    /**
     * 左边精确成员，编码
     */
    private Map<String, Set<String>> leftMembers = new HashMap<>(1);

    private List<RuleRightItemDto> ruleRightItemDto;

    private List<RuleFunction> functions;
    /**
     * 右边成员维度映射
     * 维度编码：{
     * 成员编码：{
     * 二级维度or属性编码：值编码集合}
     * }
     */
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>(1);

    /**
     * 填默认原始的区间8/9，参与环比同比预测运算
     */
    private Map<String, Map<String, Set<String>>> oriRightMembers = new HashMap<>(1);

    /**
     * 右边模维度引用二级维度映射 key为左侧维度或属性 value为mdx
     */
    private Map<String, Map<String, String>> rightMemberCacheNav;

    private Map<String, Map<String, Set<String>>> rightPageMembers;

    /**
     * 过滤维只有成员取并集模式使用
     * key: 并集FilterReferencedKey
     * value: 值为allmember |级次|,集中值，分摊值(bi,bd)
     */
    private Map<String, Set<String>> unionPageRightMembers;

    /**
     * 含运算符的时候，预缓存运算引用的成员
     * key为运算分组key而非左侧key
     */
    private Map<String, Set<String>> calcRefMember;
    private boolean ifHasNotParam;

    /**
     * 规则视图
     */
    private Map<String, Long> viewMap = new HashMap<>(16);

    private String ruleView;

    private boolean leftMainMemContainCtControl = false;

    public Long getId() {
        return id;
    }

    /**
     * Changing id changes equals and hashCode, so an instance already stored in a HashSet or used
     * as a HashMap key can no longer be found after it gets a new id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public void setMdxRight(String mdxRight) {
        this.mdxRight = mdxRight;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public Map<String, Set<String>> getDimRefProp() {
        return dimRefProp;
    }

    public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
        this.dimRefProp = dimRefProp;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    /**
     * Returns the live map, so a caller that adds entries changes the rule's left members
     * directly.
     */
    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, String>> getRightMemberCacheNav() {
        return rightMemberCacheNav;
    }

    public void setRightMemberCacheNav(Map<String, Map<String, String>> rightMemberCacheNav) {
        this.rightMemberCacheNav = rightMemberCacheNav;
    }

    public Map<String, Set<String>> getUnionPageRightMembers() {
        return unionPageRightMembers;
    }

    public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, and the exact class must match, so a subclass instance never equals
        // a RuleDto; two instances with null ids are equal to each other.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RuleDto ruleDto = (RuleDto) o;
        return Objects.equals(id, ruleDto.id);
    }

    @Override
    public int hashCode() {

        // Matches equals by hashing id alone; a null id hashes to 31, because Objects.hash wraps
        // it in a one-element array and computes 31 * 1 + 0.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Returns the rule number, which is null when no number has been set.
        return number;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    public void setCalcRefMember(Map<String, Set<String>> calcRefMember) {
        this.calcRefMember = calcRefMember;
    }

    public Map<String, Set<String>> getCalcRefMember() {
        return calcRefMember;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    /**
     * Passing null replaces the initial empty map, after which getViewMap returns null.
     */
    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Long getMainDimensionViewId() {
        return mainDimensionViewId;
    }

    public void setMainDimensionViewId(Long mainDimensionViewId) {
        this.mainDimensionViewId = mainDimensionViewId;
    }

    public String getRuleView() {
        return ruleView;
    }

    public void setRuleView(String ruleView) {
        this.ruleView = ruleView;
    }

    public boolean isLeftMainMemContainCtControl() {
        return leftMainMemContainCtControl;
    }

    public void setLeftMainMemContainCtControl(boolean leftMainMemContainCtControl) {
        this.leftMainMemContainCtControl = leftMainMemContainCtControl;
    }

    public Map<String, Map<String, Set<String>>> getOriRightMembers() {
        return oriRightMembers;
    }

    public void setOriRightMembers(Map<String, Map<String, Set<String>>> oriRightMembers) {
        this.oriRightMembers = oriRightMembers;
    }
}
