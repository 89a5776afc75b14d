/*
 * Integration tests for the business-rule pipeline, run against the host and data seeded by
 * HostExample.setup. They cover loading rules through RuleService, the two local caches
 * (RuleCacheService and RuleExecutionCacheService), tracing upstream rules with RuleTraceHelper,
 * routing with CheckRuleSimpleUtils, and OlapManager's view upgrade and range filter. Several
 * tests change seeded rows with raw SQL and put them back in a finally block, so later tests see
 * the seed again. Tests that change what a cached read would return also clear the rule cache,
 * because the caches are shared across the whole process.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper.RuleTraceContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tests share the seeded database and the process-wide rule caches, so each test that changes
 * either one must restore it before it ends.
 */
class RuleJobsTest {

    /**
     * MODEL is the model id used for ModelCacheContext, the virtual-member event, cache deletion
     * by model and AlgoCalcRequest. BIZ_MODEL is the business model id used for listing rules and
     * in cache version keys.
     */
    private static final long MODEL = 1L;
    private static final long BIZ_MODEL = 600L;
    private static final DBRoute ROUTE = DBRoute.of("epm");
    /**
     * R1's Product left members expand to this set of leaf members, with None counted among them.
     * The virtual-member test also checks against it.
     */
    private static final Set<String> LEAF_PRODUCTS = Set.of("P011", "P012", "P02", "None");

    @BeforeAll
    static void start() {
        HostExample.setup();
    }

