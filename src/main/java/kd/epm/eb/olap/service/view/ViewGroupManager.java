/*
 * Maintains dimension view groups and dimension views for a model through the platform's ORM
 * helpers. It creates, edits and deletes rows of the group and view entities, looks views up by
 * dimension or model, and tests whether a view lies outside another view's set. Group deletion
 * works top-down: it finds the views under the groups, removes each view's members through
 * ViewMemberManager, deletes the views, and only then deletes the group rows. A new view gets its
 * id written back into the bean, which initDefaultView relies on when it makes that view the
 * group's default. Changing a group's default view also bumps the dimension's version through
 * CubeUtils.
 */
package kd.epm.eb.olap.service.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.olap.service.view.bean.DimensionViewGroup;

import org.apache.commons.lang3.StringUtils;

public class ViewGroupManager {

    /**
     * Eagerly created singleton. The class keeps no per-call state in fields, so all callers share
     * this one instance.
     */
    private static final ViewGroupManager instance = new ViewGroupManager();

    public static final String EB_DIMENSIONVIEW_GROUP = "eb_dimensionview_group";
    private static final String selectFields = "id,model,number,name,parent,description,dimension,creater,createdate," +
            "type,defaultview,source";

    public static ViewGroupManager getInstance() {
        return instance;
    }

    /**
     * Checks the number format and a non-blank localized name before touching storage. A null id
     * takes the create path, and any other id loads and edits the stored group.
     */
    public void saveViewGroup(DimensionViewGroup dimensionViewGroup){

        if (!checkNumber(dimensionViewGroup.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("编码格式不正确。", "ViewGroupManager_1", "epm-eb-olap", new Object[0]));
        }
        if (StringUtils.isBlank(dimensionViewGroup.getName().getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "DimensionMemberSaveValidator_13", "epm-eb-cube", new Object[0]));
        }

