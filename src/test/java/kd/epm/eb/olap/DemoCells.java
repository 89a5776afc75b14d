package kd.epm.eb.olap;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Cells and scopes of the demo model's dataset DS01 (id 500), shared by the job tests. */
final class DemoCells {

    /**
     * The demo data has no state, so the class only holds static helpers.
     */
    private DemoCells() {
    }

    /**
     * One cell of the demo dataset, dimension to member in the dataset's order: account, period and product
     * vary, the other dimensions are fixed (Entity E01, Version Budget, Currency CNY, Metric Money,
     * AuditTrail EntityInput, ChangeType CurrentPeriod, DataType Budget). The map is mutable.
     */
    static Map<String, String> cell(String account, String period, String product) {
        // LinkedHashMap keeps insertion order, so the keys follow the dataset's dimension order.
        // Callers that pass keySet() on as the dimension list depend on this.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Entity", "E01");
        m.put("Account", account);
        m.put("BudgetPeriod", period);
        m.put("Version", "Budget");
        m.put("Currency", "CNY");
        m.put("Metric", "Money");
        m.put("AuditTrail", "EntityInput");
        m.put("ChangeType", "CurrentPeriod");
        m.put("DataType", "Budget");
        m.put("Product", product);
        return m;
    }

    /** A scope of the cell's member on each of its dimensions (the map and its sets are mutable). */
    static Map<String, Set<String>> scope(Map<String, String> cell) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        // Each dimension gets its own new set, so a caller can widen one dimension without
        // touching the others.
        cell.forEach((dimension, member) -> scope.put(dimension, new LinkedHashSet<>(Collections.singleton(member))));
        return scope;
    }

    /** The scope of {@link #cell} with the given accounts on Account (the map and its sets are mutable). */
    static Map<String, Set<String>> scope(String period, String product, String... accounts) {
        // Reads accounts[0], so at least one account is required; an empty call throws
        // ArrayIndexOutOfBoundsException. Repeated accounts collapse into one set entry.
        Map<String, Set<String>> scope = scope(cell(accounts[0], period, product));
        scope.put("Account", new LinkedHashSet<>(Arrays.asList(accounts)));
        return scope;
    }
}
