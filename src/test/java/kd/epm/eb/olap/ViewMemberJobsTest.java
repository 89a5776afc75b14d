/*
 * Integration tests run ViewMemberManager against the demo model that HostExample.setup loads.
 * After each write they read back the eb_viewmember rows, the epm_entitymembertree rows, the model
 * cache and the cube's Entity members. Most tests first call refGroup, which uses plain SQL to
 * insert a group of two Entity views, A and B, where B holds a copy of A's E01 that refers to A.
 * The tests then check that writes made through either view land in A and are mirrored into B.
 * Each refGroup test owns its own block of a hundred ids (30100, 30200, … 31000), so rows of
 * different tests never collide, and rows written into the shared view 310 use member numbers no
 * other test uses. Refusals are checked by their exact KDBizException message.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.Test;

class ViewMemberJobsTest {

    /**
     * MODEL and ENTITY must equal the literal 1 and 100 written for fmodelid and fdimensionid in
     * every SQL insert below; VIEW, ROOT_VM and ROOT_MEMBER are the view 310, its root view member
     * 320 and the Entity root member 1000 from the demo model, as the first test's parent checks
     * confirm.
     */
    private static final long MODEL = 1L;
    private static final long ENTITY = 100L;
    private static final long VIEW = 310L;
    private static final long ROOT_VM = 320L;
    private static final long ROOT_MEMBER = 1000L;

    private static final ViewMemberManager MANAGER = ViewMemberManager.getInstance();

    @BeforeAll
    static void start() {
        // Runs once before all tests; the tests rely on demo rows such as E01 (member 1001, view
        // member 321) and E02 (member 1002, view member 322) in view 310.
        HostExample.setup();
    }

    /** A new member added to a view under the given parent view member. */
    private static DimensionViewMember member(String number, long parentVm, long parentMember, String parentLongNumber,
            int level) {
        // Builds an unsaved member: longnumber is the parent's long number plus "!" and the
        // number, so member("E52", g + 11, 1001L, "Entity!E01", 3) gives Entity!E01!E52. The
        // caller passes a level one deeper than the parent. The member starts as a leaf with
        // source "1" in view 310, and callers move it with inView or setView.
        DimensionViewMember m = new DimensionViewMember();
        m.setNumber(number);
        m.setShowNumber(number);
        m.setName("Name " + number);
        m.setSimpleName("Short " + number);
        m.setParentId(parentVm);
        m.setParentMemberId(parentMember);
        m.setLongNumber(parentLongNumber + "!" + number);
        m.setLevel(level);
        m.setIsLeaf(true);
        m.setViewMembersource("1");
        m.setModel(MODEL);
        m.setDimension(ENTITY);
        m.setView(VIEW);
        return m;
    }

    private static DynamicObject viewRow(long viewId, String number) {
        // Gives null when the view has no member of that number, which the refusal and sync tests
        // use to show a row was never written or was removed; parent.id reads the parent view
        // member's id through the reference.
        return QueryServiceHelper.queryOne("eb_viewmember",
                "id, number, level, longnumber, dseq, isleaf, memberid, parent.id, membersource, disable",
                new QFilter[] { new QFilter("view", "=", viewId), new QFilter("number", "=", number) });
    }

    private static DynamicObject dimRow(String number) {
        // Looks up the dimension member by number within the model, not within a view, so one call
        // checks members added through view A or view B alike.
        return QueryServiceHelper.queryOne("epm_entitymembertree", "id, number, level, longnumber, dseq, parent.id",
                new QFilter[] { new QFilter("model", "=", MODEL), new QFilter("number", "=", number) });
    }

    /**
     * A group of two Entity views: view A (base+1) holds E01 under its root (row base+11), view B
     * (base+2) holds an inner-reference copy of it (row base+21). Returns base.
     */
    private static long refGroup(long base) {
        // Worked for base 30100: group 30100 with default view 30101, then views 30101 (A) and
        // 30102 (B), each with a root on member 1000 and an E01 row on member 1001.
        DB.execute(BgBaseConstant.epm, "INSERT INTO t_eb_dimensionview_group (fid, fmodelid, fdimensionid, fnumber, fname,"
                + " fparentid, ftype, fdefaultviewid, fsource) VALUES (?, 1, 100, ?, ?, 0, '1', ?, '0')",
                new Object[] { base, "G" + base, "Group " + base, base + 1 });
        // i = 1 builds view A and i = 2 builds view B; the view's dseq is i.
        for (int i = 1; i <= 2; i++) {
            DB.execute(BgBaseConstant.epm, "INSERT INTO t_eb_dimensionview (fid, fmodelid, fdimensionid, fnumber, fname,"
                    + " fviewgroupid, fparentid, flongnumber, flevel, fdseq, fisleaf, fsource, fusage)"
                    + " VALUES (?, 1, 100, ?, ?, ?, 0, ?, 1, ?, '1', '0', '0')",
                    new Object[] { base + i, "V" + (base + i), "View " + (base + i), base, "!V" + (base + i), i });
            // root is 30110 for A and 30120 for B with base 30100, and E01 is root + 1, which is
            // why the tests name A's E01 g + 11 and B's E01 g + 21. B's E01 gets source "3" and
            // refView base + 1; A's gets source "1" and refView 0.
            long root = base + 10 * i;
            viewMemberRow(root, base + i, ROOT_MEMBER, "Entity", 0L, "Entity", 1, "0", "0", 0L);
            viewMemberRow(root + 1, base + i, 1001L, "E01", root, "Entity!E01", 2, i == 1 ? "1" : "3",
                    "1", i == 1 ? 0L : base + 1);
        }
        // Called after each set of raw inserts, here and in the sync tests, before the manager
        // reads the new rows.
        CubeUtils.updateDimensionVersion(MODEL, ENTITY);
        return base;
    }

    private static void viewMemberRow(long id, long view, long memberId, String number, long parent, String longNumber,
            int level, String source, String leaf, long refView) {
        // Defaults dseq to 1; only the order test passes its own values, to set up opposite orders
        // in A and B.
        viewMemberRow(id, view, memberId, number, parent, longNumber, level, source, leaf, refView, 1);
    }

    private static void viewMemberRow(long id, long view, long memberId, String number, long parent, String longNumber,
            int level, String source, String leaf, long refView, int dseq) {
        // fname and fshownumber both take the number, and faggoprt is always '+'; rows that refer
        // to no view get refView 0 in every call here.
        DB.execute(BgBaseConstant.epm, "INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid,"
                + " fnumber, fname, fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf, faggoprt, fmembersource,"
                + " frefviewid) VALUES (?, 1, 100, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '+', ?, ?)",
                new Object[] { id, view, memberId, number, number, number, parent, longNumber, level, dseq, leaf, source,
                        refView });
    }

    /** An Entity dimension member under E01. */
    private static void dimMemberRow(long id, String number) {
        // Inserts the member straight into the dimension table under E01 (parent 1001, level 3,
        // long number Entity!E01!number) with no view member, so the tests can then attach view
        // rows to it by its id.
        DB.execute(BgBaseConstant.epm, "INSERT INTO t_epm_entitymembertree (fid, fmodelid, fdimensionid, fnumber, fname,"
                + " fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf) VALUES (?, 1, 100, ?, ?, ?, 1001, ?, 3, 1, '1')",
                new Object[] { id, number, number, number, "Entity!E01!" + number });
    }

    private static Set<String> cubeEntityMembers() {
        // Reads the Entity members the cube holds for dataset 500 "DS01", showing whether a member
        // reached the OLAP side and not only the tables.
        Model model = Model.of(BusinessDataServiceHelper.loadSingle(MODEL, "epm_model"));
        return ShrekOlapServiceHelper.getAllMembers(model, new Dataset(500L, "DS01"), "Entity");
    }

    @Test
    void V5_addMembersToView() {
        // The member must be absent first, or the final containment check would prove nothing.
        assertFalse(cubeEntityMembers().contains("E51"));
        // Read before the insert: the new member must take the next order number after the root's
        // current last child.
        int maxBefore = MANAGER.getMaxDSeq(ROOT_VM, "eb_viewmember", VIEW);
        MANAGER.insertViewAndDimMember(MODEL, "Entity", VIEW,
                List.of(member("E51", ROOT_VM, ROOT_MEMBER, "Entity", 2)));

        DynamicObject vm = viewRow(VIEW, "E51");
        assertNotNull(vm);
        assertEquals(2, vm.getInt("level"));
        assertEquals("Entity!E51", vm.getString("longnumber"));
        assertEquals(maxBefore + 1, vm.getInt("dseq"));
        assertEquals(ROOT_VM, vm.getLong("parent.id"));
        DynamicObject dm = dimRow("E51");
        assertNotNull(dm);
        // The insert also creates the dimension member and links the view row to it through
        // memberid.
        assertEquals(dm.getLong("id"), vm.getLong("memberid"));
        assertEquals(ROOT_MEMBER, dm.getLong("parent.id"));
        assertEquals("Entity!E51", dm.getString("longnumber"));
        assertTrue(cubeEntityMembers().contains("E51"));
    }

    @Test
    void V5_newMemberIsCopiedUnderInnerReferences() {
        // With g = 30100, A is view 30101 with E01 row 30111, and B is view 30102 with E01 row
        // 30121.
        long g = refGroup(30100);
        DimensionViewMember m = member("E52", g + 11, 1001L, "Entity!E01", 3);
        // member() defaults to view 310; this member is added to A, and only A is named in the
        // insert call.
        m.setView(g + 1);
        MANAGER.insertViewAndDimMember(MODEL, "Entity", g + 1, List.of(m));

        DynamicObject src = viewRow(g + 1, "E52");
        assertEquals(g + 11, src.getLong("parent.id"));
        // Inserting into A alone must yield a copy in B under B's E01 that shares the same
        // dimension member.
        DynamicObject copy = viewRow(g + 2, "E52");
        assertNotNull(copy);
        assertEquals("3", copy.getString("membersource"));
        assertEquals(g + 21, copy.getLong("parent.id"));
        assertEquals("Entity!E01!E52", copy.getString("longnumber"));
        assertEquals(3, copy.getInt("level"));
        assertEquals(src.getLong("memberid"), copy.getLong("memberid"));
        // Both E01 rows started as leaves (leaf "1" in refGroup) and must lose that flag once they
        // have a child.
        assertFalse(viewRowById(g + 11).getBoolean("isleaf"));
        assertFalse(viewRowById(g + 21).getBoolean("isleaf"));
    }

    @Test
    void V5_insertUnderInnerReferenceGoesToTheRawView() {
        long g = refGroup(30200);
        DimensionViewMember m = new DimensionViewMember();
        m.setNumber("E53");
        m.setShowNumber("E53");
        m.setName("Name E53");
        // The member is given only by number, with its parent named by number "E01" and view B.
        // Since B's E01 is a copy, the row must land in A under A's E01 (g + 11) and be copied
        // back to B.
        MANAGER.insertViewMemberToRawView(MODEL, "Entity", g + 2, "E01", List.of(m));

        DynamicObject raw = viewRow(g + 1, "E53");
        assertNotNull(raw);
        assertEquals("1", raw.getString("membersource"));
        assertEquals(g + 11, raw.getLong("parent.id"));
        assertEquals("Entity!E01!E53", raw.getString("longnumber"));
        // dseq 1, because A's E01 had no child before this insert.
        assertEquals(1, raw.getInt("dseq"));
        DynamicObject copy = viewRow(g + 2, "E53");
        assertEquals("3", copy.getString("membersource"));
        assertEquals(g + 21, copy.getLong("parent.id"));
    }

    @Test
    void V5_insertUnderInnerReference2GoesToTheRawView() {
        long g = refGroup(30300);
        DimensionViewMember m = member("E54", g + 21, 1001L, "Entity!E01", 3);
        m.setView(g + 2);
        // The member is given in B's terms: B's E01 row g + 21 as parent, and its own tree id
        // 30390 as both id and view member id.
        m.setViewMemberId(30390L);
        m.setId(30390L);
        MANAGER.insertViewMemberToRawView2(MODEL, "Entity", g + 2, List.of(m));

        DynamicObject raw = viewRow(g + 1, "E54");
        assertNotNull(raw);
        assertEquals(g + 11, raw.getLong("parent.id"));
        assertEquals("Entity!E01!E54", raw.getString("longnumber"));
        assertEquals(3, raw.getInt("level"));
        assertEquals("1", raw.getString("membersource"));
        assertEquals("3", viewRow(g + 2, "E54").getString("membersource"));

        // Two siblings, and a member with a child, all under B's E01.
        DimensionViewMember bru = inRef(member("BRU", g + 21, 1001L, "Entity!E01", 3), 30393L, 30383L);
        DimensionViewMember bru1 = inRef(member("BRU1", 30393L, 30383L, "Entity!E01!BRU", 4), 30394L, 30384L);
        DimensionViewMember brp = inRef(member("BRP", g + 21, 1001L, "Entity!E01", 3), 30391L, null);
        DimensionViewMember brp2 = inRef(member("BRP2", g + 21, 1001L, "Entity!E01", 3), 30392L, null);
        // BRU comes before its child BRU1 in the list; BRP and BRP2 carry no dimension member id.
        MANAGER.insertViewMemberToRawView2(MODEL, "Entity", g + 2, List.of(brp, brp2, bru, bru1));
        for (String number : List.of("BRP", "BRP2", "BRU")) {
            assertEquals(g + 11, viewRow(g + 1, number).getLong("parent.id"));
            assertEquals(1001L, dimRow(number).getLong("parent.id"));
            assertEquals(g + 21, viewRow(g + 2, number).getLong("parent.id"));
        }
        DynamicObject rawChild = viewRow(g + 1, "BRU1");
        assertEquals(viewRow(g + 1, "BRU").getLong("id"), rawChild.getLong("parent.id"));
        assertEquals("Entity!E01!BRU!BRU1", rawChild.getString("longnumber"));
        assertEquals(4, rawChild.getInt("level"));
        // BRU was built as a leaf but gains a child in the same call, so its row in A must end up
        // not a leaf.
        assertFalse(viewRow(g + 1, "BRU").getBoolean("isleaf"));
        assertEquals(viewRow(g + 2, "BRU").getLong("id"), viewRow(g + 2, "BRU1").getLong("parent.id"));
        assertEquals(dimRow("BRU").getLong("id"), dimRow("BRU1").getLong("parent.id"));
        assertEquals("Entity!E01!BRU!BRU1", dimRow("BRU1").getString("longnumber"));
        assertTrue(cubeEntityMembers().containsAll(List.of("BRP", "BRP2", "BRU", "BRU1")));
    }

    /** A new member placed in view B under an inner reference: its tree id and dimension member id. */
    private static DimensionViewMember inRef(DimensionViewMember m, long id, Long memberId) {
        // The tree id serves as both id and view member id; memberId may be null, as for BRP and
        // BRP2.
        m.setId(id);
        m.setViewMemberId(id);
        m.setMemberId(memberId);
        return m;
    }

    private static DynamicObject viewRowById(long id) {
        // Reads by row id instead of view and number, for rows whose id is known, such as the E01
        // rows g + 11 and g + 21 or row 321 in view 310.
        return QueryServiceHelper.queryOne("eb_viewmember", "id, isleaf, disable, name, shownumber, aggoprt",
                new QFilter[] { new QFilter("id", "=", id) });
    }

    @Test
    void V5_refusals() {
        long g = refGroup(30600);
        // Each refused batch starts with a valid member, and the last two checks show that none of
        // a refused batch is written. Here the second member's show number repeats E63, the first
        // member's show number.
        assertRefused("显示编码不能重复。", () -> MANAGER.insertViewAndDimMember(MODEL, "Entity", VIEW, List.of(
                member("E63", ROOT_VM, ROOT_MEMBER, "Entity", 2), withShowNumber(member("E64", ROOT_VM, ROOT_MEMBER, "Entity", 2), "E63"))));
        // The number E63 appears twice with distinct show numbers, so only the number check can
        // refuse this batch.
        assertRefused("内码不能重复。", () -> MANAGER.insertViewAndDimMember(MODEL, "Entity", VIEW, List.of(
                member("E63", ROOT_VM, ROOT_MEMBER, "Entity", 2), withShowNumber(member("E63", ROOT_VM, ROOT_MEMBER, "Entity", 2), "E64"))));
        // 30699 lies in this test's id block, but refGroup creates only views g + 1 and g + 2, so
        // no view has this id.
        assertRefused("未找到对应视图。", () -> MANAGER.insertViewAndDimMember(MODEL, "Entity", 30699L,
                List.of(member("E63", ROOT_VM, ROOT_MEMBER, "Entity", 2))));
        // E02 is in view 310: an added member may not take a number of another view of the dimension.
        assertRefused("成员【E02】在视图【Management view】中存在，请从成员所在视图【Management view】中导入。",
                () -> MANAGER.insertViewAndDimMember(MODEL, "Entity", g + 1, List.of(inView(member("E02", g + 11, 1001L, "Entity!E01", 3), g + 1))));
        // No new child under an inner reference.
        assertRefused("不允许改变引用成员的层级结构。", () -> MANAGER.insertViewAndDimMember(MODEL, "Entity", g + 2,
                List.of(inView(member("E63", g + 21, 1001L, "Entity!E01", 3), g + 2))));
        // A copy into view B, which already holds the member: a cycle, nothing is written.
        viewMemberRow(g + 22, g + 2, 1002L, "E02", g + 20, "Entity!E02", 2, "0", "1", 0L);
        // B now holds its own row g + 22 for E02 (member 1002). The member imported into A carries
        // source "0" and that same dimension id instead of being new.
        DimensionViewMember e02 = inView(member("E02", g + 11, 1001L, "Entity!E01", 3), g + 1);
        e02.setViewMembersource("0");
        e02.setMemberId(1002L);
        assertRefused("导入的视图成员【E02】存在循环引用，请检查。",
                () -> MANAGER.insertViewAndDimMember(MODEL, "Entity", g + 1, List.of(e02)));
        // Neither the refused import into A nor either refused batch with E63 left a row behind.
        assertEquals(null, viewRow(g + 1, "E02"));
        assertEquals(null, viewRow(VIEW, "E63"));
    }

    @Test
    void V6_saveViewMemberAcrossTheGroup() {
        long g = refGroup(30400);
        MANAGER.insertViewAndDimMember(MODEL, "Entity", g + 1, List.of(inView(member("E56", g + 11, 1001L, "Entity!E01", 3), g + 1)));
        DynamicObject row = viewRow(g + 1, "E56");
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(row.getLong("memberid"), "epm_entitymembertree");
        // With false, the third argument is the member's own view row id; V10 instead passes true
        // with the parent's id to build a new child.
        DimensionViewMember m = MANAGER.buildViewMemberByOldMember(dimObj, g + 1, row.getLong("id"), false);
        m.setName("Renamed E56");
        m.setDisable("1");
        // The save goes through A only; the checks below expect the new name and disable flag in
        // B's copy as well.
        MANAGER.saveViewMemberOnly(MODEL, "Entity", g + 1, m);

        DynamicObject saved = viewRowById(row.getLong("id"));
        assertEquals("Renamed E56", saved.getString("name"));
        assertTrue(saved.getBoolean("disable"));
        DynamicObject copy = viewRowById(viewRow(g + 2, "E56").getLong("id"));
        assertEquals("Renamed E56", copy.getString("name"));
        assertTrue(copy.getBoolean("disable"));

        // A new view member: the model cache shows it under E01, and disabling E01 takes it along.
        dimMemberRow(30481L, "E57");
        // This view member has no row id yet, only the dimension id 30481 set through setMemberId,
        // and it is saved through A.
        DimensionViewMember e57 = inView(member("E57", g + 11, 1001L, "Entity!E01", 3), g + 1);
        e57.setMemberId(30481L);
        MANAGER.saveViewMemberOnly(MODEL, "Entity", g + 1, e57);
        assertFalse(viewRowById(g + 11).getBoolean("isleaf"));
        // Reads from the model cache, not the table, so it checks that the save also reached the
        // cache.
        assertEquals("E01", ModelCacheContext.getOrCreate(MODEL).getMember("Entity", g + 1, "E57").getParentNumber());
        // Disabling is requested by dimension member id 1001 (E01) for view A, and must reach E57
        // in both views.
        MANAGER.updateViewMemberDisableOrEnable(Set.of(1001L), true, MODEL, "Entity", g + 1);
        assertTrue(viewRow(g + 1, "E57").getBoolean("disable"));
        assertTrue(viewRow(g + 2, "E57").getBoolean("disable"));
    }

    @Test
    void V6_enableUnderDisabledParentIsRefused() {
        long g = refGroup(30700);
        MANAGER.insertViewAndDimMember(MODEL, "Entity", g + 1, List.of(inView(member("E65", g + 11, 1001L, "Entity!E01", 3), g + 1)));
        long memberId = viewRow(g + 1, "E65").getLong("memberid");
        // Disabling E01 disables its children in every view of the group.
        MANAGER.updateViewMemberDisableOrEnable(Set.of(1001L), true, MODEL, "Entity", g + 1);
        assertTrue(viewRowById(g + 21).getBoolean("disable"));
        assertTrue(viewRow(g + 2, "E65").getBoolean("disable"));
        // 321 is E01's row in view 310, outside the group, so the disable must not spread beyond
        // the group's views.
        assertFalse(viewRowById(321L).getBoolean("disable"));

        DynamicObject row = viewRow(g + 1, "E65");
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(memberId, "epm_entitymembertree");
        DimensionViewMember m = MANAGER.buildViewMemberByOldMember(dimObj, g + 1, row.getLong("id"), false);
        m.setDisable("0");
        // Enabling E65 while its parent E01 is disabled is refused, and the row keeps its disable
        // flag.
        assertRefused("当前成员无法启用，因为上级成员已被禁用。", () -> MANAGER.saveViewMemberOnly(MODEL, "Entity", g + 1, m));
        assertTrue(viewRow(g + 1, "E65").getBoolean("disable"));
    }

    @Test
    void V7_syncViewMemberToReferenceCopies() {
        long g = refGroup(30800);
        dimMemberRow(30881L, "E66");
        dimMemberRow(30882L, "E67");
        dimMemberRow(30883L, "E68");
        // A: E66 under the root, E67 and E68 under E01. B: E66 and E68 under its E01, E67 missing.
        viewMemberRow(g + 12, g + 1, 30881L, "E66", g + 10, "Entity!E66", 2, "1", "1", 0L);
        viewMemberRow(g + 13, g + 1, 30882L, "E67", g + 11, "Entity!E01!E67", 3, "1", "1", 0L);
        viewMemberRow(g + 14, g + 1, 30883L, "E68", g + 11, "Entity!E01!E68", 3, "1", "1", 0L);
        // The new name is written straight into A's E68 row, so only the sync can bring it to B's
        // row g + 24.
        DB.execute(BgBaseConstant.epm, "UPDATE t_eb_viewmember SET fname = 'New E68' WHERE fid = ?", new Object[] { g + 14 });
        viewMemberRow(g + 23, g + 2, 30881L, "E66", g + 21, "Entity!E01!E66", 3, "3", "1", g + 1);
        viewMemberRow(g + 24, g + 2, 30883L, "E68", g + 21, "Entity!E01!E68", 3, "3", "1", g + 1);
        CubeUtils.updateDimensionVersion(MODEL, ENTITY);

        // Only E68's dimension id is passed. The checks still expect B's copies to follow A's E01
        // subtree: E66 is dropped because A has it under the root, E67 is added, and E68 takes A's
        // new name.
        MANAGER.syncViewMember(MODEL, "Entity", g + 1, Set.of(30883L));

        assertEquals(null, viewRow(g + 2, "E66"));
        DynamicObject e67 = viewRow(g + 2, "E67");
        assertEquals("3", e67.getString("membersource"));
        assertEquals(g + 21, e67.getLong("parent.id"));
        assertEquals("Entity!E01!E67", e67.getString("longnumber"));
        assertEquals("New E68", viewRowById(g + 24).getString("name"));
        // The cache for view B must match the tables: E67 appears under E01 and E66 is gone.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(MODEL);
        assertEquals("E01", cache.getMember("Entity", g + 2, "E67").getParentNumber());
        assertEquals(null, cache.getMember("Entity", g + 2, "E66"));
    }

    @Test
    void V7_syncViewMemberDeqFollowsTheSourceOrder() {
        long g = refGroup(30900);
        dimMemberRow(30981L, "E69");
        dimMemberRow(30982L, "E70");
        // In A, E70 comes before E69 (dseq 1 and 2); B is set up with the opposite order.
        viewMemberRow(g + 12, g + 1, 30981L, "E69", g + 11, "Entity!E01!E69", 3, "1", "1", 0L, 2);
        viewMemberRow(g + 13, g + 1, 30982L, "E70", g + 11, "Entity!E01!E70", 3, "1", "1", 0L, 1);
        viewMemberRow(g + 22, g + 2, 30981L, "E69", g + 21, "Entity!E01!E69", 3, "3", "1", g + 1, 1);
        viewMemberRow(g + 23, g + 2, 30982L, "E70", g + 21, "Entity!E01!E70", 3, "3", "1", g + 1, 2);

        // Given A's E01 row (g + 11), the sync must copy the order of its children onto B's
        // copies.
        MANAGER.syncViewMemberDeq(MODEL, "Entity", g + 1, BusinessDataServiceHelper.loadSingle(g + 11, "eb_viewmember"));

        assertEquals(2, viewRow(g + 2, "E69").getInt("dseq"));
        assertEquals(1, viewRow(g + 2, "E70").getInt("dseq"));
    }

    @Test
    void V7_syncUpdateRefMemberInfoCopiesNamesToOtherViews() {
        long g = refGroup(31000);
        dimMemberRow(31081L, "E71");
        viewMemberRow(g + 12, g + 1, 31081L, "E71", g + 11, "Entity!E01!E71", 3, "1", "1", 0L);
        viewMemberRow(g + 22, g + 2, 31081L, "E71", g + 21, "Entity!E01!E71", 3, "3", "1", g + 1);
        // View 310 of another group refers to it from outside.
        viewMemberRow(31090L, VIEW, 31081L, "E71", ROOT_VM, "Entity!E71", 2, "2", "1", g + 1);
        CubeUtils.updateDimensionVersion(MODEL, ENTITY);
        // Changed in memory only and never saved, so the new name and show number can reach other
        // rows only through the objects passed to syncUpdateRefMemberInfo.
        DynamicObject src = BusinessDataServiceHelper.loadSingle(g + 12, "eb_viewmember");
        src.set("name", "Renamed E71");
        src.set("shownumber", "E71X");

        // Arguments are the changed source rows, A's view row, the cached Entity dimension and the
        // model cache. B's copy and view 310's outside reference must both take the new name.
        MANAGER.syncUpdateRefMemberInfo(List.of(src), BusinessDataServiceHelper.loadSingle(g + 1, "eb_dimensionview"),
                ModelCacheContext.getOrCreate(MODEL).getDimension("Entity"), ModelCacheContext.getOrCreate(MODEL));

        assertEquals("Renamed E71", viewRowById(g + 22).getString("name"));
        assertEquals("E71X", viewRowById(g + 22).getString("shownumber"));
        assertEquals("Renamed E71", viewRowById(31090L).getString("name"));
    }

    @Test
    void V10_lookupsAndBuilders() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(MODEL);
        // Two numbers that both exist in view 310 give two rows; the last argument is null here.
        assertEquals(2, MANAGER.queryViewMemberByNumber(MODEL, "Entity", VIEW, List.of("E01", "E02"), null).size());
        assertEquals("E01", MANAGER.getViewMember(MODEL, VIEW, 321L).getNumber());
        assertEquals("Entity!E02", MANAGER.getDimMember(MODEL, cache.getDimension("Entity"), 1002L).getLongNumber());
        // Maps a dimension member id to its view member id in view 310; 1100 has no view member
        // there and gives 0 rather than an error.
        assertEquals(322L, MANAGER.getViewMemberByDimMemberId(MODEL, ENTITY, VIEW, 1002L));
        assertEquals(0L, MANAGER.getViewMemberByDimMemberId(MODEL, ENTITY, VIEW, 1100L));
        assertRefused("视图ID不能为空。", () -> MANAGER.getViewMember(MODEL, null, 321L));
        // 1001 is a dimension member id, not a view row id, so looking it up as a view member is
        // refused.
        assertRefused("视图成员不存在。", () -> MANAGER.getViewMember(MODEL, VIEW, 1001L));

        // A new view member built from a dimension member, under the root of view 310.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(1001L, "epm_entitymembertree");
        // Builds a child of ROOT_VM from E01's dimension row: the level is one deeper than the
        // root, the long number is Entity!E01, and dseq is one past the root's last child.
        DimensionViewMember built = MANAGER.buildViewMemberByOldMember(dimObj, VIEW, ROOT_VM, true);
        assertEquals(2, built.getLevel());
        assertEquals("Entity!E01", built.getLongNumber());
        assertEquals(ROOT_VM, built.getParentId());
        assertEquals(ROOT_MEMBER, built.getParentMemberId());
        assertEquals(MANAGER.getMaxDSeq(ROOT_VM, "eb_viewmember", VIEW) + 1, built.getDseq());

        // A dimension member row built from a view member, saved, sent to the cube, then dropped from it.
        SaveMemberContext ctx = new SaveMemberContext(cache, "Entity", "epm_entitymembertree", "t_epm_entitymembertree", VIEW);
        DimensionViewMember m = member("E72", ROOT_VM, ROOT_MEMBER, "Entity", 2);
        // For the dimension table the view argument is 0 and the parent is the dimension root
        // 1000, not the view row 320.
        m.setDseq(MANAGER.getMaxDSeq(ROOT_MEMBER, "epm_entitymembertree", 0) + 1);
        DynamicObject dimRow = MANAGER.buiDimMember(m, ctx);
        // buiDimMember gives m the new row's id as its member id.
        assertEquals(m.getMemberId(), dimRow.getLong("id"));
        // The built row is saved here, before dimRow reads it back.
        SaveServiceHelper.save(new DynamicObject[] { dimRow });
        assertEquals(m.getDseq(), dimRow("E72").getInt("dseq"));
        CubeUtils.updateDimensionVersion(MODEL, ENTITY);
        cubeEntityMembers();
        MANAGER.syncOlapData(ctx);
        assertTrue(cubeEntityMembers().contains("E72"));
        // Removal is by number through the model cache; the next read of the cube must no longer
        // list E72.
        MANAGER.delOlapMember(List.of("E72"), "Entity", ModelCacheContext.getOrCreate(MODEL));
        assertFalse(cubeEntityMembers().contains("E72"));
    }

    private static DimensionViewMember withShowNumber(DimensionViewMember m, String showNumber) {
        m.setShowNumber(showNumber);
        return m;
    }

    private static DimensionViewMember inView(DimensionViewMember m, long viewId) {
        m.setView(viewId);
        return m;
    }

    private static void assertRefused(String message, Executable call) {
        // Matches the exact message, so reworded text or a refusal from a different check fails
        // the test; no exception, or an exception of another type, fails assertThrows.
        assertEquals(message, assertThrows(KDBizException.class, call).getMessage());
    }
}
