/*
 * Decides whether a rule is computed by the OLAP engine or must go through the algorithm engine.
 * The checks run in a fixed order and the first match returns AlgoCalc: a non-leaf node, any
 * parsed functions, named functions in the formula text, an IF, and, when the package version
 * check on the named class returns false, a right-hand Account member that belongs to another
 * dataset. Only a rule passing every check returns OlapCalc.
 */
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckRuleSimpleUtils {

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto) {
        Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
        List<RuleFunction> functions = ruleDto.getFunctions();
        String formulaString = ruleDto.getFormulaString();

        // 节点leaf=NOTLEAF时可以直接判断走算法引擎
        LeafFeature leafFeature = ruleDto.getLeafFeature();
        if (leafFeature == LeafFeature.NOTLEAF) {
            return CheckResult.AlgoCalc;
        }

        // 取数公式含有函数
        if (CollectionUtils.isNotEmpty(functions)) {
            return CheckResult.AlgoCalc;
        }

        // 取数公式含有需算法引擎计算的函数
        if (StringUtils.containsAny(formulaString, "Max(", "Min(",
                "Year(", "Month(", "Date(", "PeriodShift(", "DateDif(")) {
            return CheckResult.AlgoCalc;
        }

        // 取数公式含有IF
        String s = formulaString.toUpperCase();
        if (s.contains("IF")) {
            return CheckResult.AlgoCalc;
        }

        // 排除非Olap节点
        if (!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault("kd.bos.olap.dataSources.MetadataCommandInfo", "2.7.2", false)) {
            if (checkRightAccountMemberNotInBizModel(modelCache, ruleDto.getDataSetId(), rightMembers)) {
                // 右侧账户节点非本主体的成员，排除这种情况
                return CheckResult.AlgoCalc;
            }
        }

        return CheckResult.OlapCalc;
    }


    /**
     * For each right-hand entry, only the first Account member of its set is looked at; members
     * not found in the cache are skipped. It returns true as soon as one member's dataset id
     * differs from bizModelId, for example dataset 10 against a member of dataset 12.
     */
    private static boolean checkRightAccountMemberNotInBizModel(IModelCacheHelper modelCache, Long bizModelId, Map<String,
            Map<String, Set<String>>> rightMembers) {

        for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            // 取数公式查询不支持 科目维合并取数，这里一样判断
            Set<String> rightAccountMembers = value.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(rightAccountMembers)) {
                // The null view argument means the member is looked up without naming a view.
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        rightAccountMembers.iterator().next());
                if (member == null) {
                    continue;
                }
                if (!bizModelId.equals(member.getDatasetId())) {
                    return true;
                }
            }

        }

        return false;
    }

}
