/*
 * Adds import-file checks on top of CommMemberValidator. validNumber runs per row and keeps
 * running sets of numbers and show numbers, so all rows of one file must go through a single
 * validator instance. It throws KDBizException for a repeated number, a repeated show number or a
 * stored level-1 member. batchValid first requires the parent checks to pass. It then adds row
 * errors for show numbers tied to more than one member number and for names repeated in the file
 * or already used in the system.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;

public class MemberBaseExcelImportValidator extends CommMemberValidator {

    public MemberBaseExcelImportValidator(IModelCacheHelper modelCache, String dimNum, Long viewId) {
        super(modelCache, dimNum, viewId);
    }

    public static MemberValidator getValidator(IModelCacheHelper modelCache, String dimNum, Long viewId) {
        return new MemberBaseExcelImportValidator(modelCache, dimNum, viewId);
    }


    //region 保存到DB前校验
    private final Set<String> memberNums = Sets.newLinkedHashSet();
    /**
     * Insertion-ordered and never cleared, so any number already seen by this instance counts as a
     * duplicate.
     */
    protected Set<String> getMemberNums() { return memberNums; }

    private final Set<String> memberShowNums = Sets.newLinkedHashSet();
    protected Set<String> getMemberShowNums() { return memberShowNums; }

    //endregion 保存到DB前校验

    @Override
    public void validNumber(IMemberVO saveMember) {
        super.validNumber(saveMember);
        // The number is recorded before the show-number test, so it stays recorded even when that
        // test throws.
        if (!getMemberNums().add(saveMember.getNumber())) {
            // The wording of the message depends on whether the model is an EB model.
            String errorTag = getModelCache().getModelobj().isModelByEB() ? ResManager.loadKDString("该编码在导入文件中存在重复。", "DimMemImportBasePlugin_9","epm-eb-formplugin")
                    : ResManager.loadKDString("该内码在导入文件中存在重复。", "DimMemImportBasePlugin_9_1","epm-eb-formplugin");
            throw new KDBizException(errorTag);
        }
        if (hasExistShowNumber(saveMember)) {
            String errorTag = ResManager.loadKDString("该编码在导入文件中存在重复。", "DimMemImportBasePlugin_9","epm-eb-formplugin");
            throw new KDBizException(errorTag);
        }
        DimensionViewMember dbMember = getDbDimMemberMap().get(saveMember.getNumber());
        // A stored member at level 1 cannot be imported, whatever the row contains.
        if (dbMember != null && dbMember.getLevel() == 1) {
            throw new KDBizException(ResManager.loadKDString("不允许导入维度根成员。", "MemberBaseExcelImportValidator_0","epm-eb-olap"));
        }
    }

    protected boolean hasExistShowNumber(IMemberVO saveMember) {
        return ! getMemberShowNums().add( saveMember.getShowNumber() );
    }

    @Override
    protected boolean equalsByView(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        MemberExcelVO excelVO = (MemberExcelVO) saveMember;
        // Stored and imported members match on the view member id alone.
        return dbDimMember.getViewMemberId().equals(excelVO.getViewMemberId());
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> memberVOMap) {
        ValidResult<String> valid = super.batchValid(memberVOMap);
        if (!valid.isOk()) {
            return valid;
        }
        // 展示编码一致性
        if (!getModelCache().getModelobj().isModelByEB()) {
            // Seeds each stored show number with its stored member number, e.g. show "A" → {X}. A
            // row with number Y and show "A" makes {X, Y}, size 2, and is flagged. A row with
            // number X leaves {X} unchanged. EB models skip this step.
            Map<String,Set<String>> showNumMap = Maps.newLinkedHashMap();
            for (Map.Entry<String,String> entry : getDbViewShowNumber().entrySet()) {
                showNumMap.put(entry.getKey(), CollectionUtils.asSet(entry.getValue()));
            }
            for (final IMemberVO memberVO : memberVOMap.values()) {
                Set<String> numSet = showNumMap.computeIfAbsent(memberVO.getShowNumber(), f-> Sets.newHashSetWithExpectedSize(2));
                numSet.add(memberVO.getNumber());
                if (numSet.size()>1) {
                    valid.addValidResult(((MemberExcelVO)memberVO).getRowIndex(), ResManager.loadKDString("该编码存在重复。", "DimMemImportBasePlugin_9_2","epm-eb-formplugin"));
                }
            }
        }
        // 名称
        if (valid.isOk() && hasVerifyName()) {
            // Name checks run only if no show-number error was added and name checking is enabled.
            // The first row with a name passes, and each later row with the same name is flagged.
            boolean hasView = IDUtils.isNotNull(getViewId());
            Set<String> names = Sets.newHashSetWithExpectedSize(memberVOMap.size());
            for (final IMemberVO memberVO : memberVOMap.values()) {
                if (!names.add(memberVO.getLocaleName())) {
                    valid.addValidResult(((MemberExcelVO)memberVO).getRowIndex(), ResManager.loadKDString("该名称在导入文件中重复存在。", "DimMemImportBasePlugin_14", "epm-eb-formplugin"));
                }
                // 新成员（无ID）的名称不能与系统中已有的名称重复
                if (IDUtils.isNull(getMemberId(hasView, (MemberExcelVO)memberVO))
                        && getDbViewNameSet().contains(memberVO.getLocaleName())) {
                    valid.addValidResult(((MemberExcelVO)memberVO).getRowIndex(), ResManager.loadKDString("该名称在系统中已存在。", "DimMemImportBasePlugin_13","epm-eb-formplugin"));
                }
            }
        }
        return valid;
    }

    protected Long getMemberId(boolean hasView, MemberExcelVO saveMember) {
        // With a view, the view member id decides whether the row is new; otherwise the member id
        // does.
        return hasView ? saveMember.getViewMemberId() : saveMember.getMemberId();
    }

    @Override
    protected boolean equals(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        return super.equals(dbDimMember, saveMember);
    }



}
