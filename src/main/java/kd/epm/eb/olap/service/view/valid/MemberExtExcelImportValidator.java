/*
 * Validates members read from an Excel import against the stored dimension tree and, when the
 * context has a view, against the view tree, writing derived parent ids, levels, long numbers,
 * reference sources and sequence numbers back onto each MemberExcelVO. valid checks one row: it
 * fills a missing parent, works out whether an existing member is an inner or outer reference, and
 * enforces the parent, long-number and reference rules against stored members. batchValid then
 * expands inner-referenced rows with their stored descendants, resolves parents that exist only
 * inside the import, and on success afterBatch marks each row as new or updated and assigns
 * sequence numbers. The per-parent sequence maps obtained from getMemValidator() are shared by all
 * three stages and mutated through compute, so every assigned number continues the count left by
 * earlier rows. dealCurrentMemberParent returns early for rows whose parent ids are already
 * filled, and $valid fills them when the parent is stored.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * 成员导入校验
 */
public class MemberExtExcelImportValidator extends AbstractValidator {

    /**
     * Returns a new instance on each call, so the viewsMap cache below lives only as long as the
     * returned validator.
     */
    public static MemberExtExcelImportValidator get(IMemberContext context) {
        return new MemberExtExcelImportValidator(context);
    }

    public MemberExtExcelImportValidator(IMemberContext context) {
        super(context);
    }

    /**
     * Wraps $valid so that the first broken rule, raised as a KDBizException, becomes a failed
     * ValidResult carrying its message; no later rule is checked for that row.
     */
    @Override
    public ValidResult<String> valid(IMemberVO member) {
        ValidResult<String> result;
        try {
            result = $valid(member);
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }
        return result;
    }

    // 视图集合
    private final Map<Long, Set<Long>> viewsMap = Maps.newLinkedHashMap();

    /**
     * Cache from a source view id to the set of view ids that ViewGroupManager groups with it.
     * $valid fills it lazily through computeIfAbsent, so each source view is looked up once per
     * validator instance.
     */
    protected Map<Long, Set<Long>> getViewsMap() {
        return viewsMap;
    }

