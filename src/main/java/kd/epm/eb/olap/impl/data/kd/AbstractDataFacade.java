/*
 * Gives subclasses, which implement saveData and hasNumericData, batch access to one fact table
 * named by factTable. query loads the stored cells into a map, and executeAddNew, executeUpdate
 * and executeDelete each write a list of cells with one batch statement. All four build their SQL
 * from factTable when they are called, so setFactTable changes the table for every later call.
 * Each write method returns at once for an empty list, so no batch is sent without parameters.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 数据保存的基类：在线程池中执行，结束时计数器减一
 */
public abstract class AbstractDataFacade implements Callable<CubeDataResult> {
    private final IKDCube cube;
    private final IOlapData olapData;
    /**
     * Not final, unlike the other inputs; its text goes straight into each SQL statement, so it
     * has to be a bare table name.
     */
    private String factTable;
    private final List<IKDCell> cells;
    private final RequestContext context;
    private final LogStats stats;
    /**
     * Starts at one, so a single countDown releases anyone waiting on it; getCount hands out this
     * same latch.
     */
    private CountDownLatch count = new CountDownLatch(1);

    public AbstractDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells, RequestContext context, LogStats stats) {
        this.cube = cube;
        this.olapData = olapData;
        this.factTable = factTable;
        this.cells = cells;
        this.context = context;
        this.stats = stats;
    }

    protected abstract CubeDataResult saveData();

    protected abstract boolean hasNumericData();

    /**
     * Reads the stored cells of the fact table, keyed by org member id + "!" + dimension key.
     */
    protected Map<String, IKDCell> query() {
        Map<String, IKDCell> cells = new HashMap<>();
        // Reads back the columns executeAddNew writes, apart from the modifier and the modify
        // time.
        String sql = "select fid, forgunitid, fdimid, fdata from " + factTable;
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet rows = DB.queryDataSet(getClass().getName(), BgBaseConstant.epm, sql)) {
            for (Row row : rows) {
                // The cell gets an empty number array; only its id and its value come from the
                // row.
                IKDCell cell = KDCell.of(new String[0]);
                cell.setId(row.getLong("fid"));
                cell.setValue(KDValue.valueOf(row.getString("fdata")));
                // Example: forgunitid 1001 and fdimid 55 give the key "1001!55"; a later row with
                // the same pair replaces the earlier one.
                cells.put(row.getLong("forgunitid") + "!" + row.getLong("fdimid"), cell);
            }
        }
        return cells;
    }

    protected void executeAddNew(List<IKDCell> cells, CubeDataResult result) {
        if (cells.isEmpty()) {
            return;
        }
        // The org member is looked up in the business model that owns the dataset, by the number
        // at the org dimension's index among each cell's numbers.
        IModelCacheHelper modelCache = cube.getModelCache();
        Long busModelId = modelCache.getBusModelByDataSet(olapData.getDatasetId());
        List<Object[]> params = new ArrayList<>(cells.size());
        // One timestamp for the whole batch, so every inserted row gets the same modify time.
        Date now = new Date();
        for (IKDCell cell : cells) {
            // The new id is written back onto the cell, so after the insert the caller's cells
            // carry their stored ids.
            cell.setId(ID.genLongId());
            Member org = modelCache.getMemberByAnyView(busModelId, SysDimensionEnum.Entity.getNumber(),
                    cell.getMeta().getNumber()[olapData.getOrgDimIndex()]);
            // The order matches the column list; a cell without a value is stored with a null
            // fdata.
            params.add(new Object[]{cell.getId(), now, context.getCurrUserId(), org.getId(),
                    cell.getDimKey(olapData), cell.getValue() == null ? null : cell.getValue().getString()});
        }
        DB.executeBatch(BgBaseConstant.epm, "insert into " + factTable
                + " (fid, fmodifytime, fmodifierid, forgunitid, fdimid, fdata) values (?, ?, ?, ?, ?, ?)", params);
    }

    protected void executeUpdate(List<IKDCell> cells, CubeDataResult result) {
        if (cells.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(cells.size());
        Date now = new Date();
        for (IKDCell cell : cells) {
            // getString is called on each value directly, so every cell passed here needs a
            // non-null value and an id from query or an earlier insert.
            params.add(new Object[]{cell.getValue().getString(), now, context.getCurrUserId(), cell.getId()});
        }
        DB.executeBatch(BgBaseConstant.epm, "update " + factTable + " set fdata = ?, fmodifytime = ?, fmodifierid = ? where fid = ?", params);
    }

    protected void executeDelete(List<IKDCell> cells, CubeDataResult result) {
        if (cells.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(cells.size());
        for (IKDCell cell : cells) {
            // Rows are matched by fid alone, so the cells need the ids that query or executeAddNew
            // gave them.
            params.add(new Object[]{cell.getId()});
        }
        DB.executeBatch(BgBaseConstant.epm, "delete from " + factTable + " where fid = ?", params);
    }

    public IKDCube getCube() {
        return cube;
    }

    public IOlapData getOlapData() {
        return olapData;
    }

    public String getFactTable() {
        return factTable;
    }

    public void setFactTable(String factTable) {
        this.factTable = factTable;
    }

    public List<IKDCell> getCells() {
        return cells;
    }

    public LogStats getStats() {
        return stats;
    }

    public CountDownLatch getCount() {
        return count;
    }
}
