/*
 * Holds one dimension view group record with its ids, number, localized name and description,
 * audit fields, parent, type, default view and source. The static of method copies these from a
 * DynamicObject row using fixed property keys, with dotted keys such as parent.id and
 * defaultview.id for references. Unlike DimensionView, it keeps name as an OrmLocaleValue and
 * source as a String.
 */
package kd.epm.eb.olap.service.view.bean;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * @Description: 维度视图组
 */
public class DimensionViewGroup implements Serializable {
	private Long id;
	private String number;
	private OrmLocaleValue name;
	private ILocaleString description;
	private Long modelId;
	private String creater;
	private Date createDate;
	private String modifier;
	private Date modifyDate;
	private Long parent;
	private Long dimensionId;
	/**
	 * These defaults apply only to instances built with new and filled through the setters; of
	 * overwrites both type and source with whatever the row holds.
	 */
	private String type = "1"; //  1 维度成员视图组 2 成员视图组 3 权限视图组 4 调整维成员视图组 
	private Long defaultViewId;
	private String source = "0";

	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public OrmLocaleValue getName() {
		return name;
	}

	public void setName(OrmLocaleValue name) {
		this.name = name;
	}

	public ILocaleString getDescription() {
		return description;
	}

	public void setDescription(ILocaleString description) {
		this.description = description;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}
	
	

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	
	public Long getDefaultViewId() {
		return defaultViewId;
	}

	public void setDefaultViewId(Long defaultViewId) {
		this.defaultViewId = defaultViewId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Each property is read once per call, and creater is not read, so it stays null.
	 */
	public static DimensionViewGroup of(DynamicObject doj) {
		DimensionViewGroup dimensionViewGroup = new DimensionViewGroup();
		dimensionViewGroup.setId(doj.getLong("id"));
		dimensionViewGroup.setNumber(doj.getString("number"));
		dimensionViewGroup.setCreateDate(doj.getDate("createdate"));
		dimensionViewGroup.setModelId(doj.getLong("model.id"));
		dimensionViewGroup.setDimensionId(doj.getLong("dimension.id"));
		dimensionViewGroup.setDescription(doj.getLocaleString("description"));
		// The cast requires the name property to hold an OrmLocaleValue; any other type throws
		// ClassCastException.
		OrmLocaleValue name = (OrmLocaleValue) doj.get("name");
		// A null or empty name is skipped and the field stays null rather than holding an empty
		// value, so callers of getName must handle null.
		if (name != null && !name.isEmpty()) {
			dimensionViewGroup.setName(name);
		}
		dimensionViewGroup.setModifier(doj.getString("modifier"));
		dimensionViewGroup.setModifyDate(doj.getDate("modifydate"));
		dimensionViewGroup.setParent(doj.getLong("parent.id"));
		dimensionViewGroup.setSource(doj.getString("source"));
		dimensionViewGroup.setType(doj.getString("type"));
		dimensionViewGroup.setDefaultViewId(doj.getLong("defaultview.id"));
		return dimensionViewGroup;
	}

}
