/*
 * Holds the state for one dimension's member operation. Identifiers (dimension number and id,
 * member entity and table, view, acting user, language, creation time) are fixed at construction.
 * Lookups (property cache, custom property flag, dimension properties, dimension object, view,
 * view support) are computed on first call and reused afterward. Getters chain one another, so
 * getView goes through getDimension, which uses the dimension id resolved in the constructor.
 * Dataset, operation type and source, permission checking and the permission user are set by
 * callers and have defaults.
 */
package kd.epm.eb.olap.service.view.context;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class MemberContext implements IMemberContext {

    // 模型缓存
    private final IModelCacheHelper modelCache;
    // 成员属性缓存
    private MemberPropCache propCache = null;

    // 维度，省去重复 get
    private final String dimNumber;
    private final String memberModel;
    private final String memberTable;
    private final Long dimensionId;

    private final Long viewId;
    private Long datasetId = null;

    private final Long userId;

    private final Date date;

    private final Lang lang;


    /**
     * Defaults to true, so permission checks apply unless a caller turns them off.
     */
    private boolean checkPermission=true;

    @Override
    public void setCheckPermission(boolean checkPermission) {
        this.checkPermission=checkPermission;
    }

    @Override
    public boolean isCheckPermission() {
        return this.checkPermission;
    }


    /**
     * Null until set; this class does not fall back to userId for it.
     */
    private Long permissionUserId=null;

    @Override
    public void setPermissionUserId(Long userId) {
        this.permissionUserId=userId;
    }

    @Override
    public Long getPermissionUserId() {
        return permissionUserId;
    }


    public MemberContext(@NotNull IModelCacheHelper modelCache, @NotNull String dimNumber,
                         String memberModel, String memberTable, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
        // Resolves the dimension id eagerly from the number, so the dimension must exist in the
        // model cache when the context is built.
        this.dimensionId = modelCache.getDimension(dimNumber).getId();
        // User, language and timestamp are captured once from the current request, so every member
        // handled with this context shares the same values.
        this.userId = UserUtils.getUserId();
        this.lang = RequestContext.get().getLang();
        this.date = new Date();
    }

    @Override
    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    @Override
    public MemberPropCache getPropCache() {
        if (propCache == null) {
            // Looked up by the model's id on first call and kept for later calls.
            this.propCache = MemberPropCacheService.getOrCreate(getModelCache().getModelobj().getId());
        }
        return propCache;
    }

    private Boolean customProperty = null;

    @Override
    public boolean hasCustomProperty() {
        if (customProperty == null) {
            // The custom-property flag is decided by the member entity number, not the dimension,
            // and is cached after the first check.
            this.customProperty = CustomPropertyUtils.hasCustomPropertyByEntityNumber(getMemberModel());
        }
        return customProperty;
    }

    private List<CustomProperty> properties = null;

    @Override
    public List<CustomProperty> getProperties() {
        if (properties == null) {
            // Narrows the model's property cache to this dimension's properties on first use.
            this.properties = getPropCache().getPropertiesByDim(getDimNumber());
        }
        return properties;
    }

    @Override
    public Model getModel() {
        return getModelCache().getModelobj();
    }

    @Override
    public String getDimNumber() {
        return dimNumber;
    }

    @Override
    public Long getDimensionId() {
        return dimensionId;
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }

    @Override
    public String getMemberTable() {
        return memberTable;
    }

    private Dimension dimension = null;

    @Override
    public Dimension getDimension() {
        if (dimension == null) {
            this.dimension = getModelCache().getDimension(getDimensionId());
        }
        return dimension;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    private View view = null;

    @Override
    public View getView() {
        if (view == null) {
            this.view = getDimension().getView(getViewId());
        }
        return view;
    }

    private Boolean hasView = null;

    /**
     * 维度是否支持视图
     *
     * @return true 表示存在视图
     */
    @Override
    public boolean hasView() {
        if (hasView == null) {
            // False for dimension numbers listed in View.NoViewDimNums and for any dimension of a
            // model where isModelByEB is true; both conditions must pass for views to apply.
            this.hasView = !View.NoViewDimNums.contains(getDimNumber()) && !getModel().isModelByEB();
        }
        return hasView;
    }

    @Override
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public Date getTime() {
        return date;
    }

    @Override
    public Lang getLang() {
        return lang;
    }

    private MemberOperEnum operation = MemberOperEnum.ADD;

    @Override
    public void setOperationType(MemberOperEnum operation) {
        this.operation = operation;
    }

    @Override
    public MemberOperEnum getOperationType() {
        // A caller passing null to the setter gets ADD back here, the same default as the field
        // initializer.
        if (operation == null) {
            this.operation = MemberOperEnum.ADD;
        }
        return this.operation;
    }

    private MemberOperationSourceEnum operationSource = MemberOperationSourceEnum.EXCEL;

    @Override
    public MemberOperationSourceEnum getOperationSource() {
        // Null falls back to EXCEL, matching the field's initial value.
        if (operationSource == null) {
            operationSource = MemberOperationSourceEnum.EXCEL;
        }
        return operationSource;
    }

    @Override
    public void setOperationSource(MemberOperationSourceEnum operationSource) {
        this.operationSource = operationSource;
    }
}
