/*
 * Imports dimension members from spreadsheet workbooks or from prepared member objects, checks
 * them, and writes them to the member table and, when the context has a view, to the view member
 * table. Rows from the first sheet are merged with stored data, filtered by operation type, and
 * checked one by one and then as a batch by a validator that is built once and reused. The list
 * goes to save while the result stays marked ok. save loads existing records and converts each
 * member into a new or updated record, rewrites long numbers and levels beneath members whose
 * parent changed, and then stores everything in one new transaction, refreshing leaf flags and
 * disable states. The handler keeps state across calls: the cached validator, reference numbers
 * set before the first check, the sets of saved and disabled numbers, and a shared disable result.
 */
package kd.epm.eb.olap.service.view.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.vo.AccountMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberVO;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.MemberOperationSourceEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.AccountExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.EntityExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.ICExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.IMemberValidator;
import kd.epm.eb.olap.service.view.valid.MainSubMemberValidator;
import kd.epm.eb.olap.service.view.valid.MemberBaseExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.MemberDataValidator;
import kd.epm.eb.olap.service.view.valid.MemberExtExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.MemberPermValidator;
import kd.epm.eb.olap.service.view.valid.MemberValidator;
import kd.epm.eb.olap.service.view.valid.ValidResult;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.NotNull;

/**
 * excel 导入成员处理
 */
public class MemberExcelImportHandler {

    /**
     * Shared logger; save writes the full failure here before it rolls back.
     */
    public static final Log log = LogFactory.getLog(MemberExcelImportHandler.class);

    /**
     * Supplies the model cache, dimension, view, operation type and source, and the conversion
     * helper; every getter below reads through it.
     */
    private final SaveMemberContext context;

    protected SaveMemberContext getContext() {
        return context;
    }

    protected IModelCacheHelper getModelCache() {
        return getContext().getModelCache();
    }

    /**
     * Looked up through the model cache on each call; it is used both in query filters and in SQL
     * parameters.
     */
    protected Long getModelId() {
        return getModelCache().getModelobj().getId();
    }

    protected String getDimNumber() {
        return getContext().getDimNumber();
    }

    /**
     * Code that touches view records checks getContext().hasView() before it uses this id.
     */
    protected Long getViewId() {
        return getContext().getViewId();
    }

    /* 参照值缓存数据 */
    private Set<String> refNumbers = null;

    /**
     * Must be called before getValidator first runs, because the validator receives this set only
     * when it is built.
     */
    public void setRefNumbers(Set<String> refNumbers) {
        this.refNumbers = refNumbers;
    }

    public Set<String> getRefNumbers() {
        return refNumbers;
    }

    /**
     * Built lazily by getValidator and reused for every later member and batch, so the stored data
     * it preloads is read once per handler.
     */
    private MemberValidator validator = null;

    /**
     * Zero-based index of the header row; transMembers reads its last cell number to bound each
     * data row.
     */
    public static final int HEAD_ROW_INDEX = 2;

    /**
     * Zero-based index of the first data row; rows above it are not converted.
     */
    public static final int DATA_ROW_INDEX = 3;

    /**
     * The first call builds the base validator for the dimension and view and turns on preloading
     * of stored members, custom property values and metrics. It then registers main/sub member,
     * permission, dimension-specific and data checks in that order. Later calls return the same
     * instance, so any change to the reference numbers after that point is not seen.
     */
    protected MemberValidator getValidator() {
        if (validator == null) {
            validator = MemberBaseExcelImportValidator.getValidator(getModelCache(), getDimNumber(), getViewId());
            validator.setRefNumbers(getRefNumbers());
            validator.setInitAllMember(true); // 批量校验，初始化存储已有数据
            validator.setInitCusPropValue(true); // 批量校验，初始化自定义属性
            validator.setInitMetric(true); // 批量校验，初始化指标数据
            validator.registerValidator(MainSubMemberValidator.get(getContext()));
            validator.registerValidator(MemberPermValidator.get(getContext()));  // 权限校验
            validator.registerValidator(getExtExcelImportValidator(getContext()));
            validator.registerValidator(MemberDataValidator.get(getContext())); // 数据校验
        }
        return validator;
    }

    /**
     * The cached validator and the saved, disabled and disable-result collections accumulate
     * across every call made on the same instance.
     */
    public MemberExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    protected int getHeadRowIndex() {
        return HEAD_ROW_INDEX;
    }

    /**
     * Subclasses may override this hook, the header hook and the row limit to change where reading
     * starts and stops.
     */
    protected int getBeginDataRowIndex() {
        return DATA_ROW_INDEX;
    }

    /**
     * The read loop stops at the first row whose zero-based index exceeds this value.
     */
    protected int getMaxRowCount() {
        return 1000000;
    }

    /**
     * 保存过的成员number
     */
    private final Set<String> saveMemberNumbers = Sets.newLinkedHashSet();

    /**
     * Filled by save with the number of each member that produced a member or view-member record,
     * in input order and without repeats.
     */
    public Set<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    /**
     * 禁用过的成员number
     */
    private final Set<String> disableMemberNumbers = Sets.newLinkedHashSet();

    /**
     * Filled by updateDisableState with each number whose state was written; a member refused
     * because of a disabled parent is not added.
     */
    public Set<String> getDisableMemberNumbers() {
        return disableMemberNumbers;
    }

