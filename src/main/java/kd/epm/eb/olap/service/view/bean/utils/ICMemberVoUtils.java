/*
 * Reuses the shared member VO handling unchanged for row reading. Its only difference is that
 * createExcelVo yields an ICMemberExcelVO, so callers that build VOs through that factory method
 * get the IC type.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.bean.vo.ICMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;

import org.apache.poi.ss.usermodel.Row;

public class ICMemberVoUtils extends MemberVoUtils{

    public ICMemberVoUtils(IMemberContext context)
    {
        super(context);
    }

    @Override
    public IMemberVO toMember(Row row)
    {
        return super.toMember(row);
    }

    @Override
    public ICMemberExcelVO createExcelVo()
    {
        return new ICMemberExcelVO();
    }
}
