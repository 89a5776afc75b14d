/*
 * Tests the rule formula pipeline on the demo model prepared once by HostExample. Parse2RPN turns
 * text into an expression tree, and FormulaVisit prints it back. The same tree is rendered as MDX,
 * as a server string and as display panels from an Environment filled the way rule conversion
 * fills it. Trees are also checked against a CheckEnvironment, asked which periods need
 * calculating from stored cells, and asked whether their range must widen. A separate group
 * evaluates engine functions on a hand-built hierarchy, and the last two tests pin the parser's
 * error messages.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.CalcExp;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.Literal;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.func.func.AncestorExcludeNullFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenMemParFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenSetParFunDef;
import kd.epm.eb.olap.impl.func.func.FirstMemberSetParFunDef;
import kd.epm.eb.olap.impl.func.func.GetNameFunDef;
import kd.epm.eb.olap.impl.func.func.GetNumberFunDef;
import kd.epm.eb.olap.impl.func.func.IsAttributeFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberStrParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberValParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberPropertiesFilterFunDef;
import kd.epm.eb.olap.impl.func.func.ToNumberFunDef;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.apache.commons.beanutils.BeanUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FormulaJobsTest {

    /**
     * Model id whose cache every helper reads, and the model every save below writes to.
     */
    private static final long MODEL = 1L;
    /**
     * Dataset id of the demo cube: the Environment's biz model id, the save target and the source
     * of the dimension list.
     */
    private static final long DATASET = 500L;

    /**
     * Runs once before any test; the rule store, caches and cube read below rely on it.
     */
    @BeforeAll
    static void start() {
        HostExample.setup();
    }

    /**
     * getExpr is read only after parse has run, and parse is where a ParseException is thrown for
     * bad text, as the error tests expect.
     */
    private static IExpress parse(String text) {
        Parse2RPN parser = new Parse2RPN(text);
        parser.parse();
        return parser.getExpr();
    }

    /**
     * A fresh visit context on each call keeps one print from sharing state with the next.
     */
    private static String print(IExpress expr) {
        return new FormulaVisit().visit(expr, new FormulaVisitContext()).getFormulaStr();
    }

    /**
     * Model cache of MODEL from ModelCacheContext; env, checkEnv and the engine evaluator all read
     * it.
     */
    private static IModelCacheHelper cache() {
        return ModelCacheContext.getOrCreate(MODEL);
    }

    /**
     * Loads one rule by id and asserts that exactly one comes back, so a missing or duplicated
     * demo rule fails here instead of in a later cast or lookup.
     */
    private static RuleDto rule(long id) {
        List<RuleDto> rules = RuleService.getInstance().listRule(null, true, List.of(id));
        assertEquals(1, rules.size());
        return rules.get(0);
    }

    /**
     * The top node of a rule is a binary node with the target member on the left and the
     * calculation on the right; any other root fails with ClassCastException.
     */
    private static BinaryExpr parsed(RuleDto rule) {
        return (BinaryExpr) parse(rule.getFormulaString());
    }

    /** The Environment as OlapManager.convertRule fills it for one rule (nothing fixed, no link). */
    private static Environment env(RuleDto rule) {
        IModelCacheHelper cache = cache();
        Environment env = new Environment();
        env.setBizModelId(DATASET);
        // Calculated-dimension numbers are derived from this single rule only.
        env.setCalcDimNumber(AlgoCalcUtils.genCalcDimNumber(cache, List.of(rule)));
        env.setModelCache(cache);
        env.setFixDimension(new HashSet<>());
        env.setAnalyzeViewMap(rule.getViewMap());
        env.setOtherCubeFixDimension(new HashMap<>());
        env.setFillInDefaultMap(new HashMap<>());
        env.setNeedLink(false);
        env.setRuleDto(rule);
        // The main dimension number is looked up in the cache from the rule's main dimension id,
        // so an id missing from the cache fails here.
        env.setMainDimNumber(cache.getDimension(rule.getMainDimensionId()).getNumber());
        env.setLeftMembers(rule.getLeftMembers());
        // Right items keyed by member key; Collectors.toMap throws IllegalStateException if two
        // items share a key.
        env.setRuleRightItemDtoMap(rule.getRuleRightItemDto().stream()
                .collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v)));
        env.setFunctionMap(new HashMap<>());
        return env;
    }

    /**
     * Passes for RuntimeException or any subclass, then compares the whole message text exactly.
     */
    private static void assertRefused(String message, Executable call) {
        assertEquals(message, assertThrows(RuntimeException.class, call).getMessage());
    }

    @Test
    void F1_F8_demoRulesParseAndPrintBack() {
        // Rules 20001 to 20006 inclusive: each must parse to a binary node with a member on the
        // left, print back to its stored text, and print identically when the printed form is
        // parsed again.
        for (long id = 20001L; id <= 20006L; id++) {
            String text = rule(id).getFormulaString();
            IExpress expr = parse(text);
            assertInstanceOf(MdxMemberExpr.class, assertInstanceOf(BinaryExpr.class, expr).getLeft());
            String printed = print(expr);
            // Spaces are dropped on both sides because the printer may space tokens differently
            // from the stored text.
            assertEquals(text.replace(" ", ""), printed.replace(" ", ""), "rule " + id);
            // Parsing the printed form and printing it again must give the same string, so a
            // second round trip changes nothing.
            assertEquals(printed, print(parse(printed)), "rule " + id);
        }
    }

    @Test
    void F2_arithmeticRuleToMdx() {
        RuleDto r1 = rule(20001L);
        BinaryExpr expr = parsed(r1);
        Environment env = env(r1);
        // The left member renders as a backtick-quoted dimension and member path; each right item
        // is wrapped in Value().
        String left = ((MdxMemberExpr) expr.getLeft()).toLeftMdx(env);
        String right = expr.getRight().toMdx(env);
        assertEquals("`A`.`Account`.`ACC03`", left);
        assertEquals("Value(`A`.`Account`.`ACC01`)+Value(`A`.`Account`.`ACC02`)", right);
        // right items without a dataset id read the current cube: the account placeholder once
        r1.getRuleRightItemDto().forEach(item -> item.setDataSetId(null));
        assertEquals("Value(${account})+Value(${account})", expr.getRight().toMdx(env));
    }

    @Test
    void F3_arithmeticRuleToServerString() {
        RuleDto r1 = rule(20001L);
        BinaryExpr expr = parsed(r1);
        Environment env = env(r1);
        // Server-string form: the left side is Dimension@member, and each right item is read with
        // v('Dimension@member').
        assertEquals("Account@ACC03", ((MdxMemberExpr) expr.getLeft()).toLeftShrekString(env));
        assertEquals("v('Account@ACC01')+v('Account@ACC02')", expr.getRight().toShrekString(env));
    }

    @Test
    void F3_roundWithKeyToServerString() {
        RuleDto r1 = rule(20001L);
        // Members k0 to k2 resolve through rule 20001's right items in env(r1), so k1 and k2
        // become ACC01 and ACC02, and @Round with key r1 becomes ROUND(...,2).
        IExpress right = ((BinaryExpr) parse("MBR:[k0] = @Round[r1](MBR:[k1] + MBR:[k2], 2)")).getRight();
        assertEquals("ROUND(v('Account@ACC01')+v('Account@ACC02'),2)", right.toShrekString(env(r1)));
    }

    @Test
    void F4_panelsCarryMemberNames() {
        RuleDto r1 = rule(20001L);
        PanelEnvironment env = new PanelEnvironment();
        env.setModelCache(cache());
        env.setRuleDto(r1);
        env.setRuleKey(r1.getNumber());
        Map<String, ReportShowBizRuleMemberBo> members = new HashMap<>();
        for (String[] km : new String[][] {{"k1", "Account 1"}, {"k2", "Account 2"}}) {
            ReportShowBizRuleMemberBo bo = new ReportShowBizRuleMemberBo();
            bo.setMemberKey(km[0]);
            bo.setName(km[1]);
            members.put(km[0], bo);
        }
        // Panels take display names from this member map keyed by member key; k1 and k2 map to
        // Account 1 and Account 2.
        env.setRuleMemberMap(members);
        List<ExprPanel> panels = parsed(r1).getRight().toPanel(env);
        // The operator gets a panel of its own between the two member panels.
        assertEquals(List.of("Account 1", "+", "Account 2"),
                panels.stream().map(ExprPanel::getShowString).collect(Collectors.toList()));
        // Each member panel keeps the member key it was built from.
        assertEquals("k1", panels.get(0).getKey());
    }

    /**
     * Check environment with Account as main dimension and pojos mapping k1 to ACC01 and k2 to
     * ACC02; only the dataset id differs between calls.
     */
    private static CheckEnvironment checkEnv(long datasetId) {
        CheckEnvironment env = new CheckEnvironment();
        env.setModelCache(cache());
        env.setDataSetId(datasetId);
        env.setMainDimNumber("Account");
        // The current dimension set always comes from DATASET, even when datasetId is another
        // dataset, which is how the cross-dataset case is built.
        env.setCurrentDataSetDimSet(new HashSet<>(List.of(cache().getDimensionNums(DATASET))));
        env.setFunctionMap(new HashMap<>());
        Map<String, FormulaPojo> pojos = new HashMap<>();
        for (String[] km : new String[][] {{"k1", "ACC01"}, {"k2", "ACC02"}}) {
            FormulaPojo pojo = new FormulaPojo();
            pojo.setNumberString(km[1]);
            pojos.put(km[0], pojo);
        }
        env.setFormulaPojoMap(pojos);
        return env;
    }

    @Test
    void F5_checkRefusesCrossDatasetAndMisplacedRelation() {
        CheckEnvironment good = checkEnv(DATASET);
        parse(rule(20001L).getFormulaString()).doCheck(good);
        // A passing check records the right-hand member keys it met.
        assertEquals(Set.of("k1", "k2"), good.getRightMemberKeys());

        String sumRange = "MBR:[k0] = @SumRange[s1](MBR:[k1], @Children[c1](Entity, `Entity`))";
        CheckEnvironment inRange = checkEnv(DATASET);
        parse(sumRange).doCheck(inRange);
        // Inside a range function, the relation function's dimension is recorded under its
        // function key c1.
        assertEquals(Set.of("Entity"), inRange.getFunRefDimension().get("c1"));

        // The rule's dataset is another one than the dataset of account ACC01 inside the range function.
        assertRefused(ParseExceptionCatcher.loadNotDataSetString(), () -> parse(sumRange).doCheck(checkEnv(32001L)));
        // A relation function nested in a non-range function is refused when the check runs.
        assertRefused("关系函数必须嵌套在范围函数中使用。",
                () -> parse("MBR:[k0] = @Date[d1](@Children[c1](BudgetPeriod, `FY2024`))").doCheck(checkEnv(DATASET)));
        // A relation function nested on another dimension than its parent is refused; the message
        // names both dimensions.
        assertRefused("关系函数嵌套时，维度必须与父函数对应维度相同。当前函数维度“Product”,父函数维度“Entity”。",
                () -> parse("MBR:[k0] = @SumRange[s1](MBR:[k1], @Relative[r1](Entity, @Children[c2](Product, `P01`)))")
                        .doCheck(checkEnv(DATASET)));
    }

    private static Map<String, Set<String>> scope(String... periods) {
        // Starts from an ACC03 cell of the E02 variant and replaces BudgetPeriod with the given
        // periods; Set.of throws on a duplicate or null period.
        Map<String, Set<String>> scope = DemoCells.scope(cell("ACC03", "FY2024.M01"));
        scope.put("BudgetPeriod", new HashSet<>(Set.of(periods)));
        return scope;
    }

    /** A demo cell of entity E02 on the Actual version and data type, in USD, on product P02. */
    private static Map<String, String> cell(String account, String period) {
        // Overrides four fixed dimensions on the shared demo cell; replacing an existing key in a
        // LinkedHashMap keeps the dimension order.
        Map<String, String> m = DemoCells.cell(account, period, "P02");
        m.put("Entity", "E02");
        m.put("Version", "Actual");
        m.put("Currency", "USD");
        m.put("DataType", "Actual");
        return m;
    }

    @Test
    void F6_analyzeRangeKeepsPeriodsWithRightData() {
        // ACC01 is stored in M04 and ACC02 in M05 only, so M06 has no right-side data for rule
        // 20001.
        OlapManager.getInstance().saveList(new SaveRequest(MODEL, DATASET, new ArrayList<>(List.of(
                new BGCell(cell("ACC01", "FY2024.M04"), new BigDecimal(5)),
                new BGCell(cell("ACC02", "FY2024.M05"), new BigDecimal(6))))));
        RuleDto r1 = rule(20001L);
        // Engine evaluator over Entity for rule 20001 and the dataset's dimensions. Each later
        // analyzeRange call is preceded by clearCollect, so every call starts from an emptied
        // collection.
        kd.epm.eb.olap.impl.execute.impl.Evaluator evaluator = new kd.epm.eb.olap.impl.execute.impl.Evaluator(
                "Entity", r1, cache(), cache().getDimensionNums(DATASET), DatasetServiceHelper.getInstance().getDataSet(DATASET));
        // Of M04 to M06, only periods where a right member has data are kept: M04 (ACC01 = 5) and
        // M05 (ACC02 = 6). Account narrows to the left member ACC03.
        Map<String, Set<String>> range = parsed(r1).analyzeRange(scope("FY2024.M04", "FY2024.M05", "FY2024.M06"), evaluator);
        assertEquals(Set.of("FY2024.M04", "FY2024.M05"), range.get("BudgetPeriod"));
        assertEquals(Set.of("ACC03"), range.get("Account"));

        evaluator.clearCollect();
        // With only M06 there is no right data, and the result is an empty map rather than null.
        assertTrue(parsed(r1).analyzeRange(scope("FY2024.M06"), evaluator).isEmpty());
        // A number beside a member item without data: still nothing to calculate.
        evaluator.clearCollect();
        assertTrue(parse("MBR:[k0] = MBR:[k1]*2+1").analyzeRange(scope("FY2024.M06"), evaluator).isEmpty());
        evaluator.clearCollect();
        // k1 (ACC01) has data in M04, so M04 is kept even though the right side also holds
        // literals.
        assertEquals(Set.of("FY2024.M04"),
                parse("MBR:[k0] = MBR:[k1]*2+1").analyzeRange(scope("FY2024.M04", "FY2024.M06"), evaluator).get("BudgetPeriod"));
        evaluator.clearCollect();
        // A right side of only a literal gives null, not an empty map, so callers must handle both
        // cases.
        assertNull(parse("MBR:[k0] = 5").analyzeRange(scope("FY2024.M06"), evaluator));
        // A date in the old literal form is a literal too.
        evaluator.clearCollect();
        assertEquals(Set.of("FY2024.M04"), parse("MBR:[k0] = MBR:[k1]+@Date(2016-10-20)")
                .analyzeRange(scope("FY2024.M04", "FY2024.M06"), evaluator).get("BudgetPeriod"));
    }

    @Test
    void F7_ruleEnlargeWhereLeftHasSeveralMembers() throws Exception {
        RuleDto r1 = rule(20001L);
        // Dimension numbers of the demo dataset, given to each RuleEnlargeEvaluator.
        Set<String> dims = new HashSet<>(List.of(cache().getDimensionNums(DATASET)));
        // One left account: the right accounts need no wider range.
        assertEquals(Set.of(), parsed(r1).checkRuleEnlarge(new RuleEnlargeEvaluator(r1, dims)));
        // The same rule over two left accounts: the range widens on Account.
        RuleDto wide = new RuleDto();
        // BeanUtils.copyProperties takes the destination first; the left map is copied before it
        // is edited, so r1's own map stays as loaded.
        BeanUtils.copyProperties(wide, r1);
        Map<String, Set<String>> left = new HashMap<>(r1.getLeftMembers());
        left.put("Account", Set.of("ACC03", "ACC04"));
        wide.setLeftMembers(left);
        // Two left accounts, ACC03 and ACC04, make Account the dimension to widen.
        assertEquals(Set.of("Account"), parsed(wide).checkRuleEnlarge(new RuleEnlargeEvaluator(wide, dims)));
    }

    // ---------------------------------------------------------------- F9: engine functions

    private static Object eval(FunDefBase fun, Evaluator evaluator, Object... args) {
        // Members, lists, strings and ints are wrapped as Literal, so the compiler sees one Exp
        // per argument.
        Exp[] exps = new Exp[args.length];
        for (int i = 0; i < args.length; i++) {
            exps[i] = args[i] instanceof Exp ? (Exp) args[i] : new Literal(args[i]);
        }
        try {
            // Compiles and evaluates at once; any failure is rethrown as IllegalStateException, so
            // callers need no throws clause.
            return new ExpCompiler().compile(new FunCall(fun, exps)).evaluate(evaluator);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Member properties for the test hierarchy: name under memname, show number under shownumber,
     * and Color only when one is given.
     */
    private static Map<String, Object> props(String name, String showNumber, String color) {
        Map<String, Object> p = new HashMap<>();
        p.put("memname", name);
        p.put("shownumber", showNumber);
        if (color != null) {
            p.put("Color", color);
        }
        return p;
    }

    /**
     * Every element of the engine list must be a Member, or the cast fails.
     */
    private static List<String> names(Object list) {
        List<String> names = new ArrayList<>();
        for (Object m : ((IList) list)) {
            names.add(((Member) m).getName());
        }
        return names;
    }

    @Test
    void F9_engineUserFunctions() {
        // Hierarchy Product with children P01 and P02, and P01 with children P011 and P012, each
        // added by parent number. P011's show number is 1, and only P011 and P012 have a Color.
        Hierarchy pd = new Hierarchy(new Dimension("PD", "Product"));
        Member root = pd.addMember("Product", null, props("Product", "Product", null));
        Member p01 = pd.addMember("P01", "Product", props("Product 1", "P01", null));
        Member p011 = pd.addMember("P011", "P01", props("Product 11", "1", "Red"));
        Member p012 = pd.addMember("P012", "P01", props("Product 12", "P012", "Blue"));
        Member p02 = pd.addMember("P02", "Product", props("Product 2", "P02", null));
        Evaluator ev = new Evaluator();

        assertEquals("Product 11", eval(GetNameFunDef.instance, ev, p011));
        assertEquals("P012", eval(GetNumberFunDef.instance, ev, p012));
        List<Member> set = List.of(p01, p011, p012, p02);
        // Lookup by show-number string: P02 is found, while an unknown X gives the hierarchy's
        // not-calc null member instead of null.
        assertSame(p02, eval(MemberOfShowNumberStrParFunDef.instance, ev, "P02", set, root));
        assertSame(pd.getNotCalcNullMember(), eval(MemberOfShowNumberStrParFunDef.instance, ev, "X", set, root));
        // Numeric lookup: 1 matches P011, whose show number is the string 1.
        assertSame(p011, eval(MemberOfShowNumberValParFunDef.instance, ev, 1, set, root));
        // ToNumber accepts a leading space, and a non-number gives null instead of an error.
        assertEquals(new BigDecimal("12.5"), eval(ToNumberFunDef.instance, ev, " 12.5"));
        assertNull(eval(ToNumberFunDef.instance, ev, "abc"));
        assertEquals(List.of("P011", "P012"), names(eval(ChildrenMemParFunDef.instance, ev, p01)));
        // ChildrenSet joins the children of each set member in set order: the root's P01 and P02,
        // then P01's P011 and P012.
        assertEquals(List.of("P01", "P02", "P011", "P012"),
                names(eval(ChildrenSetParFunDef.instance, ev, List.of(root, p01))));
        // FirstMember returns the first element as given, not by hierarchy order, and an empty set
        // gives null.
        assertSame(p012, eval(FirstMemberSetParFunDef.instance, ev, List.of(p012, p011)));
        assertNull(eval(FirstMemberSetParFunDef.instance, ev, List.of()));
        // Two levels up from P011 is the root; three levels go past the root and give the not-calc
        // null member.
        assertSame(root, eval(AncestorExcludeNullFunDef.instance, ev, p011, 2));
        assertSame(pd.getNotCalcNullMember(), eval(AncestorExcludeNullFunDef.instance, ev, p011, 3));

        // `PD`.CurrentMember.Properties('Color') = 'Red'
        CalcExp isRed = new CalcExp(new AbstractCalc(null, new kd.epm.eb.algo.olap.mdx.calc.Calc[0]) {
            @Override
            public Object evaluate(Evaluator evaluator) {
                // No current PD member, or no Color on it, yields null; otherwise the result is
                // whether Color is Red.
                Member current = evaluator.getContext("PD");
                return current == null || current.getProperty("Color") == null ? null : "Red".equals(current.getProperty("Color"));
            }
        });
        // The filter keeps set members whose condition is true: P011 is Red, P012 is Blue, and P01
        // and P02 have no Color.
        assertEquals(List.of("P011"), names(eval(MemberPropertiesFilterFunDef.instance, ev, set, isRed)));
        // No PD context is left on the evaluator after the filter has run.
        assertNull(ev.getContext("PD"));
        ev.setContext(p011);
        // IsAttribute evaluates the condition at the context member: P011 gives true, and P02,
        // which has no Color, gives false rather than null.
        assertEquals(Boolean.TRUE, eval(IsAttributeFunDef.instance, ev, isRed));
        ev.setContext(p02);
        assertEquals(Boolean.FALSE, eval(IsAttributeFunDef.instance, ev, isRed));
    }

    // ---------------------------------------------------------------- parser error paths

    private static void assertParseRefused(String message, String formula) {
        // The ParseException must come from parse itself; its full message is compared, with the
        // formula as the failure text.
        ParseException e = assertThrows(ParseException.class, () -> parse(formula));
        assertEquals(message, e.getMessage(), formula);
    }

    @Test
    void parserRefusesBadArguments() {
        // Each case breaks one argument rule. Most expected messages come from
        // ParseExceptionCatcher loaders, so the test follows their text.
        assertParseRefused("关系函数必须嵌套在SumRange函数中使用。", "MBR:[k0] = @Children[c](Entity, `E01`)");
        assertParseRefused(ParseExceptionCatcher.loadSumParam1Error(), "MBR:[k0] = @SumRange[s](1, @Children[c](Entity, `Entity`))");
        assertParseRefused(ParseExceptionCatcher.loadSumParam2Error(), "MBR:[k0] = @SumRange[s](MBR:[k1], MBR:[k2])");
        assertParseRefused(ParseExceptionCatcher.loadMaxParam2Error(), "MBR:[k0] = @Max(MBR:[k1])");
        assertParseRefused(ParseExceptionCatcher.loadMinParam2Error(), "MBR:[k0] = @Min(MBR:[k1], 'a')");
        assertParseRefused(ParseExceptionCatcher.loadMaxRangeParam2Error(), "MBR:[k0] = @MaxRange[m](MBR:[k1], 2)");
        assertParseRefused(ParseExceptionCatcher.loadAVGRange1Error(), "MBR:[k0] = @AVGRange[a](2, @Children[c](Entity, `Entity`))");
        assertParseRefused(ParseExceptionCatcher.loadAbsError(), "MBR:[k0] = @ABS(MBR:[k1], MBR:[k2])");
        assertParseRefused(ParseExceptionCatcher.loadMonthError(), "MBR:[k0] = @Month()");
        assertParseRefused(ParseExceptionCatcher.loadNPV3Error(), "MBR:[k0] = @NPV[n](MBR:[k1], @Children[c](BudgetPeriod, `FY2024`))");
        assertParseRefused(ParseExceptionCatcher.loadIRR1Error(), "MBR:[k0] = @IRR[i](1, 2)");
        assertParseRefused(ParseExceptionCatcher.loadPeriodShift2Error(), "MBR:[k0] = @PeriodShift[p](MBR:[k1], 'x')");
        assertParseRefused(ParseExceptionCatcher.loadAncestorParam3Error(), "MBR:[k0] = @GetName[g](Entity, @Ancestor[a](Entity, `E01`, 31))");
        assertParseRefused(ParseExceptionCatcher.loadChildrenParam2Error(), "MBR:[k0] = @SumRange[s](MBR:[k1], @Children[c](Entity, 3))");
        assertParseRefused(ParseExceptionCatcher.loadAttributeParamSizeError(), "MBR:[k0] = @SumRange[s](MBR:[k1], @Attribute[a](Product, `P01`, `Color`))");
        assertParseRefused(ParseExceptionCatcher.loadDateParamError(), "MBR:[k0] = @Date[d]()");
        assertParseRefused(ParseExceptionCatcher.loadParam2MemberError("GetName"), "MBR:[k0] = @GetName[g](Entity, 3)");
    }

    @Test
    void parserRefusesBadSyntax() {
        // Syntax errors carry a fixed prefix followed by the specific reason.
        assertParseRefused(" cannot Parse, sorry : brackets do not match in MBR:[k0] = (MBR:[k1]", "MBR:[k0] = (MBR:[k1]");
        assertParseRefused(" cannot Parse, sorry : a rule starts with its member MBR:[key]", "1 = MBR:[k1]");
        assertParseRefused(" cannot Parse, sorry : the formula is empty", " ");
        // The index 11 is where @Foo starts in the formula text.
        assertParseRefused(" cannot Parse, sorry : a known function at 11, found @Foo", "MBR:[k0] = @Foo(1)");
        // A dangling operator must fail too; only a non-empty message is required.
        ParseException e = assertThrows(ParseException.class, () -> parse("MBR:[k0] = MBR:[k1] +"));
        assertFalse(e.getMessage().isEmpty());
    }
}
