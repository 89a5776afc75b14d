/*
 * Checks the rule calculation path end to end against the demo host that HostExample sets up once
 * for the class. Most tests save facts through OlapManager.saveList, load a rule by id through
 * RuleService, run it through CalcBizTemplate or OlapManager.singleCalc, and then read cells back
 * with queryList. engineQuery skips OlapManager: it opens an engine connection itself and runs MDX
 * text built by AlgoCalcUtils. The remaining tests call AlgoCalcUtils and CheckRuleSimpleUtils
 * directly on fixed inputs. All tests share one cube, so each writes its own mix of product,
 * period, account or entity.
 */
package kd.epm.eb.olap;

import static kd.epm.eb.olap.DemoCells.cell;
import static kd.epm.eb.olap.DemoCells.scope;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.calc.AlgoConnection;
import kd.epm.eb.olap.impl.calc.AlgoMdxEngine;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalcJobsTest {

    /**
     * Model and dataset ids of the demo cube; every request in this class targets them.
     */
    private static final long MODEL = 1L;
    private static final long DATASET = 500L;

    @BeforeAll
    static void start() {
        // Runs once before any test; the model cache, rules and stored cells used below all come
        // from this host.
        HostExample.setup();
    }

    /**
     * Writes ACC01 and ACC02 for one product and period in a single request; a null argument goes
     * into the cell unchanged, as the period-offset test does for ACC02.
     */
    private static void save(String product, String period, Object acc01, Object acc02) {
        OlapManager.getInstance().saveList(new SaveRequest(MODEL, DATASET, List.of(
                new BGCell(cell("ACC01", period, product), acc01),
                new BGCell(cell("ACC02", period, product), acc02))));
    }

    /**
     * Queries a one-cell scope and returns the first cell's value, or null when the query returns
     * no cell; tests use null to show that nothing was written.
     */
    private static Object value(String account, String product, String period) {
        List<BGCell> cells = OlapManager.getInstance().queryList(
                new QueryRequest(MODEL, DATASET, scope(period, product, account)));
        return cells.isEmpty() ? null : cells.get(0).getValue();
    }

    /**
     * Loads exactly one rule by id and fails right here if the id matches none or several.
     */
    private static RuleDto rule(long id) {
        List<RuleDto> rules = RuleService.getInstance().listRule(null, true, List.of(id));
        assertEquals(1, rules.size());
        return rules.get(0);
    }

    /**
     * Runs one rule over the scope through CalcBizTemplate; when returnChange is true, the list
     * returned by doService holds the cells the rule changed.
     */
    private static List<BGCell> calc(long ruleId, Map<String, Set<String>> scope, boolean returnChange) {
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        template.setReturnChangeData(returnChange);
        return template.doService(new AlgoCalcRequest(MODEL, DATASET, scope,
                new ArrayList<>(List.of(rule(ruleId)))));
    }

    /**
     * Goes through the value's String form into a BigDecimal, so Integer 42, Double 42.0 and
     * BigDecimal 42.0 all become 42d; callers check for null first, because "null" would not
     * parse.
     */
    private static double num(Object v) {
        return new BigDecimal(String.valueOf(v)).doubleValue();
    }

    /**
     * Model cache for MODEL, created on first use and shared by all later calls.
     */
    private static IModelCacheHelper cache() {
        return ModelCacheContext.getOrCreate(MODEL);
    }

    private static List<Dimension> dims() {
        return cache().getDimensionList(DATASET);
    }

    /**
     * Account member to numeric value; a later cell on the same account overwrites an earlier one,
     * and a null value is stored as null, so get returns null for both a missing account and an
     * empty one.
     */
    private static Map<String, Object> byAccount(List<BGCell> cells) {
        Map<String, Object> values = new HashMap<>();
        cells.forEach(c -> values.put(c.getMemberMap().get("Account"), c.getValue() == null ? null : num(c.getValue())));
        return values;
    }

    /**
     * Rule 20001 with ACC01 = 10 and ACC02 = 32 stores 42 in ACC03, and ACC03 is the only cell
     * reported as changed, since the inputs keep their values.
     */
    @Test
    void C1_arithmeticRuleOnServerPath() {
        save("P011", "FY2024.M01", 10, 32);
        List<BGCell> changed = calc(20001L, scope("FY2024.M01", "P011", "ACC01", "ACC02", "ACC03"), true);
        assertEquals(42d, num(value("ACC03", "P011", "FY2024.M01")));
        assertEquals(1, changed.size());
        assertEquals("ACC03", changed.get(0).getMemberMap().get("Account"));
        assertEquals(42d, num(changed.get(0).getValue()));
    }

    /**
     * Rule 20002 reports no change, leaves ACC04 empty and does not touch the saved input ACC01 =
     * 5.
     */
    @Test
    void C1_functionRuleOnEnginePathChangesNothing() {
        save("P012", "FY2024.M01", 5, 7);
        List<BGCell> changed = calc(20002L, scope("FY2024.M01", "P012", "ACC01", "ACC02", "ACC04"), true);
        assertTrue(changed.isEmpty());
        assertNull(value("ACC04", "P012", "FY2024.M01"));
        assertEquals(5d, num(value("ACC01", "P012", "FY2024.M01")));
    }

    /**
     * CheckRuleSimpleUtils.check picks the route: OlapCalc for rule 20001, AlgoCalc for rules
     * 20002 and 20003.
     */
    @Test
    void C1_route_arithmeticToServer_functionAndIfToEngine() {
        assertEquals(CheckResult.OlapCalc, CheckRuleSimpleUtils.check(cache(), rule(20001L)));
        assertEquals(CheckResult.AlgoCalc, CheckRuleSimpleUtils.check(cache(), rule(20002L)));
        assertEquals(CheckResult.AlgoCalc, CheckRuleSimpleUtils.check(cache(), rule(20003L)));
    }

    @Test
    void C1_periodOffsetRuleSplitPerPeriod() {
        save("P02", "FY2024.M04", 10, null);
        save("P02", "FY2024.M05", 20, null);
        // R4: ACC06 = ACC01 of the previous period * 1.1, split into one rule per requested period
        Map<String, Set<String>> both = scope("FY2024.M05", "P02", "ACC01", "ACC06");
        // Replaces the period set, so the rule is asked for M05 and M06: M05 reads M04's 10 and
        // gives 11, and M06 reads M05's 20 and gives 22; the 1e-9 tolerance allows for rounding
        // from the 1.1 factor.
        both.put("BudgetPeriod", new HashSet<>(Set.of("FY2024.M05", "FY2024.M06")));
        calc(20004L, both, false);
        assertEquals(11d, num(value("ACC06", "P02", "FY2024.M05")), 1e-9);
        assertEquals(22d, num(value("ACC06", "P02", "FY2024.M06")), 1e-9);
    }

    @Test
    void C2_singleCalcAnswersTheQueryFromTheFacts() {
        // singleCalc returns the scope's cells instead of saving them: the saved 3 and 4 for ACC01
        // and ACC02, nothing usable for ACC04, and every cell on product P02.
        save("P02", "FY2024.M02", 3, 4);
        Map<String, Set<String>> scope = scope("FY2024.M02", "P02", "ACC01", "ACC02", "ACC04");
        List<BGCell> cells = OlapManager.getInstance().singleCalc(new AlgoCalcRequest(MODEL, DATASET, scope,
                new ArrayList<>(List.of(rule(20002L)))));
        Map<String, Object> values = byAccount(cells);
        assertEquals(3d, values.get("ACC01"));
        assertEquals(4d, values.get("ACC02"));
        assertNull(values.get("ACC04"));
        cells.forEach(c -> assertEquals("P02", c.getMemberMap().get("Product")));
    }

    @Test
    void C2_openConnectionAndExecuteMdxQuery() throws Exception {
        // First pass: two leaf facts come back unchanged through the engine connection.
        save("P02", "FY2024.M03", 6, 8);
        Map<String, Object> values = byAccount(engineQuery(scope("FY2024.M03", "P02", "ACC01", "ACC02")));
        assertEquals(6d, values.get("ACC01"));
        assertEquals(8d, values.get("ACC02"));

        // A parent period on the axis: the sum of its months' facts.
        save("P011", "FY2024.M05", 11, null);
        // With Q2 and M05 both on the axis, Q2 is 11 + 8.5 = 19.5 and M05 stays at 11.
        save("P011", "FY2024.M06", 8.5, null);
        Map<String, Set<String>> scope = scope("FY2024.M05", "P011", "ACC01");
        scope.put("BudgetPeriod", new HashSet<>(Set.of("FY2024.Q2", "FY2024.M05")));
        Map<String, Object> byPeriod = new HashMap<>();
        engineQuery(scope).forEach(c -> byPeriod.put(c.getMemberMap().get("BudgetPeriod"), c.getValue() == null ? null : num(c.getValue())));
        assertEquals(19.5d, byPeriod.get("FY2024.Q2"));
        assertEquals(11d, byPeriod.get("FY2024.M05"));

        // A parent account by quarter, alone and beside its children: each fact counts once.
        List<BGCell> facts = new ArrayList<>();
        // Three facts on entity E02: A011 = 11 in M05, and A012 = 6 in M05 and 2.5 in M06.
        for (Object[] f : new Object[][] {{"A011", "FY2024.M05", 11}, {"A012", "FY2024.M05", 6}, {"A012", "FY2024.M06", 2.5}}) {
            facts.add(new BGCell(cell((String) f[0], (String) f[1], "P02"), f[2]));
            // Sets the entity on the map just built by cell, so these facts sit apart from cells
            // the other tests write.
            facts.get(facts.size() - 1).getMemberMap().put("Entity", "E02");
        }
        OlapManager.getInstance().saveList(new SaveRequest(MODEL, DATASET, facts));
        // Runs twice, once with A01 alone and once with its children; both times Q2 of A01 must be
        // 11 + 6 + 2.5 = 19.5, and in the second run A011 = 11 and A012 = 6 + 2.5 = 8.5.
        for (List<String> accounts : List.of(List.of("A01"), List.of("A01", "A011", "A012"))) {
            Map<String, Set<String>> quarter = scope("FY2024.M05", "P02", accounts.toArray(new String[0]));
            quarter.put("Entity", Set.of("E02"));
            quarter.put("BudgetPeriod", new HashSet<>(Set.of("FY2024.M05", "FY2024.M06", "FY2024.Q2")));
            Map<String, Object> q2 = new HashMap<>();
            engineQuery(quarter).stream().filter(c -> "FY2024.Q2".equals(c.getMemberMap().get("BudgetPeriod")))
                    .forEach(c -> q2.put(c.getMemberMap().get("Account"), c.getValue() == null ? null : num(c.getValue())));
            assertEquals(19.5d, q2.get("A01"));
            if (accounts.size() > 1) {
                assertEquals(11d, q2.get("A011"));
                assertEquals(8.5d, q2.get("A012"));
            }
        }
    }

    /** The cells of the scope, through a connection opened as OlapManager opens one and the query text it writes. */
    private static List<BGCell> engineQuery(Map<String, Set<String>> scope) throws Exception {
        // Dataset metadata, needed for the connection and for the cube name in the MDX text.
        Dataset dataset = DatasetServiceHelper.getInstance().getDataSet(DATASET);
        // Account is passed as the calculation dimension, with no extra exclusions; the members
        // returned are the fixed members for this scope.
        List<FixMember> fix = AlgoCalcUtils.genFixMembers("Account", scope, new HashMap<>(), new ArrayList<>());
        // Copied so the caller's scope keeps its fixed dimensions; only the copy loses them before
        // it becomes the connection's cube scope.
        Map<String, Set<String>> cube = new HashMap<>(scope);
        fix.forEach(f -> cube.remove(f.getDimNumber()));
        // Selected dimensions follow the dataset's dimension order, keeping only those still in
        // the cube scope.
        List<String> select = dims().stream().map(Dimension::getNumber).filter(cube::containsKey).collect(Collectors.toList());
        List<Closeable> closeables = new ArrayList<>();
        // The closeables list gathers resources the connection opens, which are closed below after
        // the connection itself.
        AlgoConnection conn = AlgoMdxEngine.getInstance().openConnection(cache(), dataset, null, cube, null, null,
                fix, null, null, null, new Options(), null, closeables, null, new HashMap<>());
        // The query text is built from the full scope, with the fixed members passed separately.
        String mdx = AlgoCalcUtils.genMdxQuerySql(cache(), dataset.getNumber(), scope, fix, select);
        // BGCells.of turns the result rows back into cells, adding the fixed members so each cell
        // carries every dimension.
        List<BGCell> cells = BGCells.of(AlgoMdxEngine.getInstance().executeMdxQuery(conn.getConnection(), mdx, null), fix, dims());
        conn.getConnection().close();
        for (Closeable c : closeables) {
            c.close();
        }
        return cells;
    }

    @Test
    void C3_fixMembersAndMdxQueryText() {
        // An insertion-ordered map with two periods deliberately out of order, so the sorted
        // periods in the query text show through.
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        scope.put("Entity", Set.of("E01"));
        scope.put("Account", Set.of("ACC01"));
        scope.put("BudgetPeriod", Set.of("FY2024.M02", "FY2024.M01"));
        scope.put("Metric", Set.of("Money"));
        scope.put("Product", Set.of("P011"));
        scope.put("Version", Set.of("Budget"));
        // Product is passed in the second map and Version in the list; of the six dimensions, only
        // Entity:E01 ends up fixed.
        List<FixMember> fix = AlgoCalcUtils.genFixMembers("Account", scope, Map.of("Product", Set.of("P01")), List.of("Version"));
        assertEquals("Entity:E01", fix.stream().map(f -> f.getDimNumber() + ":" + f.getMemberNumber()).collect(Collectors.joining(",")));
        // The periods come out sorted as M01 then M02, the account goes on columns, and Currency,
        // selected but absent from the scope, appears in the where clause as None.
        assertEquals("select {`BP` -> `FY2024.M01`,`BP` -> `FY2024.M02`} * {measures.va} on rows,{`A` -> `ACC01`} on columns "
                        + "from DS01 where (`C` -> `None`)",
                AlgoCalcUtils.genMdxQuerySql(cache(), "DS01", scope, fix, List.of("Account", "BudgetPeriod", "Currency")));
        // The calculation dimension of rule R1 is Account.
        assertEquals("Account", AlgoCalcUtils.genCalcDimNumber(cache(), List.of(rule(20001L))));
        Set<String> datasetDims = Set.of("Entity", "Product");
        // E01 gives false; P01 gives true, since P01 is a parent product over P011 and P012 in the
        // demo dimensions.
        assertFalse(AlgoCalcUtils.fixMemberHasNotLeaf(fix, datasetDims, null, cache()));
        assertTrue(AlgoCalcUtils.fixMemberHasNotLeaf(List.of(new FixMember("Product", "P01")), datasetDims, null, cache()));
    }

    @Test
    void C3_periodOrderAndRanges() {
        // Leaves come first: months, then the quarter, then the year.
        assertEquals(List.of("FY2024.M01", "FY2024.M02", "FY2024.Q1", "FY2024"),
                AlgoCalcUtils.sortMembersByBp(List.of("FY2024", "FY2024.Q1", "FY2024.M02", "FY2024.M01")));
        // Offsets -1 and 1 widen M02..M03 by one period on each side to M01..M04; TreeSets make
        // the check ignore order.
        assertEquals(new TreeSet<>(Set.of("FY2024.M01", "FY2024.M02", "FY2024.M03", "FY2024.M04")),
                new TreeSet<>(AlgoCalcUtils.calcBp(cache(), Set.of("FY2024.M02", "FY2024.M03"), -1, 1)));
    }

    @Test
    void C3_changeAndTrustDiffsAndValueEquality() {
        // Old cells a and b, new cells b2 and c; b2 differs from b only in the 17th significant
        // digit.
        BGCell a = new BGCell(cell("ACC01", "FY2024.M01", "P01"), 1);
        BGCell b = new BGCell(cell("ACC02", "FY2024.M01", "P01"), 2);
        BGCell b2 = new BGCell(cell("ACC02", "FY2024.M01", "P01"), new BigDecimal("2.0000000000000001"));
        BGCell c = new BGCell(cell("ACC03", "FY2024.M01", "P01"), 3);
        // b against b2 counts as unchanged; c comes back as new and a as removed, in that order,
        // with the removed cell holding a null value and old value 1.
        List<BGCell> changed = AlgoCalcUtils.getChangeCell(List.of(a, b), List.of(b2, c), dims());
        assertEquals(List.of("ACC03", "ACC01"), changed.stream().map(x -> x.getMemberMap().get("Account")).collect(Collectors.toList()));
        assertNull(changed.get(1).getValue());
        assertEquals(1, changed.get(1).getOldValue());
        // Only c is reported as new; getTrustCell returns a together with the new b2 in place of
        // b.
        assertEquals(List.of(c), AlgoCalcUtils.getOnlyNewChangeCell(List.of(a, b), List.of(b2, c), dims()));
        assertEquals(Set.of(a, b2), new HashSet<>(AlgoCalcUtils.getTrustCell(List.of(a, b), List.of(b2, c), dims())));

        // A difference of 1e-16 counts as equal and 1e-15 does not; for nulls, (null, 0, false)
        // and (0, null, true) count as equal while (0, null, false) does not.
        assertTrue(AlgoCalcUtils.equalsMetricValue(new BigDecimal("1.0000000000000001"), 1d, true));
        assertFalse(AlgoCalcUtils.equalsMetricValue(new BigDecimal("1.000000000000001"), 1d, true));
        assertTrue(AlgoCalcUtils.equalsMetricValue(null, 0, false));
        assertTrue(AlgoCalcUtils.equalsMetricValue(0, null, true));
        assertFalse(AlgoCalcUtils.equalsMetricValue(0, null, false));
    }

    @Test
    void C3_kdCellConversionAndRuleScopeFilter() {
        // Converting to a KD cell and back keeps the member map and the value 12.5.
        BGCell cell = new BGCell(cell("ACC01", "FY2024.M01", "P01"), 12.5);
        BGCell back = AlgoCalcUtils.toBGCell(AlgoCalcUtils.toKDCell(cell), cache(), dims());
        assertEquals(cell.getMemberMap(), back.getMemberMap());
        assertEquals(12.5, back.getValue());

        // Both rules are checked against each scope; R1 is the number of rule 20001.
        List<RuleDto> rules = List.of(rule(20001L), rule(20002L));
        // a rule is kept when every dimension of its left side meets the scope (R1 writes ACC03 of the leaf products)
        assertEquals(List.of("R1"), AlgoCalcUtils.filterRuleByScope(scope("FY2024.M01", "P011", "ACC03"), rules, null)
                .stream().map(RuleDto::getNumber).collect(Collectors.toList()));
        // Parent product P01 keeps no rule, and neither does the write-side account ACC01.
        assertTrue(AlgoCalcUtils.filterRuleByScope(scope("FY2024.M01", "P01", "ACC03"), rules, null).isEmpty());
        assertTrue(AlgoCalcUtils.filterRuleByScope(scope("FY2024.M01", "P011", "ACC01"), rules, null).isEmpty());
    }

    /** Runs the call as the demo user 35001 (permission rows: READ on E02, WRITE on E01). */
    private static <T> T asPermUser(Supplier<T> call) throws InterruptedException {
        // Sets kd.user.id for the length of the call and restores the earlier value, clearing the
        // property if none was set; the call runs on a new thread that is joined before the
        // restore, and false stops that thread from inheriting the caller's inheritable
        // thread-locals.
        AtomicReference<T> result = new AtomicReference<>();
        String old = System.getProperty("kd.user.id");
        System.setProperty("kd.user.id", "35001");
        try {
            Thread thread = new Thread(null, () -> result.set(call.get()), "perm-user", 0, false);
            thread.start();
            thread.join();
        } finally {
            if (old == null) {
                System.clearProperty("kd.user.id");
            } else {
                System.setProperty("kd.user.id", old);
            }
        }
        // If the call throws on the worker thread, the exception stays on that thread and this
        // returns null.
        return result.get();
    }

    @Test
    void C3_permissionFiltersKeepTheUsersEntityMembers() throws Exception {
        // The scope has three entities: E01 (write), E02 (read) and None, which has no permission
        // row.
        Map<String, Set<String>> scope = scope("FY2024.M01", "P01", "ACC01");
        scope.put("Entity", new HashSet<>(Set.of("E01", "E02", "None")));
        // Read filtering leaves E01 and E02 in the request's entity set and does not touch
        // Product.
        QueryRequest read = asPermUser(() -> AlgoCalcUtils.filterPermRead(new QueryRequest(MODEL, DATASET, scope), cache()));
        assertEquals(Set.of("E01", "E02"), read.getMemberInfo().get("Entity"));
        assertEquals(Set.of("P01"), read.getMemberInfo().get("Product"));

        // One cell per entity, identical apart from the entity.
        List<BGCell> cells = new ArrayList<>();
        for (String entity : List.of("E01", "E02", "None")) {
            Map<String, String> m = cell("ACC01", "FY2024.M01", "P01");
            m.put("Entity", entity);
            cells.add(new BGCell(m, 1));
        }
        // Read filtering of cells keeps E01 and E02 in input order and drops None.
        List<BGCell> readable = asPermUser(() -> AlgoCalcUtils.filterPermRead(cells, DATASET, null, cache()));
        assertEquals(List.of("E01", "E02"), readable.stream().map(x -> x.getMemberMap().get("Entity")).collect(Collectors.toList()));
        // Write filtering keeps only E01; the request gets a mutable copy of the cell list.
        SaveRequest write = asPermUser(() -> AlgoCalcUtils.filterPermWrite(new SaveRequest(MODEL, DATASET, new ArrayList<>(cells)), cache()));
        assertEquals(List.of("E01"), write.getDatas().stream().map(x -> x.getMemberMap().get("Entity")).collect(Collectors.toList()));
        // the demo user has no permission rows: unrestricted
        assertEquals(3, AlgoCalcUtils.filterPermRead(new ArrayList<>(cells), DATASET, null, cache()).size());
    }
}
