/*
 * Tests report-level services on the demo dataset. Cells saved through OlapManager are read back
 * through report query, export and save, which run or skip the template's rules. Other tests cover
 * rule publish locks held in the shared Cache, the rule successor graph, show-rule helpers for one
 * cell, drill comparison, scope paging and template flags. The put, read and byAccount helpers
 * write and read cells that differ from DemoCells.cell only in account, period and product. The
 * expected numbers fit ACC03 = ACC01 + ACC02, ACC07 = 2 × ACC03 and ACC08 = ACC07 + ACC01.
 */
package kd.epm.eb.olap;

import static kd.epm.eb.olap.DemoCells.cell;
import static kd.epm.eb.olap.DemoCells.scope;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.graph.MutableGraph;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.DiffAnalyzeService;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.utils.TemplateParamUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportJobsTest {

    private static final long MODEL = 1L;
    private static final long DATASET = 500L;
    /**
     * Template whose rules run when it is opened; P8 asserts this flag.
     */
    private static final long TEMPLATE = 20500L;
    /**
     * Exact message expected while a publish lock is set.
     */
    private static final String PUBLISHING = "业务规则正在发布中，为保证数据的准确性，请5分钟后再试";

    /**
     * Runs once; every service below reads the host, caches and tables it prepares.
     */
    @BeforeAll
    static void start() {
        HostExample.setup();
    }

    /**
     * Takes account and value pairs from one flat argument list and saves one cell per pair.
     * Values go through toString, so ints and strings both become BigDecimal; an odd-length list
     * fails at the last index.
     */
    private static void put(String period, String product, Object... accountValues) {
        List<BGCell> cells = new ArrayList<>();
        for (int i = 0; i < accountValues.length; i += 2) {
            cells.add(new BGCell(cell((String) accountValues[i], period, product), new BigDecimal(accountValues[i + 1].toString())));
        }
        OlapManager.getInstance().saveList(new SaveRequest(MODEL, DATASET, cells));
    }

    /** Account -> value of the cells read back from the cube. */
    private static Map<String, BigDecimal> byAccount(List<BGCell> cells) {
        // Keyed by Account only, so cells that differ on another dimension overwrite each other.
        // Values are stripped of trailing zeros, so 30.00 equals 30.
        Map<String, BigDecimal> values = new HashMap<>();
        for (BGCell c : cells) {
            values.put(c.getMemberMap().get("Account"), new BigDecimal(c.getValue().toString()).stripTrailingZeros());
        }
        return values;
    }

    private static Map<String, BigDecimal> read(String period, String product, String... accounts) {
        // Reads the stored cells of the given accounts at one period and product through
        // queryList.
        return byAccount(OlapManager.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope(period, product, accounts))));
    }

    /**
     * Normalises scale so that equality ignores it; for example, 12.50 and 12.5 both become 12.5.
     */
    private static BigDecimal dec(String v) {
        return new BigDecimal(v).stripTrailingZeros();
    }

    @Test
    void P1_reportQueryRunsTemplateRulesAndExportDoesNot() {
        // Inputs ACC01 = 10 and ACC02 = 20; the query computes ACC03 = 30, ACC07 = 60 and ACC08 =
        // 70 through the template's rules.
        put("FY2024.M01", "P011", "ACC01", 10, "ACC02", 20);
        String[] accounts = {"ACC01", "ACC02", "ACC03", "ACC07", "ACC08"};
        Map<String, BigDecimal> got = byAccount(OlapReportService.getInstance().reportQuery(TEMPLATE,
                new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M01", "P011", accounts))))));
        assertEquals(dec("30"), got.get("ACC03"));
        assertEquals(dec("60"), got.get("ACC07"));
        assertEquals(dec("70"), got.get("ACC08"));

        // a changed input: export reads what is stored, the next report query recomputes
        put("FY2024.M01", "P011", "ACC01", 15);
        got = byAccount(OlapReportService.getInstance().export(TEMPLATE,
                new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M01", "P011", accounts))))));
        // Export returns the new ACC01 = 15 but the ACC03 = 30 stored by the earlier query.
        assertEquals(dec("15"), got.get("ACC01"));
        assertEquals(dec("30"), got.get("ACC03"));
        got = byAccount(OlapReportService.getInstance().reportQuery(TEMPLATE,
                new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M01", "P011", accounts))))));
        // Running the query again recomputes ACC03 = 15 + 20 = 35 and ACC08 = 70 + 15 = 85.
        assertEquals(dec("35"), got.get("ACC03"));
        assertEquals(dec("85"), got.get("ACC08"));
    }

    @Test
    void P1_runRuleFlagOffAndRuleIdForm() {
        put("FY2024.M06", "P011", "ACC01", 1, "ACC02", 2);
        // template 36000 binds R1 but does not run rules when opened
        Map<String, BigDecimal> got = byAccount(OlapReportService.getInstance().reportQuery(36000L,
                new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M06", "P011", "ACC01", "ACC02", "ACC03"))))));
        // Only the stored inputs come back; ACC03 has no value because no rule ran.
        assertEquals(dec("1"), got.get("ACC01"));
        assertNull(got.get("ACC03"));
        // the form with rule ids and no template runs them
        got = byAccount(OlapReportService.getInstance().reportQuery(Set.of(20001L),
                new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M06", "P011", "ACC01", "ACC02", "ACC03"))))));
        // Rule 20001 alone gives ACC03 = 1 + 2 = 3.
        assertEquals(dec("3"), got.get("ACC03"));
        // rules whose successors form a cycle: the query still answers
        List<RuleDto> cycle = RuleService.getInstance().listRule(null, true, List.of(20005L, 20006L));
        // Each rule names the other as its successor, which makes a two-node cycle; the preemptive
        // timeout turns a hang into a failure.
        cycle.forEach(r -> r.setSuccessors(r.getId() == 20005L ? "20006" : "20005"));
        got = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> byAccount(OlapReportService.getInstance().reportQuery(null,
                cycle, new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M06", "P011", "ACC01", "ACC07")))))));
        // The stored input comes back unchanged.
        assertEquals(dec("1"), got.get("ACC01"));
    }

    @Test
    void P1_retriesFailedChainCalculationsWithBG041() {
        put("FY2024.M05", "P02", "ACC01", 2, "ACC02", 3);
        // Builds the failed cell's member info as JSON with one member per dimension, taken from
        // each singleton set.
        String info = "{" + scope("FY2024.M05", "P02", "ACC03").entrySet().stream()
                .map(e -> "\"" + e.getKey() + "\":[\"" + e.getValue().iterator().next() + "\"]").collect(Collectors.joining(",")) + "}";
        DBRoute route = DBRoute.of("epm");
        // Records a failed calculation of rule 20001 for the ACC03 cell and sets parameter BG041;
        // after the export the cell must hold 2 + 3 and the record must be gone.
        DB.execute(route, "INSERT INTO t_eb_ruleerrorcalc (fid, fmodelid, fbizruleid, fdatasetid, fmemberinfo, fviewmap, ferrormsg) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{36020L, MODEL, 20001L, DATASET, info, "{}", "failed"});
        DB.execute(route, "INSERT INTO t_eb_param (fid, fmodelid, fnumber, fvalue) VALUES (?, ?, ?, ?)", new Object[]{36010L, MODEL, "BG041", "true"});
        try {
            OlapReportService.getInstance().export(36000L,
                    new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M05", "P02", "ACC01")))));
        } finally {
            // The parameter row is removed even if export throws, so it does not stay set for
            // other tests.
            DB.execute(route, "DELETE FROM t_eb_param WHERE fid = ?", new Object[]{36010L});
        }
        assertEquals(dec("5"), read("FY2024.M05", "P02", "ACC03").get("ACC03"));
        // The record is checked through the eb_ruleerrorcalc entity by its id.
        assertFalse(QueryServiceHelper.exists("eb_ruleerrorcalc", new QFilter("id", "=", 36020L).toArray()));
    }

    @Test
    void P2_getFloatMember() {
        put("FY2024.M04", "P011", "ACC01", 1);
        // ACC01 has data for P011 and P02 but none for P012.
        put("FY2024.M04", "P02", "ACC01", 2);
        Map<String, Set<String>> info = scope("FY2024.M04", "P011", "ACC01");
        // Product is widened to three members and is the float dimension of the request.
        info.put("Product", new LinkedHashSet<>(List.of("P011", "P012", "P02")));
        FloatQueryRequest req = new FloatQueryRequest();
        req.setNumber("F1");
        req.setModelId(MODEL);
        req.setDatasetId(DATASET);
        req.setMemberInfo(info);
        req.setFloatDims(List.of("Product"));
        FloatQueryRequest.FixedDim fixed = new FloatQueryRequest.FixedDim();
        // Fixed section: only rows on Entity E01.
        fixed.setDimNumbers(List.of("Entity"));
        fixed.setMemberNumbers(List.of(List.of("E01")));
        req.setFixedDim(fixed);
        // a request that misses a dataset dimension is left out
        FloatQueryRequest partial = new FloatQueryRequest();
        partial.setModelId(MODEL);
        partial.setDatasetId(DATASET);
        partial.setMemberInfo(Map.of("Entity", Set.of("E01")));
        partial.setFloatDims(List.of("Product"));
        // Only the complete request gives a result; its float rows are the Product members with
        // data, P011 and P02, and not P012.
        List<FloatRows> result = OlapReportService.getInstance().getFloatMember(TEMPLATE, List.of(req, partial), "0");
        assertEquals(1, result.size());
        Set<List<String>> rows = result.get(0).getFloatRows().stream().map(FloatRows.FloatRow::getColItems).collect(Collectors.toSet());
        assertEquals(Set.of(List.of("P011"), List.of("P02")), rows);

        // cells outside the requested fixed sections give no rows
        fixed.setMemberNumbers(List.of(List.of("E02")));
        // The same request with the fixed section moved to E02: the cells stored under E01 give no
        // rows.
        assertTrue(OlapReportService.getInstance().getFloatMember(TEMPLATE, List.of(req), "0").get(0).getFloatRows().isEmpty());
    }

    @Test
    void P3_reportSaveRunsRuleChain() {
        List<BGCell> cells = List.of(new BGCell(cell("ACC01", "FY2024.M02", "P012"), new BigDecimal("5")),
                new BGCell(cell("ACC02", "FY2024.M02", "P012"), new BigDecimal("7")));
        // ACC01 = 5 and ACC02 = 7 are saved through the template, so the rule chain runs on save.
        List<BGCell> changed = OlapReportService.getInstance().reportSave(new RuleTemplateInfo(MODEL, TEMPLATE),
                List.of(new SaveRequest(MODEL, DATASET, new ArrayList<>(cells))));
        // Two cells come back as changed.
        assertEquals(2, changed.size());
        Map<String, BigDecimal> got = read("FY2024.M02", "P012", "ACC01", "ACC02", "ACC03", "ACC07", "ACC08");
        assertEquals(dec("5"), got.get("ACC01"));
        // ACC03 = 5 + 7 = 12, ACC07 = 24 and ACC08 = 24 + 5 = 29 are read back from the cube after
        // the save.
        assertEquals(dec("12"), got.get("ACC03"));
        assertEquals(dec("24"), got.get("ACC07"));
        assertEquals(dec("29"), got.get("ACC08"));
    }

    @Test
    void P4_publishLockRefusesTemplate() {
        OlapReportService service = OlapReportService.getInstance();
        // The model-wide key ends in 600, the model id given to checkBindRuleToTemplate below.
        String modelWide = "CACHE_BIND_RULE_TO_TEMPLATE_600";
        String applyKey = "CACHE_BIND_RULE_TO_APPLY_TEMPLATE_600";
        List<SaveRequest> save = List.of(new SaveRequest(MODEL, DATASET,
                new ArrayList<>(List.of(new BGCell(cell("ACC01", "FY2024.M06", "P02"), new BigDecimal("9")))))); 
        try {
            // While the model-wide key is set, reportSave throws the publishing message, and
            // nothing is saved.
            Cache.get().set(modelWide, modelWide);
            KDBizException e = assertThrows(KDBizException.class,
                    () -> service.reportSave(new RuleTemplateInfo(MODEL, TEMPLATE), save));
            assertEquals(PUBLISHING, e.getMessage());
            assertThrows(KDBizException.class, () -> service.reportQuery(TEMPLATE,
                    new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET, scope("FY2024.M06", "P02", "ACC01"))))));
            // export does not check the lock, and nothing was saved
            assertTrue(service.export(TEMPLATE, new ArrayList<>(List.of(new QueryRequest(MODEL, DATASET,
                    scope("FY2024.M06", "P02", "ACC01"))))).isEmpty());
            // Removed here so that the template-list key is tested on its own.
            Cache.get().remove(modelWide);

            // a list of template ids locks only those templates
            Cache.get().set(applyKey, "1," + TEMPLATE);
            e = assertThrows(KDBizException.class, () -> service.checkBindRuleToTemplate(600L, TEMPLATE));
            assertEquals(PUBLISHING, e.getMessage());
            service.checkBindRuleToTemplate(600L, 36000L);
            service.checkBindRuleToTemplateByCacheKey(null, applyKey);
        } finally {
            // Both keys are removed even if an assertion fails, because Cache is shared and a
            // leftover key would lock later tests.
            Cache.get().remove(modelWide);
            Cache.get().remove(applyKey);
        }
    }

    @Test
    void P4_buildDagGraphOrdersChainedRules() {
        // Rules cached under 600, narrowed to the three chained demo rules.
        List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(600L).getRuleDtoList().stream()
                .filter(r -> Set.of(20001L, 20005L, 20006L).contains(r.getId())).collect(Collectors.toList());
        assertEquals(3, rules.size());
        // Edges run from each rule to each of its successors: 20001 to 20005 to 20006, and nothing
        // else.
        MutableGraph<Long> graph = OlapReportService.getInstance().buildDagGraph(rules);
        assertEquals(Set.of(20001L, 20005L, 20006L), graph.nodes());
        assertTrue(graph.hasEdgeConnecting(20001L, 20005L));
        assertTrue(graph.hasEdgeConnecting(20005L, 20006L));
        assertEquals(2, graph.edges().size());
        // successors outside the list, and a rule naming itself, add no edge
        RuleDto a = new RuleDto();
        a.setId(1L);
        a.setSuccessors("1,2,99");
        RuleDto b = new RuleDto();
        b.setId(2L);
        // Of a's successors 1, 2 and 99, 1 is a itself and 99 is not in the list, so only 1 to 2
        // remains; b has no successors and adds no edge.
        graph = OlapReportService.getInstance().buildDagGraph(List.of(a, b));
        assertEquals(1, graph.edges().size());
        assertTrue(graph.hasEdgeConnecting(1L, 2L));
    }

    @Test
    void P5_showBizRuleOfComputedCell() {
        // The inputs and ACC03 are stored directly, so the values shown are the stored ones.
        put("FY2024.M03", "P02", "ACC01", 4, "ACC02", 6, "ACC03", 10);
        // Finds the rule whose left side covers this leaf cell: R1 (20001) on Account.
        ReportShowBizRuleBo bo = ShowBizRuleUtils.getReportShowBizRuleBo(cell("ACC03", "FY2024.M03", "P02"), MODEL, null);
        assertEquals(20001L, bo.getId());
        assertEquals("R1", bo.getNumber());
        assertEquals("Account", bo.getMainDimensionNum());
        // Values are compared as plain strings after normalising, so 10.00 and 10 match.
        assertEquals(List.of("10"), bo.getLeftMember().getValues().stream().map(v -> dec(v).toPlainString()).collect(Collectors.toList()));
        Map<String, String> right = new HashMap<>();
        for (ReportShowBizRuleMemberBo m : bo.getRightMembers()) {
            right.put(m.getMemberKey() + ":" + m.getName(), dec(m.getValues().get(0)).toPlainString());
        }
        // Right members are keyed by member key and name, each with its first value.
        assertEquals(Map.of("k1:Account 1", "4", "k2:Account 2", "6"), right);
    }

    @Test
    void P5_showBizRuleHelpers() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(MODEL);
        Map<String, String> acc03 = cell("ACC03", "FY2024.M03", "P011");
        Map<String, Set<String>> left = Map.of("Account", Set.of("ACC03"));
        // a rule relates to a cell on its left members and leaf feature
        assertTrue(ShowBizRuleUtils.hasRelationBoolean(acc03, left, true, LeafFeature.LEAF));
        assertFalse(ShowBizRuleUtils.hasRelationBoolean(acc03, left, false, LeafFeature.LEAF));
        assertFalse(ShowBizRuleUtils.hasRelationBoolean(acc03, left, true, LeafFeature.NOTLEAF));
        assertFalse(ShowBizRuleUtils.hasRelationBoolean(cell("ACC04", "FY2024.M03", "P011"), left, true, LeafFeature.LEAF));
        // At M03 with P011 the cell counts as a leaf; parent product P01, or the quarter
        // FY2024.Q1, makes it not a leaf.
        assertTrue(ShowBizRuleUtils.leafBoolean(acc03, cache, 600L));
        assertFalse(ShowBizRuleUtils.leafBoolean(cell("ACC03", "FY2024.M03", "P01"), cache, 600L));
        assertFalse(ShowBizRuleUtils.leafBoolean(MODEL, cell("ACC03", "FY2024.Q1", "P011"), 600L));
        assertFalse(ShowBizRuleUtils.containVirtualMemberBoolean(acc03, cache));
        // a parent cell does not match the leaf rule R1
        assertNull(ShowBizRuleUtils.getReportShowBizRuleBo(cell("ACC03", "FY2024.M03", "P01"), MODEL, null));

        // the mock formula keeps only the term around the member key
        assertEquals("MBR:[k0] = MBR:[k1]*2", ShowBizRuleUtils.getMockFormulaString("MBR:[k0] = MBR:[k1] * 2 + MBR:[k2]", "k1"));
        assertEquals("MBR:[k0] = MBR:[k1]", ShowBizRuleUtils.getMockFormulaString("MBR:[k0] = MBR:[k1]", "k9"));

        List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(600L).getRuleDtoList();
        // Of the rules cached under 600, only R1 and R5 fall within this scope.
        assertEquals(Set.of("R1", "R5"), ShowBizRuleUtils.filterRuleByScope(scope("FY2024.M03", "P011", "ACC03", "ACC07"), rules)
                .stream().map(RuleDto::getNumber).collect(Collectors.toSet()));

        // cells of a parent member, read at its leaves
        put("FY2024.M03", "P011", "ACC02", 3);
        // Two leaf values are stored under parent P01.
        put("FY2024.M03", "P012", "ACC02", 8);
        OlapPojo pojo = new OlapPojo();
        pojo.setModelIdLong(MODEL);
        pojo.setDimensionAndMemberNumberMap(cell("ACC02", "FY2024.M03", "P01"));
        // With the leaf flag set, the parent P01 cell is read at its leaf products: P011 = 3 and
        // P012 = 8.
        pojo.setLeafMemberBoolean(true);
        Map<String, String> byProduct = ShowBizRuleUtils.getCellPojoList(pojo, null).stream().collect(Collectors.toMap(
                c -> c.getDimensionAndMemberStringMap().get("Product"), c -> dec(c.getValueString()).toPlainString()));
        assertEquals(Map.of("P011", "3", "P012", "8"), byProduct);

        // an analysis box gets its own sandbox of the dataset
        AnalysisContext analysis = ShowBizRuleUtils.getAnalysisContext(new AnalysisContext(null, 36100L, 36101L, null), DATASET);
        assertEquals(36100L, analysis.getAnalysisCanvasId());
        assertEquals(36101L, analysis.getAnalysisBoxId());
        assertNotNull(analysis.getAnalysisCubeId());
        assertNotNull(analysis.getSeq());
    }

    @Test
    void P6_drillComparesLeadAndCompareMembers() {
        List<BGCell> cells = new ArrayList<>();
        for (Object[] v : new Object[][]{{"P011", "Budget", "100"}, {"P011", "Actual", "120"}, {"P012", "Budget", "50"}, {"P012", "Actual", "40"}}) {
            // Each product gets a Budget and an Actual value on ACC01 at M05.
            Map<String, String> m = cell("ACC01", "FY2024.M05", (String) v[0]);
            m.put("Version", (String) v[1]);
            cells.add(new BGCell(m, new BigDecimal((String) v[2])));
        }
        OlapManager.getInstance().saveList(new SaveRequest(MODEL, DATASET, cells));
        DrillQueryRequest req = new DrillQueryRequest();
        req.setModelId(MODEL);
        req.setDatasetId(DATASET);
        req.setMemberInfo(scope("FY2024.M05", "P01", "ACC01"));
        req.setDrillDim("Product");
        req.setCompareDim("Version");
        req.setLeadMember("Budget");
        req.setCompareMember("Actual");
        Map<MembersKey, Object[]> result = DiffAnalyzeService.getInstance().drill(req);
        Map<String, List<BigDecimal>> byProduct = new HashMap<>();
        result.forEach((k, v) -> {
            // The product is taken from the key as the member that starts with P0.
            String product = Arrays.stream(k.getMembers()).filter(x -> x.startsWith("P0")).findFirst().orElse("?");
            byProduct.put(product, Arrays.stream(v).map(x -> dec(x.toString())).collect(Collectors.toList()));
        });
        // Per product the values are lead, compare, difference and ratio. For P011: 120 − 100 = 20
        // and 20 / 100 = 0.2. For P012: 40 − 50 = −10 and −10 / 50 = −0.2.
        assertEquals(List.of(dec("100"), dec("120"), dec("20"), dec("0.2")), byProduct.get("P011"));
        assertEquals(List.of(dec("50"), dec("40"), dec("-10"), dec("-0.2")), byProduct.get("P012"));
        // Only the two leaf products under P01 appear.
        assertEquals(2, result.size());
    }

    @Test
    void P7_pageUtilPagesScope() {
        // 3 periods × 4 accounts × 2 entities = 24 cells.
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        scope.put("BudgetPeriod", new LinkedHashSet<>(List.of("FY2024.M01", "FY2024.M02", "FY2024.M03")));
        scope.put("Account", new LinkedHashSet<>(List.of("ACC01", "ACC02", "ACC03", "ACC04")));
        scope.put("Entity", new LinkedHashSet<>(List.of("E01", "E02")));

        // org pages: Entity split by the page size, the rest unchanged
        List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(scope, 1);
        assertEquals(2, orgPages.size());
        assertEquals(Set.of("E01"), orgPages.get(0).get("Entity"));
        assertEquals(scope.get("Account"), orgPages.get(1).get("Account"));

        // at most 6 cells a page: period never split, Account in pages of 2, Entity (over the size) in pages of 1
        List<Map<String, Set<String>>> pages = PageUtil.getPageMapExcludeBp(scope, 6);
        // With all 3 periods in every page, 6 cells leave room for 2 accounts and 1 entity: 2
        // account chunks × 2 entity chunks = 4 pages.
        assertEquals(4, pages.size());
        for (Map<String, Set<String>> page : pages) {
            assertEquals(scope.get("BudgetPeriod"), page.get("BudgetPeriod"));
            assertEquals(2, page.get("Account").size());
            assertEquals(1, page.get("Entity").size());
        }
        List<Map<String, Set<String>>> iterated = new ArrayList<>();
        // The iterator must yield the same pages; they are compared as sets, so order is not
        // checked.
        PageUtil.getPageMapExcludeBpIterator(scope, 6).forEachRemaining(iterated::add);
        assertEquals(new HashSet<>(pages), new HashSet<>(iterated));
        // under the page size nothing is split
        assertEquals(List.of(scope.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new HashSet<>(e.getValue())))),
                PageUtil.getPageMapExcludeBp(scope, 24));

        SelectCommandInfo sci = new SelectCommandInfo();
        // Three entities with page size 2 split into E01 and E02, then None; the two accounts fit
        // one page.
        sci.addFilter("Entity", "E01", "E02", "None");
        sci.addFilter("Account", "ACC01", "ACC02");
        sci.addFilter("BudgetPeriod", "FY2024.M01");
        Map<String, List<List<String>>> total = PageUtil.getTotalPageMapExcludeBp(sci, 2);
        assertEquals(List.of(List.of("E01", "E02"), List.of("None")), total.get("Entity"));
        assertEquals(List.of(List.of("ACC01", "ACC02")), total.get("Account"));
        // One query request per entity chunk, each with both accounts.
        List<QueryRequest> requests = PageUtil.getSelectCommandInfoPage(sci, 2);
        assertEquals(Set.of(Set.of("E01", "E02"), Set.of("None")),
                requests.stream().map(r -> r.getMemberInfo().get("Entity")).collect(Collectors.toSet()));
        assertTrue(requests.stream().allMatch(r -> r.getMemberInfo().get("Account").size() == 2));
    }

    @Test
    void P8_templateFlags() {
        // Template 20500 runs rules and not examine; 36000 does the opposite.
        assertTrue(TemplateParamUtils.getRunRuleBoolean(TEMPLATE));
        assertFalse(TemplateParamUtils.getRunExamineBoolean(TEMPLATE));
        assertFalse(TemplateParamUtils.getRunRuleBoolean(36000L));
        assertTrue(TemplateParamUtils.getRunExamineBoolean(36000L));
        // no template: rules run, examine does not
        assertTrue(TemplateParamUtils.getRunRuleBoolean(null));
        // An unknown template id behaves like no template.
        assertTrue(TemplateParamUtils.getRunRuleBoolean(999999L));
        assertFalse(TemplateParamUtils.getRunExamineBoolean(999999L));
    }
}
