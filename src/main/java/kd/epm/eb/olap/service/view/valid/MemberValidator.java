/*
 * Checks dimension members that are about to be imported or saved against the rules of one model,
 * dimension and view, and against the members already stored. valid handles a single member: it
 * applies name and length rules, then validNumber for code format and uniqueness, then the
 * registered IMemberValidator instances in registration order. batchValid handles a whole import:
 * it joins stored and imported parent-child links into one graph, reports a cycle if there is one,
 * and otherwise passes the map to the registered validators. Stored members are read lazily by
 * initDbMember, at most once per instance, and the maps it fills are shared by all later checks.
 * initAllMember, initCusPropValue, initMetric and refNumbers shape that single load, so they must
 * be set before the first lazy getter call.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.BizRequire;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.NameCheckUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;

/**
 * 维度成员校验公共类
 */
public class MemberValidator {

    /**
     * Supplies the model object, whose isModelByEB flag chooses between EB-model and other-model
     * rules throughout, and resolves the dimension from dimNumber.
     */
    private final IModelCacheHelper modelCache;
    /**
     * 当前导入视图的维度
     */
    private Dimension dimension = null;

    /**
     * Compared against View.NoViewDimNums to choose between view-level and dimension-level
     * uniqueness checks.
     */
    private final String dimNumber;

    /**
     * Bounds the view-level queries; batchValid uses stored view members when IDUtils treats this
     * id as non-null, and dimension members otherwise.
     */
    private final Long viewId;

    /**
     * 已存在同一个视图下的维度成员编码（小写）
     */
    private final Set<String> dbViewLowerNumber = Sets.newHashSet();

    /**
     * 已存在同一个视图下的维度成员显示编码
     * key: 显示编码
     * value: 编码
     */
    protected Map<String, String> getDbViewShowNumber() {
		// Returns the map without starting initDbMember, so it stays empty until a lazy getter has
		// run the load.
		return dbViewShowNumber;
	}

	/**
	 * Filled only on the view path of initDbMember, mapping each view member's show number to its
	 * number; a later row with the same show number replaces the earlier value.
	 */
	private final Map<String, String> dbViewShowNumber = Maps.newLinkedHashMap();

    /**
     * 视图成员：编码 -> 成员
     */
    private final Map<String, DimensionViewMember> dbViewMemberMap = Maps.newHashMap();
    
    /**
     * View-member id to member for the current view; validNumber looks up a new member's parent
     * here to block adding children under a referenced member.
     */
    private final Map<Long, DimensionViewMember> dbViewMemberIdMap = Maps.newHashMap();
    
    /**
     * Parent number to the numbers of its children in the current view, in query order; rows with
     * a null parent number share the null key.
     */
    private final Map<String, Set<String>> dbViewMemberParentMap = Maps.newHashMap();
    
    /**
     * Lower-cased numbers of all stored dimension members, used to reject a number that differs
     * from a stored one only by letter case.
     */
    private final Set<String> dbDimLowerNumber = Sets.newHashSet();
    
    /**
     * Dimension members keyed by exact number, read from the dimension's member tree entity.
     */
    private final Map<String, DimensionViewMember> dbDimMemberMap = Maps.newHashMap();

    /**
     * The same dimension members keyed by member id.
     */
    private final Map<Long, DimensionViewMember> dbDimMemberIdMap = Maps.newHashMap();

    /**
     * 系统中父级下成员序号：parentId => maxSeq
     */
    private final Map<Long, Integer> dbSeqMap = Maps.newLinkedHashMap();
    /**
     * Highest dseq per parent id within the current view, from t_eb_viewmember; filled only for
     * view dimensions.
     */
    private final Map<Long, Integer> dbViewSeqMap = Maps.newLinkedHashMap();
    
    /**
     * 同分组下所有成员信息： memberId -> DimensionViewMember
     */
    private final Map<Long, DimensionViewMember> allMemberMap = Maps.newLinkedHashMap();

    /**
     * Filled only when initAllMember is set. It holds members of other views in the current group
     * whose refview is 0 and whose parent refview IDUtils treats as null.
     */
    public Map<Long, DimensionViewMember> getAllMemberMap() {
        return allMemberMap;
    }
    
    /**
     * 同分组下成员id
     */
    private final Set<Long> groupMemberIdSet = Sets.newLinkedHashSet();

    /**
     * Member ids of every row read from grouped views other than the current one, including rows
     * that are only kept as reference links.
     */
    public Set<Long> getGroupMemberSet() {
        return groupMemberIdSet;
    }
    
    /**
     * 非同分组下的成员 memberId -> DimensionViewMember
     */
    private final Map<Long, DimensionViewMember> otherGroupMemberMap = Maps.newLinkedHashMap();

    /**
     * Members from views of this dimension outside the current group, kept only when their refview
     * is 0.
     */
    public Map<Long, DimensionViewMember> getOtherGroupMemberMap() {
        return otherGroupMemberMap;
    }

    private final Map<String, DimensionViewMember> otherGroupMemberNumMap = Maps.newLinkedHashMap();

    /**
     * The same out-of-group members keyed by number; a later row with the same number replaces the
     * earlier one.
     */
    public Map<String, DimensionViewMember> getOtherGroupMemberNumMap() {
        return otherGroupMemberNumMap;
    }
    
    private final Map<String, DimensionViewMember> allMemberNumMap = Maps.newLinkedHashMap();

    /**
     * Number-keyed copy of allMemberMap; rows are read in level, dseq order, so a later duplicate
     * number wins.
     */
    public Map<String, DimensionViewMember> getAllMemberNumMap() {
        return allMemberNumMap;
    }
    
    /**
     * 所有成员的子成员ID
     */
    private final Map<Long, Set<Long>> allMemChildMap = Maps.newLinkedHashMap();

    /**
     * Filled only when initAllMember is set. Members whose parent is not among the grouped members
     * are listed under key 0, and referenced members are added under the parent member id they
     * were referenced from.
     */
    public Map<Long, Set<Long>> getAllMemChildMap() {
        return allMemChildMap;
    }

    /**
     * 父成员编码 -> 子成员编码
     */
    private final Map<String, Set<String>> allMemberParentMap = Maps.newLinkedHashMap();

    /**
     * Parent number to child numbers for grouped members whose refview is 0, in query order.
     */
    public Map<String, Set<String>> getAllMemberParentMap() {
        return allMemberParentMap;
    }

    /**
     * 视图成员名称
     */
    private final Set<String> dbViewNameSet = Sets.newLinkedHashSet();
    
