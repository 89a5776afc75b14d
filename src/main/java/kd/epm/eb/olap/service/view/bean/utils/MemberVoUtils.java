/*
 * Turns imported Excel rows into member value objects, compares them with the current dimension
 * members, and builds the DynamicObject records that save member and view-member changes. Every
 * method reads its settings from the one context given to the constructor: member model, model
 * type, view, user, time and custom properties. toMemberObject and toViewMemberObject return null
 * unless the value object is flagged as new or updated on the member side or the view side.
 * Whether simpleName and custom-property data are read or written depends on the member model and
 * the context.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

import org.apache.poi.ss.usermodel.Row;

public class MemberVoUtils {
	private final IMemberContext context;

	protected IMemberContext getContext() {
		return context;
	}

	public MemberVoUtils(IMemberContext context) {
	    this.context = context;
    }

	/**
	 * With hasView true the view-member id is the key, otherwise the member id, matching how
	 * toViewMemberObject and toMemberObject key their update maps.
	 */
	public Long getId(MemberExcelVO excelVO, boolean hasView) {
        if(hasView){
            return excelVO.getViewMemberId();
        }else{
            return excelVO.getId();
        }
    }

    public String getFields(){
	    // simpleName is appended only when the member model supports it, and property-entry fields
	    // only when the context reports custom properties; with both, the list ends in
	    // ",simpleName,propertyentry.id,propertyentry.seq,propertyentry.propertyvalue".
	    String fields ="id,number,name,longnumber,shownumber,aggoprt,membersource,isleaf,level,dseq,description,modifier,modifytime,parent.id";
	    if(Dimension.hasSimpleName(getContext().getMemberModel())){
	        fields = fields + ",simpleName";
        }
	    if(getContext().hasCustomProperty()){
	        fields = fields + ",propertyentry.id,propertyentry.seq,propertyentry.propertyvalue";
        }
	    return fields;
    }

    public String getViewFields(){
	    // Unlike getFields, this reads memberid and modifydate instead of description and
	    // modifytime, and never includes property entries.
	    String fields ="id,memberid,number,name,longnumber,shownumber,aggoprt,membersource,isleaf,level,dseq,modifier,modifydate,parent.id";
        if(Dimension.hasSimpleName(getContext().getMemberModel())){
            fields = fields + ",simpleName";
        }
        return fields;
    }

    /**
     * Column order is number, show number (non-EB models only), name, parent number, aggregation
     * operator; for an EB model the name is in column 1, for a non-EB model in column 2.
     */
    public IMemberVO toMember(Row row){
	    if(row ==null) return null;
	    int index = 0;
	    MemberExcelVO member = createExcelVo();
        member.setRowIndex(row.getRowNum());
        member.setNumber(POIUtils.getStringValue(row.getCell(index++)));
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row.getCell(index++)));
        }
        member.setName(POIUtils.getStringValue(row.getCell(index++)));
        member.setParentNumber(POIUtils.getStringValue(row.getCell(index++)));
        // The aggregation operator is read only for a save context, and because it is the last
        // column the index is not advanced.
        if(getContext() instanceof SaveMemberContext){
            member.transAggoprt(POIUtils.getStringValue(row.getCell(index)),(SaveMemberContext) getContext());
        }
	    return member;
    }

    public MemberExcelVO createExcelVo() {
        return new MemberExcelVO();
    }

    /**
     * 检查是否有修改成员
     */
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        // The parent-change flag is recomputed only when there is no view; with a view it keeps
        // whatever value it already had.
        if (!getContext().hasView()) {
            excelVO.setUpdateParent(StringUtils.notEquals(excelVO.getParentNumber(), current.getParentNumber()));
        }
        // Short-circuit order means the custom-property comparison runs only when name, parent and
        // aggregation operator all match; the name comparison passes an extra true flag that the
        // others don't.
        return StringUtils.notEquals(excelVO.getName(), current.getName(), true) ||
                excelVO.isUpdateParent() ||
                StringUtils.notEquals(excelVO.getAggoprt(), current.getAggoprt()) ||
                checkCustomProperty(excelVO, current);
    }

    /**
     * 检查是否有视图修改
     */
    public boolean checkViewUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        // Unlike checkUpdate, the view parent flag is recomputed on every call, and show number is
        // also compared.
        excelVO.setUpdateParentView(StringUtils.notEquals(excelVO.getParentNumber(), current.getParentNumber()));
        return StringUtils.notEquals(excelVO.getShowNumber(), current.getShowNumber()) ||
                StringUtils.notEquals(excelVO.getName(), current.getName()) ||
                excelVO.isUpdateParentView() ||
                StringUtils.notEquals(excelVO.getAggoprt(), current.getAggoprt());
    }


    /**
     * 是否是引用成员
     */
    protected boolean checkRefMember(MemberExcelVO excelVO){
        return ViewMemberSourceEnum.INNER_REF == excelVO.getMemberSource() ||
                ViewMemberSourceEnum.OUTER_REF == excelVO.getMemberSource();
    }

    /**
     * Lazily filled cache: null means not looked up yet, so the property lookup runs at most once
     * per instance.
     */
    private Boolean customProperty = null;
    /**
     * 是否存在用户自定义属性
     */
    protected boolean hasCustomProperty() {
        if (customProperty == null) {
            customProperty = CustomPropertyUtils.hasCustomPropertyByEntityNumber(getContext().getMemberModel());
        }
        return customProperty;
    }

    /**
     * 判断自定义属性值是否发生改变
     */
    protected boolean checkCustomProperty(MemberExcelVO excelVO, DimensionViewMember current) {
        // Without custom properties on the member model, property values never count as a change.
        if (!hasCustomProperty()) {
            return false;
        }
        return CollectionUtils.notEquals(excelVO.getPropValues(), current.getPropValues());
    }

    /**
     * 用于更新新增成员
     *
     * @param updateObjects  Map<Object,DynamicObject>类型，key为成员id，value为待更新的成员DynamicObject
     */
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        // Rows flagged neither new nor updated produce null, so callers must skip null results.
        if(!(excelVO.isAddNew() || excelVO.isUpdate())) return null;

        // Updates reuse the loaded object found in updateObjects by member id; new members get a
        // fresh object of the member model.
        DynamicObject object = getObject(excelVO, updateObjects);
        dealBasePropInfo(excelVO, object);
        if (excelVO.isUpdate()) {
            object.set("id", excelVO.getId());
        } else {
            // A new member without an id gets a generated one, and memberId is set to the same
            // value so a later toViewMemberObject call writes it into the view record's memberid.
            if (IDUtils.isNull(excelVO.getId())) {
                excelVO.setId(DBServiceHelper.genGlobalLongId());
                // 新成员的memberId与新生成的id一致
                excelVO.setMemberId(excelVO.getId());
            }
            object.set("id", excelVO.getId());
            dealAddNewBasePropInfo(excelVO, object);
            object.set("storagetype", "2");
            // For a new member masterid equals its own id.
            object.set("masterid", object.getLong("id"));
            object.set("creator", getContext().getUserId());
            object.set("createtime", getContext().getTime());
            // New members are always marked as file-imported.
            object.set("membersource",  MemberSourceEnum.FILE_IMPORT.getIndex());
        }

        // These hierarchy and audit fields are written for both new and updated members;
        // longnumber repeats the value dealBasePropInfo already set.
        object.set("level", excelVO.getLevel());
        object.set("dseq", excelVO.getSeq());
        object.set("longnumber", excelVO.getLongNumber());
        object.set("parent", excelVO.getParentId());
        object.set("modifier", getContext().getUserId());
        object.set("modifytime", getContext().getTime());
        object.set("description", excelVO.getDescription());
        // Property entries are rebuilt last, after all plain fields are set.
        dealCustomProperty(excelVO, object);
        return object;
    }

    /**
     * 得到新增或待更新的dy对象
     */
    protected DynamicObject getObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        return excelVO.isUpdate() ?
                updateObjects.get(excelVO.getId()) :
                BusinessDataServiceHelper.newDynamicObject(getContext().getMemberModel());
    }

    /**
     * @param updateViewObjects  Map<Object,DynamicObject>类型，key为视图成员id，value为待更新的视图成员DynamicObject
     */
    public DynamicObject toViewMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateViewObjects){
        // Same null rule as toMemberObject, but driven by the view-side flags.
        if(!(excelVO.isAddNewView() || excelVO.isUpdateView())) return null;

        DynamicObject object = getViewObject(excelVO, updateViewObjects);
        dealBasePropInfo(excelVO, object);
        if(excelVO.isUpdateView()){
            object.set("id",excelVO.getViewMemberId());
        }else{
            // A new view row reuses an existing view-member id when one is present, otherwise a
            // generated id.
            if(IDUtils.isNotNull(excelVO.getViewMemberId())){
                // 已有视图成员id时沿用
                object.set("id",excelVO.getViewMemberId());
            }else{
                object.set("id",DBServiceHelper.genGlobalLongId());
            }
            dealAddNewBasePropInfo(excelVO, object);
            // view, memberid and membersource are set only on new view rows; refview is set only
            // for inner or outer reference members with a non-null reference view id.
            object.set("view",getContext().getViewId());
            object.set("memberid",excelVO.getMemberId());
            object.set("membersource",excelVO.getMemberSourceIndex());
            if((excelVO.getMemberSource()== ViewMemberSourceEnum.INNER_REF ||
                    excelVO.getMemberSource()== ViewMemberSourceEnum.OUTER_REF) && IDUtils.isNotNull(excelVO.getRefViewId())){
                object.set("refview",excelVO.getRefViewId());
            }
        }

        // Uses the view-side level, sequence, long number and parent, not the member-side values
        // written by toMemberObject.
        object.set("level",excelVO.getViewLevel());
        object.set("dseq",excelVO.getViewSeq());
        object.set("longnumber",excelVO.getViewLongNumber());
        object.set("parent",excelVO.getViewParentId());

        // View records stamp modifydate where member records use modifytime.
        object.set("modifier",getContext().getUserId());
        object.set("modifydate",getContext().getTime());
        return object;
    }

    /**
     * 得到新增或待更新的视图成员dy对象
     */
    protected DynamicObject getViewObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        return excelVO.isUpdateView() ?
                updateObjects.get(excelVO.getViewMemberId()) :
                BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
    }

    /**
     * 处理新增成员新的数据
     */
    protected void dealAddNewBasePropInfo(MemberExcelVO excelVO, DynamicObject object) {
        // Only new records get model, dimension, number and the fixed status and enable values, so
        // an update never rewrites a member's number.
        object.set("model",getContext().getModel().getId());
        object.set("dimension",getContext().getDimensionId());
        object.set("number",excelVO.getNumber());
        object.set("status","C");
        object.set("enable","1");
        object.set("disable","0");
    }

    /**
     * 处理~新增~/~更新~字段公共的数据
     */
    //一般更新字段
    protected void dealBasePropInfo(MemberExcelVO excelVO, DynamicObject object) {
        // A null value object or target object leaves everything unchanged.
        if(excelVO==null || object==null){
            return;
        }
        object.set("name",excelVO.getName());
        if(Dimension.hasSimpleName(getContext().getMemberModel())){
            object.set("simpleName",excelVO.getSimpleName());
        }
        object.set("longnumber",excelVO.getLongNumber());
        // 对非eb模型，设置显示编码，而eb模型显示编码就是编码
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            object.set("shownumber",excelVO.getNumber());
        } else {
            object.set("shownumber",excelVO.getShowNumber());
        }
        object.set("aggoprt",excelVO.getAggoprt());
        object.set("modifier",getContext().getUserId());
    }

    protected void dealCustomProperty(MemberExcelVO excelVO, DynamicObject object) {
        // Reference members keep their existing property entries untouched.
        if(checkRefMember(excelVO)) return;

        if(getContext().hasCustomProperty()){
            List<CustomProperty> properties = getContext().getProperties();
            if(!properties.isEmpty()){
                DynamicObjectCollection entry = object.getDynamicObjectCollection("propertyentry");
                // Entries are cleared before refilling, so a property with an empty or unknown
                // value, or a null value map, ends with no entry; with properties A, B, C and
                // values only for A and C, two rows get seq 1 and 2.
                entry.clear();
                int dseq = 1;
                if(excelVO.getPropValues()!=null) {
                    for (CustomProperty _property : properties) {
                        String propValue = excelVO.getPropValues().get(_property.getNumber());
                        if (StringUtils.isNotEmpty(propValue)) {
                            // Values the property cache cannot resolve are skipped without error.
                            CustomPropertyValue propertyValue = getContext().getPropCache().getPropertyValue(getContext().getDimNumber(), _property.getNumber(), propValue);
                            if (propertyValue != null) {
                                DynamicObject propertyValueObj = entry.addNew();
                                propertyValueObj.set("seq", dseq++);
                                propertyValueObj.set("propertyvalue", propertyValue.getId());
                            }
                        }
                    }
                }
            }
        }
    }

}
