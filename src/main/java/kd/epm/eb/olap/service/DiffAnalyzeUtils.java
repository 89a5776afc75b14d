/*
 * getQueryRequest builds one query in which the drilled members are replaced by their children,
 * and records each child's drilled parent. calcNew then takes the cells that query returned, with
 * the leads and that child-to-parent map, and sums lead and compared values per cell. So calcNew
 * needs the cacheMap from getQueryRequest for the same request.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Ratio and difference analysis drilled into one dimension (see DrillQueryRequest).
 */
public class DiffAnalyzeUtils {

    private DiffAnalyzeUtils() {
    }

    /**
     * One query over the scope with the drilled members replaced by their children (a leaf stays
     * itself) and the compared dimension holding the lead and the compared member.
     */
    public static DiffAnalyzeParam getQueryRequest(DrillQueryRequest request) {
        if (StringUtils.isAnyBlank(request.getDrillDim(), request.getCompareDim(), request.getLeadMember(),
                request.getCompareMember())) {
            throw new KDBizException(ResManager.loadKDString("钻取维度、比较维度及比较成员不能为空。",
                    "DiffAnalyzeUtils_0", "epm-eb-olap"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        String drillDim = request.getDrillDim();
        // Null when there is no view map or it has no entry for the drill dimension; either way it
        // is passed on to the member lookup.
        Long viewId = request.getViewMap() == null ? null : request.getViewMap().get(drillDim);
        Map<String, String> childToParent = new LinkedHashMap<>(16);
        // With no members given for the drill dimension, the map stays empty. The query then gets
        // an empty drill set, and calcNew keeps no cell.
        Set<String> parents = request.getMemberInfo().getOrDefault(drillDim, Collections.emptySet());
        for (String parentNumber : parents) {
            Member parent = modelCache.getMember(drillDim, viewId, parentNumber);
            // Numbers that are not found in the view are skipped without error.
            if (parent == null) {
                continue;
            }
            // A leaf maps to itself so it still shows up in the query and in calcNew.
            if (parent.isLeaf()) {
                childToParent.put(parentNumber, parentNumber);
            } else {
                for (Member child : parent.getChildren()) {
                    // A child under two drilled parents keeps its first position but maps to the
                    // later parent.
                    childToParent.put(child.getNumber(), parentNumber);
                }
            }
        }
        Map<String, Set<String>> memberInfo = new HashMap<>(request.getMemberInfo().size());
        // Each set is copied, so replacing the drill and compare members leaves the request's own
        // sets unchanged.
        request.getMemberInfo().forEach((dim, members) -> memberInfo.put(dim, new LinkedHashSet<>(members)));
        memberInfo.put(drillDim, new LinkedHashSet<>(childToParent.keySet()));
        Set<String> compareMembers = new LinkedHashSet<>(2);
        compareMembers.add(request.getLeadMember());
        // When the lead and compared members are the same, the set holds one member.
        compareMembers.add(request.getCompareMember());
        memberInfo.put(request.getCompareDim(), compareMembers);
        QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(),
                request.getViewMap(), memberInfo, request.getSelectDims());
        queryRequest.setOptions(request.getOptions());
        List<QueryRequest> list = new ArrayList<>(1);
        list.add(queryRequest);
        return new DiffAnalyzeParam(list, Collections.singletonList(request.getLeadMember()), childToParent);
    }

    /**
     * Per cell without the compared dimension (members in the order of the dimension numbers,
     * sorted), {lead value, compared value, compared - lead, (compared - lead) / lead}; missing
     * values count as 0 and the ratio is null when the lead is 0. Cells of members that were not
     * drilled are left out.
     */
    public static Map<MembersKey, Object[]> calcNew(DrillQueryRequest request, List<BGCell> cells, List<String> leads,
                                                    Map<String, String> cacheMap) {
        String compareDim = request.getCompareDim();
        Map<MembersKey, BigDecimal[]> values = new LinkedHashMap<>(16);
        for (BGCell cell : cells) {
            Map<String, String> memberMap = cell.getMemberMap();
            // Cells whose drill member is not a key of cacheMap, i.e. was not produced by the
            // drill, are skipped.
            if (!cacheMap.containsKey(memberMap.get(request.getDrillDim()))) {
                continue;
            }
            String compareMember = memberMap.get(compareDim);
            // A member that is both lead and compared counts as lead only, so its compared slot
            // stays 0.
            boolean lead = leads.contains(compareMember);
            if (!lead && !request.getCompareMember().equals(compareMember)) {
                continue;
            }
            List<String> dims = new ArrayList<>(memberMap.keySet());
            dims.remove(compareDim);
            // Dimensions are sorted so a lead cell and a compared cell land on the same key
            // whatever their map order. E.g. {VER:v1, ACC:a, ENT:e} with compare dim VER gives key
            // [a, e].
            Collections.sort(dims);
            String[] key = new String[dims.size()];
            for (int i = 0; i < dims.size(); i++) {
                key[i] = memberMap.get(dims.get(i));
            }
            // Both slots start at zero, so a side with no cell counts as 0.
            BigDecimal[] pair = values.computeIfAbsent(new MembersKey(key), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal value = ConvertUtils.toDecimal(cell.getValue());
            // A value that converts to null adds nothing.
            if (value != null) {
                pair[lead ? 0 : 1] = pair[lead ? 0 : 1].add(value);
            }
        }
        Map<MembersKey, Object[]> result = new LinkedHashMap<>(values.size());
        values.forEach((key, pair) -> {
            BigDecimal diff = pair[1].subtract(pair[0]);
            // E.g. lead 200 and compared 250 give diff 50 and ratio 0.2500000000 (10 places,
            // HALF_UP). A lead of 0 gives a null ratio, since dividing by zero would throw.
            BigDecimal ratio = pair[0].signum() == 0 ? null : diff.divide(pair[0], 10, RoundingMode.HALF_UP);
            result.put(key, new Object[]{pair[0], pair[1], diff, ratio});
        });
        return result;
    }
}