    /**
     * 数据从dbViewMemberMap或者dbDimMemberMap初始化过之后，此值为true
     */
    private boolean hasInitData;
    /**
     * 是否只校验视图下单个成员是否重复
     */
    private boolean singleDbCheck;

    /**
     * Filled only when hasVerifyName holds, with the locale names of the current view's members.
     */
    public Set<String> getDbViewNameSet() {
        return dbViewNameSet;
    }

    /**
     * 是否需要初始化所有成员
     */
    private boolean initAllMember = false;

    /**
     * Must be set before the first lazy getter call; otherwise the group maps stay empty, because
     * initDbMember runs only once.
     */
    public void setInitAllMember(boolean initAllMember) {
		this.initAllMember = initAllMember;
	}
    
    public boolean isInitAllMember() {
		return initAllMember;
	}
    
    /**
     * 是否需要初始化自定义属性值
     */
    private boolean initCusPropValue = false;
    
    /**
     * Takes effect only if set before the load, and only when the member tree entity supports
     * custom properties.
     */
    public void setInitCusPropValue(boolean initCusPropValue) {
		this.initCusPropValue = initCusPropValue;
	}
    
    public boolean isInitCusPropValue() {
		return initCusPropValue;
	}

	/**
	 * 是否需要初始化指标
	 */
    private boolean initMetric = false;

    /**
     * Takes effect only if set before the load, and only for the dimension numbered Account.
     */
    public void setInitMetric(boolean initMetric) {
        this.initMetric = initMetric;
    }

    public boolean isInitMetric() {
        return initMetric;
    }

    private Set<String> refNumbers = null;
    /**
     * When non-empty, limits both the view query and the dimension query in initDbMember to these
     * numbers, so the uniqueness maps then hold only those members.
     */
    public void setRefNumbers(Set<String> refNumbers){
        this.refNumbers = refNumbers;
    }

    public Set<String> getRefNumbers() {
        return refNumbers;
    }

    /**
     * True only for the dimensions numbered InternalCompany and ChangeType; in that case
     * initDbMember collects view member names into dbViewNameSet.
     */
    protected boolean hasVerifyName() {
        return StringUtils.equals("InternalCompany", getDimension().getNumber()) ||
                StringUtils.equals("ChangeType", getDimension().getNumber());
    }

    /**
     * Extra checks that run after the built-in ones, in the order they were registered.
     */
    private final List<IMemberValidator> validators = Lists.newLinkedList();
    public List<IMemberValidator> getValidators() {
        return validators;
    }
    /**
     * Null is ignored. Each validator is given a back-reference to this instance before it is
     * appended, so it can read the shared maps.
     */
    public void registerValidator(IMemberValidator validator) {
        if (validator != null) {
        	validator.setMemValidator(this);
            this.getValidators().add((validator));
        }
    }

