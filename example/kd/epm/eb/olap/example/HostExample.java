package kd.epm.eb.olap.example;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * The host of this module: does the platform's part. {@link #setup()} starts the platform stand-in on its
 * database (the schema is created at first use) and loads the demo model from example/demo-model.sql;
 * {@link #main(String[])} then reads what was loaded back through the platform's query service.
 */
public class HostExample {

    public static final long DEMO_MODEL_ID = 1L;

    private static final String DEMO_DATA = "example/demo-model.sql";
    private static final DBRoute ROUTE = DBRoute.of("epm");

    /**
     * Guarded by the synchronized setup(). It is set only after the script has run, so a failing
     * script leaves it false and the next call tries again.
     */
    private static boolean loaded;

    /**
     * Starts the platform stand-in and loads the demo model, once per JVM; returns the demo model id.
     */
    public static synchronized long setup() {
        if (!loaded) {
            Path file = demoData();
            // The path sits inside an SQL string literal, so each single quote is doubled; a
            // folder named it's becomes it''s.
            DB.execute(ROUTE, "RUNSCRIPT FROM '" + file.toAbsolutePath().toString().replace("'", "''") + "' CHARSET 'UTF-8'");
            // Set only after execute returns, so a failed run is not recorded as loaded.
            loaded = true;
        }
        return DEMO_MODEL_ID;
    }

    public static void main(String[] args) {
        long modelId = setup();
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, number, name",
                new QFilter("id", "=", modelId).toArray());
        System.out.println("model: " + model.getLong("id") + " " + model.getString("number") + " " + model.getString("name"));
        // Users are listed ordered by number.
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id, number, name", null, "number")) {
            System.out.println("user: " + user.getLong("id") + " " + user.getString("number") + " " + user.getString("name"));
        }
        // The members of the demo Entity dimension, each with its parent's number.
        for (DynamicObject member : QueryServiceHelper.query("epm_entitymembertree", "id, number, name, parent.number",
                new QFilter("model", "=", modelId).toArray(), "longnumber")) {
            System.out.println("Entity member: " + member.getString("number") + " " + member.getString("name")
                    + ", parent " + member.getString("parent.number"));
        }
        // Each step writes under its own Product member (P011, P012), so the cells saved by one
        // step do not show up in another step's query.
        addMemberAndPrintTrees(modelId);
        saveAndQueryCells(modelId);
        runArithmeticRule(modelId);
        // the rule caches' cleanup schedulers (RuleCacheService, RuleExecutionCacheService) keep non-daemon threads
        System.exit(0);
    }

    /**
     * Saves cells of dataset DS01 (id 500) for the leaf accounts A011 and A012, then queries them with
     * their parent A01, whose value the cube sums from the leaves, and prints the values.
     */
    static void saveAndQueryCells(long modelId) {
        // Dataset DS01.
        long datasetId = 500L;
        java.util.Map<String, java.util.Set<String>> scope = new java.util.HashMap<>();
        java.util.List<BGCell> cells = new java.util.ArrayList<>();
        // Pairs of dimension number and member number: an even index is a dimension and the next
        // index is its member, so the length must stay even.
        String[] fixed = {"Entity", "E01", "BudgetPeriod", "FY2024.M01", "Version", "Budget", "Currency", "CNY",
                "Metric", "Money", "AuditTrail", "EntityInput", "ChangeType", "CurrentPeriod", "DataType", "Budget",
                "Product", "P011"};
        for (String[] account : new String[][]{{"A011", "100"}, {"A012", "50"}}) {
            java.util.Map<String, String> members = new java.util.HashMap<>();
            // The scope gets the same single member per fixed dimension on every pass, so running
            // this for both accounts changes nothing.
            for (int i = 0; i < fixed.length; i += 2) {
                members.put(fixed[i], fixed[i + 1]);
                scope.put(fixed[i], new java.util.HashSet<>(java.util.Collections.singleton(fixed[i + 1])));
            }
            members.put("Account", account[0]);
            cells.add(new BGCell(members, new java.math.BigDecimal(account[1])));
        }
        // The save must come before the query below, or the leaves read back empty.
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, cells));
        // The parent A01 is added so the query also returns the summed value; with 100 and 50
        // saved it reads 150.
        scope.put("Account", new java.util.HashSet<>(java.util.Arrays.asList("A01", "A011", "A012")));
        for (BGCell cell : OlapManager.getInstance().queryList(new QueryRequest(modelId, datasetId, scope))) {
            System.out.println("cell: Account " + cell.getMemberMap().get("Account") + " = " + cell.getValue());
        }
    }

    /**
     * Saves ACC01 = 10 and ACC02 = 32 (product P012), runs the demo rule R1 (ACC03 = ACC01 + ACC02, the cube
     * server's path) through CalcBizTemplate and prints the computed cell ACC03 that the rule saved.
     */
    static void runArithmeticRule(long modelId) {
        long datasetId = 500L;
        java.util.Map<String, java.util.Set<String>> scope = new java.util.HashMap<>();
        String[] fixed = {"Entity", "E01", "BudgetPeriod", "FY2024.M01", "Version", "Budget", "Currency", "CNY",
                "Metric", "Money", "AuditTrail", "EntityInput", "ChangeType", "CurrentPeriod", "DataType", "Budget",
                "Product", "P012"};
        java.util.List<BGCell> cells = new java.util.ArrayList<>();
        for (String[] account : new String[][]{{"ACC01", "10"}, {"ACC02", "32"}}) {
            java.util.Map<String, String> members = new java.util.HashMap<>();
            for (int i = 0; i < fixed.length; i += 2) {
                members.put(fixed[i], fixed[i + 1]);
                scope.put(fixed[i], new java.util.HashSet<>(java.util.Collections.singleton(fixed[i + 1])));
            }
            members.put("Account", account[0]);
            cells.add(new BGCell(members, new java.math.BigDecimal(account[1])));
        }
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, cells));
        // The scope covers the target ACC03 as well as its sources, so the calculation's range
        // includes the cell it writes.
        scope.put("Account", new java.util.HashSet<>(java.util.Arrays.asList("ACC01", "ACC02", "ACC03")));
        java.util.List<kd.epm.eb.olap.impl.bizrule.entity.RuleDto> rules = kd.epm.eb.olap.impl.bizrule.RuleService
                .getInstance().listRule(null, true, java.util.Collections.singletonList(20001L));
        kd.epm.eb.olap.service.biztemplate.CalcBizTemplate.newInstance().doService(
                new kd.epm.eb.olap.service.request.AlgoCalcRequest(modelId, datasetId, scope, rules));
        // Narrowed to ACC03 so only the computed cell prints; with 10 and 32 saved it reads 42.
        scope.put("Account", new java.util.HashSet<>(java.util.Collections.singleton("ACC03")));
        for (BGCell cell : OlapManager.getInstance().queryList(new QueryRequest(modelId, datasetId, scope))) {
            System.out.println("rule R1: ACC03 = ACC01 + ACC02 = " + cell.getValue());
        }
    }

    /**
     * Adds member E03 under the root of the demo Entity view (id 310, root view member 320), then prints,
     * through the model cache, that view's tree, the Account dimension's tree and the dimensions of dataset DS01.
     */
    static void addMemberAndPrintTrees(long modelId) {
        DimensionViewMember member = new DimensionViewMember();
        member.setNumber("E03");
        member.setShowNumber("E03");
        member.setName("New branch");
        member.setParentId(320L);
        member.setParentMemberId(1000L);
        // The long number is the dimension number, then "!", then the member number, one step
        // below the root.
        member.setLongNumber("Entity!E03");
        // Level 2 puts E03 right under the root, which is at level 1.
        member.setLevel(2);
        member.setIsLeaf(true);
        member.setViewMembersource("1");
        ViewMemberManager.getInstance().insertViewAndDimMember(modelId, "Entity", 310L, java.util.List.of(member));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        printTree("view V01", cache.getAllChildrenSort(cache.getRootMember("Entity", 310L), true));
        printTree("dimension Account", cache.getAllChildrenSort(cache.getRootMember("Account", 0L), true));
        for (Dimension dimension : cache.getDimensionList(500L)) {
            System.out.println("dataset DS01 dimension: " + dimension.getNumber());
        }
    }

    private static void printTree(String title, java.util.List<Member> members) {
        for (Member m : members) {
            // Two spaces per level below 1. A level-1 member prints flush, and a level below 1
            // makes repeat throw IllegalArgumentException.
            System.out.println(title + ": " + "  ".repeat(m.getLevel() - 1) + m.getNumber() + ", parent "
                    + m.getParentNumber() + (m.isLeaf() ? ", leaf" : ""));
        }
    }

    /**
     * The demo data file, relative to the working directory or a directory above it, else to the
     * project root above this class's compiled location.
     */
    private static Path demoData() {
        // Paths.get("") resolves to the working directory.
        Path found = findUp(Paths.get("").toAbsolutePath());
        if (found == null) {
            try {
                // The code source is a class folder or a jar. A missing code source throws
                // NullPointerException, which the RuntimeException catch turns into "not found".
                found = findUp(Paths.get(HostExample.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (URISyntaxException | RuntimeException e) {
                found = null;
            }
        }
        if (found == null) {
            throw new IllegalStateException("demo data not found: " + DEMO_DATA);
        }
        return found;
    }

    private static Path findUp(Path dir) {
        // The loop climbs to the filesystem root, whose getParent() is null.
        while (dir != null) {
            Path file = dir.resolve(DEMO_DATA);
            if (Files.isRegularFile(file)) {
                return file;
            }
            dir = dir.getParent();
        }
        return null;
    }
}
