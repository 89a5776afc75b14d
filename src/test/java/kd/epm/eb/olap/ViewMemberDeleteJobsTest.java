/*
 * Exercises deletion of view members and dimension members through the view member manager,
 * covering both the database rows and the cube. Tests write rows directly with SQL: dimMember into
 * the Entity member tree, viewMember into a view's tree, and view for a view together with its
 * root row. syncCube then pushes the Entity dimension to the cube for dataset 500, and saveCell
 * stores data through OlapManager. After each call the tests check the rows through the query
 * service and the cube through CubeServer member lists and reads. Raw inserts become visible to
 * the manager only after the model cache version is bumped, either by syncCube or by bumpVersion
 * alone when no cube push is needed.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.cubeserver.CubeServer;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewMemberDeleteJobsTest {

    private static final long MODEL = 1L;
    private static final long DATASET = 500L;
    /**
     * View 310 and its root view-member row 320 come from the one-time setup; the tests hang their
     * added members under that root.
     */
    private static final long VIEW = 310L;
    private static final long ROOT_VM = 320L;
    private static final DBRoute EPM = DBRoute.of("epm");
    /**
     * The cube number is derived from dataset 500 numbered DS01, the same dataset that syncCube
     * pushes and that the cell helpers read.
     */
    private static final String CUBE = ShrekOlapUtils.getCubeNumber(new Dataset(DATASET, "DS01"));
    private static final ViewMemberManager VMM = ViewMemberManager.getInstance();

    @BeforeAll
    static void start() {
        HostExample.setup();
    }

    /** An Entity dimension member; member source "0" (not preset). */
    private static void dimMember(long id, String number, long parentId, String longNumber, int level, String source) {
        // The new member is a leaf ('1'), and dseq and seq both take the id, so siblings sort by
        // id; the following update marks the parent as non-leaf to keep the tree consistent.
        DB.execute(EPM, "INSERT INTO t_epm_entitymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fshownumber, fparentid, "
                + "flongnumber, flevel, fdseq, fseq, fisleaf, fmembersource) VALUES (?, 1, 100, ?, ?, ?, ?, ?, ?, ?, ?, '1', ?)",
                new Object[] {id, number, number, number, parentId, longNumber, level, id, id, source});
        DB.execute(EPM, "UPDATE t_epm_entitymembertree SET fisleaf = '0' WHERE fid = ?", new Object[] {parentId});
    }

    /** A row of a view's tree (member source as in ViewMemberSourceEnum: 0 preset, 1 add, 2 outer, 3 inner). */
    private static void viewMember(long id, long viewId, long memberId, String number, long parentId, String longNumber,
            int level, String source) {
        // Name and show number both take the member number, and dseq takes the row id; the parent
        // row is then marked non-leaf. For a root row with parent 0, that update matches nothing
        // unless a row has id 0.
        DB.execute(EPM, "INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fshownumber, "
                + "fparentid, flongnumber, flevel, fdseq, fisleaf, fmembersource) VALUES (?, 1, 100, ?, ?, ?, ?, ?, ?, ?, ?, ?, '1', ?)",
                new Object[] {id, viewId, memberId, number, number, number, parentId, longNumber, level, id, source});
        DB.execute(EPM, "UPDATE t_eb_viewmember SET fisleaf = '0' WHERE fid = ?", new Object[] {parentId});
    }

    private static void view(long id, long groupId, String number) {
        // The view is stored at level 1 with longnumber "!" plus its number, the same form
        // saveView produces; its root row takes id + 1, so view 30200 has root 30201, which the
        // tests use as the parent of its members.
        DB.execute(EPM, "INSERT INTO t_eb_dimensionview (fid, fmodelid, fdimensionid, fnumber, fname, fviewgroupid, flongnumber, flevel, fdseq) "
                + "VALUES (?, 1, 100, ?, ?, ?, ?, 1, ?)", new Object[] {id, number, number, groupId, "!" + number, id});
        // the view's root: the dimension root member
        viewMember(id + 1, id, 1000L, "Entity", 0L, "Entity", 1, "0");
    }

    /** Reloads the model cache and sends the Entity tree to the cube, as a member save does. */
    private static void syncCube() {
        // The version bump comes first so that getOrCreate rebuilds the model from the database,
        // raw inserts included, before the Entity tree is sent with the model's default config.
        ModelCacheContext.bumpVersion(MODEL);
        ShrekOlapServiceHelper.updateDimension(ModelCacheContext.getOrCreate(MODEL).getModelobj(),
                List.of(new Dataset(DATASET, "DS01")), "Entity",
                ShrekConfigServiceHelper.getDefaultConfig(BusinessDataServiceHelper.loadSingle(MODEL, "epm_model")));
    }

    private static void saveCell(String entity, Object value) {
        // The cell is fixed at ACC01, FY2024.M01 and P011, and only the Entity member varies; the
        // value goes through toString, so the int 7 is stored as BigDecimal 7.
        Map<String, String> m = DemoCells.cell("ACC01", "FY2024.M01", "P011");
        m.put("Entity", entity);
        OlapManager.getInstance().saveList(new SaveRequest(MODEL, DATASET, List.of(new BGCell(m, new BigDecimal(value.toString())))));
    }

    /** The stored cells of the cube on this Entity member. */
    private static int cells(String entity) {
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("Entity", Set.of(entity));
        CubeServer server = CubeServer.get();
        // Reads the cube restricted to one Entity member across all of its dimensions and counts
        // the cells returned, so 0 means no data is left on that member.
        return server.read(CUBE, null, scope, server.getDimensions(CUBE), true).size();
    }

    private static boolean cubeKnows(String entity) {
        return CubeServer.get().getMembers(CUBE, "Entity").contains(entity);
    }

    private static boolean exists(String entity, long id) {
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray());
    }

    private static String isLeaf(long viewMemberId) {
        // Returns the stored flag as text, "1" for a leaf and "0" otherwise.
        return QueryServiceHelper.queryOne("eb_viewmember", "isleaf", new QFilter("id", "=", viewMemberId).toArray()).getString("isleaf");
    }

    private static String message(Runnable call) {
        return assertThrows(KDBizException.class, call::run).getMessage();
    }

    @Test
    void V8_deleteViewMemberRemovesSubtreeRowsAndCubeMembers() {
        // A three-level chain E30P > E30A > E30A1 in the dimension, mirrored in view 310 as added
        // rows (source "1") under root 320.
        dimMember(30001L, "E30P", 1000L, "Entity!E30P", 2, "0");
        dimMember(30002L, "E30A", 30001L, "Entity!E30P!E30A", 3, "0");
        dimMember(30003L, "E30A1", 30002L, "Entity!E30P!E30A!E30A1", 4, "0");
        viewMember(30101L, VIEW, 30001L, "E30P", ROOT_VM, "Entity!E30P", 2, "1");
        viewMember(30102L, VIEW, 30002L, "E30A", 30101L, "Entity!E30P!E30A", 3, "1");
        viewMember(30103L, VIEW, 30003L, "E30A1", 30102L, "Entity!E30P!E30A!E30A1", 4, "1");
        syncCube();
        assertTrue(cubeKnows("E30A1"));

        // Deleting the middle row returns the numbers of that member and all its descendants; E30P
        // loses its only child, so it must become a leaf again and stay in the cube.
        Set<String> deleted = VMM.deleteViewMember(MODEL, "Entity", VIEW, 30102L);

        assertEquals(Set.of("E30A", "E30A1"), deleted);
        assertFalse(exists("eb_viewmember", 30102L) || exists("eb_viewmember", 30103L));
        assertFalse(exists("epm_entitymembertree", 30002L) || exists("epm_entitymembertree", 30003L));
        assertEquals("1", isLeaf(30101L));
        assertFalse(cubeKnows("E30A") || cubeKnows("E30A1"));
        assertTrue(cubeKnows("E30P"));
    }

    @Test
    void V8_deleteViewMemberRefusesRootPresetAndReferencedMembers() {
        // The view's root row is refused, and so is an id for a view that does not exist.
        assertEquals("不允许删除视图成员的根节点。", message(() -> VMM.deleteViewMember(MODEL, "Entity", VIEW, ROOT_VM)));
        assertEquals("未找到对应视图。", message(() -> VMM.deleteViewMember(MODEL, "Entity", 30999L, ROOT_VM)));

        dimMember(30011L, "E30S", 1000L, "Entity!E30S", 2, "0");
        viewMember(30111L, VIEW, 30011L, "E30S", ROOT_VM, "Entity!E30S", 2, "0");
        // a view outside the group holds E30S as a reference row, with a child of its own under it
        view(30120L, 0L, "V30120");
        dimMember(30012L, "E30S1", 30011L, "Entity!E30S!E30S1", 3, "0");
        viewMember(30122L, 30120L, 30011L, "E30S", 30121L, "Entity!E30S", 2, "3");
        viewMember(30123L, 30120L, 30012L, "E30S1", 30122L, "Entity!E30S!E30S1", 3, "1");
        // Only a version bump is needed here, because these refusals never reach the cube.
        ModelCacheContext.bumpVersion(MODEL);

        // Source "0" in view 310 counts as preset; once the source is set to "1", the inner
        // reference in view 30120 blocks the delete. Adding under a reference row is refused as a
        // change to its hierarchy.
        assertEquals("不允许删除预置成员。", message(() -> VMM.deleteViewMember(MODEL, "Entity", VIEW, 30111L)));
        assertEquals("不允许改变引用成员的层级结构。", message(() -> VMM.deleteViewMember(MODEL, "Entity", 30120L, 30123L)));
        DB.execute(EPM, "UPDATE t_eb_viewmember SET fmembersource = '1' WHERE fid = 30111", new Object[0]);
        assertEquals("该成员或其下级成员被其他视图引用，不允许删除。", message(() -> VMM.deleteViewMember(MODEL, "Entity", VIEW, 30111L)));
        // Every refusal leaves both the view row and the dimension member in place.
        assertTrue(exists("eb_viewmember", 30111L) && exists("epm_entitymembertree", 30011L));
    }

    @Test
    void V8_deleteViewMemberRefusesMembersARuleUsesOrWithData() {
        dimMember(30021L, "E30R", 1000L, "Entity!E30R", 2, "0");
        viewMember(30131L, VIEW, 30021L, "E30R", ROOT_VM, "Entity!E30R", 2, "1");
        dimMember(30022L, "E30V", 1000L, "Entity!E30V", 2, "0");
        viewMember(30132L, VIEW, 30022L, "E30V", ROOT_VM, "Entity!E30V", 2, "1");
        syncCube();
        // A rule set whose account row names Entity E30R in its JSON makes E30R count as used by a
        // business rule.
        DB.execute(EPM, "INSERT INTO t_eb_bizruleset (fid, fmodelid, fnumber, fname) VALUES (31901, 1, 'R31901', 'Uses E30R')", new Object[0]);
        DB.execute(EPM, "INSERT INTO t_eb_bizrulesetacc (fid, fruleid, fisleft, fmemberkey, fdimenstionjsonfix) VALUES "
                + "(31902, 31901, TRUE, 'k0', '[{\"dimNumber\":\"Entity\",\"number\":\"E30R\"}]')", new Object[0]);
        // The rule rows are removed in finally, so even a failed assertion does not leave E30R
        // blocked for later runs.
        try {
            assertEquals("成员已被业务规则引用，不能删除。", message(() -> VMM.deleteViewMember(MODEL, "Entity", VIEW, 30131L)));
        } finally {
            DB.execute(EPM, "DELETE FROM t_eb_bizrulesetacc WHERE fid = 31902", new Object[0]);
            DB.execute(EPM, "DELETE FROM t_eb_bizruleset WHERE fid = 31901", new Object[0]);
        }
        // One stored cell on E30V is enough to refuse the delete, and the cell count stays at 1.
        saveCell("E30V", 7);
        assertEquals("成员存在数据，不能删除。", message(() -> VMM.deleteViewMember(MODEL, "Entity", VIEW, 30132L)));
        assertEquals(1, cells("E30V"));
        assertTrue(exists("eb_viewmember", 30131L) && exists("eb_viewmember", 30132L));
    }

    @Test
    void V8_deleteMemberByViewRemovesTheViewTreeAndItsCells() {
        // View 30200 has root 30201; E30B is added there, and E01 (member 1001) is an outer
        // reference (source "2") that view 310 still uses.
        view(30200L, 0L, "V30200");
        dimMember(30031L, "E30B", 1000L, "Entity!E30B", 2, "0");
        viewMember(30202L, 30200L, 30031L, "E30B", 30201L, "Entity!E30B", 2, "1");
        // an outer reference to E01, which view 310 keeps using
        viewMember(30203L, 30200L, 1001L, "E01", 30201L, "Entity!E01", 2, "2");
        syncCube();
        saveCell("E30B", 12);
        saveCell("E01", 3);
        assertEquals(1, cells("E30B"));

        // Removes every row of the view's tree; dimension members found only in that tree (E30B)
        // are removed with their cells, while members 1000 and 1001 stay.
        VMM.deleteMemberByView(MODEL, "Entity", 30200L);

        assertFalse(QueryServiceHelper.exists("eb_viewmember", new QFilter("view", "=", 30200L).toArray()));
        assertFalse(exists("epm_entitymembertree", 30031L));
        assertTrue(exists("epm_entitymembertree", 1000L) && exists("epm_entitymembertree", 1001L));
        assertEquals(0, cells("E30B"));
        // members still in the dimension keep their cells and their place in the cube
        assertEquals(1, cells("E01"));
        assertTrue(cubeKnows("Entity") && cubeKnows("E01"));
    }

    @Test
    void V8_delViewMemberToRawViewRemovesRawRowCopiesAndCells() {
        // Group 30300 has two views: E30C is added in view 30310 and copied into view 30320 as an
        // inner reference (source "3").
        DB.execute(EPM, "INSERT INTO t_eb_dimensionview_group (fid, fmodelid, fdimensionid, fnumber, fname, ftype) "
                + "VALUES (30300, 1, 100, 'VG30300', 'VG30300', '1')", new Object[0]);
        view(30310L, 30300L, "V30310");
        view(30320L, 30300L, "V30320");
        dimMember(30041L, "E30C", 1000L, "Entity!E30C", 2, "0");
        viewMember(30312L, 30310L, 30041L, "E30C", 30311L, "Entity!E30C", 2, "1");
        viewMember(30322L, 30320L, 30041L, "E30C", 30321L, "Entity!E30C", 2, "3");
        syncCube();
        saveCell("E30C", 5);

        // called from the view holding the inner-reference copy
        VMM.delViewMemberToRawView(MODEL, "Entity", 30320L, 30041L);

        assertFalse(exists("eb_viewmember", 30312L) || exists("eb_viewmember", 30322L));
        assertEquals("1", isLeaf(30311L));
        assertEquals("1", isLeaf(30321L));
        assertFalse(exists("epm_entitymembertree", 30041L));
        assertEquals(0, cells("E30C"));
        assertFalse(cubeKnows("E30C"));
    }

    @Test
    void V9_deleteDimMemberRemovesTheSubtree() {
        // A three-level chain that exists only in the dimension tree, with no view rows for it.
        dimMember(30051L, "E30D", 1000L, "Entity!E30D", 2, "0");
        dimMember(30052L, "E30D1", 30051L, "Entity!E30D!E30D1", 3, "0");
        dimMember(30053L, "E30D11", 30052L, "Entity!E30D!E30D1!E30D11", 4, "0");
        syncCube();
        assertTrue(cubeKnows("E30D11"));

        // Deleting the middle member returns its number and its descendant's number; its parent
        // E30D becomes a leaf and remains in the cube.
        assertEquals(Set.of("E30D1", "E30D11"), VMM.deleteDimMember(MODEL, "Entity", 30052L));

        assertFalse(exists("epm_entitymembertree", 30052L) || exists("epm_entitymembertree", 30053L));
        assertEquals("1", QueryServiceHelper.queryOne("epm_entitymembertree", "isleaf",
                new QFilter("id", "=", 30051L).toArray()).getString("isleaf"));
        assertFalse(cubeKnows("E30D1") || cubeKnows("E30D11"));
        assertTrue(cubeKnows("E30D"));
    }

    @Test
    void V9_deleteDimMemberRefusals() {
        // The dimension root 1000 and the unknown id 30998 are refused.
        assertEquals("不允许删除维度成员的根节点。", message(() -> VMM.deleteDimMember(MODEL, "Entity", 1000L)));
        assertEquals("维度成员不存在。", message(() -> VMM.deleteDimMember(MODEL, "Entity", 30998L)));
        // In the dimension tree, source "1" is treated as preset, so this member is refused and
        // kept.
        dimMember(30061L, "E30F", 1000L, "Entity!E30F", 2, "1");
        ModelCacheContext.bumpVersion(MODEL);
        assertEquals("不允许删除预置成员。", message(() -> VMM.deleteDimMember(MODEL, "Entity", 30061L)));
        assertTrue(exists("epm_entitymembertree", 30061L));
    }
}
