/*
 * Blocks new children under parents that already carry business data. batchValid gathers the
 * parent ids of rows that are new or move to another parent. It uses view member ids when the
 * context has a view and dimension ids otherwise. It then calls a leaf check loaded by reflection
 * and flags each row whose parent id that check returns. Single-member valid always succeeds.
 */
package kd.epm.eb.olap.service.view.valid;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * 成员保存校验：非主体系控制
 */
public class MemberDataValidator extends AbstractValidator {


    public static IMemberValidator get(IMemberContext context) {
        return new MemberDataValidator(context);
    }
    
    public MemberDataValidator(IMemberContext context) {
        super(context);
    }

    @Override
    public ValidResult<String> valid(IMemberVO saveMember) {
        return ValidResult.SUCCEED;
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> memberVOMap) {
        ValidResult<String> valid = new ValidResult<>();
        Set<Long> parentIds;
        if(getContext().hasView()){
            parentIds = memberVOMap.values().stream().filter(m -> ((MemberExcelVO) m).isAddNewView() || ((MemberExcelVO) m).isUpdateParentView()).map(IMemberVO::getParentMemberId).collect(Collectors.toSet());
        }else{
            parentIds = memberVOMap.values().stream().filter(m -> ((MemberExcelVO) m).isAddNew() || ((MemberExcelVO) m).isUpdateParent()).map(IMemberVO::getParentId).collect(Collectors.toSet());
        }

        //只有成员的父成员作为数据录入对象时不允许有下级
        if (!parentIds.isEmpty()) {
            // The helper class is resolved by name at run time and get is invoked as a static
            // factory; a null result skips the check.
            try {
                Class<?> clazz = Class.forName("kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils");
                Method getMethod = clazz.getMethod("get");
                Object check = getMethod.invoke(clazz);
                if (check != null) {
                    // 判断是否为无下级成员
                    Method checkMethod = check.getClass().getMethod("getIsLeaf",Long.class,Long.class,Long.class,Set.class,IModelCacheHelper.class);
                    Object[] params = new Object[5];
                    params[0] = getContext().getModel().getId();
                    params[1] = getContext().getDimensionId();
                    params[2] = getContext().getViewId();
                    params[3] = parentIds;
                    params[4] = getContext().getModelCache();
                    Set<Long> checkIds = (Set<Long>) checkMethod.invoke(check,params);
                    if (checkIds != null && !checkIds.isEmpty()) {
                        // Every row in the map is tested against the returned set, using the same
                        // view or dimension parent id chosen above.
                        for (IMemberVO memberVO : memberVOMap.values()) {
                            MemberExcelVO excelVO = (MemberExcelVO) memberVO;
                            if (checkIds.contains(getContext().hasView() ? excelVO.getParentMemberId() : excelVO.getParentId())) {
                                valid.addValidResult(excelVO.getRowIndex(), ResManager.loadKDString("成员的父成员已存在数据或者控制记录、控制映射、调整记录、申报数据，不可新增下级成员。", "OrganizationViewEditPlugin_67", "epm-eb-formplugin"));
                            }
                        }
                    }
                }
            } catch (Throwable ex){
                // Any throwable, including a reflection failure such as a missing class, is
                // logged. It replaces the result with one failure carrying its message, which
                // drops the row errors already added.
                log.error("MemberDataValidator-batchValid-error", CommonServiceHelper.getStackTraceStr(ex));
                valid = new ValidResult<>(ex.getMessage());
            }
        }
        return valid;
    }

}
