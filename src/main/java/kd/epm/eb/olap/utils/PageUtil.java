/*
 * Splits a multi-dimensional member scope into query pages. Each dimension's members are cut into
 * chunks, and every combination of one chunk per dimension, their Cartesian product, becomes one
 * page mapping dimension number to member set. getPageMap sizes the chunks from a running product
 * of member counts that starts with budget period, which is never split. getTotalPageMapExcludeBp
 * instead splits only the entity dimension, by a fixed size. Pages come back as query requests, a
 * list of maps, or an iterator over the product.
 */
package kd.epm.eb.olap.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.olap.entity.DimPage;
import kd.epm.eb.olap.service.request.QueryRequest;

public class PageUtil {
    private static final Log log = LogFactory.getLog(PageUtil.class);


    /**
     * 取得分页范围
     * BP维度不分页,基于该特点提升了部分分页效率
     *
     * @param sci
     * @return
     */
    public static List<QueryRequest> getSelectCommandInfoPage(SelectCommandInfo sci, int orgPageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");

        // Only the entity dimension is chunked here; every other dimension stays one chunk, so the
        // page count equals the number of entity chunks.
        Map<String, List<List<String>>> dimPageMap = getTotalPageMapExcludeBp(sci, orgPageSize);

        List<QueryRequest> result = new ArrayList<>(16);

        List<List<List<String>>> allMembers = new ArrayList<>(dimPageMap.size());
        // A fixed dimension order is needed because each product element is positional: element i
        // belongs to dimensions.get(i).
        List<String> dimensions = new ArrayList<>(dimPageMap.keySet());
        for (String dimNumber : dimensions) {
            allMembers.add(dimPageMap.get(dimNumber));
        }

        // The callback turns each combination into one QueryRequest and appends it to result.
        CommonServiceHelper.buildDescartes(allMembers, memberPage -> {

            QueryRequest request = new QueryRequest();
            Map<String, Set<String>> memberInfo = new HashMap<>(dimensions.size());

            for (int dimIndex = 0; dimIndex < dimensions.size(); dimIndex++) {
                memberInfo.put(dimensions.get(dimIndex), new HashSet<>(memberPage.get(dimIndex)));
            }

            request.setMemberInfo(memberInfo);
            result.add(request);
            return false;
        });

        log.info("分页数：" + result.size() + ",分页耗时:" + (System.currentTimeMillis() - st));

        return result;
    }


