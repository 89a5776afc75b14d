/*
 * Checks a batch of imported members against main/sub system control rules. batchValid runs
 * $batchValid and turns any KDBizException into a failed ValidResult that carries its message,
 * while single-member valid always succeeds. $batchValid skips EB and new EB models and fetches
 * number and data check results from BgmdMainSubControlHelper. It then walks each row and compares
 * it with the stored view or dimension member held by the shared MemberValidator. The helper, the
 * dimension-control flag and the model type are looked up lazily and kept for the life of the
 * validator.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.AccountMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;

/**
 * 成员保存校验:主体系
 *
 */
public class MainSubMemberValidator extends AbstractValidator {

	public static IMemberValidator get(IMemberContext context) {
        return new MainSubMemberValidator(context);
    }

	/**
	 * 编码校验结果
	 */
	private Map<String, Map<String, Object>> mainSubNumberValidate = null;
	/**
	 * Keyed by the member number of the imported map; null until $batchValid has run with a
	 * non-empty map.
	 */
	protected Map<String, Map<String, Object>> getMainSubNumberValidate() {
	    return mainSubNumberValidate;
    }
	/**
	 * 基础资料校验结果
	 */
	private Map<String, Map<String, Object>> mainSubDataValidate = null;
	/**
	 * Filled only when the model type is 1; otherwise it stays null and the per-row field checks
	 * below are skipped.
	 */
	protected Map<String, Map<String, Object>> getMainSubDataValidate() {
	    return mainSubDataValidate;
    }

	private BgmdMainSubControlHelper instance = null;
	/**
	 * Created on first use and reused for every later call on this validator.
	 */
	protected BgmdMainSubControlHelper getInstance() {
	    if(instance == null)
	        instance = BgmdMainSubControlHelper.getInstance();
	    return instance;
    }

	private Boolean dimControl = null;
	/**
	 * Cached after the first call, so the control setting for this model and dimension is read
	 * once per validator.
	 */
	protected boolean isDimControl() {
	    if(dimControl == null) {
	        dimControl = getInstance().validateIsControl(getContext().getModel().getId(), getContext().getDimNumber());
	    }
	    return dimControl;
    }

	private Integer modelType = null;
	/**
	 * Also cached; $batchValid compares it with 1 to decide whether field-level data checks run.
	 */
	protected Integer getModelType() {
	    if(modelType == null)
	        modelType = getInstance().checkModelType(getContext().getModel().getId());
	    return modelType;
    }

	public MainSubMemberValidator(IMemberContext context) {
        super(context);
    }

	@Override
    public ValidResult<String> valid(IMemberVO saveMember) {
        return ValidResult.SUCCEED;
    }