    /**
     * Keys rules by number and keeps the first rule when two share a number. LinkedHashMap keeps
     * the service's order for iteration, but map equality in the assertions ignores that order.
     */
    private static Map<String, RuleDto> byNumber(List<RuleDto> rules) {
        return rules.stream().collect(Collectors.toMap(RuleDto::getNumber, Function.identity(), (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Passing true lists only enabled rules. R1_statusAndIdFilters shows that false lists only
     * disabled rules and null lists both.
     */
    private static Map<String, RuleDto> listRules() {
        return byNumber(RuleService.getInstance().listRule(BIZ_MODEL, true, null));
    }

    /**
     * Looks a rule up by id alone, with a null business model. If the loader filters the rule out,
     * get(0) throws IndexOutOfBoundsException instead of returning null.
     */
    private static RuleDto rule(long id) {
        return RuleService.getInstance().listRule((Long) null, true, List.of(id)).get(0);
    }

    /**
     * Runs raw SQL with positional parameters on ROUTE. Every caller pairs a change with a
     * restoring statement in a finally block.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    /**
     * Maps each right item key to its Account members. Collectors.toMap throws on a duplicate key,
     * and on a right item with no Account entry, because the value would be null.
     */
    private static Map<String, Set<String>> rightOf(RuleDto rule) {
        return rule.getRuleRightItemDto().stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey,
                i -> i.getRefMemberMap().get("Account")));
    }

    @Test
    void R1_listRule() {
        Map<String, RuleDto> rules = listRules();
        // Exactly seven enabled rules, R1 to R7, belong to BIZ_MODEL in the seed.
        assertEquals(Set.of("R1", "R2", "R3", "R4", "R5", "R6", "R7"), rules.keySet());
        RuleDto r1 = rules.get("R1");
        assertEquals(Map.of("Account", Set.of("ACC03"), "Entity", Set.of("E01"), "Metric", Set.of("Money"),
                "Product", LEAF_PRODUCTS), r1.getLeftMembers());
        assertEquals(Map.of("k1", Set.of("ACC01"), "k2", Set.of("ACC02")), rightOf(r1));
        assertEquals(Set.of("ACC01"), r1.getRightMembers().get("k1").get("Account"));
        // The union across right items: k1 gives ACC01 and k2 gives ACC02, so Account is {ACC01,
        // ACC02}.
        assertEquals(Map.of("Account", Set.of("ACC01", "ACC02")), r1.getUnionPageRightMembers());
        assertEquals(500L, r1.getDataSetId());
        // Successors come back as a string of rule ids. R1 points to R5 (20005), and R5 points to
        // R6 (20006).
        assertEquals("20005", r1.getSuccessors());
        assertEquals("20006", rules.get("R5").getSuccessors());
        assertEquals(Map.of("k1", Set.of("ACC07"), "k2", Set.of("ACC01")), rightOf(rules.get("R6")));
        // The seed has no rule functions. R5_haveFinanceFun inserts one to cover that case.
        assertTrue(rules.values().stream().allMatch(r -> r.getFunctions().isEmpty()));
        // the form with a filter, and the template bindings
        List<RuleDto> byFilter = RuleService.getInstance().listRule(new QFilter("number", "=", "R5"), true, null);
        assertEquals(Set.of("ACC07"), byFilter.get(0).getLeftMembers().get("Account"));
        // Template 20500 binds three rules. Adding template 36000 to the list adds none.
        assertEquals(Set.of(20001L, 20005L, 20006L), RuleService.getInstance().getDirectRuleByTempId(20500L));
        assertEquals(Set.of(20001L, 20005L, 20006L), RuleService.getInstance().getDirectRuleByTempIdList(List.of(20500L, 36000L)));
        // dropping the model's rules from the cache starts a new version
        String before = RuleCacheService.getInstance().listRuleFromLocalCache(BIZ_MODEL).getVersionId();
        // Deleting by MODEL, not BIZ_MODEL, still changes the version of the BIZ_MODEL cache
        // entry.
        RuleService.getInstance().deleteRuleFromCacheByModel(MODEL);
        assertNotEquals(before, RuleCacheService.getInstance().listRuleFromLocalCache(BIZ_MODEL).getVersionId());
    }

    @Test
    void R1_statusAndIdFilters() {
        // An id list with a null business model finds the rule by id alone.
        assertEquals(List.of("R4"), RuleService.getInstance().listRule((Long) null, true, List.of(20004L)).stream()
                .map(RuleDto::getNumber).collect(Collectors.toList()));
        // neither a business model nor ids: nothing is read
        assertTrue(RuleService.getInstance().listRule((Long) null, true, null).isEmpty());
        // Disables R3. The finally block turns it back on, even if an assertion fails.
        sql("update t_eb_bizruleset set fstatus = false where fid = 20003");
        try {
            assertFalse(listRules().containsKey("R3"));
            // With status false only R3 remains, and with status null all seven rules are read.
            assertEquals(Set.of("R3"), byNumber(RuleService.getInstance().listRule(BIZ_MODEL, false, null)).keySet());
            assertEquals(7, RuleService.getInstance().listRule(BIZ_MODEL, null, null).size());
        } finally {
            sql("update t_eb_bizruleset set fstatus = true where fid = 20003");
        }
    }

    @Test
    void R1_leafFeatureAndUsageScope() {
        // a not-leaf rule keeps the non-leaf members of its scope; its metric Price is not aggregated
        RuleDto r7 = rule(34001L);
        // R7 is NOTLEAF, so the parent member named Entity stays in its Entity scope instead of
        // being expanded to leaves.
        assertEquals(Set.of("Entity"), r7.getLeftMembers().get("Entity"));
        // a not-leaf rule whose left metric (Money) is aggregated is dropped
        sql("update t_eb_bizruleset set fexecuterange = 'NOTLEAF' where fid = 20002");
        try {
            assertTrue(RuleService.getInstance().listRule((Long) null, true, List.of(20002L)).isEmpty());
        } finally {
            sql("update t_eb_bizruleset set fexecuterange = 'LEAF' where fid = 20002");
        }
        // a usage scope that leaves out a dimension with views is refused
        String scope = QueryServiceHelper.queryOne("eb_bizruleset", "usescope", new QFilter("id", "=", 20002L).toArray())
                .getString("usescope");
        // This scope names only Metric and Product. Leaving out Entity, a dimension that has a
        // view, makes loading R2 throw.
        sql("update t_eb_bizruleset set fusescope = ? where fid = 20002",
                "[{\"dimensionNumber\":\"Metric\",\"memberList\":[{\"number\":\"Money\",\"range\":\"10\"}]},"
                        + "{\"dimensionNumber\":\"Product\",\"memberList\":[{\"number\":\"P02\",\"range\":\"10\"}]}]");
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> rule(20002L));
            // The message names the rule (R2) and the dimension left without members (Entity).
            assertEquals("R2:R2规则Entity维度适用范围未选择成员，请检查。!", e.getMessage());
        } finally {
            sql("update t_eb_bizruleset set fusescope = ? where fid = 20002", scope);
        }
    }

