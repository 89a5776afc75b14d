/*
 * Checks imported dimension members against the current user's manager data permission, expressed
 * as a set of permitted member numbers. getMemberPerms loads that set once per validator instance,
 * and a null set lets every row pass. batchValid wraps $batchValid so that a KDBizException
 * becomes a single failed result. When an update operation touches an existing member, the
 * member's own number is checked. Any other row is checked through its parent number, unless the
 * parent is new in the same batch.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;

public class MemberPermValidator extends AbstractValidator {

    public static IMemberValidator get(IMemberContext context) {
        return new MemberPermValidator(context);
    }

    /**
     * A separate flag is needed because null is a real loaded result; testing memberPerms for null
     * instead would repeat the lookup on every call.
     */
    private boolean hasInitPerm = false;
    private Set<String> memberPerms = null;

    public Set<String> getMemberPerms(){
        if(!hasInitPerm){
            Long modelId = getContext().getModel().getId();
            String dimensionNumber = getContext().getDimNumber();
            Long viewId = getContext().getViewId();
            // The user-specific overload is used when a permission user id is set, otherwise the
            // overload without a user; both request MANAGER permission for this model, dimension
            // and view.
            if (IDUtils.isNotNull(getContext().getPermissionUserId())) {
                memberPerms = DimMembPermHelper.getPermMembNumbers(getContext().getPermissionUserId(), dimensionNumber, modelId, 0L, viewId, DimMembPermType.MANAGER, true);
            } else {
                memberPerms = DimMembPermHelper.getPermMembNumbers(dimensionNumber, modelId, 0L, viewId, DimMembPermType.MANAGER, true);
            }
            //管理员
            if (memberPerms == null) {
                log.info("MemberPermValidator-is admin.");
            }
            hasInitPerm = true;
        }
        return memberPerms;
    }
    public MemberPermValidator(IMemberContext context) {
        super(context);
    }

    @Override
    public ValidResult<String> valid(IMemberVO member) {
        return ValidResult.SUCCEED;
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result;
        try {
            result = $batchValid(members);
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }
        return result;
    }

    /**
     * Collects one error per offending row, keyed by row index; returns an empty ok result when
     * the context turns permission checking off.
     */
    public ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result = new ValidResult<>();
        if (!getContext().isCheckPermission()) {
            return result;//功能权限控制、不校验数据权限
        }
        try {

            for (IMemberVO member : members.values()) {
                // Assumes every value is a MemberExcelVO; any other type throws
                // ClassCastException, which the catch below does not handle.
                MemberExcelVO excelVO = (MemberExcelVO)member;
                //修改、添加、维度更新操作需要校验成员数据权限
                if(checkUpdate() && IDUtils.isNotNull(excelVO.getMemberId())){
                    //修改时，校验成员编码本身
                    if (getMemberPerms() != null && !getMemberPerms().contains(excelVO.getNumber())) {
                        result.addValidResult(excelVO.getRowIndex(), ResManager.loadKDString("无该成员的新增、修改或删除权限。", "DimMemImportBasePlugin_42", "epm-eb-formplugin"));
                    }
                    // An existing member in an update operation never reaches the parent check,
                    // whether or not its own check failed.
                    continue;
                }
                //父成员是否存在
                boolean hasExist;
                // Whether the parent already exists is looked up in the view member map when the
                // context has a view, otherwise in the dimension member map.
                if (getContext().hasView()) {
                    hasExist = getMemValidator().getDbViewMemberMap().containsKey(excelVO.getParentNumber());
                } else {
                    hasExist = getMemValidator().getDbDimMemberMap().containsKey(excelVO.getParentNumber());
                }
                // Because && binds tighter than ||, a row passes when its parent is absent from
                // the database but is a key of this batch, or when perms are null, or when the
                // parent number is permitted; e.g. parent "P1" not in the database but imported in
                // the same batch skips the check.
                if(!hasExist && members.containsKey(excelVO.getParentNumber())
                        || getMemberPerms() == null || getMemberPerms().contains(excelVO.getParentNumber())){
                    continue;
                }
                // 操作仅为新增(包含新增、修改), 校验父成员是否拥有添加子成员权限
                result.addValidResult(excelVO.getRowIndex(), ResManager.loadKDString("父成员没有新增下级成员的数据权限", "DimMemImportBasePlugin_43", "epm-eb-formplugin"));
            }
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }

        return result;
    }

    /**
     * True only for ADD_AND_UPDATE and UPDATE; every other operation goes to the parent check.
     */
    private boolean checkUpdate() {
        return getContext().getOperationType() == MemberOperEnum.ADD_AND_UPDATE
                || getContext().getOperationType() == MemberOperEnum.UPDATE;
    }
}
