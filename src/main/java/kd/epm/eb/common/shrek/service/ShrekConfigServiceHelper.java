package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.cubeserver.CubeServer;

/**
 * Cube server settings of a model.
 */
public final class ShrekConfigServiceHelper {

    private ShrekConfigServiceHelper() {
    }

    /**
     * Every model keeps its cubes on the one in-process cube server.
     */
    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        // The model argument is not read, so every model gets the same server.
        return new ShrekConfig(CubeServer.get());
    }
}
