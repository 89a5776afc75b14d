/*
 * Drives OlapManager and related services against the demo cube, using helpers that fix product
 * P011 and reduce query results to an account-to-BigDecimal map. assertValues requires the result
 * to hold exactly the given accounts and compares values with compareTo, so scale does not matter,
 * and assertRefused pins both the exception type and its message. Some tests read or write the
 * host database directly (lock rows, analysis canvas links, the text side table) and undo that in
 * a finally block or through the service's delete calls. CUBE and olapData are minimal anonymous
 * implementations that give CubeOtherDataFacade and CheckMember only a model id, its cache, a
 * dataset id and its dimensions.
 */
package kd.epm.eb.olap;

import static kd.epm.eb.olap.DemoCells.scope;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.kd.CubeOtherDataFacade;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.check.CheckMember;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Cube data jobs O1-O6 on the demo dataset DS01 (id 500). Each test keeps to its own budget period
 * (or product), so the shared cube makes them independent of order.
 */
class CubeJobsTest {

    private static final long MODEL = 1L;
    private static final long DS = 500L;
    /**
     * Shared OlapManager instance that every helper and test calls.
     */
    private static final OlapManager OLAP = OlapManager.getInstance();

    @BeforeAll
    static void start() {
        HostExample.setup();
    }

    // ---- helpers ----

    private static BGCell cell(String account, String period, Object value) {
        // The product is fixed at P011, so tests keep their cells apart by period or account.
        return new BGCell(DemoCells.cell(account, period, "P011"), value);
    }

    /**
     * Wraps the cells in a mutable list; the return value is the cells actually saved, which some
     * tests count to see which cells were skipped.
     */
    private static List<BGCell> save(BGCell... cells) {
        return OLAP.saveList(new SaveRequest(MODEL, DS, new ArrayList<>(Arrays.asList(cells))));
    }

    /** Account member -> value of the cells. */
    private static Map<String, BigDecimal> byAccount(List<BGCell> cells) {
        Map<String, BigDecimal> values = new HashMap<>();
        // A cell with a null value would throw here; a save with a null value removes the cell, so
        // such cells do not show up in queries.
        cells.forEach(c -> values.put(c.getMemberMap().get("Account"), new BigDecimal(c.getValue().toString())));
        return values;
    }

    /**
     * All lookups go to P011 with every other dimension set by DemoCells.scope.
     */
    private static Map<String, BigDecimal> query(String period, String... accounts) {
        return byAccount(OLAP.queryList(new QueryRequest(MODEL, DS, scope(period, "P011", accounts))));
    }

    private static BigDecimal dec(long v) {
        return BigDecimal.valueOf(v);
    }

    /**
     * Arguments alternate account and Integer value; the map size must equal the number of pairs,
     * so an extra cell fails, and with no pairs the result must be empty.
     */
    private static void assertValues(Map<String, BigDecimal> actual, Object... accountValue) {
        assertEquals(accountValue.length / 2, actual.size(), actual.toString());
        for (int i = 0; i < accountValue.length; i += 2) {
            BigDecimal v = actual.get((String) accountValue[i]);
            assertEquals(0, dec((Integer) accountValue[i + 1]).compareTo(v), accountValue[i] + " in " + actual);
        }
    }

    /**
     * Checks the exact KDBizException message, so the refusal texts below must match the service's
     * text exactly.
     */
    private static void assertRefused(String message, Executable call) {
        KDBizException ex = assertThrows(KDBizException.class, call);
        assertEquals(message, ex.getMessage());
    }

    /**
     * Minimal cube for the facade and member-check calls: the model id and its model cache.
     */
    private static final IKDCube CUBE = new IKDCube() {
        @Override
        public Long getId() {
            return MODEL;
        }

        @Override
        public IModelCacheHelper getModelCache() {
            return ModelCacheContext.getOrCreate(MODEL);
        }
    };

    // ---- O1 sandboxes ----

    @Test
    void O1_sandboxCellsAreNotSeenInTheBaseCube() {
        // The sandbox for sequence 901; creation is checked before the analysis context points at
        // it.
        String sandbox = ShrekOlapUtils.getSandboxName(901);
        OLAP.createSandbox(MODEL, DS, sandbox);
        assertTrue(OLAP.existSandbox(MODEL, DS, sandbox));
        // While the context names sequence 901, the save and the query go to the sandbox; clearing
        // it in finally keeps later tests on the base cube.
        OlapContext.setAnalysisContext(new AnalysisContext(1L, 1L, 1L, 901));
        try {
            save(cell("A011", "FY2024.M02", dec(5)));
            OLAP.createSandbox(MODEL, DS, sandbox); // exists: kept as it is
            assertValues(query("FY2024.M02", "A011"), "A011", 5);
        } finally {
            OlapContext.clearAnalysisContext();
        }
        // Back on the base cube, the A011 cell written in the sandbox is not visible.
        assertTrue(query("FY2024.M02", "A011").isEmpty());
        OLAP.dropSandbox(MODEL, DS, sandbox);
        assertFalse(OLAP.existSandbox(MODEL, DS, sandbox));
    }

