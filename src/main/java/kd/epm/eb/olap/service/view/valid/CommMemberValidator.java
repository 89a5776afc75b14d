/*
 * General member validator that relies only on the base MemberValidator checks.
 */
package kd.epm.eb.olap.service.view.valid;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;

/**
 * @className: CommMemberValidator
 * @description: 通用成员验证
 */
public class CommMemberValidator extends MemberValidator {


    CommMemberValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        super(modelCache, dimNumber, viewId);
    }

    @Override
    public ValidResult<String> valid(IMemberVO viewMember) {
        ValidResult<String> valid = super.valid(viewMember);
        // A failed base result is passed back as is; on success the shared SUCCEED result is
        // returned instead of the base object.
        if(!valid.ok()){
            return valid;
        }
        return ValidResult.SUCCEED;
    }
}
