/*
 * Replaces the OLAP cube server the program keeps cube cells in. That server can't be had, so this
 * small in-memory server, one per JVM, does what the program asks of it: it holds cubes by name, each
 * with named sandboxes (a sandbox starts empty and its cells are not seen in the base cube); stores
 * leaf cells keyed by member numbers, one number per dimension; answers a member scope (dimension ->
 * member numbers) with the stored cells, a parent member's value rolled up from its leaf descendants
 * along the dimension trees it was sent, each by its weight (unless the read asks to exclude dynamic
 * results); drops
 * members and their cells; and evaluates rule strings ("dim@member" = right side over v('dim@m,..')
 * references) over each left cell of a calc scope, storing the results.
 */
package kd.epm.eb.cubeserver;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server: cubes by name. All methods are thread-safe; each cube guards its own state.
 */
public final class CubeServer {

    /** The name under which the base cube's cells are kept, next to the named sandboxes. */
    static final String BASE = "";

    private static final CubeServer INSTANCE = new CubeServer();

    private final Map<String, Cube> cubes = new ConcurrentHashMap<>(16);

    private CubeServer() {
    }

    public static CubeServer get() {
        return INSTANCE;
    }

    public boolean existCube(String cubeName) {
        return cubes.containsKey(cubeName);
    }

    /**
     * Creates the cube with its dimensions in cell-key order; an existing cube is kept as it is.
     */
    public void createCube(String cubeName, List<String> dimensions) {
        cubes.computeIfAbsent(cubeName, name -> new Cube(name, dimensions));
    }

    public List<String> getDimensions(String cubeName) {
        return cube(cubeName).getDimensions();
    }

    public void createSandbox(String cubeName, String sandbox) {
        cube(cubeName).createSandbox(checkSandbox(sandbox));
    }

    public void dropSandbox(String cubeName, String sandbox) {
        Cube cube = cubes.get(cubeName);
        if (cube != null) {
            cube.dropSandbox(checkSandbox(sandbox));
        }
    }

    public boolean existSandbox(String cubeName, String sandbox) {
        Cube cube = cubes.get(cubeName);
        return cube != null && cube.existSandbox(checkSandbox(sandbox));
    }

    /**
     * Replaces a dimension's tree: member number -> parent number (null or absent for a root), and
     * member number -> weight in its parent's sum (1 adds, -1 subtracts, 0 leaves out; absent is 1).
     */
    public void updateDimension(String cubeName, String dimension, Map<String, String> parentByMember,
            Map<String, Integer> weightByMember) {
        cube(cubeName).updateDimension(dimension, parentByMember, weightByMember);
    }

    /**
     * The members of a dimension the cube knows: those of its tree and those its cells use.
     */
    public Set<String> getMembers(String cubeName, String dimension) {
        return cube(cubeName).getMembers(dimension);
    }

    /**
     * Drops the members from the dimension's tree and removes every cell on them, in the base cube
     * and in every sandbox.
     */
    public void dropMembers(String cubeName, String dimension, Collection<String> members) {
        cube(cubeName).dropMembers(dimension, members);
    }

    /**
     * Stores one cell (member number per dimension); a null value removes the cell.
     *
     * @param sandbox null or empty for the base cube
     */
    public void write(String cubeName, String sandbox, Map<String, String> members, Object value) {
        cube(cubeName).write(store(sandbox), members, value);
    }

    /**
     * Answers a scope with rows {value, member of each select dimension...}. A dimension missing
     * from the scope is not restricted; a parent member's value is the sum of its leaf descendants'
     * cells unless excludeDynamic asks for the stored cells only.
     */
    public List<Object[]> read(String cubeName, String sandbox, Map<String, Set<String>> scope,
            List<String> selectDims, boolean excludeDynamic) {
        return cube(cubeName).read(store(sandbox), scope, selectDims, excludeDynamic);
    }

    /**
     * Trims a range to the members under which the base cube holds data; skipped dimensions are
     * neither used to trim nor trimmed. An empty map means no cell lies in the range.
     */
    public Map<String, Set<String>> analyzeRange(String cubeName, Set<String> skipDims,
            Map<String, Set<String>> range) {
        return cube(cubeName).analyzeRange(BASE, skipDims, range);
    }

    /**
     * Evaluates one rule over every left cell of the scope and stores the results.
     *
     * @param left  "dim@member", the member the results are written to
     * @param right the right side, e.g. "v('Account@A1') + 32"
     * @return the number of cells whose stored value changed
     */
    public int calc(String cubeName, String sandbox, Map<String, Set<String>> scope, String left, String right) {
        Cube cube = cube(cubeName);
        RuleExpression expression = RuleExpression.parse(right);
        return cube.calc(store(sandbox), scope, left, expression, this);
    }

    /**
     * Reads one cell of another cube (or of one of its sandboxes) for a cube('...') reference; a
     * dimension the members leave out is summed over.
     */
    Object pointRead(String cubeName, String sandbox, Map<String, String> members) {
        Cube cube = cubes.get(cubeName);
        // A cube nothing was written to yet, or a sandbox never made, holds no cells.
        if (cube == null || !BASE.equals(store(sandbox)) && !cube.existSandbox(sandbox)) {
            return null;
        }
        return cube.pointRead(store(sandbox), members);
    }

    private Cube cube(String cubeName) {
        Cube cube = cubes.get(cubeName);
        if (cube == null) {
            throw new IllegalStateException("cube does not exist: " + cubeName);
        }
        return cube;
    }

    private static String store(String sandbox) {
        return sandbox == null || sandbox.isEmpty() ? BASE : sandbox;
    }

    private static String checkSandbox(String sandbox) {
        if (sandbox == null || sandbox.isEmpty()) {
            throw new IllegalArgumentException("a sandbox needs a name");
        }
        return sandbox;
    }
}