    // ---- O2 query ----

    @Test
    void O2_queryListSumsParents_queryLeafListDoesNot_queryReader() {
        save(cell("A011", "FY2024.M01", dec(10)), cell("A012", "FY2024.M01", dec(20)));

        // The parent A01 sums its leaves: 10 + 20 = 30.
        assertValues(query("FY2024.M01", "A01", "A011", "A012"), "A011", 10, "A012", 20, "A01", 30);
        // A02's operator is "-": the root takes 10 + 20 - 5.
        save(cell("A02", "FY2024.M01", dec(5)));
        // The root sums its children: 30 - 5 = 25.
        assertValues(query("FY2024.M01", "Account"), "Account", 25);
        // queryLeafList returns only the leaves, without A01.
        assertValues(byAccount(OLAP.queryLeafList(new QueryRequest(MODEL, DS, scope("FY2024.M01", "P011", "A01", "A011", "A012")))),
                "A011", 10, "A012", 20);

        QueryRequest request = new QueryRequest(MODEL, DS, scope("FY2024.M01", "P011", "A01", "A011"));
        // With two selected dimensions, each row is value, account, period, hence length 3.
        request.setSelectDims(Arrays.asList("Account", "BudgetPeriod"));
        Map<String, BigDecimal> rows = new HashMap<>();
        // try-with-resources closes the reader even if an assertion inside the loop fails.
        try (BgmdOlapReader reader = OLAP.queryReader(request)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                assertEquals(3, row.length);
                assertEquals("FY2024.M01", row[2]);
                rows.put((String) row[1], new BigDecimal(row[0].toString()));
            }
        }
        assertValues(rows, "A01", 30, "A011", 10);
    }

    @Test
    void O2_checkDimensionRefusesEmptyOrMissingDimension() {
        Map<String, Set<String>> blank = scope("FY2024.M01", "P011", "A011");
        // A set holding only an empty string counts as no member for Product.
        blank.put("Product", new HashSet<>(Arrays.asList("")));
        assertRefused("用户无“Product”维度成员的权限或者被维度成员关系限制，请联系管理员。",
                () -> OLAP.queryList(new QueryRequest(MODEL, DS, blank)));
        assertTrue(blank.get("Product").isEmpty(), "empty strings are stripped in place");

        Map<String, Set<String>> missing = scope("FY2024.M01", "P011", "A011");
        // Currency missing and Account empty; the message names both dimensions in the expected
        // order.
        missing.remove("Currency");
        missing.put("Account", new HashSet<>());
        assertRefused("用户无“Account、Currency”维度成员的权限或者被维度成员关系限制，请联系管理员。",
                () -> OLAP.queryReader(new QueryRequest(MODEL, DS, missing)));
    }

    // ---- O3 save ----

    @Test
    void O3_saveListSkipsAggregatedParents_saveWriterWrites() {
        // The value 99 given to the aggregated parent A01 is dropped, so only A011 is saved.
        List<BGCell> saved = save(cell("A011", "FY2024.M03", dec(7)), cell("A01", "FY2024.M03", dec(99)));
        assertEquals(1, saved.size());
        assertEquals("A011", saved.get(0).getMemberMap().get("Account"));

        // The writer is closed by try-with-resources before the query, and the A012 written here
        // makes A01 = 7 + 3 = 10.
        try (BgmdOlapWriter writer = OLAP.saveWriter(new SaveRequest(MODEL, DS, new ArrayList<>()))) {
            assertTrue(writer.addValue(cell("A012", "FY2024.M03", dec(3)), 600L));
        }
        assertValues(query("FY2024.M03", "A01", "A011", "A012"), "A011", 7, "A012", 3, "A01", 10);

        // A null value clears the cell.
        save(cell("A012", "FY2024.M03", null));
        assertValues(query("FY2024.M03", "A011", "A012"), "A011", 7);
    }

    @Test
    void O3_lockedCellsRefusedOrSkipped() {
        // Inserts a lock row for period M05; the finally block deletes it so other tests can still
        // save M05 cells.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_datalock (fid, fmodelid, fdatasetid, fentity, fbudgetperiod) values (33900, ?, ?, 'Entity', 'FY2024.M05')",
                new Object[]{MODEL, DS});
        try {
            assertRefused("数据已锁定，不能保存。", () -> save(cell("A011", "FY2024.M05", dec(1))));
            OlapWriteOption skipLocked = new OlapWriteOption();
            // With errors turned off, the locked M05 cell is skipped without an exception, and
            // only M04 is saved.
            skipLocked.setDataLockThrowErr(false);
            List<BGCell> saved = OLAP.saveList(new SaveRequest(MODEL, DS, Arrays.asList(cell("A011", "FY2024.M05", dec(1)),
                    cell("A011", "FY2024.M04", dec(2)))), skipLocked);
            assertEquals(1, saved.size());
            assertValues(query("FY2024.M04", "A011"), "A011", 2);
            assertValues(query("FY2024.M05", "A011"));
        } finally {
            DB.execute(BgBaseConstant.epm, "delete from t_eb_datalock where fid = 33900");
        }
    }

    @Test
    void O3_excludeAggUnLeafAndFilterUnLeaf() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(MODEL);
        BGCell leaf = cell("A011", "FY2024.M03", dec(1));
        BGCell aggParent = cell("A01", "FY2024.M03", dec(1));
        Map<String, String> price = DemoCells.cell("A01", "FY2024.M03", "P011");
        // The same parent account under the Price metric, which this test expects not to be
        // dropped.
        price.put("Metric", "Price");
        BGCell priceParent = new BGCell(price, dec(1));
        // All three cells go into one request, so both filters below see the same input and keep
        // its order.
        SaveRequest request = new SaveRequest(MODEL, DS, Arrays.asList(leaf, aggParent, priceParent));

        // Only parents on a metric that aggregates are dropped.
        assertEquals(Arrays.asList(leaf, priceParent), OLAP.excludeAggUnLeaf(request, modelCache));
        // filterUnLeaf keeps just the non-leaf cells.
        assertEquals(Arrays.asList(aggParent, priceParent), OLAP.filterUnLeaf(request, modelCache, null));
    }

    @Test
    void O3_checkDimensionNoErrorAndSaveRefusals() {
        List<Dimension> dims = ModelCacheContext.getOrCreate(MODEL).getDimensionList(DS);
        // Returns false for a full scope and true when a dimension is blank or missing.
        assertFalse(OLAP.checkDimensionNoError(dims, scope("FY2024.M03", "P011", "A011")));
        Map<String, Set<String>> blank = scope("FY2024.M03", "P011", "A011");
        blank.put("Version", new HashSet<>(Arrays.asList("")));
        assertTrue(OLAP.checkDimensionNoError(dims, blank));
        Map<String, Set<String>> missing = scope("FY2024.M03", "P011", "A011");
        missing.remove("Version");
        assertTrue(OLAP.checkDimensionNoError(dims, missing));

        Map<String, String> noProduct = DemoCells.cell("A011", "FY2024.M03", "P011");
        noProduct.remove("Product");
        // A cell without Product and a cell with an unknown account member are each refused on
        // save.
        assertRefused("数据查询错误，参数缺少“Product”维度。", () -> save(new BGCell(noProduct, dec(1))));
        assertRefused("成员不存在[X99]:", () -> save(cell("X99", "FY2024.M03", dec(1))));
    }

    // ---- O4 analysis-canvas datasets ----

    private static long links(String column, long value) {
        // Counts link rows where the given column equals the value; the column name goes into the
        // SQL text and the value is bound as a parameter.
        try (DataSet rows = DB.queryDataSet("CubeJobsTest", BgBaseConstant.epm,
                "select count(*) c from t_eb_analysiscanvasds where " + column + " = ?", new Object[]{value})) {
            return rows.next().getLong("c");
        }
    }

    @Test
    void O4_analysisDatasetSandboxLifecycle() {
        AnalysisCubeService service = AnalysisCubeService.getInstance();
        // The first call for a canvas and box creates the link row and its sandbox; a second call
        // returns the same instance.
        AnalysisCanvasDataset ds = service.getAnalysisDataset(7001L, 7002L, DS);
        String sandbox = ShrekOlapUtils.getSandboxName(ds.getSeq());
        assertEquals(sandbox, ds.getAnalysisCubeNum());
        assertTrue(OLAP.existSandbox(MODEL, DS, sandbox));
        assertEquals(1, links("fboxid", 7002L));
        assertSame(ds, service.getAnalysisDataset(7001L, 7002L, DS));

        // A second box on the dataset gets the next sandbox and the same analysis cube id.
        AnalysisCanvasDataset other = service.getAnalysisDataset(7001L, 7003L, DS);
        // Box 7003 gets the next sequence and shares the analysis cube id of box 7002.
        assertEquals(ds.getSeq() + 1, other.getSeq());
        assertEquals(ds.getAnalysisCubeId(), other.getAnalysisCubeId());

        // Sync re-creates a lost sandbox and drops links to datasets that no longer exist.
        OLAP.dropSandbox(MODEL, DS, sandbox);
        // Drops the sandbox and adds a link to a dataset id with no dataset; syncing the box
        // restores the sandbox and deletes that link.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_analysiscanvasds (fid, fdatasetid, fcanvasid, fboxid, fseq) values (?, ?, ?, ?, ?)",
                new Object[]{7099L, 99999L, 7001L, 7002L, 9});
        service.syncForSaveBox(7001L, 7002L);
        assertTrue(OLAP.existSandbox(MODEL, DS, sandbox));
        assertEquals(0, links("fid", 7099L));

        // Deleting by box ids removes both sandboxes and every link row of the canvas.
        service.delSandbox(Arrays.asList(7002L, 7003L));
        assertFalse(OLAP.existSandbox(MODEL, DS, sandbox));
        assertFalse(OLAP.existSandbox(MODEL, DS, other.getAnalysisCubeNum()));
        assertEquals(0, links("fcanvasid", 7001L));
    }

    @Test
    void O4_storedLinksGetTheirSandbox_oldCubeNameRenamed() {
        // Two stored links share cube id 7199: one with a name that is not a sandbox name
        // (sequence 11), one already named SANDBOX12 (sequence 12).
        String insert = "insert into t_eb_analysiscanvasds (fid, fdatasetid, fcanvasid, fboxid, fanalysiscubeid, fanalysiscubenum, fseq)"
                + " values (?, ?, ?, ?, ?, ?, ?)";
        DB.execute(BgBaseConstant.epm, insert, new Object[]{7111L, DS, 7100L, 7101L, 7199L, "CUBEDS01500", 11});
        DB.execute(BgBaseConstant.epm, insert, new Object[]{7112L, DS, 7100L, 7102L, 7199L, "SANDBOX12", 12});
        AnalysisCubeService service = AnalysisCubeService.getInstance();

        // The stored row is reused; its name becomes SANDBOX11 both in the object and in the
        // table, and the sandbox is created.
        AnalysisCanvasDataset renamed = service.getAnalysisDataset(7100L, 7101L, DS);
        assertEquals(7111L, renamed.getId());
        assertEquals("SANDBOX11", renamed.getAnalysisCubeNum());
        assertTrue(OLAP.existSandbox(MODEL, DS, "SANDBOX11"));
        try (DataSet rows = DB.queryDataSet("CubeJobsTest", BgBaseConstant.epm,
                "select fanalysiscubenum from t_eb_analysiscanvasds where fid = ?", new Object[]{7111L})) {
            assertEquals("SANDBOX11", rows.next().getString("fanalysiscubenum"));
        }
        // A stored sandbox name is kept and the sandbox exists.
        assertEquals(7112L, service.getAnalysisDataset(7100L, 7102L, DS).getId());
        assertTrue(OLAP.existSandbox(MODEL, DS, "SANDBOX12"));

        service.delSandbox(Arrays.asList(7101L, 7102L));
        assertFalse(OLAP.existSandbox(MODEL, DS, "SANDBOX11"));
        assertEquals(0, links("fcanvasid", 7100L));
    }

    // ---- O5 text cells ----

    private static final IOlapData OLAP_DATA = olapData(DS);

    /**
     * Dimensions always come from dataset DS whatever id is passed, and the org dimension is at
     * index 0, the slot that text overwrites with the entity.
     */
    private static IOlapData olapData(long datasetId) {
        return new IOlapData() {
            @Override
            public Long getDatasetId() {
                return datasetId;
            }

            @Override
            public List<Dimension> getUseDimensions() {
                return ModelCacheContext.getOrCreate(MODEL).getDimensionList(DS);
            }

            @Override
            public int getOrgDimIndex() {
                return 0;
            }
        };
    }

    /**
     * Builds a Remark-metric cell from the map's values in iteration order, then puts the entity
     * in member slot 0.
     */
    private static IKDCell text(String entity, String account, String value) {
        Map<String, String> remark = DemoCells.cell(account, "FY2024.M01", "P011");
        remark.put("Metric", "Remark");
        IKDCell cell = KDCell.of(remark.values().toArray(new String[0]));
        cell.getMeta().getNumber()[0] = entity;
        cell.setValue(KDValue.valueOf(value));
        return cell;
    }

    /**
     * Runs the text-cell save synchronously on the test thread through call().
     */
    private static void saveText(IOlapData data, IKDCell... cells) throws Exception {
        new CubeOtherDataFacade(CUBE, data, "t_unused", new ArrayList<>(Arrays.asList(cells)), RequestContext.get(),
                new LogStats("test : ")).call();
    }

    /** The side table's rows as "org member id:text". */
    private static Set<String> textRows() {
        // The DataSet is closed by try-with-resources; the expected rows show E01 stored as 1001
        // and E02 as 1002.
        Set<String> rows = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("CubeJobsTest", BgBaseConstant.epm, "select forgunitid, fdata from t_eb_otherdata_500")) {
            for (Row row : ds) {
                rows.add(row.getLong("forgunitid") + ":" + row.getString("fdata"));
            }
        }
        return rows;
    }

    @Test
    void O5_textCellsSideTableHoldsLastValues() throws Exception {
        // Drops the side table first so the save must create it.
        DB.execute(BgBaseConstant.epm, "drop table if exists t_eb_otherdata_500");
        assertFalse(SqlBatchUtils.hasTable("t_eb_otherdata_500"));
        saveText(OLAP_DATA, text("E01", "A011", "first"), text("E02", "A011", "branch"), text("E02", "A012", "old"));
        assertTrue(SqlBatchUtils.hasTable("t_eb_otherdata_500"));
        assertEquals(new HashSet<>(Arrays.asList("1001:first", "1002:branch", "1002:old")), textRows());

        // Update one, delete one (no value), add one (trimmed, ideographic spaces removed), and
        // blank a stored text, which deletes its row.
        saveText(OLAP_DATA, text("E01", "A011", "second"), text("E02", "A011", null), text("E01", "A012", " new\u3000 "),
                text("E02", "A012", "\u3000"));
        // E01/A011 changed to second, E02/A011 and E02/A012 removed, and E01/A012 added as new.
        assertEquals(new HashSet<>(Arrays.asList("1001:second", "1001:new")), textRows());
    }

    @Test
    void O5_unknownOrgRefused_noDatasetNoTable() throws Exception {
        // The first save succeeds; the unknown entity E99 is refused; with dataset id 0 the save
        // creates no table.
        saveText(OLAP_DATA, text("E01", "A02", "kept"));
        assertRefused("维度“Entity”下指定编码“E99”的维度成员不存在。", () -> saveText(OLAP_DATA, text("E99", "A02", "x")));
        saveText(olapData(0L), text("E01", "A02", "x"));
        assertFalse(SqlBatchUtils.hasTable("t_eb_otherdata_0"));
    }

    // ---- O6 member data check ----

    @Test
    void O6_checkDeleteMemberRefusesMembersWithData() {
        // Puts data on A02 for P012 in M06, so only members on that data path are refused.
        CheckMember check = new CheckMember();
        OLAP.saveList(new SaveRequest(MODEL, DS, new ArrayList<>(Arrays.asList(
                new BGCell(DemoCells.cell("A02", "FY2024.M06", "P012"), dec(4))))));
        String refused = "当前要删除的维度成员存在数据，不能被删除。";
        assertRefused(refused, () -> check.checkDeleteMember(CUBE, 109L, new Long[]{1903L})); // P012
        assertRefused(refused, () -> check.checkDeleteMember(CUBE, 109L, new Long[]{1901L})); // P01, parent of P012
        check.checkDeleteMember(CUBE, 109L, new Long[]{1904L}); // P02: no data
        // Account members: checked in their own datasets.
        assertRefused(refused, () -> check.checkDeleteMember(CUBE, 101L, new Long[]{1104L})); // A02
        check.checkDeleteMember(CUBE, 101L, new Long[]{1118L}); // ACC08: no data
    }

    @Test
    void O6_parameterRefusals() {
        CheckMember check = new CheckMember();
        // A null cube, a null dimension id and an empty member array are each refused; a valid
        // checkMember call returns without an exception.
        assertRefused("体系不存在。", () -> check.checkDeleteMember(null, 109L, new Long[]{1903L}));
        assertRefused("体系不存在。", () -> check.checkMember(null, 109L, 0L, new Long[]{1903L}));
        assertRefused("维度不能为空。", () -> check.checkDeleteMember(CUBE, null, new Long[]{1903L}));
        assertRefused("维度成员不能为空。", () -> check.checkDeleteMember(CUBE, 109L, new Long[0]));
        check.checkMember(CUBE, 109L, 0L, new Long[]{1903L});
    }
}
