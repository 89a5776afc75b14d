/*
 * Carries one member of a dimension view as a mutable value object behind IMemberVO. It holds
 * identifiers for the view row, the member and its parent, the number and localized names, the
 * tree shape (level, leaf flag, long number), and aggregation, enable and accounting attributes.
 * Most flags are String codes with defaults, and boolean views such as isEnable are derived from
 * them. Optional data lives in maps that start null or are created lazily. Several setters are
 * overloaded so that plain text or localized values, and int or Integer, can be stored.
 */
package kd.epm.eb.olap.service.view.bean;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;

public class DimensionViewMember implements IMemberVO {
    /**
     * Holds the parent as an object reference, kept apart from the numeric parentId and
     * parentMemberId; nothing here keeps them in step.
     */
    private DimensionViewMember parent;
    private Long viewMemberId;
    private Long parentId;
    private Long parentMemberId;
    private String parentNumber;
    private Long memberId;
    private String number;
    private String showNumber;
    private ILocaleString name;
    private String longNumber;
    /**
     * Defaults to false, so a member counts as non-leaf until setIsLeaf or setLeaf marks it.
     */
    private boolean isLeaf = false;//子节点
    private Integer level;
    private String viewMembersource;
    private Long model;
    private Long dimension;
    private Long view;
    /**
     * aggoprt, status, enable, mergernode, isoffsetentry and disable are String codes with
     * defaults "1", "C", "1", "0", "0" and "0".
     */
    private String aggoprt="1";
    private String status = "C";
    private String enable = "1";
    private String mergernode = "0";
    private String isoffsetentry = "0";
    private String disable = "0";
    private Integer dseq;
    private Long refview;

    private boolean showChildren = true;//获取后代成员 是否向上纵向扩展
    private boolean showSelf = true;//获取后代成员 是否获取自身，单独调用getchildren不过滤自身，HBOM层级展开不需要

    private Map<String, Object> extraData = null;// 存放额外信息，例如合并和抵消只有几个字段不同

    private boolean isAdjustInv = false; //调整项

    // 成员来源 0 系统成员;自动创建，编码形如root_id、root_id_数值型/固定字母；1 采购预算；2 销售预算；9 主数据，用户
    private String membersource = "0";
    // 仅本地化维度成员使用
    private Long currency;
    /**
     * A plain String, unlike name and simpleName, so no language wrapping applies to it.
     */
    private String description;
    // 1 资产类; 2 负债类; 3 共同类; 4 所有者权益类; 5 成本类; 6 损益类; 9 备查类; 7 预算内资产收支项目;';
    private String accountType;
    // 借贷方向 1 借方；0 贷方
    private String drcrdirect;
    //取数规则
    private String changeway = "5";

    private ILocaleString simpleName;
    
    /**
     * Starts null; id is separate from viewMemberId and memberId, and each is set through its own
     * setter.
     */
    private Long id = null;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public DimensionViewMember getParent() {
        return parent;
    }

    public void setParent(DimensionViewMember parent) {
        this.parent = parent;
    }

    public Long getViewMemberId() {
        return viewMemberId;
    }

    public void setViewMemberId(Long viewMemberId) {
        this.viewMemberId = viewMemberId;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Long parentId) {
        // parentId is the value UpgradeDimensionViewMember.addChild compares with the parent's
        // viewMemberId.
        this.parentId = parentId;
    }

    @Override
    public void setParentMemberId(Long parentMemberId) {
        this.parentMemberId = parentMemberId;
    }

    @Override
    public Long getParentMemberId() {
        return parentMemberId;
    }

    @Override
    public String getParentNumber() {
        return parentNumber;
    }

    @Override
    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    @Override
    public Long getMemberId() {
        return memberId;
    }

    @Override
    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

	@Override
	public String getShowNumber() {
		return showNumber;
	}

	@Override
	public void setShowNumber(String showNumber) {
		this.showNumber = showNumber;
	}

	@Override
    public ILocaleString getName() {
        return name;
    }

    @Override
	public String getLocaleName() {
		// Returns a single space, not null or an empty string, when no name is set;
		// getLocaleSimpleName does the same for simpleName.
		return name != null ? name.getLocaleValue() : " ";
	}

    @Override
	public void setName(ILocaleString name) {
        this.name = name;
    }

    @Override
	public void setName(String name) {
        // Wraps the text under the current language from Lang.get(), replacing the previous value
        // together with any other translations it held.
        this.name = new LocaleString(Lang.get().toString(), name);
    }

	@Override
    public String getLongNumber() {
        return longNumber;
    }

	@Override
	public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

	@Override
    public boolean isLeaf() {
        return isLeaf;
    }

	/**
	 * Returns the same value as isLeaf(); setIsLeaf and setLeaf both write this field.
	 */
	public boolean getIsLeaf() {
		return isLeaf;
	}

	@Override
    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

