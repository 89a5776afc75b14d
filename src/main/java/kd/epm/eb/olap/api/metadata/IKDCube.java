/*
 * A model-level cube that exposes the model id and that model's cache helper.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.base.IKDBaseObject;

/**
 * 体系（模型）级的多维数据
 */
public interface IKDCube extends IKDBaseObject {
    /**
     * The model id.
     */
    Long getId();

    IModelCacheHelper getModelCache();
}
