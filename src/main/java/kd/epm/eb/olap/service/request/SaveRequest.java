/*
 * Carries one save call to the OLAP service: the target model and dataset, the cells to write,
 * optional fixed members, a flag asking for a permission check, and a per-dimension view id map.
 * The three constructors differ only in which of these they fill. Nothing is validated here.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.utils.base.JsonUtils;

public class SaveRequest implements Serializable {
	private Long modelId;
	private Long datasetId;
	private List<BGCell> datas;
	private List<FixMember> fixMemberList;
	/**
	 * Starts as true, so permission checking is requested unless a caller turns it off.
	 */
	private boolean validPerm = true;
    // 查询维度对应视图id
    private Map<String, Long> viewMap;

	public SaveRequest() {
	}

	public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.datas = datas;
	}

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.datas = datas;
        this.viewMap = viewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
    this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
    this.datasetId = datasetId;
    }

    public List<BGCell> getDatas() {
    return datas;
    }

    public void setDatas(List<BGCell> datas) {
    this.datas = datas;
    }
    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    @Override
    public String toString() {
        return "modelId=" + modelId +
                ", bizModelId=" + datasetId +
                ", dataSize=" + (datas == null ? 0 : datas.size()) +
                ", viewMap=" + JsonUtils.getJsonString(viewMap) +
                '}';
    }
    }