	/**
	 * level has no default, so unboxing throws NullPointerException if neither setLevel overload
	 * has run.
	 */
	@Override
    public int getLevel() {
        return level;
    }

	@Override
	public void setLevel(int level) {
        this.level = level;
    }

    public String getViewMembersource() {
        return viewMembersource;
    }

    public void setViewMembersource(String viewMembersource) {
        this.viewMembersource = viewMembersource;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
    }

	@Override
    public String getAggoprt() {
        return aggoprt;
    }

	@Override
	public void setAggoprt(String aggString) {
        this.aggoprt = aggString;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

	@Override
    public boolean isEnable() {
        // Derived only from the enable code, true when it equals "1".
        return  StringUtils.equals("1",enable);
    }

	@Override
	public boolean isDisable() {
        // Negates isEnable and never reads the separate disable field, so setDisable has no effect
        // on this result.
        return !isEnable();
    }

    @Override
    public String getEnable() {
        return enable;
    }

    @Override
    public void setEnable(boolean enable) {
        // Maps true to "1" and false to "0", the codes isEnable tests.
        this.enable = enable ? "1" : "0";
    }

    @Override
    public void setEnable(String enable) {
        // Stores the code as given; isEnable treats only "1" as enabled.
        this.enable = enable;
    }


	public String getMergernode() {
        return mergernode;
    }

    public void setMergernode(String mergernode) {
        this.mergernode = mergernode;
    }

    public String getIsoffsetentry() {
        return isoffsetentry;
    }

    public void setIsoffsetentry(String isoffsetentry) {
        this.isoffsetentry = isoffsetentry;
    }

    @Override
    public String getDisable() {
        return disable;
    }

    @Override
    public void setDisable(String disable) {
        this.disable = disable;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public Long getRefview() {
        return refview;
    }

    public void setRefview(Long refview) {
        this.refview = refview;
    }

    public boolean isShowChildren() {
        return showChildren;
    }

    public void setShowChildren(boolean showChildren) {
        this.showChildren = showChildren;
    }

    public boolean isShowSelf() {
        return showSelf;
    }

    public void setShowSelf(boolean showSelf) {
        this.showSelf = showSelf;
    }

    public String getMembersource() {
        return membersource;
    }

    public void setMembersource(String membersource) {
        this.membersource = membersource;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
	public void setDescription(String description) {
        this.description = description;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getDrcrdirect() {
        return drcrdirect;
    }

    public void setDrcrdirect(String drcrdirect) {
        this.drcrdirect = drcrdirect;
    }

    public String getChangeway() {
        return changeway;
    }

    public void setChangeway(String changeway) {
        this.changeway = changeway;
    }

    @Override
    public ILocaleString getSimpleName() {
        return simpleName;
    }

	@Override
	public String getLocaleSimpleName() {
		return simpleName != null ? simpleName.getLocaleValue() : " ";
	}

    @Override
    public void setSimpleName(ILocaleString simpleName) {
        this.simpleName = simpleName;
    }

    @Override
	public void setSimpleName(String simpleName) {
        // Uses the same language wrapping as setName(String).
        this.simpleName = new LocaleString(Lang.get().toString(), simpleName);
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        // Stores the caller's map reference directly; the field starts null.
        this.extraData = extraData;
    }

    private Long datasetId;

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getDatasetId() {
        return this.datasetId;
    }

    private Map<String, String> propValues = null;

    @Override
    public void setPropValues(Map<String, String> propValues) {
        this.propValues = propValues;
    }

    @Override
    public Map<String, String> getPropValues() {
        return this.propValues;
    }

    @Override
    public void addPropValue(String prop, String propValue) {
        // An entry whose key StringUtils.isEmpty rejects is dropped without error.
        if (StringUtils.isEmpty(prop))
            return;
        // The map is created on first use, so getPropValues stays null until a valid entry is
        // added or setPropValues is called.
        if (propValues == null) {
            propValues = Maps.newHashMap();
        }
        // A repeated key overwrites the earlier value, e.g. adding (color, red) then (color, blue)
        // leaves blue.
        propValues.put(prop, propValue);
    }

    /**
     * Starts as an empty set, but setMetrics may replace it with null.
     */
    private Set<String> metrics = Sets.newHashSet();

    public Set<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(Set<String> metrics) {
        this.metrics = metrics;
    }

    /**
     * Owner and executor ids default to 0L rather than null.
     */
    private Long ownerId = 0L;

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getOwnerId() {
        return this.ownerId;
    }

    private Long executorId = 0L;

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExecutorId() {
        return this.executorId;
    }

    /**
     * Alias of setIsLeaf that writes the same field.
     */
    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    /**
     * Integer overload; passing null stores null, after which getLevel throws on unboxing.
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isAdjustInv() {
        return isAdjustInv;
    }

    public void setAdjustInv(boolean adjustInv) {
        isAdjustInv = adjustInv;
    }
}
