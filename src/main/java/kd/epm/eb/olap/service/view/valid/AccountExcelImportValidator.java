/*
 * Validates account members imported from Excel. After the shared checks from the parent validator
 * pass, each AccountMemberExcelVO is checked for dataset ownership, a non-empty account type, a
 * default debit/credit direction and its list of metrics. These checks throw KDBizException on the
 * first problem rather than recording it in the result. Dataset records loaded for error messages
 * are cached per validator, and metric lookups go through the SaveMemberContext assist data.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.AccountMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * @className: AccountExcelImportValidator
 * @description: 科目成员导入验证器
 */

public class AccountExcelImportValidator extends MemberExtExcelImportValidator {

    public static AccountExcelImportValidator get(IMemberContext context) {
        return new AccountExcelImportValidator(context);
    }

    public AccountExcelImportValidator(IMemberContext context) {
        super(context);
    }

    /**
     * 通用校验通过后，再校验数据集、科目类型、借贷方向和度量
     *
     * @param member 被校验的成员
     * @return ValidResult
     */

    @Override
    public ValidResult<String> $valid(IMemberVO member) {
        ValidResult<String> valid = super.$valid(member);
        if (valid.isOk() && member instanceof AccountMemberExcelVO) {
            AccountMemberExcelVO _excelVO = (AccountMemberExcelVO) member;
            // The cast requires the validator to be built with a SaveMemberContext, because the
            // metric check needs its assist utilities.
            SaveMemberContext context = (SaveMemberContext) getContext();
            // Runs in this order, so a dataset conflict is reported before any type or metric
            // problem.
            checkDataset(_excelVO);
            checkAccountType(_excelVO);
            checkDebitCredit(_excelVO);
            checkMetric(_excelVO, context);
        }
        return valid;
    }

    /**
     * 校验数据集
     *
     * @param excelVO
     */
    protected void checkDataset(AccountMemberExcelVO excelVO) {
        // Members already stored in the dimension, keyed by number. An existing member with the
        // same number in another dataset is rejected. For example, importing number 6001 fails
        // when 6001 already sits in dataset 2 and the context targets dataset 1.
        DimensionViewMember current = getMemValidator().getDbDimMemberMap().get(excelVO.getNumber());
        if (current != null && !Objects.equals(current.getDatasetId(), getContext().getDatasetId())) {
            DynamicObject dataset = this.getDataset(current.getDatasetId());
            throw new KDBizException(ResManager.loadResFormat("该编码已存在于数据集%1。",
                    "AccountMemberImport_5", "epm-eb-formplugin", dataset.getString("name")));
        }

        DimensionViewMember parent = getMemValidator().getDbDimMemberMap().get(excelVO.getParentNumber());
        // The root member Account is exempt; any other existing parent must belong to the
        // context's dataset. A parent not yet stored is not checked here.
        if (parent != null && StringUtils.notEquals("Account", parent.getNumber())) {
            if(!Objects.equals(getContext().getDatasetId(), parent.getDatasetId())){
                throw new KDBizException(ResManager.loadKDString("上级不属于当前数据集。",
                        "AccountMemberImport_69", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Caches each dataset by id, so repeated conflicts for the same dataset load it only once.
     */
    private final Map<Long, DynamicObject> datasetMap = Maps.newLinkedHashMap();

    /**
     * 获取数据集
     *
     * @param datasetId -DatasetId
     * @return 数据集
     */
    private DynamicObject getDataset(Long datasetId) {
        return datasetMap.computeIfAbsent(datasetId, f -> {
            return DatasetServiceHelper.loadDatasets(datasetId);
        });
    }

    protected void checkAccountType(AccountMemberExcelVO excelVO) {
        // Only an empty account type is rejected here.
        if (StringUtils.isEmpty(excelVO.getAccountType())) {
            throw new KDBizException(ResManager.loadKDString("输入的科目类型不匹配，不允许更新。",
                    "AccountMemberImport_13", "epm-eb-formplugin"));
        }
    }

    protected void checkDebitCredit(AccountMemberExcelVO excelVO) {
        if (StringUtils.isEmpty(excelVO.getDrcrdirect())) {
            excelVO.setDrcrdirect("0");
        }
        String accountType = excelVO.getAccountType();
        // Account type 51 always gets direction 0, overriding any imported value; an empty
        // direction also becomes 0.
        if (StringUtils.equals(accountType, "51")) {
            excelVO.setDrcrdirect("0");
        }
    }

    protected void checkMetric(AccountMemberExcelVO excelVO, SaveMemberContext context) {
        if (CollectionUtils.isNotEmpty(excelVO.getMetrics())) {
            // Limits: at most six metrics, the member Metric itself is not allowed, and every
            // remaining number must exist among the model's metrics. Missing ones are gathered
            // first so a single error lists them all, comma-joined in input order (for example,
            // B,C).
            if (excelVO.getMetrics().size() > 6) {
                throw new KDBizException(ResManager.loadKDString("度量最多只能导入6个，请检查度量数量。",
                        "AccountMemberImport_18", "epm-eb-formplugin"));
            }
            if (excelVO.getMetrics().contains("Metric")) {
                throw new KDBizException(ResManager.loadKDString("不能使用Metric度量成员。",
                        "AccountMemberImport_35", "epm-eb-formplugin"));
            }
            Set<String> notExist = Sets.newLinkedHashSetWithExpectedSize(excelVO.getMetrics().size());
            for (String _metricNum : excelVO.getMetrics()) {
                if (!context.getVoAssistUtils().getMetric(context.getModel().getId()).containsKey(_metricNum)) {
                    notExist.add(_metricNum);
                }
            }
            if (!notExist.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("系统中没有度量：%1。",
                        "AccountMemberImport_19", "epm-eb-formplugin", StringUtils.join(notExist, ',')));
            }
        }
    }

    /**
     * @param members 被检验的对象列表
     */
    @Override
    protected ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        // Adds no batch checks of its own beyond the parent's.
        ValidResult<String> valid = super.$batchValid(members);

        return valid;
    }
}