    @Test
    void R1_periodOffset() {
        // The seeded fperiodoffset, the value restored in the finally below, resolves to an offset
        // of -1 for key k1.
        RuleDto r4 = rule(20004L);
        assertEquals(Map.of("k1", -1), r4.getOffsetMap());
        RuleRightItemDto k1 = r4.getRuleRightItemDto().get(0);
        assertEquals(-1, k1.getPeriodOffset());
        // the period variable is left out of the right item's members
        assertEquals(Set.of("Account"), k1.getRefMemberMap().keySet());
        // an offset naming no period variable is skipped
        sql("update t_eb_bizruleset set fperiodoffset = '{\"k1\":99999}' where fid = 20004");
        try {
            RuleDto unknown = rule(20004L);
            assertEquals(Map.of(), unknown.getOffsetMap());
            assertNull(unknown.getRuleRightItemDto().get(0).getPeriodOffset());
        } finally {
            sql("update t_eb_bizruleset set fperiodoffset = '{\"k1\":20900}' where fid = 20004");
        }
    }

    @Test
    void R1_oldRulesUpgradedThroughDispatch() {
        // Loading R1 upgrades it: the view map holds the view id 310. ruleview keeps the view
        // number, usescope gains viewIdLong 310, and an update record keyed "oldrule_" plus MODEL
        // is written.
        RuleDto r1 = rule(20001L);
        assertEquals(Map.of("Entity", 310L), r1.getViewMap());
        assertEquals("{\"Entity\":\"V01\"}", QueryServiceHelper.queryOne("eb_bizruleset", "ruleview",
                new QFilter("id", "=", 20001L).toArray()).getString("ruleview"));
        assertTrue(QueryServiceHelper.queryOne("eb_bizruleset", "usescope", new QFilter("id", "=", 20001L).toArray())
                .getString("usescope").contains("\"viewIdLong\":310"));
        assertTrue(QueryServiceHelper.exists("eb_updaterecord", new QFilter("key", "=", "oldrule_" + MODEL).toArray()));
    }

    @Test
    void R2_ruleCache() {
        RuleCacheService service = RuleCacheService.getInstance();
        RuleCacheContext ctx = service.listRuleFromLocalCache(BIZ_MODEL);
        assertEquals(listRules().keySet(), byNumber(ctx.getRuleDtoList()).keySet());
        // While the version key stays the same, the cache hands back the same context instance.
        assertSame(ctx, service.listRuleFromLocalCache(BIZ_MODEL));
        // another node bumps the version: the next read reloads
        Cache.get().set(RuleCacheService.CACHE_RULE_GRAPHNODE_Version_KEY + BIZ_MODEL + "v3", "bumped");
        RuleCacheContext reloaded = service.listRuleFromLocalCache(BIZ_MODEL);
        assertNotSame(ctx, reloaded);
        assertEquals("bumped", reloaded.getVersionId());
        assertEquals(7, reloaded.getRuleDtoList().size());
        // clearCache drops the local context. The next read builds a new one with a fresh version,
        // not "bumped".
        service.clearCache(BIZ_MODEL);
        RuleCacheContext cleared = service.listRuleFromLocalCache(BIZ_MODEL);
        assertNotSame(reloaded, cleared);
        assertNotEquals("bumped", cleared.getVersionId());
        assertEquals(7, service.initCache(BIZ_MODEL).getRuleDtoList().size());
        // A business model id of 0 is treated as missing: initCache throws NullPointerException
        // with this message.
        assertEquals("getFromCache error.(bizModelId is null)", assertThrows(NullPointerException.class, () -> service.initCache(0L)).getMessage());
    }

    @Test
    void R2_virtualMemberEventAddsToCachedLeftMembers() throws InterruptedException {
        RuleCacheService service = RuleCacheService.getInstance();
        Map<String, String> virtual = new HashMap<>();
        virtual.put("P02", "P02_V");
        // The event is posted asynchronously for MODEL and maps Product member P02 to the virtual
        // member P02_V.
        EventBusUtil.asyncPost(new VirtualMemberAddEvent(MODEL, Map.of("Product", virtual)));
        Set<String> products = null;
        // The handler runs on another thread, so the test polls up to 100 times, 50 ms apart,
        // about 5 seconds. If P02_V never shows up, products holds the last read and the assertion
        // prints it.
        for (int i = 0; i < 100; i++) {
            products = byNumber(service.listRuleFromLocalCache(BIZ_MODEL).getRuleDtoList()).get("R1").getLeftMembers().get("Product");
            if (products.contains("P02_V")) {
                break;
            }
            Thread.sleep(50);
        }
        // Clearing before the assertion keeps the added virtual member out of later tests, even
        // when the check fails.
        service.clearCache(BIZ_MODEL);
        assertTrue(products.containsAll(LEAF_PRODUCTS) && products.contains("P02_V"), String.valueOf(products));
    }