	@Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> memberVOMap) {
	    ValidResult<String> valid;
        try {
            valid = $batchValid(memberVOMap);
        } catch (KDBizException ex){
            valid = new ValidResult<>(ex.getMessage());
        }
        return valid;
    }
	protected ValidResult<String> $batchValid(Map<String, IMemberVO> memberVOMap) {
	    // EB and new EB models bypass every main/sub check, including the per-row loop.
	    if (getContext().getModel().isModelByEB() || getContext().getModel().isModelByNewEB()) {
	        return ValidResult.SUCCEED;
        }

	    ValidResult<String> valid = new ValidResult<>();

	    // Stays empty unless the operation is update or add-and-update and an enabled control
	    // record lists fields. For plain adds, none of the field checks below can fire.
	    Set<String> controlFields = Collections.emptySet();
	    if(CollectionUtils.isNotEmpty(memberVOMap)){
	        Long modelId = getContext().getModel().getId();
            String dimNumber = getContext().getDimNumber();
            String viewNumber = getContext().hasView() ? getContext().getView().getNumber() : null;

            // Runs in "all" mode with no control record; the loop reads this result only for
            // members not found among the stored members.
            mainSubNumberValidate = getInstance().checkDataWhenImport(getContext().getMemberModel(), memberVOMap.keySet(), modelId, dimNumber, viewNumber, "all", null);
            if(1 == getModelType()){
                DynamicObject mainSubControl = null;
                if(MemberOperEnum.UPDATE == getContext().getOperationType() || MemberOperEnum.ADD_AND_UPDATE == getContext().getOperationType()){
                    //更新或新增并更新时，查询基础资料控制
                    QFBuilder builder = new QFBuilder();
                    builder.add("basename", "=", getContext().getMemberModel());//基础资料名称
                    builder.add("controlmodeltype", "=", "1");//控制模式
                    builder.add("controltype", "=", "1");//管控方式
                    builder.and("isenable", "=", true);
                    // Matches base name equal to the member model, control mode type 1, control
                    // type 1 and enabled; a null result leaves the controlled fields empty.
                    mainSubControl = BusinessDataServiceHelper.loadSingleFromCache("eb_mainsubset", builder.toArray());
                    if(mainSubControl != null && StringUtils.isNotEmpty(mainSubControl.getString("controlname"))){
                        // controlname is a semicolon list. For example, "name;parent.number"
                        // yields {name, parent.number}, which enables exactly those two checks
                        // below.
                        controlFields = CollectionUtils.asSet(mainSubControl.getString("controlname").split(";"));
                    }
                }
                // "self" mode with the control record, which may be null, supplies the per-member
                // data that the field comparisons read.
                mainSubDataValidate = getInstance().checkDataWhenImport(getContext().getMemberModel(), memberVOMap.keySet(), modelId, dimNumber, viewNumber, "self", mainSubControl);
            }
	    }

	    // Built once with the main model name and reused for every field violation in the batch.
	    String mainSubErrorMsg = ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。","BgmdMainSubControlHelper_1","epm-eb-formplugin",new Object[]{getInstance().getMainModelName(getContext().getModel().getId())});

	    // 字段校验
	    boolean hasEntity = StringUtils.equals("Entity", getContext().getDimNumber());
	    boolean hasAccount = StringUtils.equals("Account", getContext().getDimNumber());
	    //是否启用简码
        boolean hasSimpleName = Dimension.hasSimpleName(getContext().getMemberModel());
	    for (Map.Entry<String,IMemberVO> entry : memberVOMap.entrySet()) {

            MemberExcelVO excelVO = (MemberExcelVO) entry.getValue();
            DimensionViewMember current = null;
            if(getContext().hasView()){
                // The stored member is looked up by number in the view map when a view is present,
                // else in the dimension map; null means the member is new.
                current = getMemValidator().getDbViewMemberMap().get(excelVO.getNumber());
            }else{
                current = getMemValidator().getDbDimMemberMap().get(excelVO.getNumber());
            }
            //增加管控策略判断，父成员为非明细时，不能新增下级
            if(isDimControl() && (current == null || StringUtils.notEquals(current.getParentNumber(), excelVO.getParentNumber()))){
                DimensionViewMember parent = null;
                if(getContext().hasView()){
                    parent = getMemValidator().getDbViewMemberMap().get(excelVO.getParentNumber());
                }else{
                    parent = getMemValidator().getDbDimMemberMap().get(excelVO.getParentNumber());
                }
                if(parent != null && !parent.isLeaf()){
                    valid.addValidResult(excelVO.getRowIndex(), ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。", "MainSubModel_29", "epm-eb-formplugin"));
                }
            }

            Map<String, Object> mainSubData = getMainSubDataValidate() != null ? getMainSubDataValidate().get(entry.getKey()) : null;
            if(mainSubData != null){
                // The else-if chain reports at most one error per row for name, simple name,
                // parent number and aggregation operator, tested in that order. The first
                // controlled field for which the helper returns true wins.
                if (controlFields.contains("name") && getInstance().validateDataWhenImport("name", excelVO.getLocaleName(), mainSubData)) {
                    valid.addValidResult(excelVO.getRowIndex(), mainSubErrorMsg);
                }//基础资料简码启用，就要考虑简码控制
                else if(hasSimpleName && controlFields.contains("simplename") && getInstance().validateDataWhenImport("simplename", excelVO.getLocaleSimpleName(), mainSubData)){
                    valid.addValidResult(excelVO.getRowIndex(), mainSubErrorMsg);
                }else if(controlFields.contains("parent.number") && getInstance().validateDataWhenImport("parent.number", excelVO.getParentNumber(), mainSubData)){
                    valid.addValidResult(excelVO.getRowIndex(), mainSubErrorMsg);
                }else if(controlFields.contains("aggoprt") && getInstance().validateDataWhenImport("aggoprt", excelVO.getAggoprt(), mainSubData)){
                    valid.addValidResult(excelVO.getRowIndex(), mainSubErrorMsg);
                }
                // Tested apart from the chain above. A row is flagged when the stored data has a
                // non-empty syncstatus and its property map differs from the row's property
                // values.
                if(controlFields.contains("propertyvalue") && getContext().hasCustomProperty()){
                    @SuppressWarnings("unchecked")
                    Map<String, String> propertyMap = (Map<String, String>) mainSubData.get("property");
                    if(StringUtils.isNotEmpty((String)mainSubData.get("syncstatus")) &&
                            CollectionUtils.notEquals(propertyMap, excelVO.getPropValues())){
                        valid.addValidResult(excelVO.getRowIndex(), mainSubErrorMsg);
                    }
                }
                if(!hasEntity && hasAccount){
                    // Only the Account dimension reaches this point, so the cast relies on account
                    // imports producing AccountMemberExcelVO rows.
                    AccountMemberExcelVO accountVo = (AccountMemberExcelVO) excelVO;
                    if(controlFields.contains("accounttype") && getInstance().validateDataWhenImport("accounttype", accountVo.getAccountType(), mainSubData)){
                        valid.addValidResult(excelVO.getRowIndex(), mainSubErrorMsg);
                    }
                }
            }

            // The number-duplication result applies only to new members. An existing member keeps
            // its number, while a new one that appears in the "all" check result is reported.
            if(current == null){
                Map<String, Object> mainSubNumber = getMainSubNumberValidate() != null ? getMainSubNumberValidate().get(entry.getKey()) : null;
                if(mainSubNumber != null){
                    valid.addValidResult(excelVO.getRowIndex(),ResManager.loadKDString("编码与当前体系的主体系或子体系编码重复，请修改后重试。","BgmdMainSubControlHelper_3","epm-eb-formplugin"));
                }
            }
        }

		return valid;
    }
}
