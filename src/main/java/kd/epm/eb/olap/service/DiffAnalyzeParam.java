package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * What a drill reads: the cube queries, the lead members of the compared dimension, and the
 * drilled members (child -> the drilled parent).
 */
public class DiffAnalyzeParam {

    private final List<QueryRequest> queryRequestList;

    private final List<String> leads;

    /**
     * Keys are drilled child numbers and values are their drilled parents; a leaf maps to itself.
     * The lists and map are kept as given, not copied.
     */
    private final Map<String, String> cacheMap;

    public DiffAnalyzeParam(List<QueryRequest> queryRequestList, List<String> leads, Map<String, String> cacheMap) {
        this.queryRequestList = queryRequestList;
        this.leads = leads;
        this.cacheMap = cacheMap;
    }

    public List<QueryRequest> getQueryRequestList() {
        return queryRequestList;
    }

    public List<String> getLeads() {
        return leads;
    }

    public Map<String, String> getCacheMap() {
        return cacheMap;
    }
}
