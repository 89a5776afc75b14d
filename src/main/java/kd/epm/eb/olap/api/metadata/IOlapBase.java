package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDBaseObject;

/**
 * OLAP 上下文
 */
public interface IOlapBase extends IKDBaseObject {
    /**
     * Index of the org (Entity) dimension in a cell's member numbers.
     */
    int getOrgDimIndex();
}
