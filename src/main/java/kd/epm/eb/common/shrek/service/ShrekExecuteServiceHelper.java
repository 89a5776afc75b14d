package kd.epm.eb.common.shrek.service;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.cubeserver.CubeServer;

/**
 * Rule execution questions put to the cube server.
 */
public final class ShrekExecuteServiceHelper {

    private ShrekExecuteServiceHelper() {
    }

    /**
     * Trims a range to the members under which the dataset's cube holds data. Dimensions in skipDim
     * (may be null) are kept as given and do not trim the others; an empty map means the range
     * holds no data.
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataset, Set<String> skipDim,
            Map<String, Set<String>> range) {
        // The cube is addressed only by this name, so it must match the name ensureCube is given.
        String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        // Runs before the query so that the cube named here is set up for this dataset.
        ShrekOlapServiceHelper.ensureCube(model, cubeNumber, dataset);
        return CubeServer.get().analyzeRange(cubeNumber, skipDim, range);
    }
}
