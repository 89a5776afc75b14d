package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * The Member function: the member of its dimension whose show number equals a value found at
 * calculation time (a cell value, a nested string function or a fixed string). Any member of
 * the dimension can be hit, so it refers to all of them; the nested string function's members
 * are its related members.
 */
public class MemberRuleFunction extends RuleFunction {

    private static final long serialVersionUID = 1L;

    public MemberRuleFunction() {
    }

    public MemberRuleFunction(String functionKey, String functionName, Map<String, Object> allValues) {
        super(functionKey, functionName, allValues);
    }

    /**
     * Unlike the base class, this version has no own members and moves no member. The hit member
     * is only known at calculation time, so the whole dimension is referred to and hasRefMember
     * stays false. Skip is not set here.
     */
    @Override
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                               Map<String, Long> viewMap) {
        FunctionRefMember refMember = new FunctionRefMember();
        String dimNumber = getDimNumber();
        if (StringUtils.isBlank(dimNumber)) {
            return refMember;
        }
        refMember.setDimNumber(dimNumber);
        refMember.setHasRefMember(false);
        refMember.setMembers(allMemberNumbers(modelCache, dimNumber));
        // The nested string function's own references are attached, so the members of its
        // dimension are counted too.
        RuleFunction stringFun = getChildFunction(FunctionItemEnum.STRINGFUN.getKey());
        if (stringFun != null) {
            refMember.setOtherFuncRefMem(stringFun.genRefMemberFirst(leftMemberScope, modelCache, viewMap));
        }
        return refMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
                                         Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap,
                                         Long dataSetId, boolean yvRelationHasMem) {
        // On its own dimension any member may be read, whatever member the cell has.
        if (dimNumber.equals(getDimNumber())) {
            return allMemberNumbers(modelCache, dimNumber);
        }
        // Other dimensions are read as the string function reads them. Without a string function
        // they are read as the base class reads them.
        RuleFunction stringFun = getChildFunction(FunctionItemEnum.STRINGFUN.getKey());
        if (stringFun != null) {
            return stringFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap,
                    dataSetId, yvRelationHasMem);
        }
        return super.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, dataSetId,
                yvRelationHasMem);
    }
}
