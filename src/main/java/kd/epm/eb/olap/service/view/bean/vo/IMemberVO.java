/*
 * Contract for a dimension member value object: identity (id, memberId, number, showNumber),
 * hierarchy position (parent id, number and member id, long number, level, leaf flag), names held
 * as locale strings with plain-string overloads, an aggregation operator, enable/disable state and
 * an open map of extra property values. MemberVO implements it as a plain holder, and the Excel
 * row types build on that class.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public interface IMemberVO {
	
	void setId(Long id);
	
	Long getId();

	void setNumber(String number);

	String getNumber();
	
	void setShowNumber(String showNumber);
	
	String getShowNumber();

	void setName(ILocaleString name);
	
	void setName(String name);

	ILocaleString getName();
	
	String getLocaleName();
	
	void setSimpleName(ILocaleString simpleName);
	
	void setSimpleName(String simpleName);

	ILocaleString getSimpleName();
	
	String getLocaleSimpleName();

	void setLongNumber(String longNumber);

	String getLongNumber();

	void setAggoprt(String aggoprt);

	String getAggoprt();
	
	void setParentId(Long parentId);

	Long getParentId();
	
	void setParentNumber(String parentNumber);

	String getParentNumber();
	
	void setMemberId(Long memberId);

	Long getMemberId();

	void setParentMemberId(Long parentMemberId);

	Long getParentMemberId();

	/**
	 * Enable state can be set as a boolean or as a string; isEnable and isDisable report it as
	 * booleans.
	 */
	void setEnable(boolean enable);
	
	void setEnable(String enable);
	
	boolean isEnable();
	
	boolean isDisable();

	String getEnable();
	
	void setDisable(String disable);
	
	String getDisable();
	
	void setLevel(int level);
	
	int getLevel();
	
	void setIsLeaf(boolean isLeaf);
	
	boolean isLeaf();
	
	void setDescription(String description);
	
	String getDescription();
	
	Map<String,String> getPropValues();
	
	void setPropValues(Map<String,String> propValues);
	
	void addPropValue(String prop,String propValue);
}
