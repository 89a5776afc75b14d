/*
 * Drives member imports end to end against the demo host: each test builds a save context for one
 * dimension of model 1, feeds workbooks or member lists to MemberExcelImportHandler, and reads the
 * stored rows back to check that good input was written and bad input was refused with its
 * message. Every test shares the host's database. Rows seeded with raw SQL into t_eb_memberperm
 * and t_eb_mainsubset stay in place after their test, except the main/sub row 31993, so later
 * tests see them. Workbook errors are keyed by the sheet row index as a string, and member-list
 * errors by the member's position.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.example.HostExample;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.handler.MemberExcelImportHandler;
import kd.epm.eb.olap.service.view.valid.MemberBaseExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.MemberValidator;
import kd.epm.eb.olap.service.view.valid.ValidResult;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemberImportJobsTest {

    /**
     * Every context, query and validator here works in model 1; the view ids pick the view tree
     * that Entity, Product and Account members are written to, while Version, DataType and
     * Currency pass a null view and are checked only in their member tables.
     */
    private static final long MODEL = 1L;
    /**
     * Route for the raw SQL inserts and deletes that seed permission and main/sub settings outside
     * the services.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");
    private static final long ENTITY_VIEW = 310L;
    private static final long ACCOUNT_VIEW = 31951L;
    private static final long PRODUCT_VIEW = 31961L;

    @BeforeAll
    static void start() {
        // Runs once before all tests; the assertions rely on the demo members it provides, such as
        // E01, E02, P01, A01, Actual and CNY.
        HostExample.setup();
    }

    private static IModelCacheHelper cache() {
        // Gets the model's cache, or creates it on first use, so contexts and validators within a
        // run share one instance.
        return ModelCacheContext.getOrCreate(MODEL);
    }

    private static SaveMemberContext context(String dim, String memberModel, Long viewId) {
        // The table name is "t_" plus the member entity, e.g. "t_epm_versionmembertree".
        // ADD_AND_UPDATE makes a number that already exists an update; in ADD mode the same row is
        // refused, as the Actual case in V12_importRowsRefusedByRegisteredValidators shows.
        SaveMemberContext context = new SaveMemberContext(cache(), dim, memberModel, "t_" + memberModel, viewId);
        context.setOperationType(MemberOperEnum.ADD_AND_UPDATE);
        return context;
    }

    /** A workbook whose first sheet has the header at row index 2 and the given rows from index 3. */
    private static Workbook book(boolean xlsx, String[]... rows) {
        // Building both XSSF and HSSF books lets the tests cover .xlsx and .xls input.
        Workbook book = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet sheet = book.createSheet("members");
        // The header gets as many columns as the longest row, so no data cell sits beyond it; with
        // no rows, orElse(1) still writes one header cell.
        int width = Arrays.stream(rows).mapToInt(r -> r.length).max().orElse(1);
        // The header sits at index 2 and data starts at index 3, so errors for the first data row
        // come back under key "3" and for the second under "4".
        Row head = sheet.createRow(2);
        for (int i = 0; i < width; i++) {
            head.createCell(i).setCellValue("c" + i);
        }
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(3 + r);
            for (int c = 0; c < rows[r].length; c++) {
                // A null entry leaves the cell absent, while "" creates an empty text cell; an
                // empty array makes a blank row, which the Version test uses to end the data.
                if (rows[r][c] != null) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
        return book;
    }

    /** Imports each workbook through the handler; returns one result per workbook. */
    private static List<ValidResult<String>> importBooks(SaveMemberContext context, Workbook... books) {
        List<ValidResult<String>> results = new ArrayList<>();
        // One handler takes all books and adds one result per book in the order given, so get(0)
        // belongs to the first book; a failing later book does not undo an earlier one, since E11
        // is found stored after both imports.
        new MemberExcelImportHandler(context).execute(Arrays.asList(books), results, new LogStats("test: "));
        return results;
    }

    private static DynamicObject row(String entity, String fields, String dimNumber, String number, Long viewId) {
        // Member tables are queried with a null view and eb_viewmember with the view id, so the
        // view filter is added only when one is given; queryOne yields null when nothing matches,
        // which the tests use to assert a refused member was not stored.
        QFilter filter = new QFilter("model", "=", MODEL).and("number", "=", number)
                .and("dimension.number", "=", dimNumber);
        if (viewId != null) {
            filter = filter.and("view", "=", viewId);
        }
        return QueryServiceHelper.queryOne(entity, fields, filter.toArray());
    }

    @Test
    void V11_importEntityWorkbooks() {
        SaveMemberContext context = context("Entity", "epm_entitymembertree", ENTITY_VIEW);
        // number, show number, name, simple name, parent, aggregation, owner name/number, executor name/number
        Workbook good = book(false,
                new String[] {"E11", "E11", "Sales office", "Sales", "E01", "+", null, "demo", null, "demo"},
                new String[] {"E02", "E02", "Branch renamed", "Branch", "", "+"});
        Workbook bad = book(true,
                new String[] {"E12", "E12", "Lost office", "Lost", "X99", "+"});
        List<ValidResult<String>> results = importBooks(context, good, bad);

        assertTrue(results.get(0).isOk(), () -> String.valueOf(results.get(0).getValidResultMap()));
        DynamicObject added = row("eb_viewmember", "name, parent.number, longnumber, level", "Entity", "E11", ENTITY_VIEW);
        assertEquals("Sales office", added.getString("name"));
        assertEquals("E01", added.getString("parent.number"));
        // The long number joins the dimension, the parent and the number with "!"; E11 under E01
        // under the Entity root gives "Entity!E01!E11" and level 3.
        assertEquals("Entity!E01!E11", added.getString("longnumber"));
        assertEquals(3, added.getInt("level"));
        DynamicObject member = row("epm_entitymembertree", "name, owner, executor", "Entity", "E11", null);
        assertEquals("Sales office", member.getString("name"));
        // The owner column holds a user number, "demo", and the member stores that user's id.
        assertEquals(10L, member.getLong("owner"));
        assertEquals("Branch renamed", row("epm_entitymembertree", "name", "Entity", "E02", null).getString("name"));
        // Renaming an existing member updates both its member row and its view member.
        assertEquals("Branch renamed", row("eb_viewmember", "name", "Entity", "E02", ENTITY_VIEW).getString("name"));

        assertFalse(results.get(1).isOk());
        // The missing parent X99 is reported on row "3" of the second book, and E12 is never
        // stored.
        assertEquals("不存在编码为(X99)的父成员，请检查父成员编码是否正确。", results.get(1).getValidResultMap().get("3"));
        assertNull(row("epm_entitymembertree", "id", "Entity", "E12", null));
    }

    @Test
    void V11_importDefaultLayout() {
        // Version has no view, so only epm_versionmembertree is written and checked.
        SaveMemberContext context = context("Version", "epm_versionmembertree", null);
        // number, show number, name, parent, aggregation
        Workbook good = book(true,
                new String[] {"Forecast", "Forecast", "Forecast", "", "加"},
                new String[] {"Actual", "Actual", "Actual figures", "Version", "+"},
                new String[0],
                new String[] {"Note", "", "Figures as of year end"});
        Workbook bad = book(false,
                new String[] {"Plan", "Plan", "Plan", "Budget9", "+"});
        List<ValidResult<String>> results = importBooks(context, good, bad);

        assertTrue(results.get(0).isOk(), () -> String.valueOf(results.get(0).getValidResultMap()));
        DynamicObject added = row("epm_versionmembertree", "name, parent.number, longnumber, level, aggoprt, membersource",
                "Version", "Forecast", null);
        // The first row has an empty parent, so the member hangs from the Version root: long
        // number "Version!Forecast", level 2.
        assertEquals("Version", added.getString("parent.number"));
        assertEquals("Version!Forecast", added.getString("longnumber"));
        assertEquals(2, added.getInt("level"));
        // The aggregation was written as "加" in the sheet and is stored as "+".
        assertEquals("+", added.getString("aggoprt"));
        assertEquals("Actual figures", row("epm_versionmembertree", "name", "Version", "Actual", null).getString("name"));
        // the blank row ends the data: the note below it is not read
        assertNull(row("epm_versionmembertree", "id", "Version", "Note", null));
        assertEquals("不存在编码为(Budget9)的父成员，请检查父成员编码是否正确。", results.get(1).getValidResultMap().get("3"));
        assertNull(row("epm_versionmembertree", "id", "Version", "Plan", null));
    }

    @Test
    void V11_importUserDefinedLayout() {
        SaveMemberContext context = context("Product", "epm_userdefinedmembertree", PRODUCT_VIEW);
        // number, show number, name, simple name, parent, aggregation, property Color
        Workbook good = book(false,
                new String[] {"P013", "P013", "Product 13", "P13", "P01", "+", "Blue"},
                new String[] {"P012", "P012", "Product 12 renamed", "Product 12", "P01", "+", "Red"});
        Workbook bad = book(false,
                new String[] {"P014", "P014", "Product 14", "P14", "P99", "+", ""});
        List<ValidResult<String>> results = importBooks(context, good, bad);

        assertTrue(results.get(0).isOk(), () -> String.valueOf(results.get(0).getValidResultMap()));
        DynamicObject added = row("epm_userdefinedmembertree", "id, longnumber, datatype", "Product", "P013", null);
        // The member table keeps P013 straight under the root ("Product!P013"), while its view
        // member keeps the parent given in the sheet ("Product!P01!P013").
        assertEquals("Product!P013", added.getString("longnumber"));
        assertEquals("0", added.getString("datatype"));
        assertEquals("Product!P01!P013", row("eb_viewmember", "longnumber", "Product", "P013", PRODUCT_VIEW).getString("longnumber"));
        // The Color value "Blue" in the last column must end up as exactly one property entry of
        // the new member, with the value id the demo data holds for it.
        assertEquals(1, QueryServiceHelper.query("epm_userdefinedmembertree_propertyentry", "propertyvalue",
                new QFilter("id", "=", added.getLong("id")).and("propertyvalue", "=", 711L).toArray()).size());
        assertEquals("Product 12 renamed", row("epm_userdefinedmembertree", "name", "Product", "P012", null).getString("name"));
        assertEquals("不存在编码为(P99)的父成员，请检查父成员编码是否正确。", results.get(1).getValidResultMap().get("3"));
    }

    @Test
    void V11_importAccountLayout() {
        SaveMemberContext context = context("Account", "epm_accountmembertree", ACCOUNT_VIEW);
        // The dataset id is what new account members are stored with, as the dataset check below
        // shows.
        context.setDatasetId(500L);
        // number, show number, name, simple name, parent, aggregation, account type, direction, metrics
        Workbook good = book(true,
                new String[] {"A013", "A013", "Other revenue", "Other", "A01", "+", "财务类", null, "Money"},
                new String[] {"A02", "A02", "Cost of sales", "Cost", "", "-", "财务类", null, "Money"});
        Workbook bad = book(true,
                new String[] {"A014", "A014", "Lost revenue", "Lost", "A09", "+", "财务类", null, "Money"});
        List<ValidResult<String>> results = importBooks(context, good, bad);

        assertTrue(results.get(0).isOk(), () -> String.valueOf(results.get(0).getValidResultMap()));
        DynamicObject added = row("epm_accountmembertree", "id, accounttype, dataset, longnumber", "Account", "A013", null);
        // The account type text in the sheet is stored as the code "50".
        assertEquals("50", added.getString("accounttype"));
        assertEquals(500L, added.getLong("dataset"));
        assertEquals("Account!A01!A013", row("eb_viewmember", "longnumber", "Account", "A013", ACCOUNT_VIEW).getString("longnumber"));
        // Metrics are a sub-collection, so the member is loaded in full; the "Money" column yields
        // one metric entry.
        DynamicObjectCollection metrics = BusinessDataServiceHelper.loadSingle(added.getLong("id"), "epm_accountmembertree")
                .getDynamicObjectCollection("entryentity");
        assertEquals(1, metrics.size());
        assertEquals(1501L, metrics.get(0).getDynamicObject("metric").getLong("id"));
        assertEquals("Cost of sales", row("epm_accountmembertree", "name", "Account", "A02", null).getString("name"));
        assertEquals("不存在编码为(A09)的父成员，请检查父成员编码是否正确。", results.get(1).getValidResultMap().get("3"));
    }

    private static MemberExcelVO vo(String number, String name) {
        // Show number equals number and no parent or aggregation is set, so callers add only what
        // a case needs.
        MemberExcelVO vo = new MemberExcelVO();
        vo.setNumber(number);
        vo.setShowNumber(number);
        vo.setName(name);
        return vo;
    }

    @Test
    void V11_importMemberList() {
        MemberExcelVO forecast = vo("V61", "Rolling forecast");
        forecast.setAggoprt("+");
        MemberExcelVO budget = vo("Budget", "Budget plan");
        budget.setParentNumber("Version");
        budget.setAggoprt("+");
        ValidResult<String> ok = new ValidResult<>();
        new MemberExcelImportHandler(context("Version", "epm_versionmembertree", null))
                .execute(new ArrayList<IMemberVO>(List.of(forecast, budget)), ok);
        assertTrue(ok.isOk(), () -> String.valueOf(ok.getValidResultMap()));
        assertEquals("Version!V61", row("epm_versionmembertree", "longnumber", "Version", "V61", null).getString("longnumber"));
        assertEquals("Budget plan", row("epm_versionmembertree", "name", "Version", "Budget", null).getString("name"));

        // Errors of a member list are keyed by the member's position; one bad member keeps the whole list out.
        ValidResult<String> bad = new ValidResult<>();
        new MemberExcelImportHandler(context("Version", "epm_versionmembertree", null))
                .execute(new ArrayList<IMemberVO>(List.of(vo("V62", "Kept out"), vo("V63", " "))), bad);
        // The second member has a blank name, so the error sits under key "1"; V62, though valid,
        // is not stored either.
        assertEquals("名称为空，或不是文本内容。", bad.getValidResultMap().get("1"));
        assertNull(row("epm_versionmembertree", "id", "Version", "V62", null));
    }

    @Test
    void V12_validatorRefusesDuplicateNumberAndEmptyName() {
        // This validator checks single members against stored data: an existing number, a blank
        // name and a name already in use are each refused, and a new number with a new name
        // passes.
        MemberValidator validator = MemberValidator.getValidator(cache(), "Entity", ENTITY_VIEW);
        assertEquals("该内码已存在于系统中。", validator.valid(vo("E01", "Another head office")).getErrMsg());
        assertEquals("名称为空，或不是文本内容。", validator.valid(vo("E31", " ")).getErrMsg());
        assertEquals("该名称在系统中已存在。", validator.valid(vo("E31", "Branch")).getErrMsg());
        assertTrue(validator.valid(vo("E31", "New office")).isOk());
        // a top member without a parent number hangs from the tree's root in the cycle check
        ValidResult<String> batch = validator.batchValid(Map.of("E31", vo("E31", "New office")));
        assertTrue(batch.isOk(), batch::getErrMsg);

        // The import-file validator remembers numbers across valid calls, so the second V31 is
        // refused as a duplicate even though the first was never saved.
        MemberValidator excel = MemberBaseExcelImportValidator.getValidator(cache(), "Version", null);
        assertTrue(excel.valid(vo("V31", "First")).isOk());
        assertEquals("该内码在导入文件中存在重复。", excel.valid(vo("V31", "Second")).getErrMsg());
    }

    @Test
    void V12_importRowsRefusedByRegisteredValidators() {
        // Ext (per row): a number twice in one workbook, keyed by the second row.
        ValidResult<String> dup = importBooks(context("Version", "epm_versionmembertree", null), book(false,
                new String[] {"V41", "V41", "Plan 41", "", "+"},
                new String[] {"V41", "V41", "Plan 41 again", "", "+"})).get(0);
        // The repeated number is reported on the second data row, index 4; the first row raises no
        // error of its own.
        assertEquals("该内码在导入文件中存在重复。", dup.getValidResultMap().get("4"));

        // Add mode: a member that exists already is left out with an error on its row.
        SaveMemberContext addOnly = context("Version", "epm_versionmembertree", null);
        addOnly.setOperationType(MemberOperEnum.ADD);
        ValidResult<String> exists = importBooks(addOnly, book(false,
                new String[] {"Actual", "Actual", "Actual renamed", "", "+"})).get(0);
        assertEquals("该编码已存在于系统中。", exists.getValidResultMap().get("3"));

        // Perm: a user with manager rights on Budget only may not add under Actual.
        DB.execute(ROUTE, "INSERT INTO t_eb_memberperm (fid, fmodelid, fuserid, fdimensionid, fmemberid, fpermtype) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {31990L, MODEL, 77L, 103L, 1301L, "MANAGER"});
        SaveMemberContext permContext = context("Version", "epm_versionmembertree", null);
        // Setting a permission user makes the import check that user's rights on the parent before
        // adding under it.
        permContext.setPermissionUserId(77L);
        ValidResult<String> perm = importBooks(permContext, book(false,
                new String[] {"V42", "V42", "Plan 42", "Actual", "+"})).get(0);
        assertEquals("父成员没有新增下级成员的数据权限", perm.getValidResultMap().get("3"));

        // MainSub: a sub model whose DataType members are controlled takes no child under a non-leaf member.
        DB.execute(ROUTE, "INSERT INTO t_eb_mainsubset (fid, fmodelid, fmainmodelid, fbasename, fdimnumber, fcontroltype) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {31991L, MODEL, MODEL, "epm_datatypemembertree", "DataType", "1"});
        ValidResult<String> mainSub = importBooks(context("DataType", "epm_datatypemembertree", null), book(false,
                new String[] {"Forecast", "Forecast", "Forecast data", "DataType", "+"})).get(0);
        assertEquals("当前成员主体系设置管控策略为非明细不允许新增下级。", mainSub.getValidResultMap().get("3"));
        assertNull(row("epm_datatypemembertree", "id", "DataType", "Forecast", null));
    }

    @Test
    void V12_mainSubControlRefusesChildrenOfNonLeafParentsOnly() {
        DB.execute(ROUTE, "INSERT INTO t_eb_mainsubset (fid, fmodelid, fmainmodelid, fbasename, fdimnumber, fcontroltype) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {31992L, MODEL, MODEL, "epm_currencymembertree", "Currency", "1"});
        ValidResult<String> leaf = importBooks(context("Currency", "epm_currencymembertree", null), book(false,
                new String[] {"XAU", "XAU", "Gold", "CNY", "+"})).get(0);
        assertTrue(leaf.isOk(), () -> String.valueOf(leaf.getValidResultMap()));
        assertEquals("Currency!CNY!XAU", row("epm_currencymembertree", "longnumber", "Currency", "XAU", null).getString("longnumber"));
        // updating a member that stays under its parent, now a non-leaf, adds no child
        ValidResult<String> update = importBooks(context("Currency", "epm_currencymembertree", null), book(false,
                new String[] {"XAU", "XAU", "Gold bullion", "CNY", "+"})).get(0);
        assertTrue(update.isOk(), () -> String.valueOf(update.getValidResultMap()));

        ValidResult<String> nonLeaf = importBooks(context("Currency", "epm_currencymembertree", null), book(false,
                new String[] {"XAG", "XAG", "Silver", "Currency", "+"})).get(0);
        assertEquals("当前成员主体系设置管控策略为非明细不允许新增下级。", nonLeaf.getValidResultMap().get("3"));
        assertNull(row("epm_currencymembertree", "id", "Currency", "XAG", null));

        // a main model that controls the Entity simplename refuses a sub model's different one
        DB.execute(ROUTE, "INSERT INTO t_eb_mainsubset (fid, fmodelid, fmainmodelid, fbasename, fdimnumber, fcontrolname) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {31993L, MODEL, 31993L, "epm_entitymembertree", "Entity", "simplename"});
        DB.execute(ROUTE, "INSERT INTO t_epm_entitymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {31994L, 31993L, 100L, "E02", "Branch", "Branch"});
        // The finally block removes the main/sub row so later tests do not see Entity controlled;
        // the seeded member of model 31993 stays.
        try {
            ValidResult<String> simpleName = importBooks(context("Entity", "epm_entitymembertree", ENTITY_VIEW), book(false,
                    new String[] {"E02", "E02", "Branch", "Branch desk", "Entity", "+"})).get(0);
            assertEquals("主体系 Demo model 管控的基础资料，不允许进行此操作。", simpleName.getValidResultMap().get("3"));
        } finally {
            DB.execute(ROUTE, "DELETE FROM t_eb_mainsubset WHERE fid = ?", new Object[] {31993L});
        }
    }

    @Test
    void V12_dataValidatorRefusesChildOfParentWithCells() {
        Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(500L));
        // DemoCells.cell returns a map the test can add to, so Entity E02 is added to the cell's
        // coordinates.
        Map<String, String> cell = DemoCells.cell("A012", "FY2024.M01", "P011");
        cell.put("Entity", "E02");
        // The writer's dimension list is the cell map's keys, so it matches the cell written
        // below; try-with-resources closes the writer once the value is added.
        try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(cache(), ShrekOlapUtils.getCubeNumber(dataset),
                new ArrayList<>(cell.keySet()), null)) {
            assertTrue(writer.addValue(new BGCell(cell, 120), 600L));
        }
        // E02 now holds a data cell, so adding E21 under it is refused on row "3" and E21 is not
        // stored.
        ValidResult<String> result = importBooks(context("Entity", "epm_entitymembertree", ENTITY_VIEW), book(false,
                new String[] {"E21", "E21", "Branch desk", "Desk", "E02", "+"})).get(0);
        assertEquals("成员的父成员已存在数据或者控制记录、控制映射、调整记录、申报数据，不可新增下级成员。",
                result.getValidResultMap().get("3"));
        assertNull(row("epm_entitymembertree", "id", "Entity", "E21", null));
    }
}
