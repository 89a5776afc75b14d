package kd.epm.eb.common.olapdao;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.cubeserver.CubeServer;

/**
 * The program's access to cube cells on the cube server: sandboxes, reads, writes and rule
 * calculations. A cube is made on first use (ShrekOlapServiceHelper.ensureCube). While the thread has
 * an analysis context whose sandbox exists in the cube, reads, writes and calculations go to that
 * sandbox instead of the base cube.
 */
public final class BgmdShrekDao {

    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    /**
     * The one shared instance; the class keeps no per-caller state, so every caller uses it.
     */
    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    private BgmdShrekDao() {
    }

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /**
     * The sandbox is made inside the cube, so the cube is made first when it is new.
     */
    public void createSandbox(Model model, String cubeNumber, String sandboxName) {
        ShrekOlapServiceHelper.ensureCube(model, cubeNumber, null);
        CubeServer.get().createSandbox(cubeNumber, sandboxName);
    }

    public void dropSandbox(Model model, String cubeNumber, String sandboxName) {
        CubeServer.get().dropSandbox(cubeNumber, sandboxName);
    }

    public boolean existSandbox(Model model, String cubeNumber, String sandboxName) {
        return CubeServer.get().existSandbox(cubeNumber, sandboxName);
    }

    /**
     * Reads the cells of a scope (dimension -> member numbers; a parent member reads the sum of its
     * leaves unless the option excludes dynamic results). Rows are {value, member of each select
     * dimension}.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> memberInfo,
            List<String> selectDims, OlapReadOption readOption) {
        ShrekOlapServiceHelper.ensureCube(model, cubeNumber, null);
        // A null option counts as the default, so parent members still read the sum of their
        // leaves.
        boolean excludeDynamic = readOption != null && readOption.isExcludeDynamicCalcResult();
        // The sandbox is chosen per call from the thread's context. The scope is copied, so later
        // changes to the caller's map do not reach the read.
        List<Object[]> rows = CubeServer.get().read(cubeNumber, sandboxOf(cubeNumber), copy(memberInfo),
                selectDims, excludeDynamic);
        return new BgmdOlapReader(rows, selectDims);
    }

    /**
     * The engine's read: the dataset's cube (made from the dataset when new), the reader registered
     * in closeableList (when given) so the engine closes it with its connection. The virtual-member
     * map is set on the reader by the caller.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> memberInfo,
            List<String> dims, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap,
            List<Closeable> closeableList) {
        ShrekOlapServiceHelper.ensureCube(model, cubeNumber, dataset);
        // This read always includes dynamic results; it takes no read option.
        List<Object[]> rows = CubeServer.get().read(cubeNumber, sandboxOf(cubeNumber), copy(memberInfo), dims, false);
        BgmdOlapReader reader = new BgmdOlapReader(rows, dims);
        // Without a list, the caller owns the reader and must close it.
        if (closeableList != null) {
            closeableList.add(reader);
        }
        return reader;
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
            List<FixMember> fixMembers) {
        // Default options: no permission check, and a locked cell throws.
        return save(modelCache, cubeNumber, writeDims, fixMembers, new OlapWriteOption());
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
            List<FixMember> fixMembers, OlapWriteOption writeOption) {
        Model model = modelCache.getModelobj();
        ShrekOlapServiceHelper.ensureCube(model, cubeNumber, null);
        // The writer is given the id of the model's dataset that backs this cube.
        Long datasetId = ShrekOlapServiceHelper.findDataset(modelCache, cubeNumber).getId();
        // A null option falls back to the defaults.
        return new BgmdOlapWriter(modelCache, cubeNumber, sandboxOf(cubeNumber), datasetId, writeDims, fixMembers,
                writeOption == null ? new OlapWriteOption() : writeOption);
    }

    /**
     * Evaluates each rule (left "dim@member", right its rule string) over the left cells of the
     * scope and stores the results.
     */
    public void calcRule(Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcInfos,
            List<Pair<String, String>> rules, boolean addLog) {
        ShrekOlapServiceHelper.ensureCube(model, cubeNumber, null);
        // The sandbox is looked up once, so every rule of this call goes to the same target.
        String sandbox = sandboxOf(cubeNumber);
        // Rules run in list order; an empty list calculates nothing.
        for (Pair<String, String> rule : rules) {
            // Each rule gets its own copy of the scope.
            int changed = CubeServer.get().calc(cubeNumber, sandbox, copy(calcInfos), rule.getLeft(), rule.getRight());
            if (addLog) {
                log.info("calcRule cube:" + cubeNumber + (sandbox == null ? "" : " sandbox:" + sandbox)
                        + " main dimension:" + mainDimNumber + " rule:" + rule.getLeft() + " = " + rule.getRight()
                        + " changed cells:" + changed);
            }
        }
    }

    /**
     * Null means the base cube: no context, no sequence, or that sandbox does not exist in this
     * cube. Every call asks the cube server.
     */
    private static String sandboxOf(String cubeNumber) {
        AnalysisContext context = OlapContext.getAnalysisContext();
        if (context == null || context.getSeq() == null) {
            return null;
        }
        String sandbox = ShrekOlapUtils.getSandboxName(context.getSeq());
        return CubeServer.get().existSandbox(cubeNumber, sandbox) ? sandbox : null;
    }

    /**
     * The scope as it is now: callers may change their map after the call.
     */
    private static Map<String, Set<String>> copy(Map<String, Set<String>> scope) {
        // Twice the size keeps the map under the 0.75 load factor without rehashing.
        Map<String, Set<String>> copy = new HashMap<>(scope.size() * 2);
        scope.forEach((dim, members) -> {
            // A dimension mapped to null is left out of the copy; an empty set is kept.
            if (members != null) {
                copy.put(dim, new HashSet<>(members));
            }
        });
        return copy;
    }
}
