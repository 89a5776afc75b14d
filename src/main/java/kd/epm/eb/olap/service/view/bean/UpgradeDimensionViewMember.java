/*
 * Extends DimensionViewMember with extra attributes and a child list, so members can be assembled
 * into a tree and walked. addChild links a child only when the child's parentId equals this
 * member's viewMemberId, so parent ids must be set before children are attached. getAllMembers and
 * getAllChildrenMembers then flatten the subtree depth-first into read-only lists. The class
 * declares its own modifyDate and a Long modifier.
 */
package kd.epm.eb.olap.service.view.bean;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * <b>视图维度成员辅助</b>
 * <p>
 */
public class UpgradeDimensionViewMember extends DimensionViewMember {

    /**
     * innerOrg defaults to "1" and outerOrg to "0"; every other field here except children starts
     * null.
     */
    private String innerOrg = "1";
    private String outerOrg = "0";
    private String syncStatus;
    private Date syncDate;

    private String offsetEntry;
    private String use;

    /**
     * These two fields exist only here because the parent class has no modifyDate or modifier, so
     * the getters below read this class's values.
     */
    private Date modifyDate;
    private Long modifier;
    private String aggOprtSign;
    private Long disablerId;
    private Date disableDate;

    /**
     * The attributes from here on are carried as plain values; no method in this class reads or
     * checks them.
     */
    private Long masterId;
    private String storageType;
    private Long copyFrom;

    private Date createTime;
    private Long creatorId;
    private String formula;
    private String formulaName;

    private Long ctViewId;//合并规则视图id
    private String datatype;
    private String periodDistribution;

    private Long value;
    private String definedSeq;
    private Date effDate;
    private Date expDate;
    private Long schemeId;
    private String exchangeRate;
    private String orgCode;
    private Long owner;
    private Long executor;
    private String offsetSource;
    private Long sourceMemberId;


    /**
     * Starts as an empty LinkedList; setChildren may replace it with null, which addChild and the
     * walk methods tolerate.
     */
    private List<UpgradeDimensionViewMember> children = new LinkedList<>();

    /**
     * Returns the live list, so callers that add to it bypass the parentId check in addChild.
     */
    public List<UpgradeDimensionViewMember> getChildren() {
        return children;
    }

    public void setChildren(List<UpgradeDimensionViewMember> children) {
        // Stores the given list as it is, without checking any child's parentId.
        this.children = children;
    }

    /**
     * Ignores a null child, a child without a parentId, or one whose parentId differs, e.g.
     * parentId 7 against viewMemberId 8 adds nothing. This member's viewMemberId must be set,
     * because compareTo is called on it once the null checks pass, and a null value throws
     * NullPointerException.
     */
    public void addChild(UpgradeDimensionViewMember dimensionViewMember) {
        if (dimensionViewMember != null && dimensionViewMember.getParentId() != null && // 子成员的parent必须设置好
                getViewMemberId().compareTo(dimensionViewMember.getParentId()) == 0) {
            // Recreates the list if setChildren left it null.
            if (children == null) {
                children = new LinkedList<>();
            }
            // There is no duplicate check: adding the same child twice lists it twice, and
            // getAllMembers then returns its subtree twice.
            children.add(dimensionViewMember);
        }
    }

    /**
     * Walks the subtree depth-first, putting each member before its children in insertion order:
     * root A with children B (which has child C) and D yields [A, B, C, D].
     */
    public List<UpgradeDimensionViewMember> getAllMembers() {
        List<UpgradeDimensionViewMember> upgradeDimensionViewMembers = new LinkedList<>();
        upgradeDimensionViewMembers.add(this);
        if (children != null && !children.isEmpty()) {
            for (UpgradeDimensionViewMember upgradeDimensionViewMember : children) {
                // Each level recurses, so the call stack grows with the depth of the tree.
                upgradeDimensionViewMembers.addAll(upgradeDimensionViewMember.getAllMembers());
            }
        }
        // The returned list is read-only, so adding to it throws UnsupportedOperationException,
        // and later changes to children are not reflected in it.
        return Collections.unmodifiableList(upgradeDimensionViewMembers);
    }

    /**
     * Performs the same walk as getAllMembers but leaves out this member: for the tree above it
     * yields [B, C, D], and for a leaf it yields an empty list.
     */
    public List<UpgradeDimensionViewMember> getAllChildrenMembers() {
        List<UpgradeDimensionViewMember> upgradeDimensionViewMembers = new LinkedList<>();
        if (children != null && !children.isEmpty()) {
            for (UpgradeDimensionViewMember upgradeDimensionViewMember : children) {
                upgradeDimensionViewMembers.addAll(upgradeDimensionViewMember.getAllMembers());
            }
        }
        return Collections.unmodifiableList(upgradeDimensionViewMembers);
    }

    public String getInnerOrg() {
        return innerOrg;
    }

    public void setInnerOrg(String innerOrg) {
        this.innerOrg = innerOrg;
    }

    public String getOuterOrg() {
        return outerOrg;
    }

    public void setOuterOrg(String outerOrg) {
        this.outerOrg = outerOrg;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public String getOffsetEntry() {
        return offsetEntry;
    }

    public void setOffsetEntry(String offsetEntry) {
        this.offsetEntry = offsetEntry;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    public Long getDisablerId() {
        return disablerId;
    }

    public void setDisablerId(Long disablerId) {
        this.disablerId = disablerId;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public Long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(Long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public Long getCtViewId() {
        return ctViewId;
    }

    public void setCtViewId(Long ctViewId) {
        this.ctViewId = ctViewId;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getPeriodDistribution() {
        return periodDistribution;
    }

    public void setPeriodDistribution(String periodDistribution) {
        this.periodDistribution = periodDistribution;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getDefinedSeq() {
        return definedSeq;
    }

    public void setDefinedSeq(String definedSeq) {
        this.definedSeq = definedSeq;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public String getOffsetSource() {
        return offsetSource;
    }

    public void setOffsetSource(String offsetSource) {
        this.offsetSource = offsetSource;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getModifier() {
        return modifier;
    }

    /**
     * Takes a Long id, whereas DimensionView keeps modifier as a String.
     */
    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Long getSourceMemberId() {
        return sourceMemberId;
    }

    public void setSourceMemberId(Long sourceMemberId) {
        this.sourceMemberId = sourceMemberId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getAggOprtSign() {
        return aggOprtSign;
    }

    public void setAggOprtSign(String aggOprtSign) {
        this.aggOprtSign = aggOprtSign;
    }
}
