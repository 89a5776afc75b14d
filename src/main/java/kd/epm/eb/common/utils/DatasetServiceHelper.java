package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * Datasets (eb_dataset) and their dimensions (eb_datasetdim).
 */
public class DatasetServiceHelper {

    /**
     * One shared instance; it holds no state.
     */
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The dataset with its dimensions, from the model cache. */
    public Dataset getDataSet(Long datasetId) {
        // Only the model id is read here. The dataset itself comes from that model's cache.
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "id,model",
                new QFilter("id", "=", datasetId).toArray());
        // An id with no eb_dataset row gives null, without touching any cache.
        if (row == null) {
            return null;
        }
        // getOrCreate builds the model cache on first use, so the first call for a model can be
        // slow.
        return ModelCacheContext.getOrCreate(row.getLong("model")).getDataSet(datasetId);
    }

    /** The datasets of the model that use the dimension. */
    public static List<Dataset> getDatasets(DynamicObject model, String dimNumber) {
        List<Dataset> list = new ArrayList<>(8);
        // The dimension is matched by number here, not by id. One entry is added per matching
        // eb_datasetdim row.
        for (DynamicObject row : QueryServiceHelper.query("eb_datasetdim", "dataset.id as id,dataset.number as number",
                new QFilter("dataset.model", "=", model.getPkValue()).and("dimension.number", "=", dimNumber).toArray())) {
            // Only id and number are filled in these Dataset objects.
            list.add(new Dataset(row.getLong("id"), row.getString("number")));
        }
        return list;
    }

    /** The datasets whose cube members of the dimension are dropped when members are deleted. */
    public static List<Dataset> getDatasetsForDelete(DynamicObject model, String dimNumber) {
        // The same datasets as getDatasets.
        return getDatasets(model, dimNumber);
    }

    public static DynamicObject loadDatasets(Long datasetId) {
        return BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
    }

    /** The ids of the model's datasets that use the dimension. */
    public static List<Long> queryDatasetIds(Long modelId, Long dimensionId) {
        List<Long> list = new ArrayList<>(8);
        // Unlike getDatasets, the dimension is matched by id.
        for (DynamicObject row : QueryServiceHelper.query("eb_datasetdim", "dataset.id as id",
                new QFilter("dataset.model", "=", modelId).and("dimension", "=", dimensionId).toArray())) {
            list.add(row.getLong("id"));
        }
        return list;
    }
}
