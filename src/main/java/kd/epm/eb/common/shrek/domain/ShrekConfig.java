package kd.epm.eb.common.shrek.domain;

import kd.epm.eb.cubeserver.CubeServer;

/**
 * Which cube server a model's cubes live on.
 */
public class ShrekConfig {

    /**
     * Fixed at construction, so a config never switches to another server.
     */
    private final CubeServer server;

    public ShrekConfig(CubeServer server) {
        this.server = server;
    }

    public CubeServer getServer() {
        return server;
    }
}
