/*
 * Extends the member-extension Excel import check for one dimension. A row must first pass the
 * parent validation. Its parent number must then be one of the entities returned by the save
 * context's assist utilities, or the import stops with a business exception.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class ICExcelImportValidator extends MemberExtExcelImportValidator {

    public static ICExcelImportValidator get(IMemberContext context) {
        return new ICExcelImportValidator(context);
    }

    public ICExcelImportValidator(IMemberContext context) {
        super(context);
    }

    @Override
    protected ValidResult<String> $valid(IMemberVO member) {
        ValidResult<String> valid = super.$valid(member);
        if (!valid.isOk()) {
            return valid;
        }
        // The cast needs the context to be a SaveMemberContext, or a ClassCastException is thrown.
        // Throwing here, instead of adding a row result, ends this member's validation at once.
        if (!((SaveMemberContext) getContext()).getVoAssistUtils().getICEntity().contains(member.getParentNumber())) {
            throw new KDBizException(ResManager.loadKDString("往来组织的上级只能是外部往来组织“ICOEntity”或内部往来组织“ICEntity”。",
                    "InternalCompanyMemberImport_2", "epm-eb-formplugin"));
        }
        return valid;
    }

    @Override
    protected ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        // Adds nothing to the parent batch check and only passes its result through.
        ValidResult<String> valid = super.$batchValid(members);
        return valid;
    }

}
