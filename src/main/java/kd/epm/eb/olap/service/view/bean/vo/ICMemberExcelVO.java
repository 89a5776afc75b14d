/*
 * Excel member row that adds no fields or methods to MemberExcelVO.
 */
package kd.epm.eb.olap.service.view.bean.vo;

public class ICMemberExcelVO extends MemberExcelVO {

}