    /**
     * Throws KDBizException on the first rule that fails and otherwise returns SUCCEED, mutating
     * the row in place. The cast requires every row to be a MemberExcelVO.
     */
    protected ValidResult<String> $valid(IMemberVO member) {
        MemberExcelVO _excelVo = (MemberExcelVO) member;
        // An empty parent number falls back to the root member of the context view, or with no
        // view to the dimension number itself; dimension "Entity" without a view gives parent
        // "Entity".
        if (StringUtils.isEmpty(_excelVo.getParentNumber())) { // 处理父节点编码为空的情况
            if (IDUtils.isNotNull(getContext().getViewId())) {
                Member rootMember = getContext().getModelCache()
                        .getRootMember(getContext().getDimNumber(), getContext().getViewId());
                _excelVo.setParentNumber(rootMember.getNumber());
            } else {
                _excelVo.setParentNumber(getContext().getDimNumber());
            }
        }
        // 处理节点引用类型
        if (IDUtils.isNotNull(_excelVo.getMemberId())) {
            DimensionViewMember viewMember = getMemValidator().getDbViewMemberMap().get(_excelVo.getNumber());
            if (viewMember != null) { // 视图上已经存在该视图成员
                _excelVo.setMemberSource(ViewMemberSourceEnum.getEnumByIndex(viewMember.getViewMembersource()));
            } else { // 维度下存在
                DimensionViewMember sourceMember = getMemValidator().getAllMemberMap().get(_excelVo.getMemberId());
                if (sourceMember != null) {
                    Set<Long> viewIds = getViewsMap().computeIfAbsent(sourceMember.getView(),
                            f -> ViewGroupManager.getInstance().getViewsByViewId(sourceMember.getView()));
                    _excelVo.setMemberSource(
                            viewIds.contains(getContext().getViewId()) ? ViewMemberSourceEnum.INNER_REF
                                    : ViewMemberSourceEnum.OUTER_REF);
                    _excelVo.setRefViewId(sourceMember.getView());
                } else { // 维度下不存在
                    // Not in the dimension map: a hit in the other-group map marks an outer
                    // reference from that member's view.
                    DimensionViewMember otherMember = getMemValidator().getOtherGroupMemberMap().get(_excelVo.getMemberId());
                    if (otherMember != null) {
                        _excelVo.setMemberSource(ViewMemberSourceEnum.OUTER_REF);
                        _excelVo.setRefViewId(otherMember.getView());
                    }
                    if (getMemValidator().getGroupMemberSet().contains(_excelVo.getMemberId())) {
                        _excelVo.setMemberSource(ViewMemberSourceEnum.INNER_REF);
                    }
                }
                // Runs after both the found and not-found branches, so membership in the group set
                // overrides whatever source was chosen above and leaves the row as INNER_REF.
                if (getMemValidator().getGroupMemberSet().contains(_excelVo.getMemberId())) {
                    _excelVo.setMemberSource(ViewMemberSourceEnum.INNER_REF);
                }
            }
        }

        String number = _excelVo.getNumber();
        String parentNumber = _excelVo.getParentNumber();

        // The code points 13 and 10 are carriage return and line feed. The check also covers a
        // parent number that was defaulted above.
        if (parentNumber.indexOf(13) >= 0 || parentNumber.indexOf(10) >= 0 || parentNumber.contains(" ")) {
            throw new KDBizException(ResManager.loadKDString("上级编码存在换行符或者空格。", "DimMemImportBasePlugin_16", "epm-eb-formplugin"));
        }
        // Comparison ignores case, so number "a01" with parent "A01" is rejected.
        if (parentNumber.equalsIgnoreCase(number)) {
            throw new KDBizException(ResManager.loadKDString("上级编码不可与自身编码相同。", "DimMemImportBasePlugin_17", "epm-eb-formplugin"));
        }

        // Blocks children under the dimension's none member, but only when the dimension reports
        // user-defined dims.
        if (getContext().getDimension().hasUserDefinedDim() && StringUtils.equals(getContext().getDimension().getNoneNumber(), parentNumber)) {
            throw new KDBizException(ResManager.loadKDString("“不区分成员”不允许新增下级成员。", "DefinedDimensionAction_0", "epm-eb-cube"));
        }

        // The view branch fills the base-tree fields from the stored member keyed by the dimension
        // number, not by parentNumber. For example, a root long number "Entity" and number "E01"
        // give "Entity!E01" at the root's level plus one.
        if (getContext().hasView()) {
            DimensionViewMember parent = getMemValidator().getDbDimMemberMap().get(getContext().getDimNumber());
            if (parent != null) {
                String longNumber = parent.getLongNumber() + "!" + number;
                // The 728-character limit counts the whole long number including the "!"
                // separators; the same limit is checked at every place a long number is built.
                if (longNumber.length() > 728) {
                    throw new KDBizException(ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube"));
                }
                _excelVo.setLevel(parent.getLevel() + 1);
                _excelVo.setParentId(parent.getMemberId());
                _excelVo.setLongNumber(longNumber);
            }
            parent = getMemValidator().getDbViewMemberMap().get(parentNumber);
            if (parent != null) {
                // Only a brand-new member (no member id) is blocked under a disabled view parent;
                // the non-view branch below rejects every row under a disabled parent.
                if (parent.isDisable() && IDUtils.isNull(member.getMemberId())) {
                    throw new KDBizException(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
                }

                // Rejects the row when the stored view member found under this key reports a
                // number different from the row's parent number.
                if (StringUtils.notEquals(_excelVo.getParentNumber(), parent.getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("上级成员与系统中设置的上级不一致。", "DimMemImportBasePlugin_47", "epm-eb-formplugin"));
                }

                String viewLongNumber = parent.getLongNumber() + "!" + number;
                if (viewLongNumber.length() > 728) {
                    throw new KDBizException(ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube"));
                }
                _excelVo.setViewLevel(parent.getLevel() + 1);
                _excelVo.setViewParentId(parent.getViewMemberId());
                _excelVo.setViewLongNumber(viewLongNumber);
                _excelVo.setParentMemberId(parent.getMemberId());

                // The source flags are compared as index strings: hasParentInner from the target
                // parent, hasInner and hasOuter from the source inferred above.
                boolean hasParentInner = StringUtils.equals(INNER_SOURCE, parent.getViewMembersource());
                boolean hasInner = StringUtils.equals(INNER_SOURCE, _excelVo.getMemberSourceIndex());
                boolean hasOuter = StringUtils.equals(OUTER_SOURCE, _excelVo.getMemberSourceIndex());

                // A non-null current means the number already exists on the view, so this is an
                // update. hasParentInner is then recomputed from the member's present parent, so
                // the structure lock follows where the member sits now; if that old parent is not
                // found, the flag of the target parent stays.
                DimensionViewMember current = getMemValidator().getDbViewMemberMap().get(_excelVo.getNumber());
                if (current != null) {
                    // 引用成员不能修改层级结构
                    DimensionViewMember oldParent = getMemValidator().getDbViewMemberMap().get(current.getParentNumber());
                    DimensionViewMember currentDb = getMemValidator().getDbDimMemberMap().get(_excelVo.getNumber()); // 基础数据

                    if (oldParent != null) {
                        hasParentInner = StringUtils.equals(INNER_SOURCE, oldParent.getViewMembersource());
                    }

                    // Under an inner-reference parent, both the parent number and the aggregation
                    // operator must stay exactly as stored.
                    if (hasParentInner) { // 父节点为引用成员
                        if (!StringUtils.equals(_excelVo.getParentNumber(), current.getParentNumber())) {
                            throw new KDBizException(ResManager.loadKDString("引用成员不能修改层级结构。", "DefinedDimensionAction_7", "epm-eb-cube"));
                        }
                        if (!StringUtils.equals(_excelVo.getAggoprt(), current.getAggoprt())) {
                            throw new KDBizException(ResManager.loadKDString("引用成员不能修改聚合算法。", "DefinedDimensionAction_10", "epm-eb-cube"));
                        }
                    }
                    // Any referenced row keeps its stored name and simple name. Its custom
                    // property values are compared only when a base dimension member with this
                    // number exists.
                    if (hasInner || hasOuter) { // 只要有引用属性，就不能修改名称、简称、自定义属性
                        if (!StringUtils.equals(_excelVo.getName(), current.getName())) {
                            throw new KDBizException(ResManager.loadKDString("引用成员不能修改名称，请在源视图上修改该成员名称。", "DefinedDimensionAction_11", "epm-eb-cube"));
                        }
                        if (!StringUtils.equals(_excelVo.getSimpleName(), current.getSimpleName(), true)) {
                            throw new KDBizException(ResManager.loadKDString("引用成员不能修改简称，请在源视图上修改该成员简称。", "DefinedDimensionAction_12", "epm-eb-cube"));
                        }

                        // 属性条件需要基础属性
                        if (currentDb != null && !CollectionUtils.equals(currentDb.getPropValues(), _excelVo.getPropValues())) {
                            throw new KDBizException(ResManager.loadKDString("引用成员不能修改自定义属性，请在源视图上修改该成员自定义属性。", "DefinedDimensionAction_13", "epm-eb-cube"));
                        }
                    }
                }

                // A new view member may not be placed under an inner-reference parent. When it is
                // itself a reference, its name and simple name are overwritten from the source
                // member found by number, first among all members and then in the other group.
                if (current == null) { // 视图上新增成员
                    if (hasParentInner) { // 引用父节点不允许新增下级节点
                        throw new KDBizException(ResManager.loadKDString("引用成员不允许新增下级成员。", "DefinedDimensionAction_5", "epm-eb-cube"));
                    }

                    DimensionViewMember otherView = getMemValidator().getAllMemberNumMap().get(_excelVo.getNumber());
                    if (otherView == null) {
                        otherView = getMemValidator().getOtherGroupMemberNumMap().get(_excelVo.getNumber());
                    }
                    if (otherView != null && (hasInner || hasOuter)) {
                        _excelVo.setName(otherView.getName());
                        _excelVo.setSimpleName(otherView.getSimpleName());
                    }

                    // Cycle guard: every descendant number of this member is collected, and if any
                    // of them already exists on the view the import of this ancestor as an inner
                    // reference is refused. For example, importing A while its child B is already
                    // on the view reports B.
                    if (hasInner) { // 引用校验，不能循环引用
                        Set<String> children = getAllChildren(_excelVo.getNumber());
                        String memberNumber = (String) CollectionUtils
                                .getIntersection(children, getMemValidator().getDbViewMemberMap().keySet());
                        if (memberNumber != null) {
                            throw new KDBizException(ResManager
                                    .loadResFormat("已经存在下级引用成员%1，不能再导入上级引用成员。", "DefinedDimensionAction_14", "epm-eb-cube", memberNumber));
                        }
                    }
                }
            }
        } else {
            // Without a view only the stored dimension parent matters. A disabled parent rejects
            // any row here, whether new or existing.
            DimensionViewMember parent = getMemValidator().getDbDimMemberMap().get(parentNumber);
            if (parent != null) {
                if (parent.isDisable()) {
                    throw new KDBizException(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
                }
                if (StringUtils.notEquals(_excelVo.getParentNumber(), parent.getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("上级成员与系统中设置的上级不一致。", "DimMemImportBasePlugin_47", "epm-eb-formplugin"));
                }
                String longNumber = parent.getLongNumber() + "!" + number;
                if (longNumber.length() > 728) {
                    throw new KDBizException(ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube"));
                }
                _excelVo.setLevel(parent.getLevel() + 1);
                _excelVo.setParentId(parent.getMemberId());
                _excelVo.setLongNumber(longNumber);
            }
        }

        // An empty aggregation operator defaults to "1".
        if (StringUtils.isEmpty(_excelVo.getAggoprt())) {
            _excelVo.setAggoprt("1");
        }

        return ValidResult.SUCCEED;
    }

    /**
     * Collects all descendant numbers in discovery order. The LinkedHashSet keeps the first-found
     * order and drops duplicates.
     */
    protected Set<String> getAllChildren(String memberNumber) {
        Set<String> children = Sets.newLinkedHashSet();
        getAllChildren(memberNumber, children);
        return children;
    }

    /**
     * At each node the view's parent-to-children map is tried first, and only when it yields
     * nothing for that number is the dimension map used. This lets a walk pass from view nodes
     * into dimension-only subtrees.
     */
    private void getAllChildren(String parentNumber, Set<String> allChildren) {
        Set<String> _children = getMemValidator().getDbViewMemberParentMap().get(parentNumber);
        if (_children != null && !_children.isEmpty()) {
            allChildren.addAll(_children);
            for (String _child : _children) {
                getAllChildren(_child, allChildren);
            }
        } else {
            _children = getMemValidator().getAllMemberParentMap().get(parentNumber);
            if (_children != null && !_children.isEmpty()) {
                allChildren.addAll(_children);
                for (String _child : _children) {
                    getAllChildren(_child, allChildren);
                }
            }
        }
    }

    /**
     * Index strings of the two reference sources, compared against the stored view member source
     * and the row's source index.
     */
    private static final String INNER_SOURCE = ViewMemberSourceEnum.INNER_REF.getIndex();

    private static final String OUTER_SOURCE = ViewMemberSourceEnum.OUTER_REF.getIndex();

    /**
     * 批量验证
     * 1. 上级编码不存在，不做创建成员操作；
     * 2. 校验数据结构合法性；
     * 3. 引用关系添加容差
     */
    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        // afterBatch runs only when $batchValid reports no errors. A KDBizException thrown from
        // either stage, such as the long-number check inside the child expansion, replaces the
        // whole result with a single message.
        ValidResult<String> result;
        try {
            result = $batchValid(members);
            if (result.isOk()) {
                afterBatch(members, result);
            }
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }
        return result;
    }

    /**
     * Unlike valid, this stage records errors per row index and continues, so one call can report
     * many rows.
     */
    protected ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result = new ValidResult<>();

        DimensionViewMember rootViewMember = null;
        // rootMember is the stored dimension member keyed by the dimension number; in view mode it
        // supplies the base-tree parent for rows resolved inside the import.
        DimensionViewMember rootMember = getMemValidator().getDbDimMemberMap().get(getContext().getDimNumber());
        if (getContext().hasView()) {
            View view = getContext().getDimension().getView(getContext().getViewId());
            if (view != null) {
                String dimMemberNum = getContext().getDimNumber();
                // When the view's source is not "1", the view root is keyed as dimension number,
                // underscore and view number, e.g. "Entity_V1".
                if (!"1".equals(view.getSource())) {
                    dimMemberNum = getContext().getDimNumber() + '_' + view.getNumber();
                }
                rootViewMember = getMemValidator().getDbViewMemberMap().get(dimMemberNum);
            }
        }

        // Child expansion runs first because it can add replenished rows to members, and the loop
        // below must then resolve their parents too. Any error here returns at once without
        // touching the other rows.
        ValidResult<String> _result = checkChildren(members);
        if (!_result.isOk()) { // 导入的文件，如果引入的下级节点存在重叠数据等，直接返回结果，不对其他数据处理
            result.mergeErrorValidResult(_result);
            return result;
        }

        for (IMemberVO member : members.values()) {
            dealCurrentMemberParent((MemberExcelVO) member, members, rootMember, rootViewMember, result);
        }

        return result;
    }

    /**
     * Resolves parents that exist only inside the import, recursing to the parent before the child
     * so that the parent's ids and long numbers are ready. A row counts as resolved once its
     * parent id (and, with a view, its view parent id) is set, and this also stops repeated
     * recursion through a shared parent.
     */
    protected void dealCurrentMemberParent(MemberExcelVO current, Map<String, IMemberVO> members,
                                           DimensionViewMember rootMember, DimensionViewMember rootViewMember, ValidResult<String> result) {
        if (IDUtils.isNotNull(getContext().getViewId())) { // 支持视图
            if (IDUtils.isNotNull(current.getParentId()) && IDUtils.isNotNull(current.getViewParentId())) {
                return;
            }
        } else { // 不支持视图
            if (IDUtils.isNotNull(current.getParentId())) {
                return;
            }
        }

        // Parent found neither in storage nor among the imported rows: the error is reported on
        // the child's row.
        MemberExcelVO parent = (MemberExcelVO) members.get(current.getParentNumber());
        if (parent == null) {
            result.addValidResult(current.getRowIndex(), ResManager.loadResFormat(
                    "不存在编码为(%1)的父成员，请检查父成员编码是否正确。", "DefinedDimensionAction_9", "epm-eb-cube", current.getParentNumber()));
        } else {
            dealCurrentMemberParent(parent, members, rootMember, rootViewMember, result);
            // 要是父节点是引用成员
            if (IDUtils.isNotNull(parent.getRefViewId()) && StringUtils.equals(INNER_SOURCE, parent.getMemberSourceIndex())) {
                if (IDUtils.isNull(current.getRefViewId())) {
                    result.addValidResult(current.getRowIndex(), ResManager.loadKDString("引用成员不允许新增下级成员。", "DefinedDimensionAction_5", "epm-eb-cube"));
                } else if (!IDUtils.equals(parent.getRefViewId(), current.getRefViewId()) && current.isCheckParent()) {
                    result.addValidResult(current.getRowIndex(), ResManager.loadKDString("引用成员与不能引用其它视图的下级成员。", "DefinedDimensionAction_6", "epm-eb-cube"));
                }
                // For checked rows, the parent number and aggregation operator must match the
                // referenced source member, looked up first among all members and then in the
                // other group.
                if (current.isCheckParent()) {
                    DimensionViewMember _refMember = getMemValidator().getAllMemberMap().get(current.getMemberId());
                    if (_refMember != null) {
                        if (!StringUtils.equals(_refMember.getParentNumber(), current.getParentNumber())) {
                            result.addValidResult(current.getRowIndex(), ResManager.loadKDString("引用成员不能修改层级结构。", "DefinedDimensionAction_7", "epm-eb-cube"));
                        }
                        if (!StringUtils.equals(_refMember.getAggoprt(), current.getAggoprt())) {
                            result.addValidResult(current.getRowIndex(), ResManager.loadKDString("引用成员不能修改聚合算法。", "DefinedDimensionAction_10", "epm-eb-cube"));
                        }
                    }
                    _refMember = getMemValidator().getOtherGroupMemberMap().get(current.getMemberId());
                    if (_refMember != null && !StringUtils.equals(_refMember.getParentNumber(), current.getParentNumber())) {
                        result.addValidResult(current.getRowIndex(), ResManager.loadKDString("引用成员不能修改层级结构。", "DefinedDimensionAction_7", "epm-eb-cube"));
                    }
                }
            }

            if (IDUtils.isNotNull(getContext().getViewId())) {
                String viewLongNumber = parent.getViewLongNumber() + "!" + current.getNumber();
                if (viewLongNumber.length() > 728) {
                    result.addValidResult(current.getRowIndex(), ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube"));
                }

                // A parent that is new to the view gets a generated view member id once. Because
                // the parent object is the same instance held in members, all of its siblings
                // reuse that id.
                if (IDUtils.isNull(parent.getViewMemberId())) {
                    // 没有父视图成员，就创建它
                    parent.setViewMemberId(DBServiceHelper.genGlobalLongId());
                }
                current.setViewParentId(parent.getViewMemberId());
                current.setViewLongNumber(viewLongNumber);
                current.setViewLevel(parent.getViewLevel() + 1);
                // 保证同一父节点下，集合元素唯一
                if (current.getViewSeq() == 0) {
                    int seq = getMemValidator().getDbViewSeqMap().compute(current.getViewParentId(),
                            (k, v) -> (v != null ? v + 1 : 1));
                    current.setViewSeq(seq);
                }

                parent = new MemberExcelVO();
                parent.setId(rootMember.getMemberId());
                parent.setMemberId(rootMember.getMemberId());
                parent.setNumber(rootMember.getNumber());
                parent.setLongNumber(rootMember.getLongNumber());
                parent.setLevel(rootMember.getLevel());
            }

            String longNumber = parent.getLongNumber() + "!" + current.getNumber();
            if (longNumber.length() > 728) {
                result.addValidResult(current.getRowIndex(), ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube"));
            }
            // Without a view, an imported parent lacking an id gets a generated one, also used as
            // its member id, so later children of the same parent reuse it.
            if (IDUtils.isNull(parent.getId())) {
                parent.setId(DBServiceHelper.genGlobalLongId());
                parent.setMemberId(parent.getId());
            }
            current.setParentId(parent.getId());
            current.setLongNumber(longNumber);
            current.setLevel(parent.getLevel() + 1);
            // 保证同一父节点下，集合元素唯一
            if (current.getSeq() == 0) {
                int seq = getMemValidator().getDbSeqMap().compute(current.getParentId(), (k, v) -> (v != null ? v + 1 : 1));
                current.setSeq(seq);
            }
        }

    }

    /**
     * 检查解析出来的全量数据
     * 1. 引用关系添加容差
     */
    protected ValidResult<String> checkChildren(Map<String, IMemberVO> members) {
        ValidResult<String> result = new ValidResult<>();

        if (members == null || members.isEmpty()) {
            return result;
        }

        SaveMemberContext context = (SaveMemberContext) getContext();
        MemberVoUtils voUtils = context.getVoUtils();

        Map<String, IMemberVO> replenishMemberMap = Maps.newLinkedHashMap();
        // 忽略检查的成员
        Set<String> ignMembersSet = Sets.newLinkedHashSet();

        for (IMemberVO member : members.values()) {
            MemberExcelVO excelVO = (MemberExcelVO) member;
            if (ignMembersSet.contains(excelVO.getNumber())) {
                continue;
            }
            checkChildren(excelVO, excelVO, members, replenishMemberMap, ignMembersSet, voUtils, result);
        }

        if (result.isOk() && !replenishMemberMap.isEmpty()) {
            members.putAll(replenishMemberMap); // 合并数据
        }

        return result;
    }

    private void checkChildren(MemberExcelVO root, MemberExcelVO current, Map<String, IMemberVO> members,
                               Map<String, IMemberVO> replenishMemberMap, Set<String> ignMembersSet, MemberVoUtils voUtils, ValidResult<String> result) {
        // Rows that are not references (no ref view id or no member id) and outer references are
        // not expanded.
        if (IDUtils.isNull(current.getRefViewId()) || IDUtils.isNull(current.getMemberId())) {
            return;
        }

        // 引用保护
        ViewMemberSourceEnum source = current.getMemberSource();
        if (source == ViewMemberSourceEnum.OUTER_REF) {
            return;
        }

        Map<Long, IMemberVO> tmpReplenish = Maps.newLinkedHashMap();

        // Each stored child of the referenced member is resolved from all members, then from the
        // other group; an unresolved id is logged and skipped.
        Set<Long> childrenIds = getMemValidator().getAllMemChildMap().get(current.getMemberId());
        if (childrenIds != null) {
            for (Long childrenId : childrenIds) {
                DimensionViewMember refChild = getMemValidator().getAllMemberMap().get(childrenId);
                if (refChild == null) {
                    refChild = getMemValidator().getOtherGroupMemberMap().get(childrenId);
                }
                if (refChild == null) {
                    this.log.error("checkChildren-refChild-is null." + childrenId);
                    continue;
                }
                IMemberVO importVO = members.get(refChild.getNumber());

                MemberExcelVO replenishVO;
                // Child absent from the import and absent from the view: a new row is built from
                // the stored member and placed under the current number. isCheckParent is false so
                // that the parent rules in dealCurrentMemberParent are not applied to it.
                if (importVO == null) {
                    DimensionViewMember viewMember = getMemValidator().getDbViewMemberMap().get(refChild.getNumber());
                    if (viewMember == null) {
                        DimensionViewMember dbMember = getMemValidator().getDbDimMemberIdMap().get(childrenId);
                        replenishVO = voUtils.createExcelVo();
                        replenishVO.setId(childrenId);
                        replenishVO.setMemberId(childrenId);
                        replenishVO.setMemberSource(current.getMemberSource());
                        replenishVO.setNumber(dbMember.getNumber()); // 避免修改编码
                        replenishVO.setShowNumber(dbMember.getShowNumber());
                        replenishVO.setParentNumber(current.getNumber());
                        replenishVO.setAggoprt(dbMember.getAggoprt());
                        replenishVO.setName(refChild.getName());
                        replenishVO.setSimpleName(dbMember.getSimpleName());
                        replenishVO.setLongNumber(dbMember.getLongNumber());
                        replenishVO.setCheckParent(false);

                        DimensionViewMember sourceMember = getMemValidator().getAllMemberNumMap().get(replenishVO.getNumber());
                        if (sourceMember == null) {
                            sourceMember = getMemValidator().getOtherGroupMemberNumMap().get(replenishVO.getNumber());
                        }
                        replenishVO.setRefViewId(sourceMember.getView());
                        // viewLongNumber
                        if (StringUtils.isNotEmpty(current.getViewLongNumber())) {
                            replenishVO.setViewLongNumber(
                                    current.getViewLongNumber() + '!' + replenishVO.getNumber());
                            // Throwing here aborts the whole batch rather than a single row;
                            // batchValid turns it into one message.
                            if (replenishVO.getViewLongNumber().length() > 728) {
                                throw new KDBizException(ResManager.loadResFormat("新增引用成员(%1)长编码(%2)长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_8",
                                        "epm-eb-cube", replenishVO.getNumber(), replenishVO.getViewLongNumber()));
                            }
                        }
                        // The view level is copied only when the current row already has a
                        // positive view level.
                        if (current.getViewLevel() > 0) {
                            replenishVO.setViewLevel(current.getViewLevel() + 1);
                        }

                        // A number already replenished under another root is an overlap, reported
                        // on the root row.
                        if (replenishMemberMap.containsKey(replenishVO.getNumber())) {
                            result.addValidResult(root.getRowIndex(),
                                    ResManager.loadResFormat("引入的成员(%1)的下级成员(%2)存在重叠，请检查导入的文件。", "DefinedDimensionAction_15",
                                            "epm-eb-cube", root.getNumber(), replenishVO.getNumber()));
                        } else {
                            // Rows are staged per call and merged after the child loop, skipping
                            // numbers that the import already has. Since the recursion runs inside
                            // the loop, deeper descendants reach replenishMemberMap before their
                            // parent's direct children do.
                            tmpReplenish.put(refChild.getMemberId(), replenishVO);
                        }
                    } else {
                        // Child already on the view: its stored parent must be the current number.
                        // The row built below only serves as the recursion target and is never
                        // added to the import.
                        if (StringUtils.notEquals(refChild.getParentNumber(), current.getNumber())) {
                            result.addValidResult(root.getRowIndex(), ResManager.loadResFormat("不能修改下级引用成员%1的层级关系。", "DefinedDimensionAction_16",
                                    "epm-eb-cube", viewMember.getNumber()));
                        }

                        replenishVO = voUtils.createExcelVo();
                        replenishVO.setViewMemberId(viewMember.getViewMemberId());
                        replenishVO.setMemberId(viewMember.getMemberId());
                        replenishVO.setViewParentId(viewMember.getParentId());
                        replenishVO.setNumber(viewMember.getNumber());
                        replenishVO.setShowNumber(viewMember.getShowNumber());
                        replenishVO.setViewLongNumber(viewMember.getLongNumber());
                        replenishVO.setViewLevel(viewMember.getLevel());

                        replenishVO.setMemberSource(source);
                    }
                } else {
                    // Child already in the import: its parent number must be the current number,
                    // and it is marked so that the outer loop does not expand it again.
                    replenishVO = (MemberExcelVO) importVO;
                    ignMembersSet.add(replenishVO.getNumber()); // 检查过的成员，无需每个都递归检查
                    if (StringUtils.notEquals(replenishVO.getParentNumber(), current.getNumber())) {
                        result.addValidResult(root.getRowIndex(), ResManager.loadResFormat("已经存在下级引用成员%1，不能再导入上级引用成员。",
                                "DefinedDimensionAction_14", "epm-eb-cube", replenishVO.getNumber()));
                    }
                }

                // Recursion stops as soon as any error has been recorded, so one root reports its
                // first structural problem and then stops descending.
                if (result.isOk()) { // 递归检查下级
                    checkChildren(root, replenishVO, members, replenishMemberMap, ignMembersSet, voUtils, result);
                }
            }

            for (IMemberVO entry : tmpReplenish.values()) {
                if(!members.containsKey(entry.getNumber())) {
                    replenishMemberMap.put(entry.getNumber(), entry);
                }
            }
        }
    }

    /**
     * Runs only after a clean batch. For each row the stored member by number decides, through
     * checkAddNewOrUpdate, whether it is new or an update; an imported parent that has no stored
     * counterpart is marked non-leaf.
     */
    protected void afterBatch(Map<String, IMemberVO> members, ValidResult<String> valid) {
        // 验证成功，设置新增或更新标记及序号
        SaveMemberContext saveMemberContext = (SaveMemberContext) getContext();
        for (IMemberVO _member : members.values()) {
            MemberExcelVO _excelVo = (MemberExcelVO) _member;
            DimensionViewMember current = getMemValidator().getDbDimMemberMap().get(_excelVo.getNumber());
            DimensionViewMember parent = getMemValidator().getDbDimMemberMap().get(_excelVo.getParentNumber());
            if (parent == null) {
                MemberExcelVO _parent = (MemberExcelVO) members.get(_excelVo.getParentNumber());
                _parent.setIsLeaf(false); // 成员父节点必定非叶成员
                parent = new DimensionViewMember();
                parent.setId(_parent.getId());
                parent.setParentId(_parent.getParentId());
            }
            _excelVo.checkAddNewOrUpdate(saveMemberContext.getVoUtils(), current);
            // A row moved to a new parent keeps its old parent id and level and is given the next
            // sequence number under the new parent; that nonzero number then skips the check
            // below.
            if (_excelVo.isUpdateParent()) {
                _excelVo.setOldParentId(current.getParentId());
                _excelVo.setOldLevel(current.getLevel());
                int seq = getMemValidator().getDbSeqMap().compute(_excelVo.getParentId(), (k, v) -> (v != null ? v + 1 : 1));
                _excelVo.setSeq(seq);
            }
            // Rows still at sequence 0 continue their parent's count, just as in
            // dealCurrentMemberParent.
            if (_excelVo.getSeq() == 0) {
                int seq = getMemValidator().getDbSeqMap().compute(_excelVo.getParentId(), (k, v) -> (v != null ? v + 1 : 1));
                _excelVo.setSeq(seq);
            }

            // The same new-or-update, moved-parent and sequence steps are repeated against the
            // view tree, using the view sequence map and the view parent ids.
            if (getContext().hasView()) {
                current = getMemValidator().getDbViewMemberMap().get(_excelVo.getNumber());
                parent = getMemValidator().getDbViewMemberMap().get(_excelVo.getParentNumber());
                if (parent == null) {
                    MemberExcelVO _parent = (MemberExcelVO) members.get(_excelVo.getParentNumber());
                    _parent.setIsLeaf(false); // 成员父节点必定非叶成员
                    parent = new DimensionViewMember();
                    parent.setViewMemberId(_parent.getViewMemberId());
                    parent.setMemberId(_parent.getId());
                    parent.setParentId(_parent.getViewParentId());
                }
                _excelVo.checkAddNewOrUpdateByView(saveMemberContext.getVoUtils(), current);
                if (_excelVo.isUpdateParentView()) {
                    _excelVo.setOldViewParentId(current.getParentId());
                    _excelVo.setOldViewLevel(current.getLevel());
                    int seq = getMemValidator().getDbViewSeqMap().compute(_excelVo.getViewParentId(), (k, v) -> (v != null ? v + 1 : 1));
                    _excelVo.setViewSeq(seq);
                }
                if (_excelVo.getViewSeq() == 0) {
                    int seq = getMemValidator().getDbViewSeqMap().compute(_excelVo.getViewParentId(), (k, v) -> (v != null ? v + 1 : 1));
                    _excelVo.setViewSeq(seq);
                }
            }
        }

    }

}
