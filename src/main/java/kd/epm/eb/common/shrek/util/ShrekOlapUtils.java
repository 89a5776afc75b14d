package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;

/**
 * Names on the cube server.
 */
public final class ShrekOlapUtils {

    private ShrekOlapUtils() {
    }

    /**
     * The sandbox of an analysis box, by its sequence within the dataset: "SANDBOX" + seq.
     */
    public static String getSandboxName(int seq) {
        return "SANDBOX" + seq;
    }

    /**
     * A dataset's cube: "CUBE" + dataset number + dataset id.
     */
    public static String getCubeNumber(Dataset dataset) {
        // Number and id are joined with no separator, e.g. number "DS01" and id 42 give
        // "CUBEDS0142".
        return "CUBE" + dataset.getNumber() + dataset.getId();
    }
}
