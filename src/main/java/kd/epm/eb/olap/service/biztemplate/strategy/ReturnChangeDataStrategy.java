package kd.epm.eb.olap.service.biztemplate.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Finds what a calculation on the cube server changed: the stored cells of the scope are read before
 * the calculation and again after it, and the two are compared. When change data is not asked for,
 * nothing is read and no cells are returned.
 */
public class ReturnChangeDataStrategy {

    private final boolean returnChangeData;
    private QueryRequest request;
    private List<BGCell> beforeCells;

    public ReturnChangeDataStrategy(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    /**
     * This must be called before the calculation. The same request object is read again
     * afterwards, so changing it in between changes the second read.
     */
    public void queryBefore(QueryRequest request) {
        if (!returnChangeData) {
            return;
        }
        this.request = request;
        this.beforeCells = OlapManager.getInstance().queryLeafList(request);
    }

    /**
     * The cells whose value differs from before (a cell cleared by the calculation comes with a null
     * value and its old value).
     */
    public List<BGCell> getChangeData() {
        // An empty result comes both when change data is off and when queryBefore never ran.
        if (!returnChangeData || request == null) {
            return new ArrayList<>(16);
        }
        // The after read uses the same scope as the before read, so cells outside that scope are
        // never reported.
        List<BGCell> afterCells = OlapManager.getInstance().queryLeafList(request);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        return AlgoCalcUtils.getChangeCell(beforeCells, afterCells, modelCache.getDimensionList(request.getDatasetId()));
    }
}
