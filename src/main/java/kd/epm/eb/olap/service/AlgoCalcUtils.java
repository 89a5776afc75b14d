/*
 * Static helpers for the OLAP rule-calculation flow: they pick fixed single-member dimensions,
 * build MDX select text, sort and widen budget-period members, convert between BGCell and IKDCell,
 * and compare old and new cell lists to find changed values. Several methods take an
 * IModelCacheHelper and use it to resolve dimensions and members, sometimes under a view id. The
 * permission filters narrow query member sets or cell lists using read or write checkers. They
 * hand back the request they were given, after setting its member info or data list. The cell-diff
 * methods all key cells by BGCell.getKey2 over the same dimension list and use equalsMetricValue
 * to decide equality.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class AlgoCalcUtils {

    /**
     * Written to only when a dimension has no readable member left and the whole query request is
     * dropped.
     */
    private static final Log log = LogFactory.getLog(AlgoCalcUtils.class);
    /**
     * 生成固定成员（仅有单一成员的维度）
     *
     * @param calcDimNumber 计算维度编码
     * @param memberMap 维度编码与编码集合映射
     * @param refPropMap 左侧维度对其他维度父节点的引用
     * @param ignoreDim 忽略的维度
     * @return 固定成员列表
     */
    public static List<FixMember> genFixMembers(String calcDimNumber,
        Map<String, Set<String>> memberMap,
        Map<String, Set<String>> refPropMap,
        List<String> ignoreDim) {
        // Passes an empty other-cube map, so only the single-member test on memberMap decides
        // whether a dimension becomes fixed.
        return genFixMembers(calcDimNumber, memberMap, new HashMap<>(1), refPropMap, ignoreDim);
    }

    /**
     * @param calcDimNumber 计算维度编码
     * @param memberMap 维度编码与编码集合映射
     * @param otherCubeAllMembers 其他cube的维度成员
     * @param refPropMap 左侧维度对其他维度父节点的引用
     * @param ignoreDim 忽略的维度
     * @return 固定成员列表
     */
    public static List<FixMember> genFixMembers(String calcDimNumber,
        Map<String, Set<String>> memberMap,
        Map<String, Set<String>> otherCubeAllMembers,
        Map<String, Set<String>> refPropMap,
        List<String> ignoreDim) {

        List<FixMember> fixMembers = Lists.newArrayList();
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            String dimNumber = entry.getKey();
            // The calculation dimension, BudgetPeriod, Metric, any dimension referenced through
            // refPropMap and any ignored dimension never become fixed members, even when they hold
            // a single member.
            if (calcDimNumber.equals(dimNumber) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                || SysDimensionEnum.Metric.getNumber().equals(dimNumber) || refPropMap.containsKey(dimNumber)
                || ignoreDim.contains(dimNumber)) {
                continue;
            }

            Set<String> queryMembers = entry.getValue();
            Set<String> otherCubeMember = otherCubeAllMembers.get(dimNumber);
            // A dimension is fixed only if it has exactly one queried member and the other cube
            // has no entry for it or at most one member; e.g. {E1} here with {E1, E2} in the other
            // cube is not fixed.
            if (queryMembers.size() == 1 && (otherCubeMember == null || otherCubeMember.size() <= 1)) {
                    // 仅有一个成员的维度作为固定成员
                    fixMembers.add(new FixMember(dimNumber, queryMembers.iterator().next()));
            }
        }
        return fixMembers;
    }

    /**
     * 生成MDX语句
     * <p/>
     * 多成员维度放在行列上（至少两个），其余放在 where中
     *
     * @param modelCache 模型缓存辅助
     * @param mdxCubeName cube名称
     * @param memberInfo key:dim number value:member number set
     * @param fixMemberList 承载的维度信息
     * @param bizModelSelectDim 选择的维度(已经排除的)
     * @return MDX语句
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache, String mdxCubeName,
        Map<String, Set<String>> memberInfo, List<FixMember> fixMemberList,
        List<String> bizModelSelectDim) {
        // Dimensions with two or more members go on the axes; those with zero or one member go
        // into the where slicer.
        List<String> rowColDims = Lists.newArrayListWithExpectedSize(16);
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);

        Map<String, Set<String>> queryInfo = new HashMap<>();
        for (String dimNumber : bizModelSelectDim) {
            Set<String> members = memberInfo.get(dimNumber);
            if (members == null || members.isEmpty() || members.size() == 1) {
                // 无关维度 where后(保持唯一成员)
                whereDims.add(dimNumber);
            }
            else {
                rowColDims.add(dimNumber);
            }

            if (members != null && !members.isEmpty()) {
                queryInfo.put(dimNumber, members);
            }
            else {
                // A dimension with no requested members is queried on its dimension's none member,
                // so every selected dimension appears in the statement.
                queryInfo.put(dimNumber, Sets.newHashSet(modelCache.getDimension(dimNumber).getNoneNumber()));
            }
        }

        // The statement needs at least one dimension on each axis, so slicer dimensions are moved
        // to the axes from the front of the where list. If fewer than two dimensions are selected
        // in total, remove(0) throws because the list is empty.
        while (rowColDims.size() < 2) {
            String luckyDim = whereDims.remove(0);
            rowColDims.add(luckyDim);
        }

        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();

        // Axis dimensions alternate by index: 0, 2, 4 go to rows and 1, 3 to columns, each
        // rendered as a member set and cross-joined with " * ". For A with {a1,a2}, B with {b1,b2}
        // and C with {c1}, rows become {`A` -> `a1`,`A` -> `a2`} * {measures.va} and columns
        // become {`B` -> `b1`,`B` -> `b2`}, and C lands in the where tuple.
        for (int i = 0; i < rowColDims.size(); i++) {
            String dimNumber = rowColDims.get(i);
            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<String> members = queryInfo.get(dimNumber);

            String dimHeadStr = "`" + dimension.getShortNumber() + "`";
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // Budget-period members are put in calendar order so the axis reads
                // chronologically; other dimensions keep the set's iteration order.
                members = sortMembersByBp(members);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String member : members) {
                sb.append(dimHeadStr).append(" -> ").append("`").append(member).append("`").append(",");
            }
            // Overwrites the trailing comma with the closing brace, so members must not be empty;
            // the none-member fallback above guarantees at least one.
            sb.setCharAt(sb.length() - 1, '}');

            if (i % 2 == 0) {
                rowTubles.append(sb).append(" * ");
            }
            else {
                colTubles.append(sb).append(" * ");
            }
        }
        // Trims the final " * " separator (three characters). Row and column builders are each
        // non-empty because the loop above puts at least two dimensions on the axes.
        rowTubles.setLength(rowTubles.length() - 3);
        colTubles.setLength(colTubles.length() - 3);

        // where
        if (CollectionUtils.isNotEmpty(whereDims)) {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                // Slicer dimensions hold at most one member here, so the first is the only one; a
                // dimension moved to the axes is not listed again.
                String memberNumber = members.iterator().next();
                String memberMdxString = "`" + dimension.getShortNumber() + "` -> " + "`" + memberNumber + "`";
                whereTubles.append(memberMdxString).append(",");
            }
            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }

        // The measure set is always cross-joined onto the row axis, after the row dimensions.
        String sql = "select " + rowTubles + " * {measures.va} on rows," + colTubles + " on columns "
            + "from " + mdxCubeName;
        if (whereTubles.length() > 0) {
            sql += " where " + whereTubles;
        }
        return sql;
    }

    /**
     * Members are keyed by extractKey and emitted in ascending key order. Members that produce the
     * same key collapse to one entry: the one seen last wins.
     */
    public static List<String> sortMembersByBp(Collection<String> members) {
        Map<Integer,String> bgMap = Maps.newHashMapWithExpectedSize(members.size());
        for (String member : members) {
            bgMap.put(extractKey(member), member);
        }
        List<String> sortBp = bgMap.entrySet() .stream()
            .sorted(Map.Entry.comparingByKey())
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());
        return sortBp;
    }

    /**
     * Builds a sort key of year * 100 plus a slot inside the year, so months come before the
     * quarter that contains them and halves follow their last quarter. Strings that start with
     * BudgetPeriod or match no known pattern sort last with Integer.MAX_VALUE.
     */
    private static int extractKey(String element) {
        if (element.startsWith("BudgetPeriod")) {
            return Integer.MAX_VALUE;
        }
        if (element.startsWith("FY")) {
            // Characters 2 to 5 are read as the year, so a member starting with FY must have four
            // digits there or parseInt throws.
            int year = Integer.parseInt(element.substring(2, 6));
            if (element.length() < 7) {
                // A bare year such as FY2023 gets slot 99 (key 202399), placing it after every
                // month, quarter and half of that year.
                return year * 100 + 99;
            }
            // The period type is read from index 7 onward, skipping the character at index 6.
            String type = element.substring(7);
            if (type.startsWith("M")) {
                int month = Integer.parseInt(type.substring(1));
                // Month m lands in quarter block (m-1)/3 at offset (m-1)%3; e.g. M05 gives 202300
                // + 10 + 1 = 202311, after M04 (202310) and before M06 (202312).
                return year * 100 + ((month - 1) / 3) * 10 + (month - 1) % 3;
            }
            if (type.startsWith("Q")) {
                int qu = Integer.parseInt(type.substring(1).replace("._inv", ""));
                // Quarter q takes slot 4 of its block; Q2 gives 202300 + 10 + 4 = 202314, right
                // after M06 (202312). Any ._inv suffix is stripped before parsing.
                return year * 100 + (qu - 1) * 10 + 4;
            }
            if (type.startsWith("HF")) {
                int hf = Integer.parseInt(type.substring(2).replace("._inv", ""));
                // Half h gets hf*20 - 10 + 5; HF1 gives 202315, after Q2 (202314), and HF2 gives
                // 202335, after Q4 (202334).
                return year * 100 + (hf * 20 - 10) + 5;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * 补齐 BP 节点
     *
     * @param modelCache 模型缓存工具
     * @param originBpSet 初始成员列表
     * @param min bp偏移量（最小值）
     * @param max bp偏移量（最大值）
     * @return 补齐后的成员编码集合
     */
    public static Set<String> calcBp(IModelCacheHelper modelCache, Set<String> originBpSet, Integer min, Integer max) {
        // The result always contains every original member, plus the fill added below.
        Set<String> calcBp = new HashSet<>(originBpSet);

        // 按层级分组
        Map<Integer, List<String>> bpMemberForLevel = new HashMap<>(16);
        for (String bpNumber : originBpSet) {
            // Members are looked up without a view, and each must resolve in the cache, because
            // getLevel is called on the result directly.
            Member bpMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bpNumber);
            int level = bpMember.getLevel();
            List<String> bpMembers = bpMemberForLevel
                .computeIfAbsent(level, v -> new ArrayList<>(16));
            bpMembers.add(bpNumber);
        }

        // 补齐
        Set<String> fillSet = Sets.newHashSet();

        // Each level is widened separately, so months and quarters in the same input are each
        // filled only among their own level.
        for (Map.Entry<Integer, List<String>> entry : bpMemberForLevel.entrySet()) {
            List<String> leafBpMembers = entry.getValue();
            // Range ends are chosen by plain string comparison of member numbers, which matches
            // period order only when numbers compare in that order.
            String minLeafBpNumber = leafBpMembers.stream().min(String::compareTo).get();
            String maxLeafBpNumber = leafBpMembers.stream().max(String::compareTo).get();

            // 补齐
            fillSet.addAll(modelCache
                .getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, maxLeafBpNumber, true)
                .stream().map(BaseCache::getNumber).collect(Collectors.toList()));

            // A negative min adds members before the range start: min = -2 adds the members at
            // offsets -2 and -1. Where an offset has no member, the range start itself is added
            // instead, so nothing new is added for that step.
            if (min < 0) {
                for (int i = min; i < 0; i++) {
                    Member memberOffset = modelCache
                        .getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    }
                    else {
                        fillSet.add(minLeafBpNumber);
                    }
                }
            }

            // A positive max adds members after the range end at offsets 1 through max, again
            // falling back to the end member itself when the offset resolves to nothing.
            if (max > 0) {
                for (int i = 1; i <= max; i++) {
                    Member memberOffset = modelCache
                        .getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), maxLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    }
                    else {
                        fillSet.add(maxLeafBpNumber);
                    }
                }
            }
        }

        calcBp.addAll(fillSet);
        return calcBp;
    }


    /**
     * If every rule has the same main dimension id, that dimension's number is returned.
     * Otherwise, including an empty rule list, the Account dimension number is used.
     */
    public static String genCalcDimNumber(IModelCacheHelper modelCache, List<RuleDto> rules) {
        // calcDimNumber
        Set<Long> dimSet = rules.stream().map(RuleDto::getMainDimensionId).collect(Collectors.toSet());
        if (dimSet.size() == 1) {
            return modelCache.getDimension(dimSet.iterator().next()).getNumber();
        } else {
            return SysDimensionEnum.Account.getNumber();
        }
    }

    /**
     * 判断固定成员存在非叶子节点的情况
     * @param fixMembers
     * @param datasetContainsDim
     * @param viewMap
     * @param modelCache
     * @return
     */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Set<String> datasetContainsDim, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // A null view map is replaced by an empty one, so each member lookup below runs with a
        // null view id.
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }
        for (FixMember fixMember : fixMembers) {
            String dimNumber = fixMember.getDimNumber();
            // Fixed members of dimensions the dataset does not contain are ignored, so they never
            // count as non-leaf.
            if (!datasetContainsDim.contains(dimNumber)) {
                continue;
            }
            // The member must resolve in the cache, because isLeaf is called on the result
            // directly; the first non-leaf member found ends the scan with true.
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), fixMember.getMemberNumber());
            if (!member.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * BGCell 转换为 IKDCell
     * @param bgCell
     * @return
     */
    public static IKDCell toKDCell(BGCell bgCell) {
        // Cell coordinates are taken in the iteration order of the BGCell's member map, not in
        // dimension-list order.
        String[] meta = bgCell.getMemberMap().values().toArray(new String[0]);
        IKDValue value = KDValue.valueOf(bgCell.getValue());
        IKDCell cell = KDCell.of(meta);
        cell.setValue(value);
        return cell;
    }

    /**
     * IKDCell 批量转换为 BGCell
     * @param kdCells
     * @param modelCache
     * @return
     */
    public static List<BGCell> toBGCell(List<IKDCell> kdCells, IModelCacheHelper modelCache, Long bizModelId,
        Map<IKDCell, Map<String, Long>> kdCellViewMap) {
        List<BGCell> cells = new ArrayList<>(kdCells.size());
        // Every cell is converted against the same dimension list of the business model, and each
        // cell gets its own view map when kdCellViewMap has one (null otherwise).
        List<Dimension> dimensions = modelCache.getDimensionList(bizModelId);
        for (IKDCell kdCell : kdCells) {
           BGCell cell = toBGCell(kdCell, modelCache, dimensions, kdCellViewMap.get(kdCell));
           cells.add(cell);
        }
        return cells;
    }

    /**
     * IKDCell 转换为 BGCell（不按视图过滤）
     * @param kdCell
     * @param modelCache
     * @return
     */
    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions) {
        // A null view map makes the conversion copy coordinates as they are, with no member
        // lookup.
        return toBGCell(kdCell, modelCache, dimensions, null);
    }

    /**
     * 维度属性封装
     * @param kdCell
     * @param modelCache
     * @param dimensions
     * @param dimViewMap
     * @return
     */
    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions,
        Map<String, Long> dimViewMap) {
        // Coordinates are positional: number[i] belongs to dimensions.get(i), so the cell's meta
        // must follow the order of the dimension list.
        String[] number = kdCell.getMeta().getNumber();
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        // 坐标轴
        for (int i = 0; i < dimensions.size(); i++) {
            String dimNumber = dimensions.get(i).getNumber();
            if (dimViewMap != null) {
                // 过滤掉视图和成员视图不匹配的情况
                Long viewId = dimViewMap.get(dimNumber);
                // With a view map, each coordinate is resolved under that dimension's view id. A
                // member that does not resolve leaves the dimension out of the resulting map, so
                // the BGCell can hold fewer dimensions than the list.
                Member member = modelCache.getMember(dimNumber, viewId, number[i]);
                if (member != null) {
                    memberMap.put(dimNumber, member.getNumber());
                }
            } else {
                memberMap.put(dimNumber, number[i]);
            }
        }
        return new BGCell(memberMap, kdCell.getValue().getValue());
    }

    /**
     * 规则是否适合
     * @param queryInfoScope
     * @param rules
     * @param leafFeature
     * @return
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules, LeafFeature leafFeature) {
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());

        for (RuleDto rule : rules) {
            LeafFeature newLeafFeature = rule.getNewLeafFeature();
            // Rules whose leaf feature is ALL always pass this step. Other rules are skipped only
            // when the caller gives a leaf feature and it does not match; a null leafFeature lets
            // every rule through.
            if (newLeafFeature != LeafFeature.ALL) {
                if (leafFeature != null && !leafFeature.isEquals(newLeafFeature)) {
                    continue;
                }
            }

            boolean checked = true;

            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            // A rule is kept only if every dimension on its left side shares at least one member
            // with the query scope. A dimension missing from the scope counts as an empty
            // intersection and rejects the rule, while a rule with no left members always passes.
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                if (queryMembers != null) {
                    // 求交集
                    intersection = leftMembers.stream()
                        .filter(queryMembers::contains).collect(Collectors.toSet());
                }

                if (intersection.isEmpty()) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }

        return newRules;
    }

    /**
     * 以新值为准 获取仅有数据改动的数据
     * @param oldCells
     * @param newCells
     * @param dimensionList
     * @return
     */
    public static LinkedList<BGCell> getOnlyNewChangeCell(List<BGCell> oldCells,
        List<BGCell> newCells, List<Dimension> dimensionList) {

        // Duplicate old keys keep the first cell; duplicate new keys keep the cell with the larger
        // update time, and on a tie the later one in the list.
        Map<String, BGCell> oldCellMap =  oldCells.stream().collect(Collectors.toMap(
            cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));

        Map<String, BGCell> newCellMap =  newCells.stream().collect(Collectors.toMap(
            cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1.getUpdateTime() > v2.getUpdateTime() ? v1 : v2));

        LinkedList<BGCell> changeCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet()) {
            // Matched old cells are removed from the map, but old cells with no new counterpart
            // are not reported by this method.
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            Object newValue = newCell.getValue();
            // zeroIsNull is false here, so an old 0 against a new null counts as a change, while
            // an old null against a new 0 does not, because a null old value always equals a
            // numeric zero.
            if (!equalsMetricValue(oldValue, newValue, false)) {
                changeCells.add(newCell);
                // With zeroIsNull false this test holds only when the new value is null, so the
                // old value is recorded on the new cell only for cleared cells.
                if (equalsMetricValue(newValue, null, false)) {// 标记原始
                    newCell.setOldValue(oldValue);
                }
            }
        }
        return changeCells;
    }
    /**
     * 以旧值为准 数据更新的数据
     * @param oldCells
     * @param newCells
     * @param dimensionList
     * @return
     */
    public static LinkedList<BGCell> getChangeCell(List<BGCell> oldCells,
        List<BGCell> newCells, List<Dimension> dimensionList) {

        Map<String, BGCell> oldCellMap =  oldCells.stream().collect(Collectors.toMap(
            cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));

        // Duplicate keys on both sides keep the first cell in list order; update times are not
        // consulted.
        Map<String, BGCell> newCellMap =  newCells.stream().collect(Collectors.toMap(
            cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));

        LinkedList<BGCell> changeCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet()) {
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            Object newValue = newCell.getValue();
            // zeroIsNull is true, so null and numeric zero are equal in either direction, and a 0
            // to null change is not reported.
            if (!equalsMetricValue(oldValue, newValue, true)) {
                changeCells.add(newCell);
                // Holds when the new value is null or a numeric zero, so the old value is kept for
                // cells that are cleared or zeroed.
                if (equalsMetricValue(newValue, null, true)) {// 标记原始
                    newCell.setOldValue(oldValue);
                }
            }
        }

        // 被删除成员的数据清除处理，追加在新值单元格之后
        if (MapUtils.isNotEmpty(oldCellMap)) {
            // Old cells with no new counterpart are changed in place: their value moves to
            // oldValue and the value becomes null, so callers get these same objects back as
            // deletions after the updates.
            oldCellMap.values().forEach(cell -> {
                cell.setOldValue(cell.getValue());
                cell.setValue(null);
                changeCells.add(cell);
            });
        }

        return changeCells;
    }
    /**
     * 以旧单元格为范围，优先取库中已有的单元格
     * @param oldCells
     * @param dbCells
     * @param dimensionList
     * @return
     */
    public static LinkedList<BGCell> getTrustCell(List<BGCell> oldCells,
        List<BGCell> dbCells, List<Dimension> dimensionList) {

        // Duplicate keys keep the first cell on both sides.
        Map<String, BGCell> dbCellMap =  dbCells.stream().collect(Collectors.toMap(
            cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));

        Map<String, BGCell> oldCellMap =  oldCells.stream().collect(Collectors.toMap(
            cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));

        LinkedList<BGCell> updateCells = Lists.newLinkedList();
        // Only keys present in the old cells are returned, with the database cell preferred over
        // the old cell when the key exists in both. Output order follows the map's iteration, not
        // the input list order.
        for (Map.Entry<String, BGCell> entry : oldCellMap.entrySet()) {
            String key = entry.getKey();
            BGCell oldCell = entry.getValue();
            BGCell dbCell = dbCellMap.get(key);
            if (dbCellMap.containsKey(key)) {
                updateCells.add(dbCell);
            } else {
                updateCells.add(oldCell);
            }
        }
        return updateCells;
    }

    /**
     *
     * @param oldValue 旧值
     * @param newValue 新值
     * @param zeroIsNull null和0是否等价
     * @return
     */
    public static boolean equalsMetricValue(Object oldValue, Object newValue, boolean zeroIsNull) {
        // Two nulls are equal. A null old value equals a numeric new value only when that number
        // is zero, and zeroIsNull is not consulted for it.
        if (oldValue == null && newValue == null) {
            return true;
        } else if (oldValue == null) {
            if (newValue instanceof Number) {
                BigDecimal newDecimal = transToBigDecimal(newValue);
                return newDecimal.compareTo(BigDecimal.ZERO) == 0;
            }
            return false;
        } else if (newValue == null) {
            // A null new value equals a non-null old value only with zeroIsNull set and an old
            // value that is numerically zero.
            if (zeroIsNull && oldValue instanceof Number) {
                BigDecimal oldDecimal = transToBigDecimal(oldValue);
                return oldDecimal.compareTo(BigDecimal.ZERO) == 0;
            }
            return false;
        } else if (oldValue instanceof Number && newValue instanceof Number) {
            // 不同类型数字比对使用 compareTo 进行比较  BigDecimal(0).compareTo(0.00) == 0
            BigDecimal oldDecimal = transToBigDecimal(oldValue);
            BigDecimal newDecimal = transToBigDecimal(newValue);
            // Both sides are scaled to 15 decimals before comparing, so 1 and 1.0000000000000004
            // compare equal, as do BigDecimal 0 and 0.00. Non-numeric pairs fall back to
            // Objects.equals.
            return oldDecimal.compareTo(newDecimal) == 0;
        }else {
            return Objects.equals(oldValue, newValue);
        }
    }

    private static BigDecimal transToBigDecimal(Object value) {
        BigDecimal result;
        if (value instanceof BigDecimal) {
            result = (BigDecimal) value;
        } else {
            // Non-BigDecimal numbers are parsed from their toString text, so their decimal form is
            // used rather than the binary value.
            result = new BigDecimal(value.toString());
        }
        // Rounding half-up to 15 places bounds the precision of every comparison in
        // equalsMetricValue.
        result = result.setScale(15, BigDecimal.ROUND_HALF_UP);
        return result;
    }

    /**
     * 过滤查询请求的读取权限
     * @param requests 查询请求
     * @param modelCache 模型缓存辅助
     * @return 有权限的查询请求
     */
    public static List<QueryRequest> filterPermRead(List<QueryRequest> requests,
        IModelCacheHelper modelCache) {
        // Requests for which the single-request filter returns null, meaning a dimension had no
        // readable member left, are dropped from the result.
        List<QueryRequest> reqs = new ArrayList<>(requests.size());
        for (QueryRequest request : requests) {
            QueryRequest req = filterPermRead(request, modelCache);
            if (req != null) {
                reqs.add(req);
            }
        }
        return reqs;
    }

    public static AlgoCalcRequest filterPermRead(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        // The query request wraps this request's model, dataset, view map and member info. The
        // filtered member info is then written back onto the original request, which is returned
        // as the same object.
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(),
                request.getViewMap(), request.getMemberInfo(), null);
        QueryRequest filterRequest = filterPermRead(req, modelCache);
        if (filterRequest == null) {
            return null;
        }
        request.setMemberInfo(filterRequest.getMemberInfo());
        return request;
    }

    /**
     * 过滤单元格权限
     * @param cells
     * @param datasetId 数据集ID
     */
    public static List<BGCell> filterPermRead(List<BGCell> cells, long datasetId,
        Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        // 过滤数据权限
        List<PermDimGroup> permDimGroups =  DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
        if (CollectionUtils.isEmpty(permDimGroups)) {
            return cells;
        }

        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);

        // 全成员权限直接返回
        if (readPermChecker.hasAllPerm()) {
            return cells;
        }

        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(cells.size());
        for (BGCell cell : cells) {
            Map<String, MemberItem> memberGroup = Maps.newHashMap();
            cell.getMemberMap().forEach((dim, mem) -> {
                // Dimensions without a view entry are resolved with view id 0.
                Long viewId = 0L;
                if (viewMap != null && viewMap.containsKey(dim)) {
                    viewId = viewMap.get(dim);
                }
                Member member = modelCache.getMember(dim, viewId, mem);
                // Coordinates that do not resolve to a member are left out of the group passed to
                // the checker, which then decides on the remaining dimensions.
                if (member != null) {
                    MemberItem mi = new MemberItem(true, member.getId());
                    memberGroup.put(dim, mi);
                }
            });
            if (readPermChecker.check(memberGroup)) {
                permDatas.add(cell);
            }
        }
        return permDatas;
    }



    /**
     * 成员权限过滤
     * @param request
     * @param modelCache
     * @return
     */
    public static QueryRequest filterPermRead(QueryRequest request, IModelCacheHelper modelCache) {
        // 维度索引 - 权限成员
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        for (String dimNumber : request.getMemberInfo().keySet()) {
            // 业务模型id
            Long bizCtrlRangeId = modelCache.getBusModelByDataSet(request.getDatasetId());
            Long viewId = 0L;
            if (request.getViewMap() != null && request.getViewMap().containsKey(dimNumber)) {
                viewId = request.getViewMap().get(dimNumber);
            }
            Set<String> permMemberNumbers = EpmThreadLocalUtils
                    .getPermMembNumbers(dimNumber, request.getModelId(), bizCtrlRangeId,
                            viewId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, permMemberNumbers);
        }

        // 判断权限
        Map<String, Set<String>> newQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> value = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // A null permission set means the dimension is not restricted, and its members pass
            // through as requested.
            if (permMembNumbers == null) {
                newQueryInfo.put(dimNumber, value);
                continue;
            }

            // 取交集
            Set<String> hasPermSet = value.stream().filter(permMembNumbers::contains).collect(Collectors.toSet());

            // If even one dimension keeps no readable member, the whole request is rejected with
            // null rather than queried with an empty set.
            if (CollectionUtils.isEmpty(hasPermSet)) {
                log.info("当前用户没有(" + dimNumber + ")维度的成员读取权限");
                return null;
            }

            newQueryInfo.put(dimNumber, hasPermSet);
        }

        // The request's member info is replaced in place, and the same request object is returned.
        request.setMemberInfo(newQueryInfo);
        return request;
    }

    /**
     * 过滤单元格权限 写出权限
     * @param request
     * @param modelCache 模型缓存辅助
     */
    public static SaveRequest filterPermWrite(SaveRequest request,
        IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        // The write checker comes from the thread-local helper, and unlike the read filter there
        // is no early return when there are no permission groups.
        DimMemberPermChecker writePermChecker = EpmThreadLocalUtils.getWritePermChecker(modelId,
            request.getDatasetId());

        // 全成员权限直接返回
        if (writePermChecker.hasAllPerm()) {
            return request;
        }

        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(request.getDatas().size());
        for (BGCell data : request.getDatas()) {
            Map<String, MemberItem> memberGroup = Maps.newHashMap();
            data.getMemberMap().forEach((dim, mem) -> {
                // Dimensions missing from the request's view map are resolved with view id 0;
                // coordinates that resolve to no member are left out of the group that is checked.
                Long viewId = 0L;
                if (request.getViewMap() != null && request.getViewMap().containsKey(dim)) {
                    viewId = request.getViewMap().get(dim);
                }
                Member member = modelCache.getMember(dim, viewId, mem);
                if (member != null) {
                    MemberItem mi = new MemberItem(true, member.getId());
                    memberGroup.put(dim, mi);
                }
            });
            if (writePermChecker.check(memberGroup)) {
                permDatas.add(data);
            }
        }
        // The request's data list is replaced in place with only the writable cells, and the same
        // request is returned.
        request.setDatas(permDatas);
        return request;
    }

    /**
     * 获取cubeNumber
     * @param bizModelId
     * @return
     */
    public static String getCubeNumber(Long bizModelId) {
        // Loads the dataset for the given id through the dataset service, then derives the cube
        // number from it.
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(bizModelId);
        return getCubeNumber(dataSet);
    }

    /**
     * 获取cubeNumber
     * @param dataSet
     * @return
     */
    public static String getCubeNumber(Dataset dataSet) {
        // Cube numbers are the literal CUBE followed directly by the dataset number and the
        // dataset id, with no separator; a dataset numbered DS01 with id 100 gives CUBEDS01100.
        return "CUBE" + dataSet.getNumber() + dataSet.getId();
    }
}
