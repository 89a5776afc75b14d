/*
 * Maps AnalysisCanvasDataset beans to and from rows of eb_analysiscanvasds. Every load goes
 * through query, which selects the FIELDS columns under a filter and an optional order and copies
 * each row into a new bean. Every write goes through fill, which copies every field except the id
 * onto a DynamicObject before saving. add inserts rows and copies the generated ids back, update
 * reloads a row by id and overwrites it, and deleteById removes rows in bulk.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * Stores the canvas box / dataset links in the entity eb_analysiscanvasds.
 */
public class AnalysisCanvasDatasetService {

    private static final String ENTITY = "eb_analysiscanvasds";

    /**
     * The column list for query; a column added here must also be read in query and written in
     * fill.
     */
    private static final String FIELDS = "id,datasetid,canvasid,boxid,analysiscubeid,analysiscubenum,seq";

    /**
     * Holder idiom: the instance is created on the first call to getInstance, and class
     * initialization makes that creation thread safe.
     */
    private static class InnerClass {
        private static AnalysisCanvasDatasetService instance = new AnalysisCanvasDatasetService();
    }

    public static AnalysisCanvasDatasetService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasDatasetService() {
    }

    /**
     * The link of a box to a dataset, or null.
     */
    public AnalysisCanvasDataset loadByBox(long boxId, long datasetId) {
        // When several rows match, the first row returned is taken, since no order is given.
        List<AnalysisCanvasDataset> list = query(new QFilter("boxid", "=", boxId).and("datasetid", "=", datasetId), null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<AnalysisCanvasDataset> loadByBox(long boxId) {
        return query(new QFilter("boxid", "=", boxId), null);
    }

    public List<AnalysisCanvasDataset> loadByCanvas(long canvasId) {
        return query(new QFilter("canvasid", "=", canvasId), null);
    }

    /**
     * The link of a dataset with the highest sandbox sequence, or null.
     */
    public AnalysisCanvasDataset loadMaxSeqByDataset(long datasetId) {
        // Sorting by seq descending puts the highest sequence first; for example, seqs 1, 3 and 2
        // return the row with 3.
        List<AnalysisCanvasDataset> list = query(new QFilter("datasetid", "=", datasetId), "seq desc");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Inserts the links; each gets the id it was stored under.
     */
    public void add(List<AnalysisCanvasDataset> list) {
        DynamicObject[] objs = new DynamicObject[list.size()];
        for (int i = 0; i < list.size(); i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            fill(obj, list.get(i));
            objs[i] = obj;
        }
        SaveServiceHelper.save(objs);
        // Ids are read only after save has run, and index i pairs each saved object with the bean
        // it was filled from.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setId(objs[i].getLong("id"));
        }
    }

    public void update(AnalysisCanvasDataset canvasDataset) {
        // The bean's id must already be set, as it is after add or a load; every column but id is
        // rewritten from the bean, null fields included.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(canvasDataset.getId(), ENTITY);
        fill(obj, canvasDataset);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    public void deleteById(List<Long> ids) {
        // Null or empty ids return without any delete call.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", ids).toArray());
    }

    private void fill(DynamicObject obj, AnalysisCanvasDataset canvasDataset) {
        obj.set("datasetid", canvasDataset.getDataset());
        obj.set("canvasid", canvasDataset.getCanvasId());
        obj.set("boxid", canvasDataset.getBoxId());
        obj.set("analysiscubeid", canvasDataset.getAnalysisCubeId());
        obj.set("analysiscubenum", canvasDataset.getAnalysisCubeNum());
        obj.set("seq", canvasDataset.getSeq());
    }

    private List<AnalysisCanvasDataset> query(QFilter filter, String orderBy) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), orderBy);
        List<AnalysisCanvasDataset> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            AnalysisCanvasDataset canvasDataset = new AnalysisCanvasDataset();
            canvasDataset.setId(row.getLong("id"));
            canvasDataset.setDataset(row.getLong("datasetid"));
            canvasDataset.setCanvasId(row.getLong("canvasid"));
            canvasDataset.setBoxId(row.getLong("boxid"));
            canvasDataset.setAnalysisCubeId(row.getLong("analysiscubeid"));
            canvasDataset.setAnalysisCubeNum(row.getString("analysiscubenum"));
            // Checking for null first keeps a missing seq as null in the bean.
            canvasDataset.setSeq(row.get("seq") == null ? null : row.getInt("seq"));
            list.add(canvasDataset);
        }
        return list;
    }
}
