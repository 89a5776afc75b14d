package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.cubeserver.CubeServer;
import kd.epm.eb.olap.impl.utils.OlapUtils;

/**
 * The program's side of the cube server's dimension and member calls. A dataset's cube is made on
 * first use with the dataset's dimensions, in dataset order, and the model's member tree of each.
 */
public final class ShrekOlapServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekOlapServiceHelper.class);

    private ShrekOlapServiceHelper() {
    }

    /**
     * Whether the model keeps data on the cube server, so member changes must reach it: every model
     * does here.
     */
    public static boolean needDMLOlap(DynamicObject model) {
        return model != null;
    }

    /**
     * Drops the members, and every cell on them, from the cubes of the datasets.
     */
    public static void dropCubeMembers(Model model, List<Dataset> datasets, String dimNumber, List<String> members) {
        CubeServer server = CubeServer.get();
        for (Dataset dataset : datasets) {
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // Datasets without a cube are skipped, since the server has nothing to drop for them.
            if (server.existCube(cubeNumber)) {
                log.info("dropCubeMembers cube:" + cubeNumber + " dimension:" + dimNumber + " members:" + members);
                server.dropMembers(cubeNumber, dimNumber, members);
            }
        }
    }

    /**
     * Updates the dimension version, so the model cache is read afresh, and sends the dimension's
     * current member tree to the cubes of the datasets.
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        CubeServer server = config.getServer();
        // The version is bumped first, before the cache is taken again below.
        CubeUtils.updateDimensionVersion(model.getId(),
                ModelCacheContext.getOrCreate(model.getId()).getDimension(dimNumber).getId());
        // Fetched again after the version change rather than reused, so the tree sent comes from
        // the cache as it now stands.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        for (Dataset dataset : datasets) {
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // A new cube gets every dimension's tree, so only existing cubes need this one sent.
            if (!server.existCube(cubeNumber)) {
                ensureCube(model, cubeNumber, dataset);
            } else if (server.getDimensions(cubeNumber).contains(dimNumber)) {
                sendTree(server, cubeNumber, modelCache, dimNumber);
            }
        }
    }

    /**
     * The members of the dimension the dataset's cube knows.
     */
    public static Set<String> getAllMembers(Model model, Dataset dataset, String dimNumber) {
        String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        // The cube is made first if missing, so a new cube answers with the members just sent.
        ensureCube(model, cubeNumber, dataset);
        return CubeServer.get().getMembers(cubeNumber, dimNumber);
    }

    /**
     * Reads the stored cells (no parent sums) that the command's filters select, every dimension of
     * the dataset as a column after the value.
     */
    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset dataset,
            SelectCommandInfo command, LogStats stats) {
        String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        ensureCube(model, cubeNumber, dataset);
        Map<String, Set<String>> scope = new HashMap<>(16);
        // Filters on the same dimension are merged into one set of allowed members.
        for (DimensionFilterItem item : command.getFilter()) {
            scope.computeIfAbsent(item.getName(), k -> new HashSet<>()).addAll(item.getValues());
        }
        CubeServer server = CubeServer.get();
        // Every cube dimension is a column, so each row holds one value plus one member per
        // dimension.
        List<Object[]> rows = server.read(cubeNumber, null, scope, server.getDimensions(cubeNumber), true);
        stats.addInfo("queryReaderByExcludeDynamicCalc cube:" + cubeNumber + " rows:" + rows.size());
        return new ShrekOlapReader(rows);
    }

    /**
     * Makes the cube of a dataset when the server has none yet. The dataset may be null: it is then
     * found among the model's datasets by the cube number ("CUBE" + number + id).
     */
    public static synchronized void ensureCube(Model model, String cubeNumber, Dataset dataset) {
        // The method is synchronized, so two callers in this JVM that both find no cube do not
        // both create it.
        CubeServer server = CubeServer.get();
        if (server.existCube(cubeNumber)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        if (dataset == null) {
            // Throws IllegalArgumentException when no dataset of the model matches.
            dataset = findDataset(modelCache, cubeNumber);
        }
        List<String> dimNumbers = new ArrayList<>(16);
        // Dataset order decides the cube's dimension order.
        for (Dimension dimension : modelCache.getDimensionList(dataset.getId())) {
            dimNumbers.add(dimension.getNumber());
        }
        log.info("create cube:" + cubeNumber + " dimensions:" + dimNumbers);
        // Created before any tree is sent, so sendTree always targets an existing cube.
        server.createCube(cubeNumber, dimNumbers);
        for (String dimNumber : dimNumbers) {
            sendTree(server, cubeNumber, modelCache, dimNumber);
        }
    }

    /**
     * The dataset whose cube this is, among the model's datasets: "CUBE" + number + id.
     */
    public static Dataset findDataset(IModelCacheHelper modelCache, String cubeNumber) {
        int start = cubeNumber.length();
        // Walks back over the trailing digits. A dataset number that ends in digits makes this run
        // longer than the id.
        while (start > 0 && Character.isDigit(cubeNumber.charAt(start - 1))) {
            start--;
        }
        // Longest suffix first. E.g. "CUBEB7" + 42 gives "CUBEB742": 742 is tried, then 42, then
        // 2. Each hit is checked by rebuilding its cube number, so a wrong split is rejected.
        for (int i = start; i < cubeNumber.length(); i++) {
            // More than 18 digits may not fit a long, so such suffixes are not parsed.
            if (cubeNumber.length() - i > 18) {
                continue;
            }
            Dataset dataset;
            try {
                dataset = modelCache.getDataSet(Long.parseLong(cubeNumber.substring(i)));
            } catch (RuntimeException notThisId) {
                continue;
            }
            if (dataset != null && cubeNumber.equals(ShrekOlapUtils.getCubeNumber(dataset))) {
                return dataset;
            }
        }
        throw new IllegalArgumentException("no dataset of the model has the cube " + cubeNumber);
    }

    /**
     * Sends the model's members of the dimension: member number -> parent number, and member
     * number -> weight from its aggregation operator, as the engine is handed it.
     */
    private static void sendTree(CubeServer server, String cubeNumber, IModelCacheHelper modelCache, String dimNumber) {
        Map<String, String> tree = new HashMap<>(64);
        Map<String, Integer> weights = new HashMap<>(64);
        // A dimension missing from the cache still sends an empty tree.
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension != null) {
            for (Member member : dimension.getAllMembers()) {
                // Root members carry whatever parent number the cache gives them.
                tree.put(member.getNumber(), member.getParentNumber());
                weights.put(member.getNumber(), OlapUtils.getWeight(member));
            }
        }
        server.updateDimension(cubeNumber, dimNumber, tree, weights);
    }
}
