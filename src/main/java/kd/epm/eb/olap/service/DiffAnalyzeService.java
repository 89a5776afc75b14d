/*
 * Runs a ratio and difference drill: the request is expanded into several queries, each is
 * filtered by the caller's read permission, run, and its returned cells are filtered again. The
 * collected cells are then combined by DiffAnalyzeUtils.calcNew, using the leads and cache map
 * from the same expansion. A single shared instance is served through a holder class.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.jetbrains.annotations.NotNull;

public class DiffAnalyzeService {

    private static final Log log = LogFactory.getLog(DiffAnalyzeService.class);

    /**
     * The instance is created once, when InnerClass is first accessed by getInstance.
     */
    private static class InnerClass {
        private static DiffAnalyzeService instance = new DiffAnalyzeService();
    }

    public static DiffAnalyzeService getInstance() {
        return DiffAnalyzeService.InnerClass.instance;
    }

    /**
     * 钻取 维度钻
     * 比率差额分析维度钻取结果数据封装一下
     */
    public Map<MembersKey, Object[]> drill(@NotNull DrillQueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        DiffAnalyzeParam param = DiffAnalyzeUtils.getQueryRequest(request);

        List<BGCell> bgCellList = new ArrayList<>(16);

        for (QueryRequest queryRequest : param.getQueryRequestList()) {
            // A null result means the current role may not read this query, and it is skipped
            // rather than failing the drill.
            queryRequest = AlgoCalcUtils.filterPermRead(queryRequest, modelCache);
            if (queryRequest == null) {
                // 当前角色无权查看
                continue;
            }

            List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
            // 按读权限过滤查询结果
            if (bgCells != null && !bgCells.isEmpty()) {
                // Result cells are filtered a second time against the request's dataset and view
                // map before they are collected.
                bgCells = AlgoCalcUtils.filterPermRead(bgCells, request.getDatasetId(), request.getViewMap(), modelCache);
                bgCellList.addAll(bgCells);
            }
        }

        return DiffAnalyzeUtils.calcNew(request, bgCellList, param.getLeads(), param.getCacheMap());
    }

}