    /**
     * Handles each workbook in turn: it converts and checks the first sheet, then saves the
     * result. A failed workbook gives null, and save returns at once on null, so later workbooks
     * are still handled. Each save opens its own transaction, so one workbook's rollback does not
     * undo another's.
     */
    public void execute(List<Workbook> workbooks, List<ValidResult<String>> workBookValid, @NotNull LogStats stats) {
        if (workbooks == null || workbooks.isEmpty()) {
            return;
        }
        MemberVoUtils voUtils = getContext().getVoUtils();
        for (Workbook _workBook : workbooks) {
            ValidResult<String> valid = new ValidResult<>();
            // The result is appended before reading, so each workbook's result sits at the same
            // index as its workbook.
            workBookValid.add(valid);
            // 读取excel 数据
            save(transMembers(_workBook, valid, voUtils, stats));
        }
    }

    /**
     * Runs the same merge, filter and checks on members that are already built, keying errors by
     * list position instead of sheet row. Nothing is saved when validation fails, because
     * verifyMembers then returns an empty list.
     */
    public void execute(List<IMemberVO> members, ValidResult<String> valid) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // 校验数据
        List<IMemberVO> saveMembers = verifyMembers(members, valid);
        // 新增保存成员
        save(saveMembers);
    }

    /**
     * 获取不同维度的成员校验
     */
    protected IMemberValidator getExtExcelImportValidator(SaveMemberContext context) {
        // Chooses the dimension-specific import check by dimension number; any number other than
        // the three listed gets the general extension check.
        IMemberValidator validator;
        switch (context.getDimNumber()) {
            case "Entity":
                validator = EntityExcelImportValidator.get(getContext());
                break;
            case "Account":
                validator = AccountExcelImportValidator.get(getContext());
                break;
            case "InternalCompany":
                validator = ICExcelImportValidator.get(getContext());
                break;
            default:
                validator = MemberExtExcelImportValidator.get(getContext());
                break;
        }
        return validator;
    }

    /**
     * excel 转换 IMemberVO 对象
     */
    protected List<IMemberVO> transMembers(Workbook workbook, ValidResult<String> workValid,
                                           MemberVoUtils voUtils, @NotNull LogStats stats) {
        stats.addInfo("begin-loadAndValid-sheet.");
        // Only the first sheet is read; other sheets are ignored.
        Sheet _sheet = workbook.getSheetAt(0);
        List<IMemberVO> members = Lists.newLinkedList();
        // The header row must exist, otherwise getRow returns null and this line throws.
        int lastCellNum = _sheet.getRow(getHeadRowIndex()).getLastCellNum();
        // rowIterator yields only rows physically present in the sheet, so undefined blank rows
        // are passed over without ending the loop.
        Iterator<Row> rows = _sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            if (row.getRowNum() > getMaxRowCount()) {
                // 超出最大行数
                break;
            }
            // Rows before the first data row are skipped; with the default indexes, reading begins
            // at the fourth sheet row.
            if (row.getRowNum() >= getBeginDataRowIndex()) {
                // A row that POIUtils.isBreak flags is treated as the end; later rows are not read.
                if (POIUtils.isBreak(row, lastCellNum)) {
                    // 这一行是数据底部
                    break;
                }
                // 读取成员数据
                IMemberVO member = voUtils.toMember(row);
                // A null from toMember means the row produced no member, and the row is skipped
                // without an error.
                if (member != null) {
                    //获取成员数据
                    syncCurrentMemberData((MemberExcelVO) member);
                    // 前置校验
                    member = beforeValid((MemberExcelVO) member);
                    // A null here means beforeValid dropped a member that already exists while
                    // adding.
                    if (member != null) {
                        members.add(member);
                        // 校验
                        ValidResult<String> _tmpValids;
                        // Each row is checked on its own, and its errors are keyed by the
                        // zero-based sheet row number.
                        _tmpValids = getValidator().valid(member);
                        if (!_tmpValids.isOk()) {

                            // Passing the failed flag marks the whole workbook as failed, which
                            // skips the batch check below and makes the method return null.
                            workValid.setOk(_tmpValids.isOk());
                            workValid.getValidResultMap().put(String.valueOf(row.getRowNum()), _tmpValids.getErrMsg());
                        }
                    } else {
                        //校验编码重复
                        if (getContext().getOperationType() == MemberOperEnum.ADD) {
                            // The duplicate error is stored in the same result map, keyed by row
                            // number.
                            workValid.addValidResult(row.getRowNum(),
                                    ResManager.loadKDString("该编码已存在于系统中。",
                                            "DimMemImportBasePlugin_8", "epm-eb-formplugin"));
                        }
                    }
                }
            }
        }
        // The batch check runs only when every row passed. Keying by number keeps the last member
        // for a repeated number in the position of the first: rows A1, B, A1 give two entries, A1
        // (the third row's member) then B.
        if (workValid.isOk()) {
            Map<String, IMemberVO> memberVOMap = Maps.newLinkedHashMapWithExpectedSize(members.size());
            members.forEach(m -> memberVOMap.put(m.getNumber(), m));
            ValidResult<String> _tmpValids;
            _tmpValids = getValidator().batchValid(memberVOMap);
            if (!_tmpValids.isOk()) {
                workValid.setErrMsg(_tmpValids.getErrMsg());
                workValid.getValidResultMap().putAll(_tmpValids.getValidResultMap());
            } else {
                // 去除编码重复的成员
                if (memberVOMap.size() != members.size()) {
                    members.clear();
                    members.addAll(memberVOMap.values());
                }
            }
        }
        stats.add("end-loadAndValid-sheet.");
        // A null result makes save do nothing.
        return workValid.isOk() ? members : null;
    }

    /**
     * 校验成员
     *
     * @param members 外层excel转换后的成员对象
     * @return 有效的成员对象值
     */
    protected List<IMemberVO> verifyMembers(List<IMemberVO> members, ValidResult<String> workValid) {
        // Mirrors transMembers for an in-memory list. index counts every input member, including
        // those that beforeValid drops, so error keys match positions in the caller's list. A
        // dropped member is not reported here.
        if (members == null || members.isEmpty()) {
            return Collections.emptyList();
        }
        int index = 0;
        List<IMemberVO> filter = Lists.newArrayListWithExpectedSize(members.size());
        for (IMemberVO memberVO : members) {
            // The cast requires every element to be a MemberExcelVO; any other IMemberVO type
            // throws ClassCastException.
            syncCurrentMemberData((MemberExcelVO) memberVO);
            // 操作类型校验
            IMemberVO member = beforeValid((MemberExcelVO) memberVO);
            if (member != null) {
                filter.add(member);
                ValidResult<String> _tmpValids = getValidator().valid(member);
                if (!_tmpValids.isOk()) {
                    workValid.setOk(_tmpValids.isOk());
                    workValid.getValidResultMap().put(String.valueOf(index), _tmpValids.getErrMsg());
                }
            }
            index++;
        }
        if (workValid.isOk()) {
            Map<String, IMemberVO> memberVOMap = Maps.newLinkedHashMapWithExpectedSize(filter.size());
            filter.forEach(m -> memberVOMap.put(m.getNumber(), m));
            ValidResult<String> _tmpValids = getValidator().batchValid(memberVOMap);
            if (!_tmpValids.isOk()) {
                // A failed batch check also clears the ok flag here, so an empty list is returned.
                workValid.setOk(_tmpValids.isOk());
                workValid.setErrMsg(_tmpValids.getErrMsg());
                workValid.getValidResultMap().putAll(_tmpValids.getValidResultMap());
            } else {
                if (memberVOMap.size() != filter.size()) {
                    filter.clear();
                    filter.addAll(memberVOMap.values());
                }
            }
        }
        // An empty list rather than null is returned on failure; save treats both as nothing to
        // do.
        return workValid.isOk() ? filter : Collections.emptyList();
    }

    /**
     * Cached on first use; null means the source has not been read yet.
     */
    private Boolean openApi = null;

    protected boolean isOpenApi() {
        if (openApi == null) {
            openApi = (getContext().getOperationSource() == MemberOperationSourceEnum.OPENAPI);
        }
        return openApi;
    }

    /**
     * 同步当前操作的成员数据
     */
    protected void syncCurrentMemberData(MemberExcelVO saveMember) {
        // The lookup uses the member map that the validator preloaded, so this call also builds
        // the validator on first use. When a stored member is found, its member id (set as both id
        // and member id), sequence, level and long number replace the incoming values, which lets
        // beforeValid detect members that already exist.
        DimensionViewMember dbMember = getValidator().getDbDimMemberMap().get(saveMember.getNumber());
        // 成员已存在时，同步数据库中的数据
        if (dbMember != null) {
            saveMember.setId(dbMember.getMemberId());
            saveMember.setMemberId(dbMember.getMemberId());
            saveMember.setSeq(dbMember.getDseq());
            saveMember.setLevel(dbMember.getLevel());
            saveMember.setLongNumber(dbMember.getLongNumber());
            // For calls from the open API, values that were left out are filled from stored data,
            // so a partial update keeps the rest. This fills an empty parent number, each stored
            // property key not sent, and, on account members, the stored metrics not listed.
            if (isOpenApi()) {
                if (StringUtils.isEmpty(saveMember.getParentNumber())) {
                    saveMember.setParentNumber(dbMember.getParentNumber());
                }
                if (CollectionUtils.isNotEmpty(dbMember.getPropValues())) {
                    for (Map.Entry<String, String> entry : dbMember.getPropValues().entrySet()) {
                        // Incoming values win: stored {a=1, b=2} with incoming {a=9} gives {a=9,
                        // b=2}.
                        if (saveMember.getPropValues() != null && saveMember.getPropValues().containsKey(entry.getKey())) {
                            continue;
                        }
                        saveMember.addPropValue(entry.getKey(), entry.getValue());
                    }
                }
                if (saveMember instanceof AccountMemberExcelVO
                        && CollectionUtils.isNotEmpty(dbMember.getMetrics())) {
                    AccountMemberExcelVO _account = (AccountMemberExcelVO) saveMember;
                    for (String _metric : dbMember.getMetrics()) {
                        // Each stored metric that is not already listed is added, so the result is
                        // the union of stored and incoming metrics.
                        if (!_account.getMetrics().contains(_metric)) {
                            _account.addMetric(_metric);
                        }
                    }
                }
            }
        }
        // View data is merged separately because a member has its own id, sequence, level and long
        // number within a view.
        if (getContext().hasView()) {
            DimensionViewMember dbViewMember = getValidator().getDbViewMemberMap().get(saveMember.getNumber());
            if (dbViewMember != null) {
                saveMember.setViewMemberId(dbViewMember.getViewMemberId());
                saveMember.setViewSeq(dbViewMember.getDseq());
                saveMember.setViewLevel(dbViewMember.getLevel());
                saveMember.setViewLongNumber(dbViewMember.getLongNumber());
                if (isOpenApi()) {
                    // Name and simple name are tested through their locale values but filled from
                    // the stored view member, and this happens only for open API calls.
                    if (StringUtils.isEmpty(saveMember.getLocaleName())) {
                        saveMember.setName(dbViewMember.getName());
                    }
                    if (StringUtils.isEmpty(saveMember.getLocaleSimpleName())) {
                        saveMember.setSimpleName(dbViewMember.getSimpleName());
                    }
                    if (StringUtils.isEmpty(saveMember.getAggoprt())) {
                        saveMember.setAggoprt(dbViewMember.getAggoprt());
                    }
                    if (StringUtils.isEmpty(saveMember.getDescription())) {
                        saveMember.setDescription(dbViewMember.getDescription());
                    }
                }
            }
        }
    }

    /**
     * 校验前操作
     */
    protected IMemberVO beforeValid(MemberExcelVO member) {
        // In ADD mode a member that is already stored is dropped by returning null. With a view,
        // existence is judged by the view member id, otherwise by the member id. Any other
        // operation type returns the member unchanged.
        if (getContext().getOperationType() == MemberOperEnum.ADD) { // 新增模式
            // 已存在的是没办法新增的
            if (getContext().hasView()) {
                if (IDUtils.isNotNull(member.getViewMemberId())) { // 与编辑相同的操作，查询到视图成员时，不再走新增流程
                    return null;
                }
                // 当前是视图模式
            } else {
                if (IDUtils.isNotNull(member.getId())) {      // 与编辑相同的操作，查询到成员时，不再走新增流程
                    return null;
                }
                // 当前是成员模式，已经存在
            }
        }
        return member;
    }

    /**
     * 保存成员
     */
    public void save(List<IMemberVO> members) {
        // Members are cast to MemberExcelVO throughout, so the list must hold only that type.
        if (members == null || members.isEmpty()) {
            return;
        }
        MemberVoUtils voUtils = getContext().getVoUtils();
        // 成员保存
        Map<Long, DynamicObject> saveMembers = Maps.newLinkedHashMap(); // 需要保存的成员
        // All four maps are keyed by record id, so if two members give the same id, only the later
        // record is kept.
        Map<Long, DynamicObject> addNewMembers = Maps.newLinkedHashMap(); // 新增成员
        // 视图成员保存
        Map<Long, DynamicObject> saveViewMembers = Maps.newLinkedHashMap(); // 需要保存的成员 视图
        Map<Long, DynamicObject> addNewViewMembers = Maps.newLinkedHashMap();   // 新增成员 视图
        // 需要修改上级信息的成员
        List<MemberExcelVO> upParentMembers = Lists.newLinkedList();
        // Members are listed only when they report a parent change. Their old parents are
        // collected too, so leaf flags can be recomputed after the move.
        List<MemberExcelVO> upParentViewMembers = Lists.newLinkedList();
        // 需要更新是否叶子节点的原上级
        Set<Long> oldUpParentIds = Sets.newLinkedHashSet();
        Set<Long> oldViewUpParentIds = Sets.newLinkedHashSet();
        // The first pass gathers parent changes before any record is loaded or converted.
        for (IMemberVO _member : members) {
            MemberExcelVO excelVO = (MemberExcelVO) _member;
            if (excelVO.isUpdateParent()) {
                oldUpParentIds.add(excelVO.getOldParentId());
                upParentMembers.add(excelVO);
            }
            if (getContext().hasView() && excelVO.isUpdateParentView()) {
                oldViewUpParentIds.add(excelVO.getOldViewParentId());
                upParentViewMembers.add(excelVO);
            }
        }

        // Existing records of updated members are loaded with one query for members and one for
        // view members, then passed to the conversion; a null conversion result skips that member.
        Map<Object, DynamicObject> updateObjects = getUpdateObject(members, voUtils);
        Map<Object, DynamicObject> updateViewObjects = getContext().hasView() ? getUpdateViewObject(members, voUtils)
                : Collections.emptyMap();

        // Descendants of moved members are loaded before any write, so they are found under their
        // old long numbers and can be rewritten from the new ones.
        DynamicObject[] upChildrenMap = queryUpParentAllObject(upParentMembers);
        DynamicObject[] upViewChildrenMap = getContext().hasView() ? queryUpParentViewAllObject(upParentViewMembers)
                : new DynamicObject[0];
        for (IMemberVO _member : members) {
            MemberExcelVO excelVO = (MemberExcelVO) _member;
            DynamicObject object = voUtils.toMemberObject(excelVO, updateObjects);
            if (object != null) {
                // A number counts as saved if either its member record or its view record is
                // produced; the set keeps each number once.
                this.getSaveMemberNumbers().add(excelVO.getNumber());
                if (excelVO.isUpdate()) {
                    saveMembers.put(object.getLong("id"), object);
                } else {
                    addNewMembers.put(object.getLong("id"), object);
                }
            }
            if (getContext().hasView()) {
                DynamicObject vObject = voUtils.toViewMemberObject(excelVO, updateViewObjects);
                if (vObject != null) {
                    this.getSaveMemberNumbers().add(excelVO.getNumber());
                    if (excelVO.isUpdateView()) {
                        saveViewMembers.put(vObject.getLong("id"), vObject);
                    } else {
                        addNewViewMembers.put(vObject.getLong("id"), vObject);
                    }
                }
            }
        }
        // 上级变化的
        upParentMembers.sort(Comparator.comparing(MemberVO::getOldLevel));
        // Sorting by old level just before this call orders the moved members from shallow to
        // deep. The sync then rewrites long numbers and levels of descendants in memory, on
        // records already collected or loaded.
        syncChildObjectData(upParentMembers, upChildrenMap, saveMembers, addNewMembers, voUtils, false);
        upParentViewMembers.sort(Comparator.comparing(MemberExcelVO::getOldViewLevel));
        // The view list is sorted by old view level and synced with hasView true, so view long
        // numbers and view levels drive the rewrite.
        syncChildObjectData(upParentViewMembers, upViewChildrenMap, saveViewMembers, addNewViewMembers, voUtils, true);

        // 保存过程，要么成功，要么失败
        try (final TXHandle tx = TX.requiresNew("importMemberSave")) {
            // Every write below runs in one new transaction that does not depend on any outer one.
            // Any throwable is logged, marks the transaction for rollback and is rethrown as a
            // business exception that carries only the message.
            try {
                // 新增、成员修改数据
                DynamicObjectUtils.save(CollectionUtils.asList(addNewMembers.values()));
                DynamicObjectUtils.save(CollectionUtils.asList(saveMembers.values()));
                DynamicObjectUtils.update(filterObject(upChildrenMap, saveMembers.keySet()));
                // Leaf flags are recomputed for the parent of every written record and for every
                // old parent that lost a moved child.
                BgDimensionServiceHelper.updateIsLeafByParentId(
                        getParentIds(addNewMembers.values(), saveMembers.values(), oldUpParentIds),
                        getModelId(), getContext().getDimensionId(), getContext().getMemberModel());
                // 状态
                updateDisableState(getModelId(), getContext().getDimensionId(), null, members, getDisableValid());
                // 当前是视图
                if (getContext().hasView()) {
                    // View writes follow the same order as member writes, then refresh leaf flags
                    // in the view member table.
                    DynamicObjectUtils.save(CollectionUtils.asList(addNewViewMembers.values()));
                    DynamicObjectUtils.save(CollectionUtils.asList(saveViewMembers.values()));
                    DynamicObjectUtils.update(filterObject(upViewChildrenMap, saveViewMembers.keySet()));
                    Long[] parentIds = getParentIds(addNewViewMembers.values(), saveViewMembers.values(), oldViewUpParentIds);
                    BgDimensionServiceHelper.updateIsLeafByParentId(
                            parentIds,
                            getModelId(), getContext().getDimensionId(), "eb_viewmember");
                    // 同组视图更新状态
                    updateDisableState(getModelId(), getContext().getDimensionId(), getViewId(), members, getDisableValid());

                    // Collects the underlying member id of every added or changed view record and
                    // passes the set, with the view, to the view-member manager's sync.
                    Set<Long> modViewMemberIds = addNewViewMembers.values().stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
                    modViewMemberIds.addAll(saveViewMembers.values().stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet()));
                    ViewMemberManager.getInstance().syncViewMember(getModelId(), getDimNumber(), getViewId(), modViewMemberIds);
                }
            } catch (Throwable ex) {
                log.error("MemberExcelImportHandler-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Shared across calls; updateDisableState adds an entry, keyed by row index, for each member
     * whose enabling is refused because its parent is disabled.
     */
    private final ValidResult<String> disableValid = new ValidResult<>();

    public ValidResult<String> getDisableValid() {
        return disableValid;
    }

    /**
     * 根据IMemberVO，读取更新的数据
     */
    protected Map<Object, DynamicObject> getUpdateObject(List<IMemberVO> members, MemberVoUtils voUtils) {
        // Loads only members flagged for update, filtered by model, dimension and id, with the
        // fields the conversion helper names. It returns the records keyed by id for the
        // conversion lookup, or an empty map when nothing is being updated.
        if (members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<Long> memberIds = members.stream().filter(m -> ((MemberExcelVO) m).isUpdate()).map(IMemberVO::getId).collect(Collectors.toSet());
        if (memberIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 查询信息。
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getContext().getModel().getId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("id", "in", memberIds);
        DynamicObject[] object = BusinessDataServiceHelper.load(getContext().getMemberModel(), voUtils.getFields(), builder.toArray());
        return Stream.of(object).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }

    protected Map<Object, DynamicObject> getUpdateViewObject(List<IMemberVO> members, MemberVoUtils voUtils) {
        // The view counterpart of getUpdateObject: it is keyed by view member id and limited to
        // the current view.
        if (members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<Long> memberIds = members.stream().filter(m -> ((MemberExcelVO) m).isUpdateView()).map(m -> ((MemberExcelVO) m).getViewMemberId())
                .collect(Collectors.toSet());
        if (memberIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 查询信息。
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getContext().getModel().getId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("view", "=", getContext().getViewId());
        builder.add("id", "in", memberIds);
        DynamicObject[] object = BusinessDataServiceHelper.load("eb_viewmember",
                voUtils.getViewFields(), builder.toArray());
        return Stream.of(object).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }

    /**
     * 加载上级所有下级对象;下级对象下级的数据也要刷新
     */
    protected DynamicObject[] queryUpParentAllObject(List<MemberExcelVO> members) {
        // Works in two steps: it finds the stored long numbers of the moved members by number,
        // then loads every descendant under them with only the fields the long-number rewrite
        // needs.
        if (members == null || members.isEmpty()) {
            return new DynamicObject[0];
        }
        Set<String> memberNumbers = members.stream().map(MemberVO::getNumber).collect(Collectors.toSet());
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("number", "in", memberNumbers);
        DynamicObjectCollection objects = QueryServiceHelper.query(getContext().getMemberModel(),
                "id,longnumber", builder.toArray(), null);
        // 查询全部下级成员
        Set<String> longNumbers = objects.stream().map(m -> m.getString("longnumber")).collect(Collectors.toSet());
        return MemberServiceHelper.queryAllChildrenByLongNumber(getModelId(), getContext().getDimensionId(), new ArrayList<>(longNumbers),
                "id,number,longnumber,level,parent", getContext().getMemberModel());
    }

    protected DynamicObject[] queryUpParentViewAllObject(List<MemberExcelVO> members) {
        // The view counterpart of queryUpParentAllObject; parent.number is read as well, but only
        // longnumber is used here.
        if (members == null || members.isEmpty()) {
            return new DynamicObject[0];
        }
        Set<String> memberNumbers = members.stream().map(MemberVO::getNumber).collect(Collectors.toSet());
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("view", "=", getContext().getViewId());
        builder.add("number", "in", memberNumbers);
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_viewmember",
                "id,longnumber,parent.number", builder.toArray(), null);
        // 查询全部下级成员
        Set<String> longNumbers = objects.stream().map(m -> m.getString("longnumber")).collect(Collectors.toSet());
        return MemberServiceHelper.queryViewAllChildrenByLongNumber(getModelId(), getContext().getDimensionId(),
                getViewId(), new ArrayList<>(longNumbers),
                "id,number,longnumber,level,parent");
    }

    /**
     * Groups records by parent id. The parent field may hold a bare id or a loaded parent record,
     * and both are handled. Records with any other parent value, including null, are left out, and
     * a later record with the same id under the same parent replaces the earlier one.
     */
    protected void buildChildrenMap(Collection<DynamicObject> objects, Map<Long, Map<Long, DynamicObject>> childrenMap) {
        for (DynamicObject object : objects) {
            Object parent = object.get("parent");
            if (parent instanceof Long) {
                Map<Long, DynamicObject> tmpMap = childrenMap.computeIfAbsent((Long) parent, f -> Maps.newLinkedHashMap());
                tmpMap.put(object.getLong("id"), object);
            } else if (parent instanceof DynamicObject) {
                Map<Long, DynamicObject> tmpMap = childrenMap.computeIfAbsent(((DynamicObject) parent).getLong("id"), f -> Maps.newLinkedHashMap());
                tmpMap.put(object.getLong("id"), object);
            }
        }
    }

    /**
     * 同步下级数据，主要同步longnumber，level 等属性
     *
     * @param upParentMembers 上级成员，本次需要处理的
     * @param childrenMap     下级成员
     * @param upObject        本次需要保存的存量数据
     * @param newObject       本次需要保存的新增数据
     * @param hasView         是否是视图模式
     */
    protected void syncChildObjectData(List<MemberExcelVO> upParentMembers, DynamicObject[] childrenMap,
                                       Map<Long, DynamicObject> upObject, Map<Long, DynamicObject> newObject, MemberVoUtils utils, boolean hasView) {
        // Builds one parent-to-children index from records being updated, records being inserted,
        // and stored descendants not already in the update map. It then walks down from each root
        // of the moved set, setting longnumber to the parent's long number plus '!' plus the child
        // number, and level to the parent's level plus one. Example: a root at A!B, level 2 gives
        // child C the value A!B!C at level 3, and C's child D gets A!B!C!D at level 4.
        if (upParentMembers.isEmpty()) {
            return;
        }
        Map<Long, Map<Long, DynamicObject>> allChildrenMap = Maps.newLinkedHashMap();
        buildChildrenMap(upObject.values(), allChildrenMap);
        buildChildrenMap(newObject.values(), allChildrenMap);
        Map<Long, DynamicObject> _dbChildrenMap = Stream.of(childrenMap).collect(Collectors.toMap(m -> m.getLong("id"), m -> m));
        // 移除更新的
        upObject.keySet().forEach(_dbChildrenMap::remove);
        buildChildrenMap(_dbChildrenMap.values(), allChildrenMap);
        List<MemberExcelVO> roots = getRootByMembers(upParentMembers, childrenMap);
        // 设置下级column
        Set<String> buildData = Sets.newLinkedHashSet();
        for (MemberExcelVO excelVO : roots) {
            // utils.getId picks the root's own id according to hasView, to find its children in
            // the index.
            Map<Long, DynamicObject> children = allChildrenMap.get(utils.getId(excelVO, hasView));
            if (children != null && !children.isEmpty()) {
                for (DynamicObject _child : children.values()) {
                    if (buildData.add(_child.getString("number"))) {
                        _child.set("longnumber", (hasView ? excelVO.getViewLongNumber()
                                : excelVO.getLongNumber()) + '!' + _child.getString("number"));
                        _child.set("level", (hasView ? excelVO.getViewLevel() : excelVO.getLevel()) + 1);
                        // 更新子级
                        syncChildObjectData(_child, allChildrenMap, buildData);
                    }
                }
            }
        }
    }

    protected List<MemberExcelVO> getRootByMembers(List<MemberExcelVO> upParentMembers, DynamicObject[] childrenMap) {

        // Moved members and their loaded descendants are indexed by number, so parent chains can
        // be followed across both kinds.
        Map<String, Object> memberMap = Maps.newHashMapWithExpectedSize(upParentMembers.size() + childrenMap.length);
        for (MemberExcelVO vo : upParentMembers) {
            memberMap.put(vo.getNumber(), vo);
        }
        for (DynamicObject child : childrenMap) {
            memberMap.put(child.getString("number"), child);
        }
        Map<String, MemberExcelVO> roots = Maps.newLinkedHashMap();
        // Each moved member is climbed to its topmost ancestor in the index; roots keeps each
        // ancestor once, in the order found.
        for (MemberExcelVO vo : upParentMembers) {
            getRootByMembers(vo, memberMap, roots);
        }
        return new ArrayList<>(roots.values());
    }

    /**
     * Follows parent numbers upward through memberMap. When no parent is found, the current item
     * becomes a root only if it is a moved member, so a chain that ends at a stored record gives
     * no root. Example: moved X whose parent is moved Y, where Y's parent is not in the map, gives
     * root Y, and the walk from Y later reaches X.
     */
    protected void getRootByMembers(Object current, Map<String, Object> memberMap, Map<String, MemberExcelVO> roots) {
        if (current == null) {
            return;
        }
        Object parent = null;
        if (current instanceof MemberExcelVO) {
            parent = memberMap.get(((MemberExcelVO) current).getParentNumber());
        } else if (current instanceof DynamicObject) {
            parent = memberMap.get(((DynamicObject) current).getString("parent.number"));
        }
        if (parent != null) {
            getRootByMembers(parent, memberMap, roots);
        } else {
            // 上级为空
            if (current instanceof MemberExcelVO) {
                MemberExcelVO _current = (MemberExcelVO) current;
                if (!roots.containsKey(_current.getNumber())) {
                    roots.put(_current.getNumber(), _current);
                }
            }
        }
    }

    /**
     * 上级发生改变，递归修改其下级的level,longnumber
     */
    protected void syncChildObjectData(DynamicObject current, Map<Long, Map<Long, DynamicObject>> allChildrenMap, Set<String> buildData) {
        // Depth-first rewrite below a record that is already updated. Each unvisited child gets
        // this record's long number plus '!' plus its own number, and this record's level plus
        // one, before its own children are handled. The shared buildData set prevents repeats.
        if (current == null) {
            return;
        }
        Map<Long, DynamicObject> children = allChildrenMap.get(current.getLong("id"));
        if (children != null && !children.isEmpty()) {
            for (DynamicObject _child : children.values()) {
                if (buildData.add(_child.getString("number"))) {
                    _child.set("longnumber", current.getString("longnumber") + '!' + _child.getString("number"));
                    _child.set("level", current.getInt("level") + 1);
                    // 更新子级
                    syncChildObjectData(_child, allChildrenMap, buildData);
                }
            }
        }
    }

    /**
     * 过滤掉已存在的集合中的数据
     */
    protected List<DynamicObject> filterObject(DynamicObject[] objects, Set<Long> updateIds) {
        // Drops records whose id is in updateIds, so descendants already being saved as updates
        // are not written again; null or empty input gives an empty list.
        if (objects == null || objects.length == 0) {
            return Collections.emptyList();
        }
        return Stream.of(objects).filter(m -> !updateIds.contains(m.getLong("id"))).collect(Collectors.toList());
    }

    /**
     * 获取需要更新是否叶子的上级成员id
     */
    protected Long[] getParentIds(Collection<DynamicObject> newMembers, Collection<DynamicObject> upMembers, Set<Long> upParentIds) {
        // Combines the parent ids of new and updated records with the old parents of moved
        // members, without repeats; null collections are skipped.
        Set<Long> memberIds = Sets.newLinkedHashSet();
        if (newMembers != null && !newMembers.isEmpty()) {
            memberIds.addAll(newMembers.stream().map(m -> m.getLong("parent")).collect(Collectors.toSet()));
        }
        if (upMembers != null && !upMembers.isEmpty()) {
            memberIds.addAll(upMembers.stream().map(m -> m.getLong("parent")).collect(Collectors.toSet()));
        }
        if (upParentIds != null) {
            memberIds.addAll(upParentIds);
        }
        return memberIds.toArray(new Long[0]);
    }

    /**
     * 更新数据状态。
     */
    protected void updateDisableState(Long modelId, Long dimensionId, Long viewId, List<IMemberVO> members, ValidResult<String> valid) {
        // Writes each member's disable value to the member and its whole subtree with direct SQL;
        // a value of "0" is treated as enabling. The write happens for a dimension in
        // View.NoViewDimNums without a view id, or for any other dimension with one; the other two
        // combinations return at once. Because save calls this once without and once with the view
        // id, each save makes at most one state write per dimension.
        if (members == null || members.isEmpty()) {
            return;
        }
        boolean hasView = IDUtils.isNotNull(viewId);
        if (View.NoViewDimNums.contains(getDimNumber()) && hasView) {
            // 不支持视图数据状态,不处理
            return;
        }
        if (!View.NoViewDimNums.contains(getDimNumber()) && !hasView) {
            // 支持视图的数据状态，成员数据状态不处理
            return;
        }

        // 按照级次进行排序，排序成员
        Comparator<String> comparator = (o1, o2) -> {
            // Orders long numbers by depth (count of '!') and then lexically, so parents come
            // before their descendants: A!C sorts before A!B!C.
            int size1 = org.apache.commons.lang3.StringUtils.countMatches(o1, '!');
            int size2 = org.apache.commons.lang3.StringUtils.countMatches(o2, '!');
            if (size1 == size2) {
                return o1.compareTo(o2);
            }
            return size1 - size2;
        };
        // Keyed by long number, so two members with the same long number keep only the later one;
        // members with an empty disable value are not touched.
        Map<String, IMemberVO> disableMap = new TreeMap<>(comparator);
        for (IMemberVO _member : members) {
            if (StringUtils.isNotEmpty(_member.getDisable())) {
                // 设置了状态的
                disableMap.put(_member.getLongNumber(), _member);
            }
        }
        if (disableMap.isEmpty()) {
            return;
        }
        // One user id and one timestamp are shared by every member-table update in this call.
        long userId = getContext().getUserId();
        Date date = new Date();
        for (Map.Entry<String, IMemberVO> entry : disableMap.entrySet()) {
            MemberExcelVO memberVO = (MemberExcelVO) entry.getValue();
            // Enabling is refused when the parent's stored flag is "1". The subquery finds this
            // member's parent id, and the outer query reads that parent's flag. Because parents
            // are handled first in the same transaction, a parent enabled earlier in this call
            // already reads as enabled.
            if (StringUtils.equals("0", memberVO.getDisable())) {
                // 验证上级数据状态, 属于启用状态
                SqlBuilder sql = new SqlBuilder();
                // 注意 视图中上级是 视图上级
                if (hasView) {
                    sql.append("select fid, fdisable from t_eb_viewmember where fid in (", new Object[0]);
                    sql.append("select fparentid from t_eb_viewmember where fmodelid = ?", modelId);
                    sql.append(" and fviewid = ? and fdimensionid = ? and fmemberid = ?)", viewId, dimensionId, memberVO.getMemberId());
                } else {
                    sql.append("select fid, fdisable from ", new Object[0]).append(getContext().getMemberTable(), new Object[0]).append(" where fid in (", new Object[0]);
                    sql.append("select fparentid from ", new Object[0]).append(getContext().getMemberTable(), new Object[0]).append(" where fmodelid = ?", modelId);
                    sql.append(" and fdimensionid = ? and fid = ?)", dimensionId, memberVO.getMemberId());
                }
                // When no parent row exists the state is null, which is not "1", so a top-level
                // member is not blocked by this check.
                if (StringUtils.equals("1", queryMemberDisableState(sql))) {
                    // 父成员是禁用状态
                    valid.addValidResult(memberVO.getRowIndex(),
                            ResManager.loadKDString("上级成员是禁用状态，不能进行启用操作。",
                                    "MemberUpdateImpl_1", "epm-eb-mservice"));
                    // The refused member is neither written nor added to the disabled set.
                    continue;
                }
            }
            SqlBuilder sql = new SqlBuilder();
            // 修改状态
            if (hasView) {
                // Writes the state to this view member and, through the long-number prefix, to
                // every descendant in the view; 'X!%' matches every long number that starts with
                // X!.
                sql.append("update t_eb_viewmember set fdisable = ? where fmodelid = ? and fviewid = ? and fdimensionid = ? and (fmemberid = ? or flongnumber like ?)",
                        memberVO.getDisable(), modelId, viewId, dimensionId, memberVO.getMemberId(), memberVO.getViewLongNumber() + "!%");
                execute(sql);

                // 修改组成员数据
                Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
                for (Long _viewId : groupViewIds) {
                    if (Objects.equals(viewId, _viewId)) {
                        continue;
                    }
                    QFBuilder builder1 = new QFBuilder();
                    builder1.add("model", "=", modelId);
                    builder1.add("view", "=", _viewId);
                    builder1.add("dimension", "=", dimensionId);
                    builder1.add("memberid", "=", memberVO.getMemberId());
                    DynamicObject _viewMember = QueryServiceHelper.queryOne("eb_viewmember", "id, longnumber", builder1.toArray());
                    if (_viewMember != null) {
                        sql = new SqlBuilder();
                        sql.append("update t_eb_viewmember set fdisable = ? where fmodelid = ? and fviewid = ? and fdimensionid = ? and (fmemberid = ? or flongnumber like ?)",
                                memberVO.getDisable(), modelId, _viewId, dimensionId, memberVO.getMemberId(), _viewMember.getString("longnumber") + "!%");
                        execute(sql);
                    }
                }
            } else {
                // Member-table writes also record who changed the state and when; view writes do
                // not.
                sql.append("update " + getContext().getMemberTable() + " set fdisable = ?, fdisablerid = ?, fdisabledate = ? where fmodelid = ? and fdimensionid = ? and (fid = ? or flongnumber like ?)",
                        memberVO.getDisable(), userId, date, modelId, dimensionId, memberVO.getMemberId(), memberVO.getLongNumber() + "!%");
                execute(sql);
            }
            // Recorded for enabling as well as disabling.
            this.getDisableMemberNumbers().add(memberVO.getNumber());
        }
        // The entity cache of the table that was written is cleared, because the SQL updates go
        // around it.
        if (hasView) {
            CacheServiceHelper.clearEntityCache("eb_viewmember");
        } else {
            CacheServiceHelper.clearEntityCache(getContext().getMemberModel());
        }
    }

    /**
     * All SQL runs on the epm route; subclasses may override this to wrap or redirect writes.
     */
    protected void execute(@NotNull SqlBuilder sql) {
        DB.execute(BgBaseConstant.epm, sql);
    }

    protected String queryMemberDisableState(@NotNull SqlBuilder sql) {
        String _status = null;
        // Reads only the first row's flag and returns null when the query yields no row;
        // try-with-resources closes the data set.
        try (DataSet ds = DB.queryDataSet("queryParentDisableState", BgBaseConstant.epm, sql)) {
            if (ds != null && ds.hasNext()) {
                kd.bos.algo.Row row = ds.next();
                _status = row.getString("fdisable");
            }
        }
        return _status;
    }

}
