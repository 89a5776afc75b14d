/*
 * Exercises the view group manager against the epm database: saving view groups and views, setting
 * a missing default view, deleting groups together with their views and view members, and looking
 * up views and groups. Each test either builds beans with the group and view helpers or inserts
 * rows directly with insertGroup, then calls the shared manager and reads the stored rows back
 * through the query service to check their columns. All tests share one model id and one dimension
 * id, and they rely on rows prepared by the one-time setup: group VG01, which the assertions tie
 * to id 300 and default view 310, and view 310 numbered V01. Refusals are compared by the exact
 * message of the thrown KDBizException. Version checks read the model cache version before and
 * after a call.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.olap.service.view.bean.DimensionViewGroup;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewGroupJobsTest {

    /**
     * Model id passed to every save, query, delete and cache-version call, so all rows the tests
     * create belong to the same model.
     */
    private static final long MODEL = 1L;
    /**
     * Dimension id written into every bean and inserted row; it is the same 100 that the raw
     * inserts use, and getViewByModelId results are keyed by it.
     */
    private static final long ENTITY = 100L;
    /**
     * Route for the raw SQL statements, which write rows without going through the manager's
     * checks.
     */
    private static final DBRoute EPM = DBRoute.of("epm");
    /**
     * One manager instance serves every test, so rows created by one test stay visible to the
     * others; each test therefore uses its own numbers and ids.
     */
    private static final ViewGroupManager VGM = ViewGroupManager.getInstance();

    @BeforeAll
    static void start() {
        // Runs once before all tests and prepares the services and the seeded rows the assertions
        // depend on.
        HostExample.setup();
    }

    /**
     * A null id makes saveViewGroup create a row, and an existing id makes it edit that row;
     * parent is fixed at 0, the name is set only for zh_CN, and a defaultView of 0 means no
     * default. The type is never set, yet V1 expects "1" to be stored.
     */
    private static DimensionViewGroup group(Long id, String number, String name, Long defaultView) {
        DimensionViewGroup g = new DimensionViewGroup();
        g.setId(id);
        g.setModelId(MODEL);
        g.setDimensionId(ENTITY);
        g.setNumber(number);
        OrmLocaleValue n = new OrmLocaleValue();
        n.put("zh_CN", name);
        g.setName(n);
        g.setParent(0L);
        g.setDefaultViewId(defaultView);
        return g;
    }

    /**
     * A null id means a new view; after saveView the bean carries the new id, which V2 reads back
     * through v.getId().
     */
    private static DimensionView view(Long id, String number, String name, long groupId) {
        DimensionView v = new DimensionView();
        v.setId(id);
        v.setModelId(MODEL);
        v.setDimensionId(ENTITY);
        v.setNumber(number);
        v.setName(new LocaleString("zh_CN", name));
        v.setViewGroupId(groupId);
        return v;
    }

    /**
     * Looks up by model and number rather than id, so a group that was just created can be found;
     * when no row matches, the result is null, which the refusal test relies on.
     */
    private static DynamicObject groupRow(String number) {
        return QueryServiceHelper.queryOne("eb_dimensionview_group", "id,name,parent,defaultview,type,modifier",
                new QFilter("model", "=", MODEL).and("number", "=", number).toArray());
    }

    /**
     * Reads by id the columns that saveView derives on its own (longnumber, level, dseq, source,
     * usage).
     */
    private static DynamicObject viewRow(long id) {
        return QueryServiceHelper.queryOne("eb_dimensionview", "id,number,name,parent,level,longnumber,dseq,source,usage,viewgroup",
                new QFilter("id", "=", id).toArray());
    }

    /**
     * Writes the row directly so that a parent and a type ("1" or "2") can be chosen, which the
     * group bean does not allow; the name is the same as the number.
     */
    private static void insertGroup(long id, String number, long parent, String type, long defaultView) {
        DB.execute(EPM, "INSERT INTO t_eb_dimensionview_group (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, ftype, fdefaultviewid) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {id, MODEL, ENTITY, number, number, parent, type, defaultView});
    }

    /**
     * Fails the test unless the call throws KDBizException, and returns its message for an exact
     * comparison.
     */
    private static String message(Runnable call) {
        return assertThrows(KDBizException.class, call::run).getMessage();
    }

    @Test
    void V1_saveViewGroupCreatesAndEdits() {
        VGM.saveViewGroup(group(null, "VG30001", "Sales views", 0L));
        DynamicObject row = groupRow("VG30001");
        assertEquals("Sales views", row.getString("name"));
        assertEquals(0L, row.getLong("defaultview"));
        assertEquals("1", row.getString("type"));

        // The version is read just before the edit, so the later strict greater-than check proves
        // that this save advanced it.
        long versionBefore = ModelCacheContext.getVersion(MODEL);
        VGM.saveViewGroup(group(row.getLong("id"), "VG30001", "Sales views 2", 310L));
        row = groupRow("VG30001");
        assertEquals("Sales views 2", row.getString("name"));
        assertEquals(310L, row.getLong("defaultview"));
        assertEquals(10L, row.getLong("modifier"));
        // a changed default view moves the dimension version on
        assertTrue(ModelCacheContext.getVersion(MODEL) > versionBefore);
    }

    @Test
    void V1_saveViewGroupRefusals() {
        // One case per rule: a number that does not match the format, a name of only a space
        // (treated as empty), the seeded number VG01, and an edit of id 30999, which has no row.
        assertEquals("编码格式不正确。", message(() -> VGM.saveViewGroup(group(null, "视图", "x", 0L))));
        assertEquals("名称不能为空。", message(() -> VGM.saveViewGroup(group(null, "VG30002", " ", 0L))));
        assertEquals("已存在此编码的维度视图分组，请修改后重试。", message(() -> VGM.saveViewGroup(group(null, "VG01", "dup", 0L))));
        assertEquals("分组不存在", message(() -> VGM.saveViewGroup(group(30999L, "VG30003", "gone", 0L))));
        // The refused blank-name save must not have left a row behind.
        assertNull(groupRow("VG30002"));
    }

    @Test
    void V2_saveViewAppendsTopLevelViewAndEdits() {
        // Records the highest dseq among top-level views of the dimension before the save, or 0 if
        // there are none; with a maximum of 4, the new view is expected at dseq 5.
        int maxDseq = QueryServiceHelper.query("eb_dimensionview", "dseq",
                new QFilter("model", "=", MODEL).and("dimension", "=", ENTITY).and("parent", "=", 0L).toArray())
                .stream().mapToInt(r -> r.getInt("dseq")).max().orElse(0);
        DimensionView v = view(null, "V30001", "Budget view", 300L);
        VGM.saveView(v);
        DynamicObject row = viewRow(v.getId());
        assertEquals("V30001", row.getString("number"));
        // A top-level view gets longnumber "!" plus its number, level 1 and parent 0, and its
        // source and usage default to "0".
        assertEquals("!V30001", row.getString("longnumber"));
        assertEquals(1, row.getInt("level"));
        assertEquals(0L, row.getLong("parent"));
        assertEquals(maxDseq + 1, row.getInt("dseq"));
        assertEquals("0", row.getString("source"));
        assertEquals("0", row.getString("usage"));
        assertEquals(300L, row.getLong("viewgroup"));

        VGM.saveView(view(v.getId(), "V30001", "Budget view 2", 300L));
        assertEquals("Budget view 2", viewRow(v.getId()).getString("name"));

        // The seeded number V01 is refused, a number containing a space fails the format check,
        // and an empty name is refused.
        assertEquals("已存在此编码的维度视图，请修改后重试。", message(() -> VGM.saveView(view(null, "V01", "dup", 300L))));
        assertEquals("编码格式不正确。", message(() -> VGM.saveView(view(null, "V 2", "bad", 300L))));
        assertEquals("名称不能为空。", message(() -> VGM.saveView(view(null, "V30002", "", 300L))));
    }

    @Test
    void V2_initDefaultViewSetsOnlyAMissingDefault() {
        // A type "1" group with a type "2" child group under it; neither has a default view.
        insertGroup(30010L, "VG30010", 0L, "1", 0L);
        insertGroup(30011L, "VG30011", 30010L, "2", 0L);
        DimensionView v = view(null, "V30010", "Child group view", 30011L);
        VGM.saveView(v);

        // a group of type "2" sets the default on its parent group
        long versionBefore = ModelCacheContext.getVersion(MODEL);
        // Because the view's group is type "2", the default is written to the parent group
        // VG30010, the child keeps 0, and the version advances.
        VGM.initDefaultView(v);
        assertEquals(v.getId().longValue(), groupRow("VG30010").getLong("defaultview"));
        assertEquals(0L, groupRow("VG30011").getLong("defaultview"));
        assertTrue(ModelCacheContext.getVersion(MODEL) > versionBefore);

        // a group that has a default keeps it
        DimensionView other = view(null, "V30011", "Second view", 300L);
        VGM.saveView(other);
        // This view is in group 300, which already has default 310, so initDefaultView leaves it
        // unchanged.
        VGM.initDefaultView(other);
        assertEquals(310L, groupRow("VG01").getLong("defaultview"));
    }

    @Test
    void V3_deleteViewGroupDeletesItsViewsAndMembers() {
        insertGroup(30020L, "VG30020", 0L, "1", 0L);
        DimensionView v = view(null, "V30020", "Doomed view", 30020L);
        VGM.saveView(v);
        // the view's tree: its root, the dimension root member (still in view 310)
        DB.execute(EPM, "INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fparentid, "
                + "flongnumber, flevel, fdseq, fisleaf, fmembersource) VALUES (30021, 1, 100, ?, 1000, 'Entity', 'Entity', 0, 'Entity', 1, 1, '1', '0')",
                new Object[] {v.getId()});

        // Takes the model, the dimension number and the group ids, and removes the group, its
        // views and their view-member rows.
        VGM.deleteViewGroup(MODEL, "Entity", List.of(30020L));

        assertNull(groupRow("VG30020"));
        assertNull(viewRow(v.getId()));
        assertFalse(QueryServiceHelper.exists("eb_viewmember", new QFilter("view", "=", v.getId()).toArray()));
        // the dimension member stays: view 310 still uses it
        assertTrue(QueryServiceHelper.exists("epm_entitymembertree", new QFilter("id", "=", 1000L).toArray()));
        // An empty id list is refused before anything is deleted.
        assertEquals("请传入需要删除分组的id", message(() -> VGM.deleteViewGroup(MODEL, "Entity", List.of())));
    }

    @Test
    void V4_viewLookups() {
        // getViewByDimensionId returns rows, while getViewByModelId returns beans grouped by
        // dimension id; an unknown model such as 99 gives an empty map.
        assertTrue(VGM.getViewByDimensionId(MODEL, ENTITY).stream().anyMatch(r -> r.getLong("id") == 310L
                && "V01".equals(r.getString("number"))));
        Map<Long, List<DimensionView>> byDim = VGM.getViewByModelId(MODEL);
        assertTrue(byDim.get(ENTITY).stream().anyMatch(x -> x.getId() == 310L && "Management view".equals(x.getName().getLocaleValue())));
        assertTrue(VGM.getViewByModelId(99L).isEmpty());

        assertTrue(VGM.getAllViewByGroupId(List.of(300L)).contains(310L));
        // Returns every view in the same group as view 310, which must equal the views listed for
        // group 300.
        Set<Long> sameGroup = VGM.getViewsByViewId(310L);
        assertTrue(sameGroup.contains(310L));
        assertEquals(VGM.getAllViewByGroupId(List.of(300L)), sameGroup);

        insertGroup(30040L, "VG30040", 300L, "2", 0L);
        DimensionView v = view(null, "V30040", "Sub group view", 30040L);
        VGM.saveView(v);
        // The result is ordered: the view's own group first, then its parent; for example, view
        // V30040 gives [30040, 300], while view 310 in top-level group 300 gives only {300}.
        assertEquals(List.of(30040L, 300L), List.copyOf(VGM.getViewGroupIdByViewId(v.getId())));
        assertEquals(Set.of(300L), VGM.getViewGroupIdByViewId(310L));

        // another group's view crosses; the built-in organization ids and empty ids do not
        assertTrue(VGM.isCrossGroup(String.valueOf(v.getId()), 310L));
        assertFalse(VGM.isCrossGroup("310", 310L));
        assertFalse(VGM.isCrossGroup("", 310L));
        assertFalse(VGM.isCrossGroup("15", 310L));
        assertTrue(VGM.isOrganization("01") && VGM.isOrganization("02") && VGM.isOrganization("15"));
        assertFalse(VGM.isOrganization("310"));
    }
}