    /**
     * Lists.cartesianProduct returns a view, so combinations and their maps are built only as the
     * iterator advances, not up front.
     */
    public static Iterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> memberScope, int pageSize) {
        //得到各个维度的分页情况
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize);

        List<List<DimPage>> list = getDimPage(dimPageMap);

        return new PageIterator(list);
    }

    /**
     * 将组织维度分页
     * @param memberScope           原成员范围
     * @param orgPageSize           组织分页数量
     * @return
     */
    public static List<Map<String, Set<String>>> getPageByOrg(Map<String, Set<String>> memberScope, int orgPageSize) {
        // The scope must contain the entity dimension. Lists.partition needs orgPageSize of at
        // least 1; e.g. 5 organizations with size 2 give chunks of 2, 2 and 1, and so three maps.
        Set<String> entitySet = memberScope.get(SysDimensionEnum.Entity.getNumber());
        List<List<String>> partition = Lists.partition(new ArrayList<>(entitySet), orgPageSize);
        // orgPageSize is only a capacity hint here, not the number of pages.
        List<Map<String, Set<String>>> orgPages = Lists.newArrayListWithExpectedSize(orgPageSize);
        for (List<String> sugOrg : partition) {
            // A shallow copy: every page shares the other dimensions' Set instances with
            // memberScope, and only the entity set is replaced.
            Map<String, Set<String>> sub = new HashMap<>(memberScope);
            sub.put(SysDimensionEnum.Entity.getNumber(), new HashSet<>(sugOrg));
            orgPages.add(sub);
        }
        return orgPages;
    }

    /**
     * 获取分页集合，采取平均分配
     *
     * @param memberScope 维度成员集合
     * @param pageSize    需要分页的成员大小
     * @return
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> memberScope, int pageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize);
        List<Map<String, Set<String>>> pageList = getSubMap(dimPageMap);
        log.info("分页数：" + pageList.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return pageList;
    }


    /**
     * Unlike the iterator path, every combination is materialized into a map at once.
     */
    private static List<Map<String, Set<String>>> getSubMap(Map<String, List<List<String>>> dimPageMap) {

        List<List<DimPage>> resultList = getDimPage(dimPageMap);

        List<Map<String, Set<String>>> sciList = Lists.newArrayListWithExpectedSize(20);
        for (List<DimPage> dimPages : resultList) {
            Map<String, Set<String>> scopeMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                scopeMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            sciList.add(scopeMap);
        }
        return sciList;
    }

    /**
     * 取笛卡尔积
     *
     * @param dimPageMap
     * @return
     */
    private static List<List<DimPage>> getDimPage(Map<String, List<List<String>>> dimPageMap) {
        // 取集合中每个元素为笛卡尔积
        List<List<DimPage>> list = new ArrayList<>(dimPageMap.size());
        // The outer list follows the map's entry order; each inner list holds one dimension's
        // chunks, wrapped as DimPage.
        for (Map.Entry<String, List<List<String>>> entry : dimPageMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<List<String>> pageList = entry.getValue();
            List<DimPage> dimPageList = new ArrayList<>(pageList.size());
            for (List<String> page : pageList) {
                DimPage dimPage = new DimPage(dimNumber, page);
                dimPageList.add(dimPage);
            }
            list.add(dimPageList);
        }
        // The page count is the product of the chunk counts; e.g. 3 entity chunks, 1 chunk and 2
        // chunks give 6 pages. Any dimension with no chunks makes the product empty, and Guava
        // throws IllegalArgumentException if the size would exceed Integer.MAX_VALUE.
        return Lists.cartesianProduct(list);
    }

    /**
     * 获得所有维度成员的分页集合
     *
     * @param queryInfo
     * @param orgPageSize
     * @return
     */
    public static Map<String, List<List<String>>> getTotalPageMapExcludeBp(SelectCommandInfo queryInfo, int orgPageSize) {
        //记录各个维度的分页情况
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        // 维度循环
        for (DimensionFilterItem item : queryInfo.getFilter()) {
            String dimNumber = item.getName();
            List<String> members = item.getValues();

            // 组织维度按组织分页数量拆分
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // The chunks are views over item.getValues() and are not copied.
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            List<List<String>> memberList = Lists.newArrayListWithExpectedSize(1);
            memberList.add(members);
            // 全部放入map
            dimPageMap.put(dimNumber, memberList);
        }

        return dimPageMap;
    }

    /**
     * Keeps each page's cell count near pageSize. currDescar is the product of member counts seen
     * so far and starts at the budget period count, so that dimension must be present. Dimensions
     * are visited in the map's iteration order. Once the product exceeds pageSize, every later
     * dimension is split into single members.
     */
    public static Map<String, List<List<String>>> getPageMap(Map<String, Set<String>> queryInfo, int pageSize) {
        int currDescar = 1;
        //记录各个维度的分页情况
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);

        currDescar *= queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()).size();

        // 维度循环
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> members = new ArrayList<>(entry.getValue());

            // 预算期间维度无需拆分
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            } else if (currDescar > pageSize) {
                List<List<String>> memberPageList = Lists.partition(members, 1);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            } else {
                // Dividing before multiplying checks whether currDescar * size would overflow int.
                int tmp = Integer.MAX_VALUE / currDescar;
                int partSign;
                List<List<String>> memberPageList = new ArrayList<>(16);
                if (tmp >= members.size()) {
                    currDescar *= members.size();
                    if (currDescar > pageSize) {
                        // currDescar / members.size() gives back the product before this
                        // dimension. E.g. budget period 12, pageSize 100 and 20 members: 240 >
                        // 100, so the chunk size is 100 / 12 = 8, giving chunks of 8, 8 and 4 and
                        // at most 96 cells per page. The earlier product never exceeds pageSize on
                        // this path, so the chunk size is at least 1.
                        partSign = pageSize / (currDescar / members.size());
                        memberPageList = Lists.partition(members, partSign);
                    } else {
                        memberPageList.add(members);
                    }
                } else {
                    // When the product would overflow, chunks are sized from the current product
                    // alone.
                    partSign = pageSize / currDescar;
                    memberPageList = Lists.partition(members, partSign);
                }
                dimPageMap.put(dimNumber, memberPageList);
            }
        }

        return dimPageMap;
    }

    /**
     * Wraps an iterator over the Cartesian product and builds a new map, with fresh HashSets, on
     * each call to next.
     */
    private static class PageIterator implements Iterator<Map<String, Set<String>>> {

        private Iterator<List<DimPage>> dataIterator;

        PageIterator(List<List<DimPage>> list) {
            log.info("PageIterator分页大小：" + list.size());
            this.dataIterator = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return dataIterator.hasNext();
        }

        @Override
        public Map<String, Set<String>> next() {
            List<DimPage> dimPages = dataIterator.next();
            Map<String, Set<String>> pageMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                pageMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            return pageMap;
        }


    }

}