    /**
     * Only stores the inputs; nothing is read until a lazy getter or a validation method needs
     * data.
     */
    public MemberValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.viewId = viewId;
    }
    
    protected IModelCacheHelper getModelCache() {
        return modelCache;
    }
    
    /**
     * Looks the dimension up once and caches it; a null result is not cached, so the lookup
     * repeats on the next call.
     */
    protected Dimension getDimension() {
        if( dimension == null ) {
            dimension = modelCache.getDimension(dimNumber);
        }
        return dimension;
    }

    protected Long getViewId() {
        return viewId;
    }
    
    /**
     * Factory that returns a CommMemberValidator for the given model, dimension and view.
     */
    public static MemberValidator getValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        MemberValidator memberValidator = new CommMemberValidator(modelCache, dimNumber, viewId);
        return memberValidator;
    }

    /**
     * 校验为空，中文等特殊字符，编码和名称长度，维度下是否唯一
     */
    public ValidResult<String> valid(IMemberVO member) {
        // Checks run in a fixed order, and the first failing BizRequire ends the sequence. A
        // KDBizException from any check, including the registered validators, becomes a failed
        // ValidResult carrying its message; other exceptions propagate.
        try {
            String name = member.getLocaleName();
            // A name that is null, empty or only whitespace fails.
            BizRequire.isTrue(org.apache.commons.lang3.StringUtils.isNotBlank(name), ResManager.loadKDString("名称为空，或不是文本内容。", "DimMemImportBasePlugin_10", "epm-eb-formplugin", new Object[0]));
            // A carriage return or line feed anywhere in the name fails the check.
            BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(name, "\r", "\n"), ResManager.loadKDString("名称存在换行符。", "DimMemImportBasePlugin_11", "epm-eb-formplugin", new Object[0]));
            // Length limits come from the member entity's metadata for each field name, so they
            // follow the dimension's member model.
            BizRequire.isTrue(MetaUtils.verifyMetaLength(getMemberDT(), "name", name), ResManager.loadKDString("名称过长。", "DimMemImportBasePlugin_12", "epm-eb-formplugin", new Object[0]));
            // The simple name length is checked only for Entity and Account, and for dimensions
            // whose member model is the Project tree model.
            if (org.apache.commons.lang3.StringUtils.equalsAny(dimNumber, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber())
            		|| SysDimensionEnum.Project.getMemberTreemodel().equals(getDimension().getMemberModel())) {
                BizRequire.isTrue(MetaUtils.verifyMetaLength(getMemberDT(), "simplename", member.getLocaleSimpleName()), ResManager.loadKDString("简称过长。", "DimMemImportBasePlugin_49", "epm-eb-formplugin", new Object[0]));
            }
            validNumber(member);
            if (!getValidators().isEmpty()) {
                // A failing validator is turned into a business error with its own message, so it
                // ends validation the same way a built-in check does.
                for(IMemberValidator _validator : getValidators()) {
                	ValidResult<?> _tmpValid = _validator.valid(member);
                    BizRequire.isTrue(_tmpValid.isOk(), _tmpValid.getErrMsg());
                }
            }
        } catch (KDBizException e) {
            return new ValidResult<>(e.getMessage());
        }
        
        return ValidResult.SUCCEED;
    }

    /**
     * 成员编码的校验
     */
    public void validNumber(IMemberVO saveMember) {
        // For EB models only number is required, and messages call it 编码. For other models number
        // is the internal code (内码) and showNumber is the visible code, so both are checked.
        String number = saveMember.getNumber();
        String showNumber = saveMember.getShowNumber();
        ILocaleString name = saveMember.getName();
        
        //名称相同不可以导入
        if( name != null ) {
        	// When NameCheckUtils reports the locale name as taken for this dimension, view and
        	// member id, the member is rejected; with no name or no resolved dimension, the check
        	// is skipped.
        	Dimension dimension = getDimension();
        	if( dimension != null ){
        		BizRequire.isFalse(NameCheckUtils.checkViewExistNameBoolean(modelCache, dimension.getId(), getViewId(), saveMember.getMemberId(), name.getLocaleValue(), null),
        				ResManager.loadKDString("该名称在系统中已存在。", "DimMemImportBasePlugin_13", "epm-eb-formplugin", new Object[0]));
            }
        }
        
        // isAnyBlank on one value fails for null, empty or whitespace-only text.
        if (modelCache.getModelobj().isModelByEB()) {
            BizRequire.isFalse(org.apache.commons.lang3.StringUtils.isAnyBlank(number), ResManager.loadKDString("编码为空，或不是文本内容。", "DimMemImportBasePlugin_4", "epm-eb-formplugin", new Object[0]));
        } else {
            BizRequire.isFalse(org.apache.commons.lang3.StringUtils.isAnyBlank(number), ResManager.loadKDString("内码为空，或不是文本内容。", "DimMemImportBasePlugin_53", "epm-eb-formplugin", new Object[0]));
            BizRequire.isFalse(org.apache.commons.lang3.StringUtils.isAnyBlank(showNumber), ResManager.loadKDString("编码为空，或不是文本内容。", "DimMemImportBasePlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        // number is non-null here because the blank check has passed. showNumber may be null for
        // EB models, and then lowShowNumber is the empty string.
        String lowNumber = number.toLowerCase();
        String lowShowNumber = showNumber !=null
            ? showNumber.toLowerCase()
                : "";
        /*特殊字符校验*/
        boolean noSpecial = NumberCheckUtils.checkNumber(lowNumber);
        
        // The lower-cased number is checked for special characters; for non-EB models the show
        // number is also checked, with rules that depend on the dimension.
        if (modelCache.getModelobj().isModelByEB()) {
            BizRequire.isTrue(noSpecial, ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。", "DimMemImportBasePlugin_5", "epm-eb-formplugin", new Object[0]));
        } else {
            BizRequire.isTrue(noSpecial, ResManager.loadKDString("内码可能包含中文、特殊字符或者以特殊字符开头。", "DimMemImportBasePlugin_54", "epm-eb-formplugin", new Object[0]));

            Dimension dimension = getDimension();
            noSpecial = NumberCheckUtils.checkShowNumberBoolean(dimension, lowShowNumber);
            BizRequire.isTrue(noSpecial, ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。", "DimMemImportBasePlugin_5", "epm-eb-formplugin", new Object[0]));
        }

        /*Olap关键字校验，OLAP关键字不允许创建*/
        boolean olapKeyWord = checkReservedWordNumber(lowNumber);
        
        // Reserved words are matched against the lower-cased number, so 'ALL' or 'Null' is
        // rejected as well as 'all'. The '._inv' suffix is also matched ignoring case, so
        // 'a.B._INV' fails.
        if (modelCache.getModelobj().isModelByEB()) {
            BizRequire.isFalse(olapKeyWord, ResManager.loadKDString("维度成员编码不能为保留字：'all', 'none', 'null', 'other'。", "ShrekMember_2", "epm-eb-common", new Object[0]));
            BizRequire.isFalse(org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(lowNumber, "._inv"), ResManager.loadKDString("编码不能以'._inv'结尾", "DimensionMemberSaveValidator_21", "epm-eb-cube", new Object[0]));
        } else {
            BizRequire.isFalse(olapKeyWord, ResManager.loadKDString("维度成员内码不能为保留字：'all', 'none', 'null', 'other'。", "ShrekMember_4", "epm-eb-common", new Object[0]));
            BizRequire.isFalse(org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(lowNumber, "._inv"), ResManager.loadKDString("内码不能以'._inv'结尾", "DimensionMemberSaveValidator_25", "epm-eb-cube", new Object[0]));
        }

        /*所有成员编码不允许包含换行符或空格*/
        boolean numberContainLineBreakBoolean = org.apache.commons.lang3.StringUtils.containsAny(number, "\r", "\n"," ");
        // Spaces count along with carriage return and line feed, so 'A B' is rejected.
        if (modelCache.getModelobj().isModelByEB()) {
            BizRequire.isFalse(numberContainLineBreakBoolean, ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "DimMemImportBasePlugin_6", "epm-eb-formplugin", new Object[0]));
        } else {
            BizRequire.isFalse(numberContainLineBreakBoolean, ResManager.loadKDString("请重新输入内码，避免使用换行符或空格。", "DimMemImportBasePlugin_55", "epm-eb-formplugin", new Object[0]));
            
            boolean shownumberContainLineBreakBoolean = org.apache.commons.lang3.StringUtils.containsAny(showNumber, "\r", "\n"," ");
            BizRequire.isFalse(shownumberContainLineBreakBoolean, ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "DimMemImportBasePlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        
        /*所有成员编码字符长度*/
        boolean numberLengthCheck = MetaUtils.verifyMetaLength(getMemberDT(), "number", number);
        // The number length, and for non-EB models the show number length, are checked against the
        // member entity's field metadata.
        if (modelCache.getModelobj().isModelByEB()) {
            BizRequire.isTrue(numberLengthCheck, ResManager.loadKDString("编码过长。", "MemberValidator_8", "epm-eb-olap", new Object[0]));
        } else {
            BizRequire.isTrue(numberLengthCheck, ResManager.loadKDString("内码过长。", "MemberValidator_1", "epm-eb-olap", new Object[0]));

            boolean showNumberLengthCheck = MetaUtils.verifyMetaLength(getMemberDT(), "shownumber", showNumber);
            BizRequire.isTrue(showNumberLengthCheck, ResManager.loadKDString("编码过长。", "MemberValidator_8", "epm-eb-olap", new Object[0]));
        }
      
        // View dimensions of non-EB models are checked for uniqueness inside the view. EB models
        // and dimensions listed in View.NoViewDimNums are checked across the whole dimension.
        if ( !View.NoViewDimNums.contains(dimNumber) && !modelCache.getModelobj().isModelByEB()) {
        	// 跳过其他数据字段的逐条循环校验规则，只执行视图下唯一性校验规则
        	if (singleDbCheck) {
        		singleDbCheck(saveMember, number, showNumber);
        		return;
        	}
        	
            // The first call here runs the one-time load, which also fills dbViewShowNumber and
            // dbViewMemberIdMap used below.
            DimensionViewMember dbViewMember = getDbViewMemberMap().get(number);
            // A stored row with the same number and the same view-member id means the member is
            // being edited; then only a changed show number needs a clash check.
            if (dbViewMember != null
                    && equalsByView(dbViewMember, saveMember)) {
                if (!org.apache.commons.lang3.StringUtils.equals(dbViewMember.getShowNumber(), showNumber)) {
                    //非本身编码，重复校验
                    BizRequire.isFalse(dbViewShowNumber.containsKey(showNumber), ResManager.loadKDString("编码不能重复。", "MemberValidator_9", "epm-eb-olap", new Object[0]));
                }
            } else {
                /*同一个视图下成员编码不允许重复*/
                BizRequire.isFalse(getDbViewMemberMap().containsKey(number), ResManager.loadKDString("该内码已存在于系统中。", "MemberValidator_10", "epm-eb-olap", new Object[0]));
                /*同一个视图下成员编码大小写不允许重复*/
                BizRequire.isFalse(getDbViewLowerNumber().contains(lowNumber), ResManager.loadKDString("在系统中已经存在该内码的大写或小写编码，请保持一致。", "MemberValidator_11", "epm-eb-olap", new Object[0]));

                /*同一个视图下显示编码不允许重复*/
                BizRequire.isFalse(dbViewShowNumber.containsKey(showNumber), ResManager.loadKDString("编码不能重复。", "MemberValidator_9", "epm-eb-olap", new Object[0]));
                
                // The parent is looked up by view-member id; a parent whose source is INNER_REF
                // accepts no new child.
                DimensionViewMember viewMemberParent = dbViewMemberIdMap.get(saveMember.getParentId());
                if(viewMemberParent != null){
                    boolean notAllowAdd = ViewMemberSourceEnum.INNER_REF.getIndex().equals(viewMemberParent.getViewMembersource());
                    BizRequire.isFalse(notAllowAdd, ResManager.loadKDString("不允许改变引用成员的层级结构。", "MemberValidator_4", "epm-eb-olap", new Object[0]));
                }
            }
        } else {
            // On the dimension-level path, a stored member with the same member id is an edit of
            // that member.
            DimensionViewMember dbDimMember = getDbDimMemberMap().get(number);
            if (dbDimMember != null
                    && equals(dbDimMember, saveMember)) {
                if (!org.apache.commons.lang3.StringUtils.equals(dbDimMember.getShowNumber(), showNumber)) {
                    //非本身编码
                    BizRequire.isFalse(dbViewShowNumber.containsKey(showNumber), ResManager.loadKDString("编码不能重复。", "MemberValidator_9", "epm-eb-olap", new Object[0]));
                }
            } else {
                // EB and non-EB models run the same exact and case-insensitive checks and differ
                // only in wording (编码 versus 内码).
                if (modelCache.getModelobj().isModelByEB()) {
                    BizRequire.isFalse(getDbDimMemberMap().containsKey(number), ResManager.loadKDString("该编码已存在于系统中。", "MemberValidator_6", "epm-eb-olap", new Object[0]));
                    
                    BizRequire.isFalse(getDbDimLowerNumber().contains(lowNumber), ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致。", "MemberValidator_5", "epm-eb-olap", new Object[0]));
                } else {
                    BizRequire.isFalse(getDbDimMemberMap().containsKey(number), ResManager.loadKDString("该内码已存在于系统中。", "MemberValidator_10", "epm-eb-olap", new Object[0]));
                    
                    BizRequire.isFalse(getDbDimLowerNumber().contains(lowNumber), ResManager.loadKDString("在系统中已经存在该内码的大写或小写编码，请保持一致。", "MemberValidator_11", "epm-eb-olap", new Object[0]));
                }
            }
        }
    }

    /**
     * Reads every view member of this model, view and dimension, stops at the first whose number
     * equals the given one ignoring case, and checks for show-number clashes with a further exists
     * query.
     */
    private void singleDbCheck(IMemberVO saveMember, String number, String showNumber) {
		QFBuilder vmQf = new QFBuilder();
		vmQf.add("model", "=", modelCache.getModelobj().getId());
		vmQf.add("view", "=", viewId);
		vmQf.add("dimension", "=", getDimension().getId());
		String field = "id,number,membersource";
		boolean isNew = true;
		// try-with-resources closes the DataSet even when the business exception below is thrown
		// inside the loop.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_viewmember", field, vmQf.toArray(), null)) {
			// 判断编码是否重复
			while (ds.hasNext()) {
				Row row = ds.next();
				if (number.equalsIgnoreCase(row.getString("number"))) {
					// 判断显示编码是否重复
					QFBuilder showNumberQf = new QFBuilder();
					showNumberQf.add("model", "=", modelCache.getModelobj().getId());
					showNumberQf.add("view", "=", viewId);
					showNumberQf.add("dimension", "=", getDimension().getId());
					// Show numbers match either exactly or in lower-cased form: for 'AbC' the
					// filter finds 'AbC' or 'abc', but not 'ABC'.
					showNumberQf.add(new QFilter("shownumber", "=", showNumber).or("shownumber", "=", org.apache.commons.lang3.StringUtils.lowerCase(showNumber)));
					// When the matched row is the member itself, it counts as an update and its
					// own row is excluded from the clash query; for any other matched row, isNew
					// stays true.
					if (row.getLong("id").equals(saveMember.getId())) {
						isNew = false;// 更新的话不是新增
						showNumberQf.and("id", "<>", row.getLong("id"));// 排除自己，主要解决更新编码
					}
					if(QueryServiceHelper.exists("eb_viewmember", showNumberQf.toArray())) {
						throw new KDBizException(ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致。", "MemberValidator_5", "epm-eb-olap", new Object[0]));
					}
					// Only the first number match is examined.
					break;
				}
			}
		}
		// Runs when no matched row was the member itself, including when the number was not found
		// at all.
		if (isNew) {
			// 同一个视图下显示编码不允许重复
			QFBuilder builder3 = new QFBuilder();
			builder3.add("model", "=", modelCache.getModelobj().getId());
			builder3.add("view", "=", viewId);
			builder3.add("dimension", "=", getDimension().getId());
			builder3.add(new QFilter("shownumber", "=", showNumber).or("shownumber", "=", org.apache.commons.lang3.StringUtils.lowerCase(showNumber)));
			BizRequire.isFalse(QueryServiceHelper.exists("eb_viewmember", builder3.toArray()), ResManager.loadKDString("显示编码不能重复。", "MemberValidator_3", "epm-eb-olap", new Object[0]));
			
			// A parent id that is null or not positive skips the reference check; otherwise the
			// parent is loaded as an eb_viewmember by that id.
			if (saveMember.getParentId() != null && saveMember.getParentId() > 0) {
				DynamicObject viewMemberParent = BusinessDataServiceHelper.loadSingle(saveMember.getParentId(), "eb_viewmember");
				if (viewMemberParent != null) {
					boolean notAllowAdd = ViewMemberSourceEnum.INNER_REF.getIndex().equals(viewMemberParent.getString("membersource"));
					BizRequire.isFalse(notAllowAdd, ResManager.loadKDString("不允许改变引用成员的层级结构。", "MemberValidator_4", "epm-eb-olap", new Object[0]));
				}
			}
		}
	}
    
    /**
     * Identity at dimension level: the same member id.
     */
    protected boolean equals(DimensionViewMember dbDimMember, IMemberVO saveMember ) {
        return dbDimMember.getMemberId().equals(saveMember.getMemberId());
    }

    /**
     * Identity at view level: the stored view-member id compared with the saved member's id.
     */
    protected boolean equalsByView(DimensionViewMember dbDimMember, IMemberVO saveMember ) {
        return dbDimMember.getViewMemberId().equals(saveMember.getId());
    }


    /**
     * Loads stored data once per instance. It reads the current view's members and their highest
     * dseq per parent, optionally the members of the dimension's other views, then every dimension
     * member with optional custom property values and metrics, and finally the highest fseq per
     * parent.
     */
    private void initDbMember(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
    	// Set on entry, so the lazy getters never call this again, even when the load finds
    	// nothing or fails partway through.
    	this.hasInitData = true;
        // The Project tree model and table are the defaults; a dimension number known to
        // SysDimensionEnum replaces them.
        String memberTreemodel = SysDimensionEnum.Project.getMemberTreemodel();
        String memberTreeTable = SysDimensionEnum.Project.getMemberTreetable();
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        if( dimensionEnum != null ) {
            memberTreemodel = dimensionEnum.getMemberTreemodel();
            memberTreeTable = dimensionEnum.getMemberTreetable();
        }
        boolean hasEntity = StringUtils.equals("Entity", dimNumber);
        boolean hasAccount = StringUtils.equals("Account", dimNumber);
        boolean hasSimpleName = Dimension.hasSimpleName(memberTreemodel);
        // The same condition as in validNumber, so the view maps are filled exactly when
        // validNumber takes its view-level path.
        boolean hasView = !View.NoViewDimNums.contains(this.dimNumber) && !modelCache.getModelobj().isModelByEB();
        boolean hasVerifyName = hasVerifyName();

        ObjectCache cache = ObjectCache.get();
        Long modelId = modelCache.getModelobj().getId();
        Long dimensionId = getDimension().getId();

        if( hasView ) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("view", "=", viewId);
            builder.add("dimension", "=", dimensionId);
            if (CollectionUtils.isNotEmpty(getRefNumbers())) {
                builder.add("number", "in", getRefNumbers());
            }
            // simpleName is added only when the member tree model supports simple names.
            String field = "id,number,name,shownumber,longnumber,aggoprt,level,dseq,membersource,parent.id,parent.number,memberid,disable,isleaf";
            if (hasSimpleName) {
            	field += ",simpleName";
            }
            //只查询所属当前视图的成员
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", field, builder.toArrays());
            for (DynamicObject obj : query) {
                // A disable flag of true is stored as enable '0'; false is stored as '1'.
                DimensionViewMember member = Builder.of(DimensionViewMember::new)
                        .with(DimensionViewMember::setViewMemberId, cache.valueOf(obj.getLong("id")))
                        .with(DimensionViewMember::setMemberId, cache.valueOf(obj.getLong("memberid")))
                        .with(DimensionViewMember::setNumber, cache.valueOf(obj.getString("number")))
                        .with(DimensionViewMember::setName, obj.getString("name"))
                        .with(DimensionViewMember::setShowNumber, cache.valueOf(obj.getString("shownumber")))
                        .with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
                        .with(DimensionViewMember::setAggoprt, cache.valueOf(obj.getString("aggoprt")))
                        .with(DimensionViewMember::setLevel, cache.valueOf(obj.getInt("level")))
                        .with(DimensionViewMember::setDseq, cache.valueOf(obj.getInt("dseq")))
                        .with(DimensionViewMember::setParentId, cache.valueOf(obj.getLong("parent.id")))
                        .with(DimensionViewMember::setParentNumber, cache.valueOf(obj.getString("parent.number")))
                        .with(DimensionViewMember::setViewMembersource, cache.valueOf(obj.getString("membersource")))
                        .with(DimensionViewMember::setEnable, obj.getBoolean("disable") ? "0" : "1")
                        .with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
                        .build();
                if (hasSimpleName) {
                    member.setSimpleName(obj.getString("simpleName"));
                }

                // A later row with the same number or show number overwrites the earlier entry in
                // these maps.
                dbViewLowerNumber.add(member.getNumber().toLowerCase());
                dbViewShowNumber.put(member.getShowNumber(), member.getNumber());
                dbViewMemberMap.put(member.getNumber(), member);
                dbViewMemberIdMap.put(member.getViewMemberId(), member);
                Set<String> children = dbViewMemberParentMap.computeIfAbsent(member.getParentNumber(), f -> Sets.newLinkedHashSet());
                children.add(member.getNumber());
                
                if (hasVerifyName) {
                    dbViewNameSet.add(member.getLocaleName());
                }
            }

            SqlBuilder sql = new SqlBuilder();
            // Highest dseq per parent id in this view and dimension; for example, children with
            // dseq 1, 2 and 5 under one parent give 5.
            sql.append("select fparentid, max(fdseq) as fseq from t_eb_viewmember where fmodelid = ? and fviewid = ? and fdimensionid = ? group by fparentid" ,modelId, viewId, dimensionId);
            try (DataSet ds = DB.queryDataSet("queryDseq", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        dbViewSeqMap.put(row.getLong("fparentid"), row.getInteger("fseq"));
                    }
                }
            }
        }
        // Runs only for view dimensions, and only when initAllMember is set.
        if (hasView && isInitAllMember()) {
            ViewGroupManager viewGroupManager = ViewGroupManager.getInstance();
            DynamicObjectCollection views = viewGroupManager.getViewByDimensionId(modelCache.getModelobj().getId(), getDimension().getId());
            // Ids of views grouped with the current one; rows from these views feed the group
            // maps, and rows from other views feed the out-of-group maps.
            Set<Long> groupViewIds = viewGroupManager.getViewsByViewId(viewId);
            if (views != null && !views.isEmpty()) {
            Set<Long> viewIds = views.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            // The current view is removed, so its own members never enter these maps.
            viewIds.remove(viewId);//需要排除当前视图ID
            if (!viewIds.isEmpty()) {
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", modelId);
                builder.add("dimension", "=", dimensionId);
                builder.add("view", "in", viewIds);
                String fields = "id,memberid,view.id,name,simplename,number,refview,parent.id,parent.number,parent.memberid,parent.refview";
                Map<Long,Map<Long,DimensionViewMember>> refMember = Maps.newLinkedHashMap();
                // Rows arrive in level, dseq order, so a later row with the same key overwrites an
                // earlier entry.
                DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", fields, builder.toArray(), "level, dseq");
                for(DynamicObject row : members) {
                    DimensionViewMember member = Builder.of(DimensionViewMember::new)
                            .with(DimensionViewMember::setId,cache.valueOf(row.getLong("id")))
                            .with(DimensionViewMember::setParentId,cache.valueOf(row.getLong("parent.id")))
                            .with(DimensionViewMember::setMemberId,cache.valueOf(row.getLong("memberid")))
                            .with(DimensionViewMember::setName,row.getString("name"))
                            .with(DimensionViewMember::setSimpleName,row.getString("simplename"))
                            .with(DimensionViewMember::setNumber,cache.valueOf(row.getString("number")))
                            .with(DimensionViewMember::setParentMemberId,cache.valueOf(row.getLong("parent.memberid")))
                            .with(DimensionViewMember::setParentNumber,cache.valueOf(row.getString("parent.number")))
                            .with(DimensionViewMember::setView,cache.valueOf(row.getLong("view.id")))
                            .build();
                    boolean isGroup = groupViewIds.contains(member.getView());
                    if (isGroup) {
                        getGroupMemberSet().add(member.getMemberId());
                    }

                    // 父成员来自引用视图
                    long pRefView = row.getLong("parent.refview");
                    // A row whose parent refview is set is recorded only as a reference link, and
                    // only for grouped views; it never becomes a plain member.
                    if (IDUtils.isNotNull(pRefView)) {
                        if (isGroup) {
                            Map<Long,DimensionViewMember> refParentMap = refMember.computeIfAbsent(member.getMemberId(),f -> Maps.newHashMap());
                            refParentMap.put(member.getParentMemberId(), member);
                        }
                        continue;
                    }

                    long refView = row.getLong("refview");
                    // For grouped views, refview 0 sends the row into the member maps and any
                    // other value into the reference links; outside the group, only rows with
                    // refview 0 are kept.
                    if (isGroup) {
                        if (refView == 0) {
                            getAllMemberMap().put(member.getMemberId(), member);
                            getAllMemberNumMap().put(member.getNumber(), member);
                            Set<String> children = getAllMemberParentMap().computeIfAbsent(member.getParentNumber(), f -> Sets.newLinkedHashSet());
                            children.add(member.getNumber());
                        } else {
                            Map<Long,DimensionViewMember> refParentMap = refMember.computeIfAbsent(member.getMemberId(),f -> Maps.newHashMap());
                            refParentMap.put(member.getParentMemberId(), member);
                        }
                    } else if (refView == 0) {
                        getOtherGroupMemberMap().put(member.getMemberId(), member);
                        getOtherGroupMemberNumMap().put(member.getNumber(), member);
                    }
                }
                // 构建成员的子成员映射
                if (!getAllMemberMap().isEmpty() || !refMember.isEmpty()) {
                    for (DimensionViewMember _member : getAllMemberMap().values()) {
                        DimensionViewMember _parent = getAllMemberMap().get(_member.getParentMemberId());
                        Set<Long> childrenIds = getAllMemChildMap().computeIfAbsent(_parent != null ?  _parent.getMemberId() : 0L,
                                                                                    f -> Sets.newLinkedHashSet());
                        childrenIds.add(_member.getMemberId());
                    }
                    // 处理引用成员
                    if (!refMember.isEmpty()) {
                        // refMember maps a member id to (parent member id -> row), so each
                        // reference adds that member id under the parent it was referenced from.
                        for (Map<Long, DimensionViewMember> _member : refMember.values()) {
                            for (Map.Entry<Long,DimensionViewMember> _entry : _member.entrySet()) {
                                Set<Long> childrenIds = getAllMemChildMap().computeIfAbsent(_entry.getKey(), f -> Sets.newLinkedHashSet());
                                childrenIds.add(_entry.getValue().getMemberId());
                            }
                        }
                    }
                }
            }
            }
        }
        // Dimension members are read for every dimension, whether or not it uses views.
        final QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        if (CollectionUtils.isNotEmpty(getRefNumbers())) {
            builder.add("number", "in", getRefNumbers());
        }

        String field = "id,number,name,shownumber,longnumber,aggoprt,level,dseq,description,parent.id,parent.number,disable,isleaf";
        if( hasSimpleName ) {
        	field += ",simpleName";
        }
        // Entity adds executor and owner ids; Account adds dataset, account type and debit/credit
        // direction.
        if (hasEntity) {
            //Entity中维护executor、owner
            field += ",executor.id,owner.id";
        } else if (hasAccount) {
            field += ",dataset.id,accounttype,drcrdirect";
        }

        Map<Object, DynamicObject> cusPropValues = null;
        Map<Long, Set<Long>> propValues = null;
        Map<Object, DynamicObject> cusProperties = null;
        // Custom properties are read only when initCusPropValue is set and the member tree entity
        // supports them; per-member values are queried only when any property value exists.
        if( isInitCusPropValue() && CustomPropertyUtils.hasCustomPropertyByEntityNumber(memberTreemodel)) {
        	cusProperties = CustomPropertyUtils.getCustomProperty(modelCache.getModelobj().getId(), getDimension().getId());
        	cusPropValues = CustomPropertyUtils.getCustomPropertyValueByProperty(IDUtils.toLongs(cusProperties.keySet()), "id,number,property.id,property.number");
			if (cusPropValues != null && !cusPropValues.isEmpty()) {
				propValues = CustomPropertyUtils.queryAllPropertyValue(modelCache.getModelobj().getId(),
						getDimension().getId(), getDimension().getMemberTable());
			}
        }
        //获取科目对应的指标信息
        Map<Long, Set<String>> accountMap = null;
        // Metrics per account member id are loaded only for the Account dimension when initMetric
        // is set.
        if (isInitMetric() && org.apache.commons.lang3.StringUtils.equals("Account", dimNumber)) {
            accountMap = MetricUtils.queryMetricByAccount(modelCache.getModelobj().getId());
        }

        DynamicObjectCollection members = QueryServiceHelper.query(memberTreemodel, field, builder.toArrays());
        for(DynamicObject obj : members ){
            DimensionViewMember member = Builder.of(DimensionViewMember::new)
                    .with(DimensionViewMember::setMemberId,cache.valueOf(obj.getLong("id")))
                    .with(DimensionViewMember::setNumber,cache.valueOf(obj.getString("number")))
                    .with(DimensionViewMember::setName,obj.getString("name"))
                    .with(DimensionViewMember::setShowNumber,cache.valueOf(obj.getString("shownumber")))
                    .with(DimensionViewMember::setLongNumber,obj.getString("longnumber"))
                    .with(DimensionViewMember::setAggoprt,cache.valueOf(obj.getString("aggoprt")))
                    .with(DimensionViewMember::setLevel,cache.valueOf(obj.getInt("level")))
                    .with(DimensionViewMember::setDseq,cache.valueOf(obj.getInt("dseq")))
                    .with(DimensionViewMember::setDescription,obj.getString("description"))
                    .with(DimensionViewMember::setParentId,cache.valueOf(obj.getLong("parent.id")))
                    .with(DimensionViewMember::setParentNumber,cache.valueOf(obj.getString("parent.number")))
                    .with(DimensionViewMember::setEnable , obj.getBoolean("disable") ? "0" : "1")
                    .with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
                    .build();
            if (hasAccount) {
                member.setDatasetId(cache.valueOf(obj.getLong("dataset.id")));
            	member.setAccountType(cache.valueOf(obj.getString("accounttype")));
            	member.setDrcrdirect(cache.valueOf(obj.getString("drcrdirect")));
                // Only a non-empty metric set is attached to the member.
                if (accountMap != null) {
                    Set<String> metrics = accountMap.get(member.getMemberId());
                    if (CollectionUtils.isNotEmpty(metrics)) {
                        member.setMetrics(metrics);
                    }
                }
            } else if (hasEntity) {
                member.setExecutorId((Long) cache.valueOf(obj.getLong("executor.id")));
                member.setOwnerId((Long) cache.valueOf(obj.getLong("owner.id")));
            }

            if( hasSimpleName ) {
            	member.setSimpleName(obj.getString("simpleName"));
            }
            // Each custom property number is first added with a null value; the member's stored
            // values are then added by property number.
            if( cusProperties != null && !cusProperties.isEmpty()) {
            	for(DynamicObject _property : cusProperties.values()) {
            		member.addPropValue((String) cache.valueOf(_property.getString("number")), null);
            	}
            }
            if ( cusPropValues != null && propValues != null) {
            	// propValues maps a member id to value ids; an id with no matching row in
            	// cusPropValues is skipped.
            	Set<Long> _values = propValues.get(member.getMemberId());
				if (_values != null) {
					for (Long _propValue : _values) {
						DynamicObject _cusPropValue = cusPropValues.get(_propValue);
						if (_cusPropValue != null) {
							member.addPropValue(
									(String) cache.valueOf(_cusPropValue.getString("property.number")),
									(String) cache.valueOf(_cusPropValue.getString("number")));
						}
					}
				}
            }
            
            // The lower-case set and both maps are keyed from the same row, so a duplicate number
            // overwrites the earlier map entries.
            dbDimLowerNumber.add(member.getNumber().toLowerCase());
            dbDimMemberMap.put(member.getNumber(), member);

            dbDimMemberIdMap.put(member.getMemberId(),member);
        }

        // Highest fseq per parent id from the dimension's member tree table, across the whole
        // dimension.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fparentid, max(fseq) as fseq from ").append(memberTreeTable)
            .append(" where fmodelid = ? and fdimensionid = ? group by fparentid" ,modelId, dimensionId);
        try (DataSet ds = DB.queryDataSet("querySeq", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    dbSeqMap.put(row.getLong("fparentid"), row.getInteger("fseq"));
                }
            }
        }
    }

    /**
     * Each lazy getter starts the load only when its map is empty and no load has run yet; after
     * that it returns the map as it is, so an empty result stays empty.
     */
    public Map<String, DimensionViewMember> getDbViewMemberMap() {
        if (dbViewMemberMap.isEmpty() && !hasInitData) {
            initDbMember(modelCache, dimNumber, viewId);
        }
        return dbViewMemberMap;
    }
    public Map<String, DimensionViewMember> getDbDimMemberMap() {
        if (dbDimMemberMap.isEmpty() && !hasInitData) {
            initDbMember(modelCache, dimNumber, viewId);
        }
        return dbDimMemberMap;
    }
    
    /**
     * This getter and getDbDimLowerNumber test dbDimMemberMap, not their own set, before loading.
     */
    public Set<String> getDbViewLowerNumber() {
        if (dbDimMemberMap.isEmpty() && !hasInitData) {
            initDbMember(modelCache, dimNumber, viewId);
        }
        return dbViewLowerNumber;
    }

    public Map<Long, DimensionViewMember> getDbViewMemberIdMap() {
        if (dbViewMemberIdMap.isEmpty() && !hasInitData) {
        	initDbMember(modelCache, dimNumber, viewId);
        }
        return dbViewMemberIdMap;
    }

    public Map<String, Set<String>> getDbViewMemberParentMap() {
        if (dbViewMemberParentMap.isEmpty() && !hasInitData) {
        	initDbMember(modelCache, dimNumber, viewId);
        }
        return dbViewMemberParentMap;
    }

    public Map<Long, DimensionViewMember> getDbDimMemberIdMap() {
        if (dbDimMemberIdMap.isEmpty() && !hasInitData) {
        	initDbMember(modelCache, dimNumber, viewId);
        }
        return dbDimMemberIdMap;
    }

    public Set<String> getDbDimLowerNumber() {
        if (dbDimMemberMap.isEmpty() && !hasInitData) {
            initDbMember(modelCache, dimNumber, viewId);
        }
        return dbDimLowerNumber;
    }

    public Map<Long, Integer> getDbSeqMap() {
        if (dbSeqMap.isEmpty() && !hasInitData) {
            initDbMember(modelCache, dimNumber, viewId);
        }
        return dbSeqMap;
    }

    public Map<Long, Integer> getDbViewSeqMap() {
        if (dbViewSeqMap.isEmpty() && !hasInitData) {
        	initDbMember(modelCache, dimNumber, viewId);
        }
        return dbViewSeqMap;
    }
    
    public void setSingleDbCheck(boolean singleDbCheck) {
		this.singleDbCheck = singleDbCheck;
	}

    /**
     * Expects an already lower-cased number; validNumber passes lowNumber.
     */
    protected boolean checkReservedWordNumber(String lowerNumber) {
        return EXCLUDE_NUMBERS.contains(lowerNumber);
    }

    /**
     * 成员编码保留字
     */
    private static final Set<String> EXCLUDE_NUMBERS = new HashSet<>();

    static {
        // The entries are lower case only, matching the lower-cased input.
        EXCLUDE_NUMBERS.add("other");
        EXCLUDE_NUMBERS.add("all");
        EXCLUDE_NUMBERS.add("none");
        EXCLUDE_NUMBERS.add("null");
    }

    private DynamicObjectType dt = null;
    /**
     * The member entity type is resolved once from the dimension's member model and reused for
     * every length check.
     */
    private DynamicObjectType getMemberDT() {
        if( dt == null ) {
            dt = EntityMetadataCache.getDataEntityType(getDimension().getMemberModel());
        }
        return dt;
    }

    /**
     * 批量校验：检查成员树形结构是否存在循环引用，再执行已注册的校验器
     */
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        // Starts as a successful result that errors are added to.
        ValidResult<String> valid = new ValidResult<>();
        try {
            // A directed graph from parent number to child number; all root members hang from the
            // single node "".
            MutableGraph<String> graph = GraphBuilder.directed().build();
            if (IDUtils.isNotNull(getViewId())) {
	            // Stored view members form the graph when a view id is present; otherwise the
	            // dimension members do.
	            for (DimensionViewMember _vo : getDbViewMemberMap().values()) {
	                graph.putEdge((_vo.getParentNumber() != null ? _vo.getParentNumber() : ""), _vo.getNumber());
	            }
            } else {
            	for (DimensionViewMember _vo : getDbDimMemberMap().values()) {
                    graph.putEdge((_vo.getParentNumber() != null ? _vo.getParentNumber() : ""), _vo.getNumber());
            	}
            }
            
            // Imported members are added after the stored ones. Because MutableGraph keeps edges
            // for every parent a number is given, an imported member that moves under a new parent
            // adds an edge and does not replace the stored one. A move therefore adds a path
            // instead of replacing it. A null parent number here is mapped to "", as for the
            // stored rows.
            for (IMemberVO _member : members.values()) {
                graph.putEdge((_member.getParentNumber() != null ? _member.getParentNumber() : ""), _member.getNumber());
            }
            // The cycle search runs only when Guava reports a cycle. It finds the first node that
            // reaches another node which reaches back to it, traces one cycle through that node
            // and stops.
            if (Graphs.hasCycle(graph)) {
                Set<String> nodePath = new LinkedHashSet<>();
                // GraphBuilder keeps nodes in insertion order by default, so stored members are
                // visited before imported ones.
                for (String node : graph.nodes()) {
                    Set<String> reachNodes = Graphs.reachableNodes(graph, node);
                    for (String reachNode : reachNodes) {
                        // reachableNodes includes the start node itself, so that node is skipped.
                        if (reachNode.equals(node)) {
                            continue;
                        }
                        Set<String> subReachNodes = Graphs.reachableNodes(graph, reachNode);
                        if (subReachNodes.contains(node)) {
                            // Every node on the traced cycle gets an error: imported members at
                            // their Excel row, and stored members at row 0 with their number in
                            // the message.
                            getCyclePath(graph, node, node, nodePath);
                            for (String _node : nodePath) {
                                // Entries found in members are cast to MemberExcelVO to obtain the
                                // row index.
                                MemberExcelVO member = (MemberExcelVO) members.get(_node);
                                if (member != null) {
                                    valid.addValidResult(member.getRowIndex(), ResManager.loadKDString("维度成员树形结构存在循环引用。", "MemberValidator_7", "epm-eb-olap", new Object[0]));
                                } else {
                                    valid.addValidResult(0, ResManager.loadResFormat("编码为%1维度成员树形结构存在循环引用。", "MemberValidator_71", "epm-eb-olap", new Object[] {_node}));
                                }
                            }
                            break;
                        }
                    }
                    // Only one cycle is reported, even when the graph contains several.
                    if (!nodePath.isEmpty()) {
                        break;
                    }
                }   
            }

            // Registered validators run only when no cycle was found; all of them run, and their
            // errors are merged into one result.
            if (valid.isOk() && !getValidators().isEmpty()) {
                for(IMemberValidator _validator : getValidators()) {
                	ValidResult<?> _tmpValid = _validator.batchValid(members);
                    if( !_tmpValid.isOk() ) {
                        valid.mergeErrorValidResult(_tmpValid);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any throwable, including runtime errors from the validators, replaces the whole
            // result with the stack trace text.
            valid = new ValidResult<>(CommonServiceHelper.getStackTraceStr(ex));
        }
        return valid;
    }

    /**
     * A depth-first walk from nextStartNode back to originNode. It records the current node and
     * stops when a successor is the origin; otherwise it descends into the first successor that
     * can still reach the origin and is not on the path yet. For edges A->B, B->C and C->A
     * starting at A, the result is A, B, C; the final add of A leaves the LinkedHashSet unchanged.
     */
    private void getCyclePath(MutableGraph<String> graph, String originNode, String nextStartNode, Collection<String> pathList) {
        pathList.add(nextStartNode);
        Set<String> successors = graph.successors(nextStartNode);
        if (successors.contains(originNode)) {
            pathList.add(originNode);
            return;
        }
        for (String successor : successors) {
            Set<String> reachNodes = Graphs.reachableNodes(graph, successor);
            // Skipping nodes already on the path keeps the walk from circling a second cycle.
            if (reachNodes.contains(originNode) && !pathList.contains(successor)) {
                getCyclePath(graph, originNode, successor, pathList);
                break;
            }
        }
    }
}
