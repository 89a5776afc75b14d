/*
 * Contract for the per-dimension state that member validators and VO utilities read while a batch
 * of members is checked and saved. It covers the model and property caches, the dimension and
 * view, the dataset, the acting user, time and language. It also holds settings callers can
 * change: operation type, operation source and permission checking. MemberContext implements it,
 * and SaveMemberContext adds VO helper selection.
 */
package kd.epm.eb.olap.service.view.context;

import java.util.Date;
import java.util.List;

import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;

/**
 * @className: IMemberContext
 * @description: 成员的上下文信息
 */
public interface IMemberContext {

    IModelCacheHelper getModelCache();

    MemberPropCache getPropCache();

    boolean hasCustomProperty();

    List<CustomProperty> getProperties();

    Model getModel();

    String getDimNumber();

    Long getDimensionId();

    String getMemberModel();

    String getMemberTable();

    Dimension getDimension();

    Long getViewId();

    View getView();

    boolean hasView();

    /**
     * Starts unset; callers assign the target dataset before validators compare members against
     * it.
     */
    void setDatasetId(Long datasetId);

    Long getDatasetId();

    Long getUserId();

    Date getTime();

    Lang getLang();

    void setOperationType(MemberOperEnum operation);

    MemberOperEnum getOperationType();


    void setCheckPermission(boolean checkPermission);

    boolean isCheckPermission();

    void setPermissionUserId(Long userId);

    Long getPermissionUserId();

    MemberOperationSourceEnum getOperationSource();

    void setOperationSource(MemberOperationSourceEnum apiSource);

}
