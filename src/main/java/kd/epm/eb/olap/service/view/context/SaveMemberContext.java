/*
 * Extends the member context for saving by lazily picking a dimension-specific VO utility and a
 * set of assist data, each built once per context.
 */
package kd.epm.eb.olap.service.view.context;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.service.view.bean.utils.AccountMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.EntityMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.ICMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVOAssistUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.UserDefinedMemberVoUtils;

public class SaveMemberContext extends MemberContext {

    public SaveMemberContext(IModelCacheHelper modelCache, String dimNumber, String memberModel, String memberTable, Long viewId) {
        super(modelCache, dimNumber, memberModel, memberTable, viewId);
    }

    private MemberVoUtils voUtils = null;

    public MemberVoUtils getVoUtils() {
        if (voUtils == null) {
            // Chooses by dimension number first (Entity, Account, InternalCompany). Other
            // dimensions get UserDefinedMemberVoUtils when the member entity is
            // epm_userdefinedmembertree, and the generic MemberVoUtils otherwise. Each helper
            // receives this context.
            switch (getDimNumber()) {
                case "Entity":
                    voUtils = new EntityMemberVoUtils(this);
                    break;
                case "Account":
                    voUtils = new AccountMemberVoUtils(this);
                    break;
                case "InternalCompany":
                    voUtils = new ICMemberVoUtils(this);
                    break;
                default:
                    if ("epm_userdefinedmembertree".equals(getMemberModel())) {
                        voUtils = new UserDefinedMemberVoUtils(this);
                    } else {
                        voUtils = new MemberVoUtils(this);
                    }
            }
        }
        return voUtils;
    }

    /**
     * 一组后面要用的的数据
     */
    private MemberVOAssistUtils assistUtils = null;

    public MemberVOAssistUtils getVoAssistUtils() {
        if (assistUtils == null) {
            // Obtained once on first request; the account import validator reads model metrics
            // from it.
            assistUtils = MemberVOAssistUtils.get();
        }
        return assistUtils;
    }

}
