/*
 * Builds an in-memory cache of one model by reading its rows once: the model itself, its
 * dimensions with their member trees, each dimension's views with their own member trees, its
 * business models with a dimension-to-view map, and its datasets with their dimension lists. The
 * constructor runs the loaders in a fixed order, because views, business models and datasets
 * resolve dimension ids through dimensionsById, and view members copy attributes from the
 * dimension trees. After construction the query methods only read these maps and trees. A lookup
 * picks a tree from a dimension number and a view id, where null or 0 means the dimension's own
 * tree.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The model cache: everything is read once from the model's rows when the cache is built
 * (ModelCacheContext rebuilds it when the model's dimension version changes).
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Columns read for each dimension member row; parent holds the parent member's id, and each
     * column is copied onto the Member in loadMembers.
     */
    static final String MEMBER_FIELDS =
            "id,number,name,shownumber,parent,longnumber,level,dseq,isleaf,aggoprt,membersource,datatype,isagg,dataset,startdate,enddate";
    /**
     * Columns read for view member rows: id is the view member row's own id, memberid is the
     * dimension member id, and parent points at another view member row id, which loadViews
     * converts to a member id.
     */
    static final String VIEW_MEMBER_FIELDS =
            "id,memberid,number,name,shownumber,parent,longnumber,dseq,aggoprt,membersource,view";

    private final Model model;
    private final long version;
    /**
     * Insertion order follows the dseq order of the dimension query, so iterating this map gives
     * dimensions in dseq order.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>(16);
    private final Map<Long, Dimension> dimensionsById = new HashMap<>(16);
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>(8);
    /** business model id -> dimension number -> view id (0 when none) */
    private final Map<Long, Map<String, Long>> busModels = new LinkedHashMap<>(8);

    /**
     * The version is stored as given and only returned by getVersion; nothing here compares it.
     */
    public ModelCacheHelper(Long modelId, long version) {
        this.version = version;
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype",
                new QFilter("id", "=", modelId).toArray());
        // A missing model row aborts construction with an exception, so no half-built cache
        // exists.
        if (row == null) {
            throw new kd.bos.exception.KDBizException("model not found: " + modelId);
        }
        this.model = Model.of(row);
        // loadDimensions must run first: the other loaders look up dimensions by id, and loadViews
        // copies datatype, dataset and period dates from the dimension trees.
        loadDimensions(modelId);
        loadViews(modelId);
        loadBusModels(modelId);
        loadDatasets(modelId);
    }

    public long getVersion() {
        return version;
    }

    private void loadDimensions(Long modelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,membermodel,fieldmapped,nonenumber,issysdimension",
                new QFilter("model", "=", modelId).toArray(), "dseq");
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(number);
            String memberModel = row.getString("membermodel");
            // With no member entity on the row, a system dimension uses its enum's tree model and
            // any other dimension uses the Project dimension's tree model.
            if (memberModel == null || memberModel.isEmpty()) {
                memberModel = sys != null ? sys.getMemberTreemodel() : SysDimensionEnum.Project.getMemberTreemodel();
            }
            String shortNumber = row.getString("shortnumber");
            // Only system dimensions get a default short number; a custom dimension with none
            // keeps null or empty.
            if ((shortNumber == null || shortNumber.isEmpty()) && sys != null) {
                shortNumber = sys.getShortNumber();
            }
            // The last argument is the negation of issysdimension.
            Dimension dim = new Dimension(row.getLong("id"), number, row.getString("name"), shortNumber, memberModel,
                    row.getString("fieldmapped"), row.getString("nonenumber"), !row.getBoolean("issysdimension"));
            dimensions.put(number, dim);
            dimensionsById.put(dim.getId(), dim);
            // Members are queried per dimension, one query per dimension row.
            loadMembers(modelId, dim);
        }
    }

    private void loadMembers(Long modelId, Dimension dim) {
        DynamicObjectCollection rows = QueryServiceHelper.query(dim.getMemberModel(), MEMBER_FIELDS,
                new QFilter("model", "=", modelId).and("dimension", "=", dim.getId()).toArray(), "level,dseq");
        // Maps member id to parent member id; a parent id found in no tree (0 for a top member, or
        // an unknown id) makes link treat the member as a root.
        Map<Long, Long> parents = new HashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            Member m = new Member(row.getLong("id"), row.getString("number"), row.getString("name"));
            m.setDimNumber(dim.getNumber());
            m.setViewId(0L);
            m.setShowNumber(row.getString("shownumber"));
            m.setLongNumber(row.getString("longnumber"));
            m.setDseq(row.getInt("dseq"));
            m.setAggType(row.getString("aggoprt"));
            m.setSource(row.getString("membersource"));
            m.setDatatype(row.getString("datatype"));
            m.setAgg(row.getBoolean("isagg"));
            m.setDatasetId(row.getLong("dataset"));
            m.setPeriodDate(row.getDate("startdate"));
            m.setPeriodEndDate(row.getDate("enddate"));
            parents.put(m.getId(), row.getLong("parent"));
            dim.tree.add(m);
        }
        // Linking needs every member of the dimension added first, since a parent is looked up by
        // id in the whole tree.
        dim.tree.link(parents);
        // Missing long numbers are rebuilt only after linking, because buildLongNumber walks the
        // parent links; for C under B under A it gives "A!B!C".
        for (Member m : dim.tree.all()) {
            if (m.getLongNumber() == null || m.getLongNumber().isEmpty()) {
                m.setLongNumber(buildLongNumber(m));
            }
        }
    }

    private static String buildLongNumber(Member m) {
        // Recurses to the root and joins plain numbers with "!", ignoring any long number stored
        // on an ancestor.
        return m.getParent() == null ? m.getNumber() : buildLongNumber(m.getParent()) + "!" + m.getNumber();
    }

    private void loadViews(Long modelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dimensionview", "id,number,name,source,dimension,viewgroup",
                new QFilter("model", "=", modelId).toArray(), "dseq");
        Map<Long, View> views = new HashMap<>(16);
        for (DynamicObject row : rows) {
            Dimension dim = dimensionsById.get(row.getLong("dimension"));
            // Views of a dimension not loaded for this model are skipped, and so are their members
            // later on.
            if (dim == null) {
                continue;
            }
            View view = new View(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getString("source"), dim.getId(), row.getLong("viewgroup"));
            dim.views.put(view.getId(), view);
            views.put(view.getId(), view);
        }
        // With no views the view member query is skipped entirely.
        if (views.isEmpty()) {
            return;
        }
        DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", VIEW_MEMBER_FIELDS,
                new QFilter("model", "=", modelId).toArray(), "level,dseq");
        // view member id -> member id, to turn the parent view member into a parent member
        Map<Long, Long> viewMemberToMember = new HashMap<>(members.size() * 2);
        // A first pass over all rows lets a parent row be resolved whatever its position in the
        // result; a parent row id that is absent maps to null, making the member a root of its
        // view tree.
        for (DynamicObject row : members) {
            viewMemberToMember.put(row.getLong("id"), row.getLong("memberid"));
        }
        Map<Long, Map<Long, Long>> parentsByView = new HashMap<>(16);
        for (DynamicObject row : members) {
            View view = views.get(row.getLong("view"));
            // Rows of views that were skipped above are dropped.
            if (view == null) {
                continue;
            }
            Dimension dim = dimensionsById.get(view.getDimensionId());
            Long memberId = row.getLong("memberid");
            Member m = new Member(memberId, row.getString("number"), row.getString("name"));
            m.setDimNumber(dim.getNumber());
            m.setViewId(view.getId());
            m.setShowNumber(row.getString("shownumber"));
            m.setLongNumber(row.getString("longnumber"));
            m.setDseq(row.getInt("dseq"));
            m.setAggType(row.getString("aggoprt"));
            m.setSource(row.getString("membersource"));
            // Attributes that eb_viewmember does not carry are copied from the dimension member
            // with the same id; when no such member exists they stay at their defaults.
            Member dimMember = dim.tree.get(memberId);
            if (dimMember != null) {
                m.setDatatype(dimMember.getDatatype());
                m.setAgg(dimMember.hasAgg());
                m.setDatasetId(dimMember.getDatasetId());
                m.setPeriodDate(dimMember.getPeriodDate());
                m.setPeriodEndDate(dimMember.getPeriodEndDate());
                // Only a null name is filled from the dimension member; an empty name is kept.
                if (m.getName() == null) {
                    m.setName(dimMember.getName());
                }
            }
            // Parent maps are kept per view and keyed by member id: a row with memberid 11 whose
            // parent row has memberid 10 records 11 to 10.
            parentsByView.computeIfAbsent(view.getId(), k -> new HashMap<>(16))
                    .put(memberId, viewMemberToMember.get(row.getLong("parent")));
            view.tree.add(m);
        }
        // Every view is linked, even one with no member rows, so its sorted list is set up as an
        // empty list.
        for (View view : views.values()) {
            view.tree.link(parentsByView.getOrDefault(view.getId(), Collections.emptyMap()));
        }
    }

    private void loadBusModels(Long modelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter("model", "=", modelId).toArray());
        for (DynamicObject row : rows) {
            // Each business model gets an empty map first, so one with no dimension rows still
            // exists and gives empty lists and maps later.
            busModels.put(row.getLong("id"), new LinkedHashMap<>(16));
        }
        if (busModels.isEmpty()) {
            return;
        }
        DynamicObjectCollection dims = QueryServiceHelper.query("eb_businessmodeldim", "businessmodel,dimension,view",
                new QFilter("businessmodel", "in", new ArrayList<>(busModels.keySet())).toArray(), "seq");
        for (DynamicObject row : dims) {
            Dimension dim = dimensionsById.get(row.getLong("dimension"));
            Map<String, Long> viewMap = busModels.get(row.getLong("businessmodel"));
            if (dim != null && viewMap != null) {
                // A second row for the same dimension replaces the view id but keeps the
                // dimension's first position.
                viewMap.put(dim.getNumber(), row.getLong("view"));
            }
        }
    }

    private void loadDatasets(Long modelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel",
                new QFilter("model", "=", modelId).toArray());
        for (DynamicObject row : rows) {
            Dataset ds = new Dataset(row.getLong("id"), row.getString("number"));
            ds.setDatasetName(row.getString("name"));
            ds.setBusinessModelId(row.getLong("businessmodel"));
            datasets.put(ds.getId(), ds);
        }
        if (datasets.isEmpty()) {
            return;
        }
        // Dimension rows are read in seq order and appended to each dataset in that order.
        DynamicObjectCollection dims = QueryServiceHelper.query("eb_datasetdim", "dataset,dimension",
                new QFilter("dataset", "in", new ArrayList<>(datasets.keySet())).toArray(), "seq");
        for (DynamicObject row : dims) {
            Dimension dim = dimensionsById.get(row.getLong("dimension"));
            Dataset ds = datasets.get(row.getLong("dataset"));
            if (dim != null && ds != null) {
                ds.addDimensionNumber(dim.getNumber());
            }
        }
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        return dimNumber == null ? null : dimensions.get(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimId) {
        return dimId == null ? null : dimensionsById.get(dimId);
    }

    /** A dataset's dimension numbers; a business model id gives the business model's dimensions. */
    private List<String> dimNumbers(Long id) {
        Dataset ds = id == null ? null : datasets.get(id);
        if (ds != null) {
            return ds.getDimensionNumbers();
        }
        Map<String, Long> bm = id == null ? null : busModels.get(id);
        return bm == null ? Collections.emptyList() : new ArrayList<>(bm.keySet());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        List<Dimension> list = new ArrayList<>(16);
        // The numbers all come from loaded dimensions, so the list follows the dataset's or
        // business model's dimension order.
        for (String number : dimNumbers(datasetId)) {
            list.add(dimensions.get(number));
        }
        return list;
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        List<Dimension> list = new ArrayList<>(16);
        Map<String, Long> bm = busModelId == null ? null : busModels.get(busModelId);
        if (bm != null) {
            for (String number : bm.keySet()) {
                list.add(dimensions.get(number));
            }
        }
        return list;
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        // A LinkedHashMap keyed by number keeps the order of getDimensionList.
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        for (Dimension dim : getDimensionList(datasetId)) {
            map.put(dim.getNumber(), dim);
        }
        return map;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return dimNumbers(datasetId).toArray(new String[0]);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        // A dataset id gives its business model; a business model id passed in is returned
        // unchanged; anything else gives null.
        Dataset ds = datasetId == null ? null : datasets.get(datasetId);
        if (ds != null) {
            return ds.getBusinessModelId();
        }
        return datasetId != null && busModels.containsKey(datasetId) ? datasetId : null;
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return datasetId == null ? null : datasets.get(datasetId);
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        // Only dimensions with a real view are returned: a map {Account=0, Entity=77} yields
        // {Entity=77}; the result is a fresh HashMap with no order.
        Map<String, Long> map = new HashMap<>(16);
        Map<String, Long> bm = busModelId == null ? null : busModels.get(busModelId);
        if (bm != null) {
            bm.forEach((dim, view) -> {
                if (view != null && view != 0L) {
                    map.put(dim, view);
                }
            });
        }
        return map;
    }

    private MemberTree tree(String dimNumber, Long viewId) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        // A nonzero view id that the dimension does not have gives null rather than the
        // dimension's own tree.
        if (viewId != null && viewId != 0L) {
            View view = dim.getView(viewId);
            return view == null ? null : view.tree;
        }
        return dim.tree;
    }

    private MemberTree tree(Member member) {
        return member == null ? null : tree(member.getDimNumber(), member.getViewId());
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        MemberTree t = tree(dimNumber, viewId);
        return t == null ? null : t.get(number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        MemberTree t = tree(dimNumber, viewId);
        return t == null ? null : t.get(memberId);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int rangeIndex) {
        // Drops members whose source equals the invisible source index; a member with a null
        // source is kept.
        List<Member> list = getMemberIncludeCosmic(dimNumber, viewId, number, rangeIndex);
        String invisible = MemberSourceEnum.COSMIC_INVISIBLE.getIndex();
        list.removeIf(m -> invisible.equals(m.getSource()));
        return list;
    }

    @Override
    public List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String number, int rangeIndex) {
        Member member = getMember(dimNumber, viewId, number);
        List<Member> list = new ArrayList<>(16);
        if (member == null) {
            return list;
        }
        // ONLY, ALL and ALL_DETAIL are handled here; every other range, and an unknown index that
        // yields null, goes by name, and an empty name ends up adding just the member.
        RangeEnum range = RangeEnum.getRangeByVal(rangeIndex);
        if (range == RangeEnum.ONLY) {
            list.add(member);
        } else if (range == RangeEnum.ALL) {
            list.addAll(member.getAllMembers());
        } else if (range == RangeEnum.ALL_DETAIL) {
            for (Member m : member.getAllMembers()) {
                if (m.isLeaf()) {
                    list.add(m);
                }
            }
        } else {
            expandByName(member, range == null ? "" : range.name(), list);
        }
        return list;
    }

    /**
     * The other ranges, told apart by the words of their names: a range on the children takes the
     * direct children, one on the descendants takes all of them, "detail"/"leaf" keeps the leaves;
     * the member itself is added when the name speaks of it ("self", "include"), or when nothing else
     * is named.
     */
    private static void expandByName(Member member, String name, List<Member> list) {
        // The checks run in a fixed order, leaf words before descendant words before child words,
        // so a name containing both "ALL" and "CHILD" takes all descendants; with a self word and
        // "CHILD", the member comes first and then its direct children.
        String n = name.toUpperCase();
        boolean self = n.contains("SELF") || n.contains("INCLUDE") || n.startsWith("IN_");
        if (self) {
            list.add(member);
        }
        if (n.contains("DETAIL") || n.contains("LEAF")) {
            for (Member m : member.getAllMembers()) {
                // When the member was already added as self it is not added again; without self it
                // appears only if it is itself a leaf.
                if (m.isLeaf() && (m != member || !self)) {
                    list.add(m);
                }
            }
        } else if (n.contains("DESCEND") || n.contains("ALL")) {
            List<Member> all = member.getAllMembers();
            // getAllMembers puts the member first, so subList(1, ...) leaves just its descendants.
            list.addAll(all.subList(1, all.size()));
        } else if (n.contains("CHILD")) {
            list.addAll(member.getChildren());
        } else if (!self) {
            list.add(member);
        }
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, String number) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        // Search order: the member in the business model's view, then in the dimension's own tree,
        // then the first view tree holding the number.
        Long viewId = getViewsByBusModel(busModelId).get(dimNumber);
        Member member = viewId == null ? null : dim.getMember(viewId, number);
        if (member == null) {
            member = dim.tree.get(number);
        }
        if (member == null) {
            for (View view : dim.viewValues()) {
                member = view.tree.get(number);
                if (member != null) {
                    break;
                }
            }
        }
        return member;
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        // The dimension tree is tried first, so an id present there returns the dimension member
        // rather than a view member with the same id.
        Member member = dim.tree.get(memberId);
        if (member == null) {
            for (View view : dim.viewValues()) {
                member = view.tree.get(memberId);
                if (member != null) {
                    break;
                }
            }
        }
        return member;
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        MemberTree t = tree(dimNumber, viewId);
        // A copy of the tree's list, so the caller may change it; an unknown dimension or view
        // gives an empty list.
        return t == null ? new ArrayList<>(0) : new ArrayList<>(t.sorted());
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, List<Long> memberIds) {
        List<Member> list = new ArrayList<>(16);
        MemberTree t = tree(dimNumber, viewId);
        if (t != null && memberIds != null) {
            // Result order follows memberIds; ids not in the tree are skipped, and a repeated id
            // gives a repeated member.
            for (Long id : memberIds) {
                Member m = t.get(id);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Set<String> numbers) {
        List<Member> list = new ArrayList<>(16);
        MemberTree t = tree(dimNumber, viewId);
        if (t != null && numbers != null) {
            // Result order follows the set's iteration order; numbers not in the tree are skipped.
            for (String number : numbers) {
                Member m = t.get(number);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(Dimension dimension, Long viewId, Set<String> numbers) {
        return dimension == null ? new ArrayList<>(0) : getMembers(dimension.getNumber(), viewId, numbers);
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        MemberTree t = tree(dimNumber, viewId);
        // With several top members, this is the first after sorting by dseq and then number; the
        // others are not returned.
        return t == null ? null : t.root();
    }

    /** The member of the same number in the tree of the given view. */
    private Member inView(Long viewId, Member member) {
        if (member == null) {
            return null;
        }
        Member m = getMember(member.getDimNumber(), viewId, member.getNumber());
        // When the view has no member of that number, the member passed in is used as is, so later
        // steps work in its own tree.
        return m == null ? member : m;
    }

    @Override
    public Member getParent(Long viewId, Member member) {
        Member m = inView(viewId, member);
        return m == null ? null : m.getParent();
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>(8);
        Member m = inView(viewId, member);
        if (m == null) {
            return list;
        }
        if (includeSelf) {
            list.add(m);
        }
        for (Member p = m.getParent(); p != null; p = p.getParent()) {
            list.add(p);
        }
        return list;
    }

    @Override
    public List<Member> getBrother(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>(8);
        Member m = inView(viewId, member);
        if (m == null) {
            return list;
        }
        List<Member> siblings;
        if (m.getParent() != null) {
            siblings = m.getParent().getChildren();
        } else {
            // Top members have no parent list to share, so their siblings are gathered from the
            // whole tree: every parentless member, in sorted tree order.
            siblings = new ArrayList<>(4);
            MemberTree t = tree(m);
            if (t != null) {
                for (Member x : t.sorted()) {
                    if (x.getParent() == null) {
                        siblings.add(x);
                    }
                }
            }
        }
        for (Member s : siblings) {
            // Siblings are compared by identity, so the member found in the view is the one left
            // out.
            if (includeSelf || s != m) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public List<Member> getChildren(Member member, boolean onlyDirect) {
        if (member == null) {
            return new ArrayList<>(0);
        }
        if (onlyDirect) {
            return new ArrayList<>(member.getChildren());
        }
        // Without onlyDirect, all descendants are returned depth first, with the member itself
        // removed.
        List<Member> all = member.getAllMembers();
        return new ArrayList<>(all.subList(1, all.size()));
    }

    @Override
    public List<Member> getAllChildrenSort(Member member, boolean includeSelf) {
        if (member == null) {
            return new ArrayList<>(0);
        }
        List<Member> all = member.getAllMembers();
        return new ArrayList<>(includeSelf ? all : all.subList(1, all.size()));
    }

    @Override
    public List<String> getLeafOfNumbers(Member member) {
        List<String> list = new ArrayList<>(16);
        if (member == null) {
            return list;
        }
        // A leaf member on its own gives a list holding just its number.
        for (Member m : member.getAllMembers()) {
            if (m.isLeaf()) {
                list.add(m.getNumber());
            }
        }
        return list;
    }

    /** The members of the dimension tree on the level of the given member, in tree order. */
    private List<Member> sameLevel(Member member) {
        // Members are compared by level within the member's own tree, so a view member is matched
        // against its view tree, not the dimension tree.
        List<Member> list = new ArrayList<>(32);
        MemberTree t = tree(member);
        if (t != null) {
            for (Member m : t.sorted()) {
                if (m.getLevel() == member.getLevel()) {
                    list.add(m);
                }
            }
        }
        // Budget period members on one level are reordered by period start date, with the number
        // deciding ties and cases where either date is null.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getDimNumber())) {
            list.sort((a, b) -> {
                Date da = a.getPeriodDate();
                Date db = b.getPeriodDate();
                if (da != null && db != null && !da.equals(db)) {
                    return da.compareTo(db);
                }
                return a.getNumber().compareTo(b.getNumber());
            });
        }
        return list;
    }

    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        // Always searches the dimension's own tree (view 0); with a level of [P1, P2, P3], P2 with
        // offset -1 gives P1 and with offset 2 gives null.
        Member member = getMember(dimNumber, 0L, number);
        if (member == null) {
            return null;
        }
        List<Member> level = sameLevel(member);
        // The member came from this tree, so indexOf finds it; only the offset can push the index
        // out of range.
        int idx = level.indexOf(member) + offset;
        return idx < 0 || idx >= level.size() ? null : level.get(idx);
    }

    @Override
    public List<Member> getMemberBetween(String dimNumber, String from, String to, boolean includeEnds) {
        List<Member> list = new ArrayList<>(16);
        Member start = getMember(dimNumber, 0L, from);
        Member end = getMember(dimNumber, 0L, to);
        if (start == null || end == null) {
            return list;
        }
        // The level is taken from the start member; an end on another level is not in it, so j is
        // -1 and the result is empty.
        List<Member> level = sameLevel(start);
        int i = level.indexOf(start);
        int j = level.indexOf(end);
        if (j < 0) {
            return list;
        }
        // Reversed ends are swapped: in [A, B, C, D], from D to B gives i=1 and j=3, so
        // includeEnds false returns only C and true returns B, C, D.
        if (i > j) {
            int k = i;
            i = j;
            j = k;
        }
        for (int x = i; x <= j; x++) {
            if (includeEnds || (x != i && x != j)) {
                list.add(level.get(x));
            }
        }
        return list;
    }
}
