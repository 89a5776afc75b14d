/*
 * Stand-in for the MDX calculation engine (a whole engine, so a plain stand-in): a connection on
 * one cube. executeMdxQuery answers the query text the program writes
 * (AlgoCalcUtils.genMdxQuerySql):
 *   select {`S1` -> `m`,...} [* {...}] * {measures.va} on rows, {`S2` -> `m`,...} [* {...}] on columns
 *   from <cube> [where (`S` -> `m`,...)]
 * with one cell per tuple of the row axis x column axis (x the slicer members), valued from the
 * fact rows the connection was opened with: the sum of the measure column over the fact rows whose
 * dimension columns hold exactly the tuple's members, else over the rows below it that climb to
 * it through their leaf members, by the members' weights, a row counting only when no other row
 * stands between it and the tuple; null when none matches (a text value is taken from the first
 * matching row). It evaluates no scoped member expression, so no rule is calculated: a rule's left
 * cells come back empty.
 */
package kd.epm.eb.algo.olap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Input;
import kd.epm.eb.algo.olap.impl.TableData;

public class Connection {
    private static final Pattern QUERY = Pattern.compile(
            "^\\s*select\\s+(.+?)\\s+on\\s+rows\\s*,\\s*(.+?)\\s+on\\s+columns\\s+from\\s+(.+?)"
                    + "(?:\\s+where\\s+\\((.*)\\))?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern MEMBER = Pattern.compile("`([^`]*)`\\s*->\\s*`([^`]*)`");
    private static final Pattern MEASURE = Pattern.compile("\\[?measures]?\\.\\[?([^\\]\\s}]+)]?",
            Pattern.CASE_INSENSITIVE);

    private final String cubeName;
    private final Map<String, Dimension> dimensions;
    private final Map<String, String> usages;
    private final String measureName;
    private final String measureColumn;
    private final List<Input> factInputs;
    private final OlapConfig config;
    private final MetadataAPI metadataAPI = new MetadataAPI();
    private List<TableData> factTables;
    private String id;
    private long outTime;
    private boolean closed;

    Connection(String cubeName, Map<String, Dimension> dimensions, Map<String, String> usages,
            String measureName, String measureColumn, List<Input> factInputs, OlapConfig config) {
        this.cubeName = cubeName;
        this.dimensions = dimensions;
        this.usages = usages;
        this.measureName = measureName;
        this.measureColumn = measureColumn;
        this.factInputs = factInputs;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Time allowed for a query; recorded only (a stand-in query never runs long). */
    public void setOutTime(long outTime) {
        this.outTime = outTime;
    }

    public MetadataAPI getMetadataAPI() {
        return metadataAPI;
    }

    /** The dimension of that name (short number), or null. */
    public Dimension getDimension(String name) {
        return dimensions.get(name);
    }

    /**
     * Runs the query. dimMemberRelation (member relations the program may pass for virtual
     * members) is not used by the stand-in.
     */
    public MdxResult executeMdxQuery(String mdx, List<String[]>[] dimMemberRelation) {
        if (closed) {
            throw new OlapException("connection is closed");
        }
        Matcher matcher = QUERY.matcher(mdx);
        if (!matcher.matches()) {
            throw new OlapException("cannot parse the query: " + mdx);
        }
        String cube = matcher.group(3).trim().replaceAll("^[\\[`]|[\\]`]$", "");
        if (!cube.equals(cubeName)) {
            throw new OlapException("unknown cube " + cube + ", the connection holds " + cubeName);
        }
        List<AxisSet> rowSets = parseAxis(matcher.group(1));
        List<AxisSet> columnSets = parseAxis(matcher.group(2));
        List<AxisSet> axisSets = new ArrayList<>(rowSets);
        axisSets.addAll(columnSets);
        List<String> dimensionNames = new ArrayList<>();
        List<Set<String>> allowed = new ArrayList<>();
        for (AxisSet set : axisSets) {
            dimensionNames.add(set.dimension);
            allowed.add(new LinkedHashSet<>(set.members));
        }
        List<String> slicer = new ArrayList<>();
        if (matcher.group(4) != null) {
            Matcher member = MEMBER.matcher(matcher.group(4));
            while (member.find()) {
                dimensionNames.add(member.group(1));
                slicer.add(member.group(2));
                Set<String> one = new LinkedHashSet<>();
                one.add(member.group(2));
                allowed.add(one);
            }
        }
        Map<List<String>, Object> values = aggregate(dimensionNames, allowed);

        List<Object[]> rows = new ArrayList<>();
        for (List<String> rowTuple : crossJoin(rowSets)) {
            for (List<String> columnTuple : crossJoin(columnSets)) {
                List<String> key = new ArrayList<>(rowTuple);
                key.addAll(columnTuple);
                key.addAll(slicer);
                Object[] row = new Object[key.size() + 1];
                row[0] = values.get(key);
                for (int i = 0; i < key.size(); i++) {
                    row[i + 1] = key.get(i);
                }
                rows.add(row);
            }
        }
        return new MdxResult(dimensionNames, rows);
    }

    public void close() throws OlapException {
        closed = true;
    }

    /**
     * Sums the measure of the fact rows inside the allowed members, keyed by their members. A row
     * also counts for the allowed ancestors of its leaf members along the member tables, times the
     * weights of the members on the way up, unless another row stands between the two: one that
     * reaches that tuple too and whose member in each dimension is the row's or an ancestor of it.
     * A row stored on the exact tuple wins over that roll-up.
     */
    private Map<List<String>, Object> aggregate(List<String> dimensionNames, List<Set<String>> allowed) {
        List<String> columns = new ArrayList<>();
        for (String name : dimensionNames) {
            String column = usages.get(name);
            if (column == null) {
                throw new OlapException("dimension " + name + " is not used by cube " + cubeName);
            }
            columns.add(column);
        }
        Map<List<String>, Object> values = new HashMap<>();
        Map<List<String>, Object> rolledUp = new HashMap<>();
        List<Fact> facts = new ArrayList<>();
        for (TableData table : getFactTables()) {
            int valueIndex = table.indexOf(measureColumn);
            int[] indexes = new int[columns.size()];
            boolean complete = valueIndex >= 0;
            for (int i = 0; i < columns.size(); i++) {
                indexes[i] = table.indexOf(columns.get(i));
                complete &= indexes[i] >= 0;
            }
            // An input lacking one of the queried dimensions cannot place its rows in a cell.
            if (!complete) {
                continue;
            }
            for (Object[] row : table.getRows()) {
                if (row[valueIndex] == null) {
                    continue;
                }
                List<String> own = new ArrayList<>(indexes.length);
                Map<List<String>, BigDecimal> tuples = new HashMap<>();
                tuples.put(new ArrayList<>(), BigDecimal.ONE);
                for (int i = 0; i < indexes.length; i++) {
                    Object member = row[indexes[i]];
                    String number = member == null ? null : member.toString();
                    own.add(number);
                    Map<String, BigDecimal> up = rollUp(dimensionNames.get(i), number, allowed.get(i));
                    Map<List<String>, BigDecimal> next = new HashMap<>();
                    tuples.forEach((prefix, factor) -> up.forEach((target, weight) -> {
                        List<String> tuple = new ArrayList<>(prefix);
                        tuple.add(target);
                        next.put(tuple, factor.multiply(weight));
                    }));
                    tuples = next;
                }
                facts.add(new Fact(own, row[valueIndex], tuples));
            }
        }
        for (Fact fact : facts) {
            for (Map.Entry<List<String>, BigDecimal> tuple : fact.tuples.entrySet()) {
                if (tuple.getKey().equals(fact.own)) {
                    values.merge(fact.own, fact.value, Connection::sum);
                } else if (fact.value instanceof Number && facts.stream().noneMatch(other -> !other.own.equals(fact.own)
                        && other.tuples.containsKey(tuple.getKey()) && isAbove(dimensionNames, other.own, fact.own))) {
                    rolledUp.merge(tuple.getKey(), toBigDecimal(fact.value).multiply(tuple.getValue()), Connection::sum);
                }
            }
        }
        rolledUp.forEach(values::putIfAbsent);
        return values;
    }

    /**
     * The allowed ones of the member and, when it is a leaf, its ancestors, each with the product of
     * the weights of the members below it ("weight" property; 1 when absent).
     */
    private Map<String, BigDecimal> rollUp(String dimensionName, String number, Set<String> allowed) {
        Map<String, BigDecimal> up = new HashMap<>();
        if (allowed.contains(number)) {
            up.put(number, BigDecimal.ONE);
        }
        Member member = dimensions.get(dimensionName).getHierarchy().getMember(number);
        if (member == null || !member.getChildMembers().isEmpty()) {
            return up;
        }
        BigDecimal factor = BigDecimal.ONE;
        Set<String> seen = new HashSet<>();
        while (member != null && seen.add(member.getName())) {
            Object weight = member.getProperty("weight");
            factor = factor.multiply(weight instanceof Number
                    ? BigDecimal.valueOf(((Number) weight).intValue()) : BigDecimal.ONE);
            member = member.getParentMember();
            if (member != null && allowed.contains(member.getName())) {
                up.putIfAbsent(member.getName(), factor);
            }
        }
        return up;
    }

    /** Whether each member of the upper tuple is the lower tuple's member of that dimension or an ancestor of it. */
    private boolean isAbove(List<String> dimensionNames, List<String> upper, List<String> lower) {
        for (int i = 0; i < upper.size(); i++) {
            Member member = dimensions.get(dimensionNames.get(i)).getHierarchy().getMember(lower.get(i));
            Set<String> seen = new HashSet<>();
            while (member != null && seen.add(member.getName()) && !member.getName().equals(upper.get(i))) {
                member = member.getParentMember();
            }
            if (member == null ? !Objects.equals(upper.get(i), lower.get(i)) : !member.getName().equals(upper.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static Object sum(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).add(toBigDecimal(b));
        }
        return a;
    }

    private static BigDecimal toBigDecimal(Object number) {
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    private List<TableData> getFactTables() {
        if (factTables == null) {
            factTables = new ArrayList<>(factInputs.size());
            for (Input input : factInputs) {
                factTables.add(TableData.read(input));
            }
        }
        return factTables;
    }

    /** The sets of one axis, split at the top-level '*'; the measure set is checked and dropped. */
    private List<AxisSet> parseAxis(String axis) {
        List<AxisSet> sets = new ArrayList<>();
        for (String part : splitCrossJoin(axis)) {
            String text = part.trim();
            if (!text.startsWith("{") || !text.endsWith("}")) {
                throw new OlapException("not a set: " + text);
            }
            String body = text.substring(1, text.length() - 1).trim();
            Matcher measure = MEASURE.matcher(body);
            if (measure.matches()) {
                if (!measure.group(1).equalsIgnoreCase(measureName)) {
                    throw new OlapException("unknown measure " + measure.group(1));
                }
                continue;
            }
            Matcher member = MEMBER.matcher(body);
            AxisSet set = null;
            while (member.find()) {
                if (set == null) {
                    set = new AxisSet(member.group(1));
                } else if (!set.dimension.equals(member.group(1))) {
                    throw new OlapException("a set mixes dimensions " + set.dimension + " and " + member.group(1));
                }
                if (!set.members.contains(member.group(2))) {
                    set.members.add(member.group(2));
                }
            }
            if (set == null) {
                throw new OlapException("empty set on an axis: " + text);
            }
            sets.add(set);
        }
        return sets;
    }

    private static List<String> splitCrossJoin(String axis) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < axis.length(); i++) {
            char c = axis.charAt(i);
            if (c == '`') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            } else if (!quoted && depth == 0 && c == '*') {
                parts.add(axis.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(axis.substring(start));
        return parts;
    }

    /** Every tuple of the sets, the first set varying slowest; one empty tuple for no sets. */
    private static List<List<String>> crossJoin(List<AxisSet> sets) {
        List<List<String>> tuples = new ArrayList<>();
        tuples.add(new ArrayList<>());
        for (AxisSet set : sets) {
            List<List<String>> next = new ArrayList<>(tuples.size() * set.members.size());
            for (List<String> tuple : tuples) {
                for (String member : set.members) {
                    List<String> longer = new ArrayList<>(tuple);
                    longer.add(member);
                    next.add(longer);
                }
            }
            tuples = next;
        }
        return tuples;
    }

    private static final class Fact {
        private final List<String> own;
        private final Object value;
        private final Map<List<String>, BigDecimal> tuples;

        private Fact(List<String> own, Object value, Map<List<String>, BigDecimal> tuples) {
            this.own = own;
            this.value = value;
            this.tuples = tuples;
        }
    }

    private static final class AxisSet {
        private final String dimension;
        private final List<String> members = new ArrayList<>();

        private AxisSet(String dimension) {
            this.dimension = dimension;
        }
    }
}