        if(dimensionViewGroup.getId() == null){

            // Number uniqueness is scoped to model plus dimension, so the same number may exist
            // under another dimension.
            QFilter qFilter = new QFilter("number","=",dimensionViewGroup.getNumber())
                    .and("model","=",dimensionViewGroup.getModelId())
                    .and("dimension","=",dimensionViewGroup.getDimensionId());
            if(QueryServiceHelper.exists(EB_DIMENSIONVIEW_GROUP, qFilter.toArray())){
                throw new KDBizException(ResManager.loadKDString("已存在此编码的维度视图分组，请修改后重试。", "ViewGroupManager_7", "epm-eb-olap", new Object[0]));
            }

            DynamicObject newNode = BusinessDataServiceHelper.newDynamicObject(EB_DIMENSIONVIEW_GROUP);
            // The id is assigned before saving, taken from the platform's global long id
            // generator.
            newNode.set("id", DBServiceHelper.genGlobalLongId());
            newNode.set("model",dimensionViewGroup.getModelId());
            newNode.set("number",dimensionViewGroup.getNumber());
            newNode.set("name",dimensionViewGroup.getName());
            newNode.set("parent",dimensionViewGroup.getParent());
            newNode.set("description",dimensionViewGroup.getDescription());
            newNode.set("dimension",dimensionViewGroup.getDimensionId());
            newNode.set("creater",UserUtils.getUserId());
            newNode.set("createdate",TimeServiceHelper.now());
            newNode.set("type",dimensionViewGroup.getType());
            newNode.set("defaultview",dimensionViewGroup.getDefaultViewId());
            newNode.set("source",dimensionViewGroup.getSource());
            SaveServiceHelper.save(new DynamicObject[]{newNode});
        }else{

            DynamicObject editNode = BusinessDataServiceHelper.loadSingle(dimensionViewGroup.getId(), EB_DIMENSIONVIEW_GROUP);
            // An id with no stored row is rejected, not inserted.
            if (editNode == null) {
                throw new KDBizException(ResManager.loadKDString("分组不存在", "ViewGroupManager_3", "epm-eb-olap", new Object[0]));
            }

            // 默认视图发生变化则更新对应维度的版本号
            if(dimensionViewGroup.getDefaultViewId().longValue() != editNode.getLong("defaultview.id")) {
                CubeUtils.updateDimensionVersion(dimensionViewGroup.getModelId(), dimensionViewGroup.getDimensionId());
            }

            // Only name, parent, default view and description are editable. Number, model,
            // dimension, type and source keep their stored values.
            editNode.set("name", dimensionViewGroup.getName());
            editNode.set("modifier", UserUtils.getUserId());
            editNode.set("modifydate", TimeServiceHelper.now());
            editNode.set("parent",dimensionViewGroup.getParent());
            editNode.set("defaultview",dimensionViewGroup.getDefaultViewId());
            editNode.set("description",dimensionViewGroup.getDescription());
            SaveServiceHelper.save(new DynamicObject[]{editNode});

        }
    }

    /**
     * A null or empty id list is rejected before anything is deleted. Views and their members go
     * first, and the group rows go last.
     */
    public void deleteViewGroup(Long modelId, String dimNum, List<Long> viewGroupIds){
        if(CollectionUtils.isEmpty(viewGroupIds)){
            throw new KDBizException(ResManager.loadKDString("请传入需要删除分组的id", "ViewGroupManager_4", "epm-eb-olap", new Object[0]));
        }

        // The set of view ids comes from ViewGroupServiceHelper and is copied into a list because
        // deleteViews takes a List.
        Set<Long> allView = getAllViewByGroupId(viewGroupIds);
        deleteViews(modelId, dimNum, new ArrayList<>(allView));

        DeleteServiceHelper.delete(EB_DIMENSIONVIEW_GROUP, new QFilter("id", "in", viewGroupIds).toArray());
    }

    /**
     * Applies the same number and name checks as saveViewGroup. A null id creates a root-level
     * view, and any other id edits the stored one.
     */
    public void saveView(DimensionView dimensionView){

        if (!checkNumber(dimensionView.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("编码格式不正确。", "ViewGroupManager_1", "epm-eb-olap", new Object[0]));
        }
        if (StringUtils.isBlank(dimensionView.getName().getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "DimensionMemberSaveValidator_13", "epm-eb-cube", new Object[0]));
        }

        DynamicObject view;
        Long userId = UserUtils.getUserId();
        if(dimensionView.getId() == null){
            // Like groups, view numbers must be unique within one model and dimension.
            QFilter qFilter = new QFilter("number","=",dimensionView.getNumber())
                    .and("model","=",dimensionView.getModelId());
            qFilter.and("dimension","=",dimensionView.getDimensionId());

            if(QueryServiceHelper.exists("eb_dimensionview", qFilter.toArray())){
                throw new KDBizException(ResManager.loadKDString("已存在此编码的维度视图，请修改后重试。", "ViewGroupManager_11", "epm-eb-olap", new Object[0]));
            }

            view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            Long id = GlobalIdUtil.genGlobalLongId();
            view.set("id", id);
            // Writing the id back lets callers use the new view's id after the save, as
            // initDefaultView does.
            dimensionView.setId(id);
            view.set("creater", userId);
            view.set("createdate", TimeServiceHelper.now());
            view.set("model",dimensionView.getModelId());
            view.set("dimension",dimensionView.getDimensionId());
            // With number V01, longnumber becomes !V01, a root-level path that matches parent 0
            // and level 1.
            view.set("longnumber","!"+dimensionView.getNumber());
            Long parentId = 0L;
            int parentLevel = 0;
            view.set("level",parentLevel + 1);
            view.set("parent",parentId);
            // The new view is placed after its root-level siblings in this dimension and model.
            // Existing dseq 1, 2 and 5 give 6, and no siblings give 1.
            int dseq = getMaxDseq(parentId,dimensionView.getDimensionId(),dimensionView.getModelId());

            view.set("dseq",dseq + 1);
            view.set("source",0);
            view.set("isleaf",true);
            view.set("usage", "0");
            view.set("number",dimensionView.getNumber());
        }else{
            // An edit keeps the stored number, longnumber, level, parent and order; only the
            // fields set below change.
            view = BusinessDataServiceHelper.loadSingle(dimensionView.getId(), "eb_dimensionview");
        }

        // These fields are written on both the create and the edit path.
        view.set("viewgroup", dimensionView.getViewGroupId());
        view.set("name",dimensionView.getName());
        view.set("description",dimensionView.getDescription());
        view.set("modifier",userId);
        view.set("modifydate",TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[]{view});
    }


    /**
     * Sorts dseq descending and reads the first row, so the result is the largest dseq. A null or
     * empty result gives 0.
     */
    protected int getMaxDseq( Long parentId,  Long dimId, Long modelId) {
        QFilter dimQf = new QFilter("dimension", "=", dimId);
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter parentQf = new QFilter("parent", "=", parentId);
        QFilter[] filters = {dimQf, modelQf, parentQf};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "eb_dimensionview", "dseq", filters, "dseq desc");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 0;
            } else {
                return ((DynamicObject)dcs.get(0)).getInt("dseq");
            }
        } else {
            return 0;
        }
    }

    /**
     * Members are removed one view at a time before the view rows. The final delete is also
     * limited to modelId, so ids belonging to another model are not deleted here.
     */
    public void deleteViews(Long modelId, String dimNum, List<Long> viewIds){
        // 删除下面的成员
        for(Long viewId:viewIds){
            ViewMemberManager.getInstance().deleteMemberByView(modelId, dimNum, viewId);
        }

        QFilter model = new QFilter("model","=",modelId);
        QFilter filter = new QFilter("id","in",viewIds);
        DeleteServiceHelper.delete("eb_dimensionview", new QFilter[]{filter,model});
    }

    private boolean checkNumber(String number) {
        if (!NumberCheckUtils.checkNumber(number)) {
            return false;
        }
        return true;
    }

    private boolean checkName(String name) {
        if (!NumberCheckUtils.checkName(name)) {
            return false;
        }
        return true;
    }

    public Set<Long> getAllViewByGroupId(List<Long> groupIds){
        return ViewGroupServiceHelper.getInstance().getAllViewByGroupId(groupIds);
    }

    /**
     * Returns the raw query rows, with id, name, number and source, for one dimension of a model.
     */
    public DynamicObjectCollection getViewByDimensionId(long modelId, long dimensionId){
        return QueryServiceHelper.query("eb_dimensionview", "id,name,number,source", new QFilter("model", "=", modelId).and("dimension","=",dimensionId).toArray());
    }

    /**
     * 将视图按维度进行分组
     */
    public Map<Long, List<DimensionView>> getViewByModelId(long modelId){

        // Each row becomes a DimensionView grouped by its dimension id. Dimensions with no views
        // are absent from the map, and a model with no views yields an empty map.
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,name,number,source,dimension.id", new QFilter("model", "=", modelId).toArray());
        return views.stream().map(x->{
            DimensionView dimensionView = new DimensionView();
            dimensionView.setId(x.getLong("id"));
            dimensionView.setName(x.getString("name"));
            dimensionView.setNumber(x.getString("number"));
            dimensionView.setSource(x.getInt("source"));
            dimensionView.setDimensionId(x.getLong("dimension.id"));
            return dimensionView;
        }).collect(Collectors.groupingBy(x->x.getDimensionId()));
    }

    public Set<Long> getViewsByViewId(long viewId){
        return ViewGroupServiceHelper.getInstance().getViewsByViewId(viewId);

    }

    /**
     * Returns true only when sourceViewId is non-empty, is not one of the isOrganization codes,
     * and is missing from the view set of targetViewId. For example, source 789 against target
     * views {123, 456} gives true, while 123 gives false. A non-numeric source throws
     * NumberFormatException.
     */
    public boolean isCrossGroup(String sourceViewId, Long targetViewId){

        if (kd.epm.eb.common.utils.StringUtils.isEmpty(sourceViewId)) {
           return false;
        }
        if(isOrganization(sourceViewId)){
            return false;
        }
        Set<Long> targetViews = ViewGroupManager.getInstance().getViewsByViewId(targetViewId);

        return !targetViews.contains(Long.parseLong(sourceViewId));
    }

    /**
     * 内置组织对应 ID
     */
    public boolean isOrganization(String sourceViewId){
        // Compares the literal strings 01, 15 and 02 exactly, so these codes are handled before
        // isCrossGroup tries to parse the id as a number.
        if(kd.epm.eb.common.utils.StringUtils.equals(sourceViewId, "01") || kd.epm.eb.common.utils.StringUtils.equals(sourceViewId, "15") || kd.epm.eb.common.utils.StringUtils.equals(sourceViewId, "02")){
            return true;
        }
        return false;
    }

    public Set<Long> getViewGroupIdByViewId(long viewId){
        return ViewGroupServiceHelper.getInstance().getViewGroupIdByViewId(viewId);
    }

    /**
     * Makes the given view the default of its group when the group has none. A group of type 2
     * redirects to its parent group first.
     */
    public void initDefaultView(DimensionView dimensionView){
        DynamicObject dynamicObject  = BusinessDataServiceHelper.loadSingle(dimensionView.getViewGroupId(), EB_DIMENSIONVIEW_GROUP);
        String type = dynamicObject.getString("type");
        // 类型为2时取上级分组
        if ("2".equals(type)) {
            long parent = dynamicObject.getLong("parent.id");
            dynamicObject  =  BusinessDataServiceHelper.loadSingle(parent, EB_DIMENSIONVIEW_GROUP);
        }
        // A default view id of 0 counts as unset, the same as null.
        Long defaultview = dynamicObject.getLong("defaultview.id");
        // 已有默认视图则不处理
        if (defaultview != null && defaultview != 0) {
            return;
        }

        // As in saveViewGroup, the dimension version is bumped whenever the default view changes.
        CubeUtils.updateDimensionVersion(dimensionView.getModelId(), dimensionView.getDimensionId());

        // Depends on dimensionView.getId() being set, which saveView guarantees for newly created
        // views.
        dynamicObject.set("defaultview",dimensionView.getId());
        SaveServiceHelper.update(dynamicObject);
    }
}
