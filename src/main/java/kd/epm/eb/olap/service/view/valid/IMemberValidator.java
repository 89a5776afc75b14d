/*
 * Contract that pairs a shared MemberValidator with per-member and batch checks returning a
 * ValidResult.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;

public interface IMemberValidator {

    void setMemValidator(MemberValidator memValidator);

    MemberValidator getMemValidator();

    ValidResult<?> valid(IMemberVO saveMember);

    ValidResult<?> batchValid(final Map<String, IMemberVO> memberVOMap);

}