    @Test
    void R2_ruleExecutionCache() {
        RuleExecutionCacheService service = RuleExecutionCacheService.getInstance();
        RuleExecutionCacheContext ctx = service.listRuleScopeFromLocalCache(BIZ_MODEL);
        // only R7 sets a non-aggregated metric from an aggregated one; its left members are widened
        // to all their descendants
        Map<String, Set<String>> r7 = Map.of("Account", Set.of("A03"), "Entity", Set.of("Entity", "E01", "E02", "None"),
                "Metric", Set.of("Price"), "Product", Set.of("P02"));
        // The execution map is keyed by rule id. Only R7 (34001) appears, and its Entity scope is
        // widened from the parent to Entity, E01, E02 and None.
        assertEquals(Map.of(34001L, r7), ctx.getRuleExecutionLeftMap());
        assertSame(ctx, service.listRuleScopeFromLocalCache(BIZ_MODEL));
        // The execution cache uses its own version key suffix (v1), separate from the rule cache's
        // v3.
        Cache.get().set(RuleExecutionCacheService.CACHE_RULE_GRAPHNODE_Version_KEY + BIZ_MODEL + "v1", "bumped");
        RuleExecutionCacheContext reloaded = service.listRuleScopeFromLocalCache(BIZ_MODEL);
        assertEquals("bumped", reloaded.getVersionId());
        assertEquals(Map.of(34001L, r7), reloaded.getRuleExecutionLeftMap());
        // clearing the rule cache clears the execution cache too
        RuleCacheService.getInstance().clearCache(BIZ_MODEL);
        RuleExecutionCacheContext cleared = service.listRuleScopeFromLocalCache(BIZ_MODEL);
        assertNotSame(reloaded, cleared);
        assertNotEquals("bumped", cleared.getVersionId());
        service.clearCache(BIZ_MODEL);
        assertEquals(Map.of(34001L, r7), service.initCache(BIZ_MODEL).getRuleExecutionLeftMap());
    }

