package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * What the check of a rule formula (IExpress.doCheck) reads and records. The caller (the rule
 * editor) fills the model, the dataset of the left account, the main dimension, the rule members
 * (formulaPojoMap, by member key), the functions (by function key) and the dimensions of the
 * dataset. While checking, the nodes keep their nesting here (parent tool, parent expression,
 * inside an IF condition, inside Year/Month/DateDif, inside Date) and record what the formula
 * references: the dimensions each function and each member refers to, the right member keys, which
 * member and which enclosing function each relation function belongs to, the aggregation of each
 * member and the members under PeriodShift.
 */
public class CheckEnvironment {

    private IModelCacheHelper modelCache;
    private Long dataSetId;
    private String mainDimNumber;
    /**
     * These defaults let nodes read the maps before the caller sets them. A setter keeps the given
     * map, not a copy.
     */
    private Map<String, FormulaPojo> formulaPojoMap = new HashMap<>(16);
    private Map<String, IRuleFunction> functionMap = new HashMap<>(16);
    private Set<String> currentDataSetDimSet = new HashSet<>(16);
    private IExpress parentExpress;
    private ToolEnum parentToolEnum;
    private boolean ifCondition;
    private boolean yearOrMonth;
    private boolean ifHasNotParam;
    private Long rangeDataSetId;
    private boolean dateFun;

    /**
     * Nothing in this class removes entries from the recorded maps, so one instance gathers the
     * references of a single check.
     */
    private final Map<String, Set<String>> funRefDimension = new HashMap<>(16);
    private final Map<String, Set<String>> memberRefDimension = new HashMap<>(16);
    /**
     * Insertion order keeps the right member keys in the order they were first recorded, and
     * repeats are dropped.
     */
    private final Set<String> rightMemberKeys = new LinkedHashSet<>(16);
    private final Map<String, String> funKeyRefMemKey = new HashMap<>(16);
    private final Map<String, String> funKeyRefParentFunKey = new HashMap<>(16);
    private final Map<String, Integer> memberAggType = new HashMap<>(16);
    private final Set<String> hasPeriodShiftMember = new LinkedHashSet<>(16);

    /**
     * Records that the function funKey works on dimension dimNumber.
     */
    public void addFunRefDimension(String funKey, String dimNumber) {
        // A function can work on several dimensions; the set keeps the first-seen order and drops
        // repeats.
        funRefDimension.computeIfAbsent(funKey, k -> new LinkedHashSet<>(4)).add(dimNumber);
    }

    /**
     * Records that the rule member memberKey names a member of dimension dimNumber.
     */
    public void addMemberRefDimension(String memberKey, String dimNumber) {
        memberRefDimension.computeIfAbsent(memberKey, k -> new LinkedHashSet<>(4)).add(dimNumber);
    }

    public void addRightMemberKeys(String memberKey) {
        rightMemberKeys.add(memberKey);
    }

    /**
     * Records that the relation function funKey ranges over the rule member memberKey.
     */
    public void addFunKeyRefMemKey(String funKey, String memberKey) {
        // One member per function: recording funKey again replaces the earlier member.
        funKeyRefMemKey.put(funKey, memberKey);
    }

    /**
     * Records that the relation function funKey sits in the range function parentFunKey.
     */
    public void addFunKeyRefParentFunKey(String funKey, String parentFunKey) {
        // One parent per function: recording funKey again replaces the earlier parent.
        funKeyRefParentFunKey.put(funKey, parentFunKey);
    }

    public void addMemberAggType(String memberKey, int aggType) {
        // A later aggregation type for the same member replaces the earlier one.
        memberAggType.put(memberKey, aggType);
    }

    public void addHasPeriodShiftMember(String memberKey) {
        hasPeriodShiftMember.add(memberKey);
    }

    /**
     * A relation function must range over a dimension the rule member it is applied to does not
     * fix already: when the member memberKey names a member of a dimension the function funKey works
     * on, the check fails (ParseExceptionCatcher_2).
     */
    public void checkFunAndMemberRefDim(String funKey, String memberKey) {
        Set<String> funDims = funRefDimension.get(funKey);
        Set<String> memberDims = memberRefDimension.get(memberKey);
        // With nothing recorded for either key there is nothing to compare, so both references
        // must be recorded before this call for the check to bite.
        if (funDims == null || memberDims == null) {
            return;
        }
        for (String dimNumber : funDims) {
            // A function on {Entity} applied to a member that names Entity and Account fails on
            // Entity.
            if (memberDims.contains(dimNumber)) {
                ParseExceptionCatcher.throwException3();
            }
        }
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Map<String, FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Set<String> getCurrentDataSetDimSet() {
        return currentDataSetDimSet;
    }

    public void setCurrentDataSetDimSet(Set<String> currentDataSetDimSet) {
        this.currentDataSetDimSet = currentDataSetDimSet;
    }

    public IExpress getParentExpress() {
        return parentExpress;
    }

    public void setParentExpress(IExpress parentExpress) {
        this.parentExpress = parentExpress;
    }

    public ToolEnum getParentToolEnum() {
        return parentToolEnum;
    }

    public void setParentToolEnum(ToolEnum parentToolEnum) {
        this.parentToolEnum = parentToolEnum;
    }

    public boolean isIfCondition() {
        return ifCondition;
    }

    public void setIfCondition(boolean ifCondition) {
        this.ifCondition = ifCondition;
    }

    public boolean isYearOrMonth() {
        return yearOrMonth;
    }

    public void setYearOrMonth(boolean yearOrMonth) {
        this.yearOrMonth = yearOrMonth;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public Long getRangeDataSetId() {
        return rangeDataSetId;
    }

    public void setRangeDataSetId(Long rangeDataSetId) {
        this.rangeDataSetId = rangeDataSetId;
    }

    public void setDateFun(boolean dateFun) {
        this.dateFun = dateFun;
    }

    public Map<String, Set<String>> getFunRefDimension() {
        return funRefDimension;
    }

    public Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }
}
