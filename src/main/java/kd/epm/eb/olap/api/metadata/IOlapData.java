package kd.epm.eb.olap.api.metadata;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 一次数据操作的上下文：数据集及其使用的维度
 */
public interface IOlapData extends IOlapBase {
    /**
     * The dataset whose dimensions getUseDimensions lists.
     */
    Long getDatasetId();

    /**
     * Dimensions of the dataset, in the order of a cell's member numbers.
     */
    List<Dimension> getUseDimensions();
}
