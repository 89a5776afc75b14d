/*
 * Guards that subclasses call before doing work; each throws a KDBizException with a localized
 * message when its input is missing.
 */
package kd.epm.eb.olap.impl.utils.check;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.metadata.IKDCube;

/**
 * 检查的参数校验
 */
public abstract class AbstractCheck {

    protected void checkParam(IKDCube cube) {
        // A cube whose model cache is null counts as missing.
        if (cube == null || cube.getModelCache() == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在。", "AbstractCheck_0", "epm-eb-olap", new Object[0]));
        }
    }

    protected void checkParamByDimension(Long dimensionId) {
        // An id of 0 is rejected the same as null.
        if (dimensionId == null || dimensionId == 0L) {
            throw new KDBizException(ResManager.loadKDString("维度不能为空。", "AbstractCheck_1", "epm-eb-olap", new Object[0]));
        }
    }

    protected void checkParamByMember(Long[] memberIds) {
        if (memberIds == null || memberIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("维度成员不能为空。", "AbstractCheck_2", "epm-eb-olap", new Object[0]));
        }
    }
}
