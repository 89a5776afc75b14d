/*
 * Holds one dimension view record: its ids, number, localized name and description, audit fields,
 * tree position and a source code. The static of method builds an instance from a DynamicObject
 * row by reading fixed property keys, including dotted keys such as model.id for referenced
 * entities. Fields it does not read keep their declared defaults. The String overloads of setName
 * and setDescription wrap plain text in a LocaleString tagged with the current language.
 */
package kd.epm.eb.olap.service.view.bean;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * Description: 维度视图
 */
public class DimensionView implements Serializable {
	private Long id;
	private String number;
	private ILocaleString name;
	private ILocaleString description;
	private Long modelId;
	private String creater;
	private Date createDate;
	private String modifier;
	private Date modifyDate;
	private Long parent;
	private Long dimensionId;
	private String longnumber;
	private String level;
	private int dseq;
	private Long viewGroupId;
	/**
	 * Defaults are 0 for source and true for isleaf; of overwrites source from the row but never
	 * touches isleaf, so views built there report true until setIsleaf is called.
	 */
	private int source = 0;
	private Boolean isleaf = true;
	
	/**
	 * 维度视图长编码
	 */
	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	/**
	 * 维度视图级次
	 */
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * 维度视图序号
	 */
	public int getDseq() {
		return dseq;
	}

	public void setDseq(int dseq) {
		this.dseq = dseq;
	}

	public Long getViewGroupId() {
		return viewGroupId;
	}

	public void setViewGroupId(Long viewGroupId) {
		this.viewGroupId = viewGroupId;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	/**
	 * 是否叶子节点
	 */
	public Boolean getIsleaf() {
		return isleaf;
	}

	public void setIsleaf(Boolean isleaf) {
		this.isleaf = isleaf;
	}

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

	public ILocaleString getName() {
		return name;
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public void setName(String name) {
		// Stores the text under the language code returned by Lang.get() at call time, so the same
		// call made in another session language yields a LocaleString keyed differently;
		// setDescription(String) works the same way.
		this.name = new LocaleString(Lang.get().toString(), name);
	}

	public ILocaleString getDescription() {
		return description;
	}

	public void setDescription(ILocaleString description) {
		this.description = description;
	}

	public void setDescription(String description) {
		this.description = new LocaleString(Lang.get().toString(), description);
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

	/**
	 * Property keys must match the row's entity, and model.id, dimension.id and viewgroup.id read
	 * the ids of referenced objects. parent, creater, longnumber, level, dseq and isleaf are not
	 * read here and keep their defaults.
	 */
	public static DimensionView of(DynamicObject doj) {
		DimensionView dimensionViewGroup = new DimensionView();
		dimensionViewGroup.setId(doj.getLong("id"));
		dimensionViewGroup.setNumber(doj.getString("number"));
		dimensionViewGroup.setName(doj.getLocaleString("name"));
		dimensionViewGroup.setCreateDate(doj.getDate("createdate"));
		dimensionViewGroup.setModelId(doj.getLong("model.id"));
		dimensionViewGroup.setDimensionId(doj.getLong("dimension.id"));
		dimensionViewGroup.setDescription(doj.getLocaleString("description"));
		dimensionViewGroup.setModifier(doj.getString("modifier"));
		dimensionViewGroup.setModifyDate(doj.getDate("modifydate"));
		dimensionViewGroup.setViewGroupId(doj.getLong("viewgroup.id"));
		dimensionViewGroup.setSource(doj.getInt("source"));
		return dimensionViewGroup;
	}
}
