/*
 * Extends member import for user-defined members: rows carry a simple-name column and one column
 * per custom property, change checks also compare simple name, loads add datatype, and new members
 * get a datatype value. All other loading and saving logic comes from MemberVoUtils.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.UserDefineMemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

import org.apache.poi.ss.usermodel.Row;

public class UserDefinedMemberVoUtils extends MemberVoUtils {

    public UserDefinedMemberVoUtils(IMemberContext context) {
        super(context);
    }

    @Override
    public String getFields() {
        String fields = super.getFields();
        fields = fields + ",datatype";
        return fields;
    }

    @Override
    public IMemberVO toMember(Row row){
        if(row ==null) return null;
        int index = 0;
        // Column order is number, show number (non-EB only), name, simple name, parent number,
        // aggregation operator, then one column per custom property in the order the property
        // cache returns them; for an EB model with two properties these sit in columns 5 and 6.
        UserDefineMemberExcelVO member = createExcelVo();
        member.setRowIndex(row.getRowNum());
        member.setNumber(POIUtils.getStringValue(row.getCell(index++)));
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row.getCell(index++)));
        }
        member.setName(POIUtils.getStringValue(row.getCell(index++)));
        member.setSimpleName(POIUtils.getStringValue(row.getCell(index++)));
        member.setParentNumber(POIUtils.getStringValue(row.getCell(index++)));
        // Here the aggregation operator is always read, and the index advances so the property
        // columns follow it.
        member.transAggoprt(POIUtils.getStringValue(row.getCell(index++)), (SaveMemberContext) getContext());
        // 对应的自定义属性Excel
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty _property : customProperties) {
            member.addPropValue(_property.getNumber(), POIUtils.getStringValue(row.getCell(index ++)));
        }
        return member;
    }

    @Override
    public UserDefineMemberExcelVO createExcelVo() {
        return new UserDefineMemberExcelVO();
    }

    @Override
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        // Simple name is compared only when the base check found no change, using the same extra
        // true flag as the base name comparison.
        boolean isUpdate = super.checkUpdate(excelVO, current);
        if (!isUpdate) {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(), true);
        }
        return isUpdate;
    }

    @Override
    public boolean checkViewUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        // Same fallback applies on the view side.
        boolean isUpdate = super.checkViewUpdate(excelVO, current);
        if (!isUpdate) {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(), true);
        }
        return isUpdate;
    }

    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        DynamicObject object = super.toMemberObject(excelVO, updateObjects);
        // datatype "0" is set only on new members; updated members keep their stored value.
        if (object != null && excelVO.isAddNew()) {//新增用户自定义成员
            object.set("datatype", "0");
        }
        return object;
    }
}