    /**
     * Builds a member map covering ten dimensions, with one account and the given periods. The map
     * is mutable, so callers can overwrite entries. Set.of throws if the same period is passed
     * twice.
     */
    private static Map<String, Set<String>> scope(String account, String... periods) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        scope.put("Entity", Set.of("E01"));
        scope.put("Account", Set.of(account));
        scope.put("BudgetPeriod", Set.of(periods));
        scope.put("Version", Set.of("Budget"));
        scope.put("Currency", Set.of("CNY"));
        scope.put("Metric", Set.of("Money"));
        scope.put("AuditTrail", Set.of("EntityInput"));
        scope.put("ChangeType", Set.of("CurrentPeriod"));
        scope.put("DataType", Set.of("Budget"));
        scope.put("Product", Set.of("P011"));
        return scope;
    }

    private static List<String> ids(List<RuleNodeBo> nodes) {
        return nodes.stream().map(RuleNodeBo::getRuleId).collect(Collectors.toList());
    }

    @Test
    void R3_findExecuteRules() {
        Map<String, RuleDto> rules = listRules();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(MODEL);
        // Context for the trace: the member scope, every enabled rule, and R6 as the starting
        // rule.
        RuleTraceContext ctx = new RuleTraceContext(scope("ACC08", "FY2024.M02", "FY2024.M01"),
                List.copyOf(rules.values()), new RuleBo(rules.get("R6")), modelCache);
        // Fills the row list with one row per period of the scope.
        RuleTraceHelper.findExecuteRules(ctx);
        List<List<RuleNodeBo>> rows = ctx.getRowRuleList();
        // Node ids have the form ruleId_period. Rows come out M01 first even though the scope
        // lists M02 first, and each row holds R5 then R6.
        assertEquals(List.of("20005_FY2024.M01", "20006_FY2024.M01"), ids(rows.get(0)));
        assertEquals(List.of("20005_FY2024.M02", "20006_FY2024.M02"), ids(rows.get(1)));
        assertEquals(2, rows.size());
        // R5's request is cut to its own left account ACC07, the row's single period, and leaf
        // product P011.
        Map<String, Set<String>> r5Scope = rows.get(0).get(0).getCalcRequest().getMemberInfo();
        assertEquals(Set.of("ACC07"), r5Scope.get("Account"));
        assertEquals(Set.of("FY2024.M01"), r5Scope.get("BudgetPeriod"));
        assertEquals(Set.of("P011"), r5Scope.get("Product"));
        // one step up from R5 is R1; nothing is upstream of R1
        RuleNodeBo r5 = rows.get(0).get(0);
        RuleTraceContext fresh = new RuleTraceContext(scope("ACC07", "FY2024.M01"), List.copyOf(rules.values()), new RuleBo(rules.get("R5")), modelCache);
        // One step upstream of R5 is R1, for the same period M01.
        assertEquals(List.of("20001_FY2024.M01"), ids(RuleTraceHelper.findRightRules(fresh, r5)));
        RuleNodeBo r1 = new RuleNodeBo("20001_FY2024.M01", rules.get("R1"),
                new AlgoCalcRequest(MODEL, 500L, null, scope("ACC03", "FY2024.M01"), List.of(rules.get("R1"))));
        // No rule writes R1's right accounts, so R1 has nothing upstream.
        assertTrue(RuleTraceHelper.findRightRules(fresh, r1).isEmpty());
    }

    @Test
    void R3_findRightRulesShiftsThePeriodOffset() {
        // R4 reads the previous period; pointed at R1's account, it finds R1 one period earlier
        sql("update t_eb_bizrulesetacc set fdimenstionjsonfix = replace(fdimenstionjsonfix, 'ACC01', 'ACC03') where fid = 20132");
        RuleDto r4;
        try {
            r4 = rule(20004L);
        } finally {
            sql("update t_eb_bizrulesetacc set fdimenstionjsonfix = replace(fdimenstionjsonfix, 'ACC03', 'ACC01') where fid = 20132");
        }
        Map<String, RuleDto> rules = listRules();
        RuleTraceContext ctx = new RuleTraceContext(scope("ACC06", "FY2024.M01", "FY2024.M02"), List.copyOf(rules.values()),
                new RuleBo(r4), ModelCacheContext.getOrCreate(MODEL));
        RuleNodeBo node = new RuleNodeBo("20004_FY2024.M02", r4,
                new AlgoCalcRequest(MODEL, 500L, null, scope("ACC06", "FY2024.M02"), List.of(r4)));
        List<RuleNodeBo> right = RuleTraceHelper.findRightRules(ctx, node);
        // Offset -1 applied to M02 gives M01, so the upstream node is R1 at FY2024.M01.
        assertEquals(List.of("20001_FY2024.M01"), ids(right));
        assertEquals(Set.of("FY2024.M01"), right.get(0).getCalcRequest().getMemberInfo().get("BudgetPeriod"));
    }

    @Test
    void R4_checkRoutesRules() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(MODEL);
        Map<String, RuleDto> rules = listRules();
        Map<String, CheckResult> routes = new LinkedHashMap<>();
        // Routes each enabled rule to either the OLAP calculation or the engine.
        rules.forEach((number, rule) -> routes.put(number, CheckRuleSimpleUtils.check(modelCache, rule)));
        Map<String, CheckResult> expected = new LinkedHashMap<>();
        expected.put("R1", CheckResult.OlapCalc);
        expected.put("R2", CheckResult.AlgoCalc);
        expected.put("R3", CheckResult.AlgoCalc);
        expected.put("R4", CheckResult.OlapCalc);
        expected.put("R5", CheckResult.OlapCalc);
        expected.put("R6", CheckResult.OlapCalc);
        expected.put("R7", CheckResult.AlgoCalc);
        assertEquals(expected, routes);
    }

    /**
     * Uses dataset 500, which matches R1's getDataSetId, and passes null as the third argument.
     */
    private static AlgoCalcRequest request(Map<String, Set<String>> memberInfo, RuleDto... rules) {
        return new AlgoCalcRequest(MODEL, 500L, null, memberInfo, List.of(rules));
    }

    @Test
    void R5_ruleViewUpgradeAndRangeFilter() {
        OlapManager olap = OlapManager.getInstance();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(MODEL);
        RuleDto r1 = rule(20001L);
        // the main dimension (Account) has no view: the rules count as old, are upgraded and taken
        // again from the rule cache
        AlgoCalcRequest upgraded = request(scope("ACC03", "FY2024.M01"), r1);
        // Account, the main dimension, has no view, so the rules count as old. The request's rules
        // are replaced with the instances held in the rule cache.
        olap.checkRuleViewNeedUpgrade(upgraded);
        RuleDto cached = RuleCacheService.getInstance().listRuleFromLocalCache(BIZ_MODEL).getRuleDtoList().stream()
                .filter(r -> r.getId() == 20001L).findFirst().get();
        // Checks identity, not equality: the request now holds the very object from the rule
        // cache.
        assertSame(cached, upgraded.getRules().get(0));
        // the range is cut to the rule's left members on dimensions with views and the period
        Map<String, Set<String>> info = scope("ACC01", "FY2024.M01");
        info.put("Account", Set.of("ACC01", "ACC03"));
        info.put("Entity", Set.of("E01", "E02"));
        info.put("Product", Set.of("P01", "P011"));
        info.put("Version", Set.of("Budget", "Actual"));
        AlgoCalcRequest filtered = request(info, r1);
        // Returns true here because the range changed.
        assertTrue(olap.filterRulesRangeMember(filtered, modelCache));
        Map<String, Set<String>> result = filtered.getMemberInfo();
        assertEquals(Set.of("ACC03"), result.get("Account"));
        assertEquals(Set.of("E01"), result.get("Entity"));
        assertEquals(Set.of("P011"), result.get("Product"));
        assertEquals(Set.of("Budget", "Actual"), result.get("Version"));
        assertEquals(Set.of("FY2024.M01"), result.get("BudgetPeriod"));
        assertFalse(olap.haveFinanceFun(r1));
    }

    @Test
    void R5_rangeFilterKeepsDisjointAndUnchangedRanges() {
        OlapManager olap = OlapManager.getInstance();
        AlgoCalcRequest disjoint = request(scope("ACC01", "FY2024.M01"), rule(20001L));
        // ACC01 shares nothing with R1's left account ACC03. The method returns false and leaves
        // the member info as it was.
        assertFalse(olap.filterRulesRangeMember(disjoint, ModelCacheContext.getOrCreate(MODEL)));
        assertEquals(Set.of("ACC01"), disjoint.getMemberInfo().get("Account"));
        assertEquals(Set.of("P011"), disjoint.getMemberInfo().get("Product"));
    }

    @Test
    void R5_upgradeDropsRulesNotInTheCache() {
        // Disables R6 and clears the cache, so the next cached read is built without R6.
        sql("update t_eb_bizruleset set fstatus = false where fid = 20006");
        RuleCacheService.getInstance().clearCache(BIZ_MODEL);
        try {
            // Status null loads both the enabled R1 and the disabled R6 straight from the
            // database.
            List<RuleDto> both = RuleService.getInstance().listRule((Long) null, null, List.of(20001L, 20006L));
            assertEquals(2, both.size());
            AlgoCalcRequest request = request(scope("ACC08", "FY2024.M01"), both.toArray(new RuleDto[0]));
            OlapManager.getInstance().checkRuleViewNeedUpgrade(request);
            // The upgrade keeps only rules found in the cache, so R6 drops out and R1 remains.
            assertEquals(List.of("R1"), request.getRules().stream().map(RuleDto::getNumber).collect(Collectors.toList()));
        } finally {
            sql("update t_eb_bizruleset set fstatus = true where fid = 20006");
            // Clears the cache again so later reads rebuild it with R6 enabled.
            RuleCacheService.getInstance().clearCache(BIZ_MODEL);
        }
    }

    @Test
    void R5_haveFinanceFun() {
        // Inserts a RecognitionP function row for R1. rule() reads from the database, so the cache
        // does not need clearing.
        sql("insert into t_eb_rulefunctionsentity (fid, fruleid, ffunctionshowstr, ffunctionkey, ffunctioninfostr, ffunctiontype)"
                + " values (34101, 20001, 'RecognitionP()', 'f1', '{}', 'RecognitionP')");
        try {
            RuleDto r1 = rule(20001L);
            assertEquals("RecognitionP", r1.getFunctions().get(0).getFunctionName());
            assertTrue(OlapManager.getInstance().haveFinanceFun(r1));
            // a rule with a function goes to the engine
            assertEquals(CheckResult.AlgoCalc, CheckRuleSimpleUtils.check(ModelCacheContext.getOrCreate(MODEL), r1));
        } finally {
            sql("delete from t_eb_rulefunctionsentity where fid = 34101");
        }
    }
}
