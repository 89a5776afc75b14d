/*
 * Plain holder for a member's identity, names, hierarchy position, aggregation operator, enable
 * state and extra properties, implementing IMemberVO with one field per getter/setter pair. String
 * names are wrapped as LocaleString under the current Lang, enable state is stored as the string
 * "1" or "0", and the property map is created on first add. It also keeps the previous parent id
 * and level, which the interface does not declare.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.epm.eb.common.utils.StringUtils;

public class MemberVO implements IMemberVO {

	private Long id = null;

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	private String number = null;

	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public String getNumber() {
		return number;
	}

	private String showNumber = null;

	@Override
	public void setShowNumber(String showNumber) {
		this.showNumber = showNumber;
	}

	@Override
	public String getShowNumber() {
		return showNumber;
	}

	private ILocaleString name = null;

	@Override
	public void setName(ILocaleString name) {
		this.name = name;
	}

	/**
	 * Stores the text under the current language only, so any other language values from an
	 * earlier ILocaleString are dropped.
	 */
	@Override
	public void setName(String name) {
		this.name = new LocaleString(Lang.get().toString(), name);
	}

	@Override
	public ILocaleString getName() {
		return name;
	}

	/**
	 * Null-safe: returns null when no name has been set, otherwise the locale value of the stored
	 * string.
	 */
	@Override
	public String getLocaleName() {
		return name != null ? this.name.getLocaleValue() : null;
	}

	private ILocaleString simpleName = null;

	@Override
	public void setSimpleName(ILocaleString simpleName) {
		this.simpleName = simpleName;
	}

	@Override
	public void setSimpleName(String simpleName) {
		this.simpleName = new LocaleString(Lang.get().toString(), simpleName);
	}

	@Override
	public ILocaleString getSimpleName() {
		return simpleName;
	}

	@Override
	public String getLocaleSimpleName() {
		return simpleName != null ? this.simpleName.getLocaleValue() : null;
	}

	private String longNumber = null;

	@Override
	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	@Override
	public String getLongNumber() {
		return longNumber;
	}

	private String aggoprt = null;

	@Override
	public void setAggoprt(String aggoprt) {
		this.aggoprt = aggoprt;
	}

	@Override
	public String getAggoprt() {
		return aggoprt;
	}

	private Long memberId = null;

	@Override
	public void setMemberId(Long memberId) {
		this.memberId = memberId;
	}

	@Override
	public Long getMemberId() {
		return memberId;
	}
	
	/**
	 * parentMemberId, parentNumber and parentId are independent fields; setting one does not fill
	 * the others.
	 */
	private Long parentMemberId = null;
	private String parentNumber;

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

	
	private Long parentId = null;

	@Override
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	@Override
	public Long getParentId() {
		return parentId;
	}

	/**
	 * Previous parent and level, kept next to the current ones so a caller can compare before and
	 * after.
	 */
	private Long oldParentId = null;

	public void setOldParentId(Long oldParentId) {
		this.oldParentId = oldParentId;
	}

	public Long getOldParentId() {
		return this.oldParentId;
	}

	private int oldLevel = 0;

	public void setOldLevel(int oldLevel) {
		this.oldLevel = oldLevel;
	}

	public int getOldLevel() {
		return this.oldLevel;
	}

	/**
	 * Defaults to "1", so a new member reads as enabled.
	 */
	private String enable = "1";

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable ? "1" : "0";
	}

	@Override
	public void setEnable(String enable) {
		this.enable = enable;
	}

	/**
	 * Only the exact string "1" counts as enabled; any other value passed to setEnable(String),
	 * such as "true", reads as disabled.
	 */
	@Override
	public boolean isEnable() {
		return StringUtils.equals("1", enable);
	}

	/**
	 * Derived from enable alone, not from the separate disable field.
	 */
	@Override
	public boolean isDisable() {
		return !isEnable();
	}

	@Override
	public String getEnable() {
		return enable;
	}
	
	/**
	 * Stored and returned as given; no other method here reads it.
	 */
	private String disable = null;

	@Override
	public void setDisable(String disable) {
		this.disable = disable;
	}
	
	@Override
	public String getDisable() {
		return this.disable;
	}

	private int level = 0;

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public int getLevel() {
		return level;
	}

	/**
	 * A new member counts as a leaf at level 0 until set otherwise.
	 */
	private boolean isLeaf = true;

	@Override
	public void setIsLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	@Override
	public boolean isLeaf() {
		return this.isLeaf;
	}

	private String description = null;

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Stays null until setPropValues or addPropValue is called, so getPropValues can return null.
	 */
	private Map<String, String> propValues = null;

	@Override
	public void setPropValues(Map<String, String> propValues) {
		this.propValues = propValues;
	}

	@Override
	public Map<String, String> getPropValues() {
		return this.propValues;
	}

	/**
	 * Keys rejected by StringUtils.isEmpty are ignored; the map is created on the first accepted
	 * key, and a repeated key replaces its earlier value.
	 */
	@Override
	public void addPropValue(String prop, String propValue) {
		if (StringUtils.isEmpty(prop)) {
			return;
		}
		if (propValues == null) {
			propValues = Maps.newHashMap();
		}
		propValues.put(prop, propValue);
	}
}
