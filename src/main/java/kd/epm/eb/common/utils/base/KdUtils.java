package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;

/**
 * Model settings.
 */
public class KdUtils {

    /**
     * How the model combines several property values of one range condition (parameter
     * BG_CUSTOM_ATTRIBUTE_RELATION, OR when unset).
     */
    public static CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum(Long modelId) {
        // The parameter is read for each model, as text.
        String value = ParamQueryServiceHelper.getString(modelId, ParamEnum.BG_CUSTOM_ATTRIBUTE_RELATION);
        return CustomAttributeRelationTypeEnum.getByValue(value);
    }
}
