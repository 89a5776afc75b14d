/*
 * Saves text and other non-numeric cube cell values into a side table kept per dataset, creating
 * that table and its indexes on first use. call runs saveData and then decrements the shared
 * counter, whether or not the save succeeds. saveData reads the stored rows through query and
 * matches each incoming cell by organisation member id plus dimension key. It sorts the cells into
 * insert, update and delete lists. The lists are written in one new transaction, inserts first,
 * then updates, then deletes; any failure marks it for rollback and is rethrown as a business
 * exception with result code 9.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

public class CubeOtherDataFacade extends AbstractDataFacade {

	private static final Log log = LogFactory.getLog(CubeOtherDataFacade.class);
	/**
	 * Length of the nvarchar fdata column that buildTable creates, so a stored value holds at most
	 * 2000 characters.
	 */
	public static final int TEXT_DATA_LENGTH = 2000;

	public CubeOtherDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells, RequestContext context, LogStats stats) {
		super(cube, olapData, factTable, cells, context, stats);
	}

	@Override
	public CubeDataResult call() throws Exception {
		CubeDataResult result = null;
        try {
            result = this.saveData();
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The countDown sits in finally, so the counter drops exactly once per call, even when
            // saveData throws.
            this.getCount().countDown();
        }
        return result;
	}
	
	@Override
    protected CubeDataResult saveData() {
		CubeDataResult result = new CubeDataResult();
		Long datasetId = this.getOlapData().getDatasetId();
		// With no cells, or a dataset id that is null or 0, nothing is written and an empty result
		// is returned, before the table name is even set.
		if (this.getCells() == null || this.getCells().isEmpty() || datasetId == null || datasetId == 0) {
			return result;
		}
		// The fact table passed to the constructor is replaced by the dataset's side table, and
		// later stats messages and writes use this name.
		this.setFactTable(OlapTableUtils.getOtherTableName(datasetId));
		IModelCacheHelper modelCache = this.getCube().getModelCache();
		Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
		
        this.getStats().add("begin save cubeData. factTable = " + this.getFactTable() + "; cubeData size = " + this.getCells().size());
        //待更新、插入、删除单元格数组
        List<IKDCell> ups = new LinkedList<>();
        List<IKDCell> news = new LinkedList<>();
        List<IKDCell> dels = new LinkedList<>();
        try {
        	// checkTable builds a missing table and returns false only for a null name, in which
        	// case nothing is saved and the result stays empty.
        	if (checkTable(this.getFactTable())) { //检测数据存储是否存在
        		Map<String, IKDCell> queries = this.query();
        		if (queries.isEmpty()) {
        			// When no rows are stored yet, every cell goes to the insert list as is,
        			// without the organisation lookup, text trimming or empty checks of the other
        			// branch.
        			news.addAll(this.getCells());
        		} else { //待更新、插入、删除单元格数组
        			IKDCell oldCell = null;
                    String cellKey = null;
                    Member member = null;
                    Dimension orgDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
                    int orgIndex = this.getOlapData().getOrgDimIndex();
                    for (IKDCell cell : this.getCells()) { //遍历数据单元格
	                    // The organisation number is read at the dataset's organisation index in
	                    // the cell's number array, and it is resolved within the dataset's
	                    // business model; an unknown number aborts the whole save before anything
	                    // is written.
	                    member = modelCache.getMemberByAnyView(busModelByDataSet, orgDim.getNumber(), cell.getMeta().getNumber()[orgIndex]);
	                    if (member == null) {
	                    	throw new KDBizException(ResManager.loadResFormat("维度“%1”下指定编码“%2”的维度成员不存在。", "CubeOtherDataFacade_2", "epm-eb-olap",
                                    new Object[]{orgDim.getName(), cell.getMeta().getNumber()[orgIndex]}));
	                    }
	                    // The key must match the keys that query builds for stored rows, or stored
	                    // values would be inserted again instead of updated, e.g. member id 101
	                    // yields a key starting "101!".
	                    cellKey = member.getId() + "!" + cell.getDimKey(this.getOlapData());
	                    if (cell.getValue() != null && cell.getValue().isString()) {
	                        String _text = cell.getValue().getString();
	                        if (_text != null) {
	                            _text = _text.trim().replace("　", "");
	                        }
	                        cell.setValue(KDValue.valueOf(_text));
	                        // Text cells that end up empty are skipped only when no row is stored
	                        // for them. Blanking a stored text value reaches the delete branch.
	                        if (StringUtils.isEmpty(_text) && !queries.containsKey(cellKey)) { //文本单元格, 数值空值时, 不更新、不新增
	                            continue;
	                        }
	                    }
	                    oldCell = queries.get(cellKey); //已存在的单元格
	                    if(oldCell != null){  //有设数据
	                    	// Taking the stored id makes the update or delete target the existing
	                    	// row; the old value is kept on the cell alongside the new one.
	                    	cell.setId(oldCell.getId());
                            cell.setOldValue(oldCell.getValue());
	                    	// Empty values, including blanked text, delete the stored row.
	                    	if (cell.getValue() == null || cell.getValue().isEmpty() || (cell.getValue().isString() && StringUtils.isEmpty(cell.getValue().getString()))) { //待设数据为空
				                dels.add(cell);  //删除
				                continue;
		                    }
	                    	// 数值是否一致
			                if (!cell.compareValue(oldCell)) {
			                	ups.add(cell); //更新
			                }
	                    } else {  //无设数据
	                    	// A missing or empty value with no stored row needs neither insert nor
	                    	// delete, so the cell is dropped.
	                    	if (cell.getValue() == null || cell.getValue().isEmpty()) { //待写数据为空，无需做
			                    continue;
		                    }
	                    	news.add(cell);  //新增
	                    }
                    }
                }
        		/*------ 执行更新 ------*/
                if (!news.isEmpty() || !ups.isEmpty() || !dels.isEmpty()) {
                    // All three lists share one new transaction, so a failure in any step marks
                    // the inserts, updates and deletes together for rollback.
                    try (TXHandle tx = TX.requiresNew()) { // 开启事务
                        try {
                            executeAddNew(news, result);
                            executeUpdate(ups, result);
                            executeDelete(dels, result);

                        } catch (Exception ex) {
                            log.error("budget-data-log : ", ex);
                            // Result code 9 and the message are set before the rethrow, but
                            // because the exception propagates, this result object is not returned
                            // from saveData.
                            result.setResult(9);
                            result.setMessage(ex.getMessage());
                            tx.markRollback();
                            throw new KDBizException(ResManager.loadResFormat("CubeOtherDataFacade_1:%1", "CubeOtherDataFacade_1", "epm-eb-olap",
                                    new Object[]{ex.getMessage() != null ? ex.getMessage() : ""}));
                        }
                    }
                }
        	}
        } finally {
            this.getStats().add("end save cubeData. factTable = " + this.getFactTable());
        }
		return result;
	}

	@Override
	protected boolean hasNumericData() {
		return false;
	}

	/**
	 * Returns true whenever the name is non-null, whether the table already existed or was just
	 * built; a build failure is logged and turned into a business exception.
	 */
	protected boolean checkTable(String tableName) {
		if (tableName == null) {
            return false;
        }
        if (!SqlBatchUtils.hasTable(tableName)) {
            try {
            	buildTable(tableName);
            } catch (Exception ex) {
                log.error("budget-data-log : ", ex);
                throw new KDBizException(ResManager.loadResFormat("数据事实表生成错误，请检查。", "CubeOtherDataFacade_3",   "epm-eb-olap",
                		new Object[]{ex.getMessage() != null ? ex.getMessage() : ""}));
            }
        }
        return true;
	}
	
	/**
	 * Creates the table with fixed id, audit, organisation, dimension-key, data and system
	 * dimension columns, then the primary key, the unique index and the dataset's fact index, each
	 * by a separate statement.
	 */
	protected void buildTable(String tableName) {
		if (tableName == null) {
            return;
        }
		String pkName = OlapTableUtils.getOtherPKName(this.getOlapData().getDatasetId());
		StringBuilder str = new StringBuilder();
		str.append("create table ").append(tableName).append(" (")
		.append("fid bigint default 0 not null, ")
		.append("fmodifytime datetime, ")
		.append("fmodifierid bigint default 0 not null, ")
		.append("forgunitid bigint default 0 not null, ")
		.append("fdimid bigint default 0 not null, ")
		.append("fdata nvarchar(").append(CubeOtherDataFacade.TEXT_DATA_LENGTH).append("), ")
		.append("fdatatype int default 0 not null, ")
		.append("faccountid bigint default 0 not null, ")
		.append("fbgperiodid bigint default 0 not null, ")
		.append("fcurrencyid bigint default 0 not null, ")
		.append("fversionid bigint default 0 not null, ")
		.append("fatid bigint default 0 not null, ")
		.append("fctid bigint default 0 not null, ")
		.append("fdtid bigint default 0 not null, ")
		.append("fmetricid bigint default 0 not null, ");
		String column = null;
		// Only user-defined dimensions and the internal company dimension get an extra column; any
		// other used dimension adds none here.
		for (Dimension dimension : this.getOlapData().getUseDimensions()) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				// The column name is "f" plus the dimension's mapped field, lower-cased, e.g. a
				// mapped field "Dim3" gives column "fdim3".
				column = 'f' + dimension.getFieldMapped();
				column = column.toLowerCase();
			} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
				column = "ficid";
			} else {
				column = null;
			}
			if (column != null) {
				str.append(column).append(" bigint default 0 not null, ");
			}
		}
		str.append("constraint ").append(pkName).append(" primary key (fid))");
		DB.execute(BgBaseConstant.epm, str.toString());
		
		String uniqueIndex = OlapTableUtils.getOtherUXName(this.getOlapData().getDatasetId());
		// The unique index on organisation and dimension key allows one stored row per such pair,
		// the same pairing that saveData uses for its lookup key.
		DB.execute(BgBaseConstant.epm, "create unique index " + uniqueIndex + " on " + tableName + " (forgunitid, fdimid)");
		
		// The statement for this last index comes from OlapTableUtils, built from the table name
		// and the dataset's used dimensions.
		String index = OlapTableUtils.getOtherFactIndex(tableName, this.getOlapData().getUseDimensions());
		DB.execute(BgBaseConstant.epm, index);
	}

}
