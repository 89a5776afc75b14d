/*
 * Maintains the members of dimension views. It inserts new dimension and view members, saves edits
 * to one view member, deletes single view members, a whole view tree or dimension members, and
 * carries those changes into the other views of the same view group, where rows with source
 * INNER_REF mirror members of a source view. Public methods check their input first, then build
 * tree fields: parent, long number joined with "!", level, dseq and the leaf flag. They write
 * inside a TX.required transaction and, on any Throwable, mark rollback and rethrow as
 * KDBizException. After writing they bump member and dimension versions, clear caches, and push
 * dimension updates or member drops to the OLAP side through ShrekOlapServiceHelper. The instance
 * holds no mutable fields, so all shared state lives in the database and the model cache.
 */
package kd.epm.eb.olap.service.view;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BizRequire;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.BeanCopyUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.MemberValidator;
import kd.epm.eb.olap.service.view.valid.ValidResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 视图成员管理 新增成员 保存 删除 切换父级 查询相关视图的 外引/外引实时 功能
 */
public class ViewMemberManager {
	private static final Log log = LogFactory.getLog(ViewMemberManager.class);

	/**
	 * Private so that the only instance is the one created by the Singleton enum below.
	 */
	private ViewMemberManager() {
	}

	/**
	 * Enum holder for the singleton: the JVM builds INSTANCE once, on first use of the enum, so
	 * getInstance returns the same manager to every caller without explicit locking.
	 */
	private enum Singleton {
		INSTANCE;

		private final ViewMemberManager instance;

		Singleton() {
			instance = new ViewMemberManager();
		}
	}

	/**
	 * 获取单例
	 *
	 * @return
	 */
	public static ViewMemberManager getInstance() {
		return Singleton.INSTANCE.instance;
	}

	/**
	 * 插入维度成员和视图成员
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param newMembers
	 */
	public void insertViewAndDimMember(long modelId, String dimNumber, Long viewId,
			List<DimensionViewMember> newMembers) {

		// An empty batch does nothing. The guard also keeps the later newMembers.get(0) in range.
		if (newMembers.isEmpty()) {
			return;
		}

		// BizRequire.notNull throws the localized message when the view id does not resolve,
		// before any validation or write.
		DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
		BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3",
				"epm-eb-olap", new Object[0]));

		// Duplicates inside the batch are found by comparing the distinct-set size with the list
		// size. For example, three members with show numbers A, B, A give a set of size 2, and the
		// batch is rejected. The same test is then repeated on the numbers.
		Set<String> distinctSet = newMembers.stream().map(DimensionViewMember::getShowNumber)
				.collect(Collectors.toSet());
		BizRequire.isTrue(distinctSet.size() == newMembers.size(), ResManager.loadKDString("显示编码不能重复。",
				"ViewMemberManager_4", "epm-eb-olap", new Object[0]));

		distinctSet = newMembers.stream().map(DimensionViewMember::getNumber).collect(Collectors.toSet());
		BizRequire.isTrue(distinctSet.size() == newMembers.size(),
				ResManager.loadKDString("内码不能重复。", "ViewMemberManager_5", "epm-eb-olap", new Object[0]));

		// The context bundles the model cache, dimension number, member entity, member table and
		// target view. buiDimMember and buiViewMember read everything they need from it.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		SaveMemberContext ctx = new SaveMemberContext(modelCache, dimNumber, dimension.getMemberModel(),
				dimension.getMemberTable(), viewId);

		// Each member is validated in turn, and the first failure aborts the whole call with that
		// member's message, before anything is written.
		MemberValidator validator = MemberValidator.getValidator(modelCache, dimNumber, viewId);
		for (DimensionViewMember viewMember : newMembers) {
			ValidResult validResult = validator.valid(viewMember);
			BizRequire.isTrue(validResult.ok(), validResult.getErrMsg());
		}

		// 插入前做内码重复性校验
		// 参考的 外部引入\添加的: 校验内码是否跨视图重复
		String viewMembersource = newMembers.get(0).getViewMembersource();
		// Only the source of the first member decides whether the cross-view number check runs, so
		// a batch is expected to share one source. ADD members are checked against every view of
		// the dimension, OUTER_REF members only against the views of the same group.
		if (StringUtils.equals(viewMembersource, ViewMemberSourceEnum.ADD.getIndex())
				|| StringUtils.equals(viewMembersource, ViewMemberSourceEnum.OUTER_REF.getIndex())) {

			Set<Long> viewIds = Sets.newLinkedHashSet();
			if (StringUtils.equals(viewMembersource, ViewMemberSourceEnum.ADD.getIndex())) {
				// 维度下的所有视图
				viewIds = ViewGroupManager.getInstance().getViewByDimensionId(modelId, dimension.getId()).stream()
						.map(e -> e.getLong("id")).collect(Collectors.toSet());
			} else if (StringUtils.equals(viewMembersource, ViewMemberSourceEnum.OUTER_REF.getIndex())) {
				// 本组视图
				viewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
			}

			// The target view is taken out of the search, so the check only finds the same numbers
			// held in other views.
			viewIds.removeIf(e -> e.equals(viewDy.getLong("id")));
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("model", "=", modelId));
			builder.add(new QFilter("view", "in", viewIds));
			builder.add(new QFilter("dimension", "=", dimension.getId()));
			builder.add(new QFilter("number", "in",
					newMembers.stream().map(DimensionViewMember::getNumber).collect(Collectors.toSet())));
			// queryOne returns one clashing row, and its number and view name go into the error.
			// If there are several clashes, only one is reported.
			DynamicObject existObj = QueryServiceHelper.queryOne("eb_viewmember",
					"id,number,name,view.name", builder.toArray());
			if (existObj != null) {
				throw new KDBizException(ResManager.loadResFormat("成员【%1】在视图【%2】中存在，请从成员所在视图【%3】中导入。",
						"ViewMemberManager_6", "epm-eb-olap", existObj.getString("number"),
						existObj.getString("view.name"), existObj.getString("view.name")));
			}
		}

		// A dimension member is built only for numbers the validator did not find in the database.
		// Existing dimension members are reused, and only a new view member row is created for
		// them.
		List<DynamicObject> dimMembers = Lists.newArrayListWithCapacity(newMembers.size());
		List<DynamicObject> viewMembers = Lists.newArrayListWithCapacity(newMembers.size());
		for (DimensionViewMember saveMember : newMembers) {
			if (!validator.getDbDimMemberMap().containsKey(saveMember.getNumber())) {
				// 维度成员不存在 补充维度成员对象
				DynamicObject dimMember = buiDimMember(saveMember, ctx);
				dimMembers.add(dimMember);
			}
			// 补充视图成员对象
			DynamicObject viewMember = buiViewMember(saveMember, null, ctx);
			viewMembers.add(viewMember);
		}

		// 计算出顶级节点 重新计算dseq字段
		Set<Long> ids = viewMembers.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		List<DynamicObject> topMembers = viewMembers.stream()
				.filter(e -> !ids.contains(e.getLong("parent"))).collect(Collectors.toList());
		// Caches the current highest dseq per parent so that several top members under one parent
		// get consecutive values. If the database maximum under P is 4 and two top members hang
		// under P, they get 5 and 6.
		Map<Long, Integer> parentDeqMap = Maps.newHashMapWithExpectedSize(1);
		for (DynamicObject topMember : topMembers) {
			// 获取父成员下的最大Dseq
			long parentId = topMember.getLong("parent");
			Integer curMax = parentDeqMap.computeIfAbsent(parentId,
					v -> getMaxDSeq(parentId, "eb_viewmember", viewId));
			// The Integer is incremented locally and written back to the map, because the boxed
			// value in the map cannot change in place.
			topMember.set("dseq", ++curMax);
			parentDeqMap.put(parentId, curMax);
		}

		// 新增对应的外引 或 外引实时
		List<DynamicObject> newRefMembers = newRefMember(newMembers, viewDy, null, dimension, ctx);
		if (!newRefMembers.isEmpty()) {
			// 校验引用的成员是否存在循环引用的情况
			Set<Long> newRefMemberId = newRefMembers.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
			Set<Long> refViewid = newRefMembers.stream().map(e -> e.getLong("view")).collect(Collectors.toSet());
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("model", "=", modelId));
			builder.add(new QFilter("view", "in", refViewid));
			builder.add(new QFilter("dimension", "=", dimension.getId()));
			builder.add(new QFilter("memberid", "in", newRefMemberId));
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"eb_viewmember", "number", builder.toArray(), null)) {
				if (ds.hasNext()) {
					Row row = ds.next();
					throw new KDBizException(ResManager.loadResFormat("导入的视图成员【%1】存在循环引用，请检查。",
							"ViewMemberManager_18", "epm-eb-olap", row.getString("number")));
				}
			}
		}

		// Stays false until the OLAP sync succeeds. The finally block then bumps the dimension
		// version whenever the sync did not complete, including when the transaction failed.
		boolean isSyncOlap = false;
		try (TXHandle tx = TX.required("insert bgmd Member")) {
			try {
				// 保存维度成员数据
				DynamicObjectUtils.save(dimMembers);

				// 保存视图成员数据
				DynamicObjectUtils.save(viewMembers);
				// Parents of top members are the only parents outside the batch. Marking them
				// non-leaf is enough, because the parents inside the batch were saved with their
				// own leaf flags.
				for (DynamicObject topMember : topMembers) {
					updateParentViewMember(Collections.singleton(topMember));
				}

				// Copies are saved in the same transaction as the source members, so a failure
				// rolls back both together.
				if (!newRefMembers.isEmpty()) {
					// 保存视图成员数据
					DynamicObjectUtils.save(newRefMembers);
					// 计算出顶级节点
					Set<Long> refIds = newRefMembers.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
					List<DynamicObject> refTopMembers = newRefMembers.stream()
							.filter(e -> !refIds.contains(e.getLong("parent")))
							.collect(Collectors.toList());
					for (DynamicObject topMember : refTopMembers) {
						updateParentViewMember(Collections.singleton(topMember));
					}
				}

				// 更新成员版本
				MemberPropCacheService.updateVersion(modelId, dimension.getId());

				// 对应视图数据权限同步更新版本
				DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimension.getId(),
						"afterInsertViewAndDimMember");

				// 清除成员的缓存
				CubeUtils.clearCentralizedCache(modelId, dimension.getId());

				// 维度同步到OLAP库、更新维度版本
				syncOlapData(ctx);
				// Set only after every write and the OLAP update have returned without throwing.
				isSyncOlap = true;
            } catch (Throwable e1) {
                log.error("成员导入失败", e1);
                tx.markRollback();
                // Any failure, checked or not, is logged, the transaction is marked for rollback,
                // and the caller receives a KDBizException carrying the original message.
                throw new KDBizException(e1.getMessage());
            } finally {
                // 异常情况,更新维度版本
                if (!isSyncOlap) {
                    CubeUtils.updateDimensionVersion(modelId, dimension.getId());
                }
            }
        }
	}

	/**
	 * 同步同组其它视图中引用成员的排序 跟随源视图成员排序变化
	 * 
	 * @param modelId
	 * @param dimNumber
	 * @param viewId    源视图id
	 * @param srcParent 子级排序变化的源视图父成员
	 */
	public void syncViewMemberDeq(long modelId, String dimNumber, long viewId, DynamicObject srcParent) {

		// The group always contains the source view itself, so it is removed. If nothing else is
		// left, there are no copies to reorder.
		Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
		groupViewIds.removeIf(e -> e.equals(viewId));
		if (groupViewIds.isEmpty()) {
			return;
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);

		// Finds the INNER_REF copies of srcParent in the other group views by matching on the
		// dimension member id.
		QFBuilder builder = new QFBuilder(new QFilter("model", "=", modelId));
		builder.add(new QFilter("view", "in", groupViewIds));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		builder.add(new QFilter("memberid", "=", srcParent.getLong("memberid")));
		builder.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
		DynamicObjectCollection tarParentList = QueryServiceHelper.query("eb_viewmember",
				"id,memberid,view.id", builder.toArray());

		if (tarParentList.isEmpty()) {
			return;
		}

		// Maps each source child's dimension member id to its dseq. If a member id occurs twice,
		// the merge function keeps the first value.
		Map<Long, Integer> srcMemberMap = QueryServiceHelper
				.query("eb_viewmember", "id,memberid,dseq",
						new QFilter[] { new QFilter("parent.id", "=", srcParent.getLong("id")) })
				.stream().collect(Collectors.toMap(e -> e.getLong("memberid"), e -> e.getInt("dseq"), (v1, v2) -> v1));

		// One query loads the children of every target parent across all the group views.
		DynamicObjectCollection tarChildren = QueryServiceHelper.query("eb_viewmember",
				"id,memberid,dseq,view.id", new QFilter[] { new QFilter("parent.id", "in",
						tarParentList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet())) });

		List<Object[]> params = new ArrayList<>(tarChildren.size());
		// Each copied child takes the dseq of the source child with the same dimension member id.
		// Children with no source counterpart keep their order. For example, if source child M has
		// dseq 3, every copy of M under these parents is set to 3.
		for (DynamicObject tarChild : tarChildren) {
			long tarMemberId = tarChild.getLong("memberId");
			Integer srcSeq = srcMemberMap.get(tarMemberId); // 原始的顺序值
			if (srcSeq != null) {
				params.add(new Object[] { srcSeq, tarChild.getLong("id") });
			}
		}

		if (!params.isEmpty()) {
			// A plain SQL batch on the table: it goes past the ORM and opens no transaction of its
			// own, so it joins any transaction the caller holds.
			String sql = "update t_eb_viewmember set fdseq=? where fid=?";
			DB.executeBatch(BgBaseConstant.epm, sql, params);
		}
	}

	/**
	 * Makes the INNER_REF subtrees in the other views of viewId's group match the current tree of
	 * viewId. In each target view it removes copies that the source no longer holds, or holds
	 * under another top member. It copies source members that are missing, and passes attribute
	 * changes on for the member ids in modViewMemberIds. All of this runs in one transaction and
	 * ends with a single OLAP sync.
	 */
	public void syncViewMember(long modelId, String dimNumber, long viewId, Set<Long> modViewMemberIds) {
		DynamicObject srcViewDy = BusinessDataServiceHelper.loadSingle((Object) viewId, "eb_dimensionview");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		SaveMemberContext ctx = new SaveMemberContext(modelCache, dimNumber, dimension.getMemberModel(),
				dimension.getMemberTable(), viewId);

		Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));
		groupViewIds.removeIf(e -> e.equals(srcViewDy.getLong("id")));
		if (groupViewIds.isEmpty()) {
			return;
		}

		// Source rows are fully loaded, not queried, because syncUpdateRefMemberInfo later reads
		// their localized name and simple name from these objects.
		QFBuilder qfMy = new QFBuilder(new QFilter("view", "=", (Object) viewId));
		qfMy.add(new QFilter("model", "=", modelId));
		qfMy.add(new QFilter("dimension", "=", dimension.getId()));
		String selectFields = "id,longnumber,memberid,membersource,view.id,parent.id,parent.memberid,isoffsetentry,"
				+ "mergernode,disable,shownumber,name,simplename,aggoprt";
		List<DynamicObject> myMembers = Arrays
				.stream(BusinessDataServiceHelper.load("eb_viewmember", selectFields, qfMy.toArray()))
				.collect(Collectors.toList());

		// Only INNER_REF rows whose dimension member also appears in the source view are
		// candidates. getSyncMembers depends on this, because it looks up each target top in
		// myMembers and expects a match.
		QFBuilder qfOther = new QFBuilder(new QFilter("model", "=", modelId));
		qfOther.add(new QFilter("view", "in", groupViewIds));
		qfOther.add(new QFilter("dimension", "=", dimension.getId()));
		qfOther.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
		qfOther.add(
				new QFilter("memberid", "in", myMembers.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet()))); 
		DynamicObjectCollection otherMembers = QueryServiceHelper.query("eb_viewmember",
				"id,shownumber,longnumber,memberid,view.id,parent.id,parent.memberid,membersource,aggoprt,"
						+ "showchildren,showself,dseq",
				qfOther.toArray());

		if (otherMembers.isEmpty()) {
			return;
		}

		// Pairs of (member id, parent member id) let findChildren walk the source hierarchy by
		// dimension member ids. Those ids are the same in every view, while view member ids differ
		// per view.
		List<Pair<Long, Long>> myPairMembers = myMembers.stream()
				.map(e -> Pair.of(e.getLong("memberid"), e.getLong("parent.memberid"))).collect(Collectors.toList());

		boolean isSyncOlap = false;
		try (TXHandle tx = TX.required("syncViewMember")) {
			try {
				// Target rows are grouped per view, and each target view is diffed and repaired on
				// its own.
				Map<Long, List<DynamicObject>> otherViewGroup = otherMembers.stream()
						.collect(Collectors.groupingBy(e -> e.getLong("view.id")));
				otherViewGroup.forEach((otherViewId, otherViewMembers) -> {

					List<DynamicObject> allSyncSrcTopMembers = Lists.newArrayList(); // 需要同步的所有源顶级成员
					Set<Long> delVmIds = Sets.newHashSet(); // 收集删除的
					// In a target view, a top member is a copied row whose parent is not itself
					// one of the copied rows.
					Set<Long> ids = otherViewMembers.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
					List<DynamicObject> otherTopMembers = otherViewMembers.stream().filter(e -> !ids.contains(e.getLong("parent.id"))).collect(Collectors.toList());
					List<DynamicObject> removeTops = Lists.newArrayListWithCapacity(1);
					Set<Long> otherTopSet = otherTopMembers.stream().map(e -> e.getLong("memberid"))
							.collect(Collectors.toSet());
					// A target top member is dropped when, in the source hierarchy, it lies under
					// another target top member. It will then be recreated inside that other top
					// member's subtree. findChildren also returns the top id itself, which is why
					// equal ids are skipped.
					otherTopMembers.forEach(otherTop -> {
						for (Long topId : otherTopSet) {
							if (!topId.equals(otherTop.getLong("memberid"))) {
								Set<Long> children = findChildren(topId, myPairMembers);
								if (children.contains(otherTop.getLong("memberid"))) {
									removeTops.add(otherTop);
								}
							}
						}
					});

					if (!removeTops.isEmpty()) { // 删除被其它顶级成员包含的顶级成员
						// Deletes the redundant top members together with their subtrees. Their
						// ids go into delVmIds so that recreated copies can take over their
						// display settings further down.
						Map<Long, Set<Long>> delIdMap = deleteMemberByParent(modelId, dimension, removeTops, true);
						Set<Long> delIds = delIdMap.values().stream().flatMap(Collection::stream)
								.collect(Collectors.toSet());
						delVmIds.addAll(delIds);
					}

					// Walks both trees level by level. It deletes target-only children, collects
					// source-only children into allSyncSrcTopMembers, and recurses into the
					// children both sides share.
					getSyncMembers(otherTopMembers, dimension, ctx, myMembers, otherViewMembers, allSyncSrcTopMembers, delVmIds,
							srcViewDy, modViewMemberIds);

					Set<Long> topMemberIds = allSyncSrcTopMembers.stream().map(e -> e.getLong("memberid"))
							.collect(Collectors.toSet());
					// Loads the source rows of the collected members in viewId. Each one becomes
					// the root of a subtree to copy into otherViewId.
					QFBuilder qfMyTop = new QFBuilder(new QFilter("model", "=", modelId));
					qfMyTop.add(new QFilter("view", "=", viewId));
					qfMyTop.add(new QFilter("dimension", "=", dimension.getId()));
					qfMyTop.add(new QFilter("memberid", "in", topMemberIds));
					DynamicObjectCollection srcTops = QueryServiceHelper.query("eb_viewmember",
							"id,longnumber,memberid,view.id,parent.id", qfMyTop.toArray());

					for (DynamicObject srcTop : srcTops) {
						// includeSelf is true, so the collected member is copied together with all
						// of its descendants.
						List<DimensionViewMember> srcChildren = getViewMemberAllChildren(srcTop.getLong("id"),
								srcTop.getString("longnumber"), viewId, modelId, dimension.getId(), true);
						// Restricted to otherViewId, so each target view receives only its own
						// copies.
						List<DynamicObject> newChildren = newRefMember(srcChildren, srcViewDy,
								Sets.newHashSet(new Long[] { otherViewId }), dimension, ctx);

						// Rows deleted earlier in this view, keyed by dimension member id. A newly
						// made copy of the same member can then reuse them.
						Map<Long, DynamicObject> delMap = otherViewMembers.stream()
								.filter(e -> delVmIds.contains(e.getLong("id")))
								.collect(Collectors.toMap(e -> e.getLong("memberid"), e -> e));

						// A member that was deleted and is now recreated keeps the target view's
						// show number, aggregation, visibility flags and order, instead of taking
						// the source values.
						newChildren.forEach(newObj -> {
							DynamicObject delObj = delMap.get(newObj.getLong("memberid"));
							if (delObj != null) {
								newObj.set("shownumber", delObj.getString("shownumber"));
								newObj.set("aggoprt", delObj.getString("aggoprt"));
								newObj.set("showchildren", delObj.getString("showchildren"));
								newObj.set("showself", delObj.getString("showself"));
								newObj.set("dseq", delObj.getString("dseq"));
							}
						});

						if (!newChildren.isEmpty()) {
							DynamicObjectUtils.save(newChildren);
							Set<Long> refIds = newChildren.stream().map(e -> e.getLong("id"))
									.collect(Collectors.toSet());
							List<DynamicObject> refTopMembers = newChildren.stream()
									.filter(e -> !refIds.contains(e.getLong("parent")))
									.collect(Collectors.toList());
							// Parents of the copied top members now have children, so they are
							// marked non-leaf.
							for (DynamicObject topMember : refTopMembers) {
								updateParentViewMember(Collections.singleton(topMember));
							}
						}
					}
				});

				// One OLAP dimension update after every target view is processed, inside the same
				// transaction.
				syncOlapData(ctx);
				isSyncOlap = true;
			} catch (Throwable e) {
				log.error("同步新增成员到其它视图失败", e);
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			} finally {
				if (!isSyncOlap) {
					CubeUtils.updateDimensionVersion(modelId, dimension.getId());
				}
			}
		}
	}

	/**
	 * 根据父成员 查找所有子级成员(递归)
	 *
	 * @param parentId
	 * @param myMembers
	 * @return
	 */
	private Set<Long> findChildren(long parentId, List<Pair<Long, Long>> myMembers) {
		Set<Long> children = Sets.newHashSetWithExpectedSize(10);
		LinkedList<Long> parentList = Lists.newLinkedList();
		// Seeds the queue with parentId itself, once for each pair whose member id equals it. The
		// result is empty if parentId has no pair.
		parentList.addAll(myMembers.stream().filter(e -> e.getLeft().equals(parentId)).map(Pair::getLeft).collect(Collectors.toList()));
		// Breadth-first walk: each polled id is added, and then every member whose parent member
		// id equals it is queued. For the pairs (2,1), (3,2) and (4,3), findChildren(2) returns
		// {2,3,4}.
		while (!parentList.isEmpty()) {
			Long currParentId = parentList.poll();
			children.add(currParentId);
			parentList.addAll(myMembers.stream().filter(e -> e.getRight().equals(currParentId)).map(Pair::getLeft).collect(Collectors.toList()));
		}
		return children;
	}

	/**
	 * 递归找到所有需要同步的成员
	 *
	 * @param otherTopMembers
	 * @param dimension
	 * @param ctx
	 * @param myMembers
	 * @param otherViewMembers
	 * @param allSyncSrcTopMembers
	 * @param delVmIds
	 * @param srcViewDy
	 * @param modViewMemberIds
	 */
	private void getSyncMembers(List<DynamicObject> otherTopMembers, Dimension dimension, SaveMemberContext ctx,
								List<DynamicObject> myMembers, List<DynamicObject> otherViewMembers,
								List<DynamicObject> allSyncSrcTopMembers, Set<Long> delVmIds,
								DynamicObject srcViewDy, Set<Long> modViewMemberIds) {
		// The model id for deleteMemberByParent comes from the model cache in the context, so all
		// deletions stay within the current model.
		Long modelId = ctx.getModelCache().getModelobj().getId();
		for (DynamicObject otherTopMember : otherTopMembers) {

			// Direct children of this target top in the target view, matched through the parent
			// view member id.
			List<DynamicObject> tarChildren = otherViewMembers.stream()
					.filter(e -> e.getLong("parent.id") == otherTopMember.getLong("id")).collect(Collectors.toList());
			Set<Long> tarMemberIdSet = tarChildren.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());

			// The source row for the same dimension member. get() relies on the filter used to
			// build otherMembers, which only admits member ids present in myMembers.
			DynamicObject myTopMember = myMembers.stream().filter(e -> e.getLong("memberid") == otherTopMember.getLong("memberid"))
					.findFirst().get();
			List<DynamicObject> srcChildren = myMembers.stream().filter(e -> e.getLong("parent.id") == myTopMember.getLong("id"))
					.collect(Collectors.toList());
			Set<Long> srcMemberIdSet = srcChildren.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());

			// 目标有，源没有的
			Sets.SetView<Long> tarDiff = Sets.difference(tarMemberIdSet, srcMemberIdSet);
			if (!tarDiff.isEmpty()) {
				List<DynamicObject> tarDelMembers = tarChildren.stream().filter(e -> tarDiff.contains(e.getLong("memberid"))).collect(Collectors.toList());
				Map<Long, Set<Long>> delIdMap = deleteMemberByParent(modelId, dimension, tarDelMembers, true);
				Set<Long> delIds = delIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
				delVmIds.addAll(delIds);
			}

			// 源有，目标没有的
			Sets.SetView<Long> srcDiff = Sets.difference(srcMemberIdSet, tarMemberIdSet);
			if (!srcDiff.isEmpty()) {
				List<DynamicObject> srcTopChildren = srcChildren.stream().filter(e -> srcDiff.contains(e.getLong("memberid"))).collect(Collectors.toList());
				allSyncSrcTopMembers.addAll(srcTopChildren);
			}

			// 两边都有的
			Set<Long> sameMemberIdSet = srcMemberIdSet.stream().filter(tarMemberIdSet::contains).collect(Collectors.toSet());
			if (!sameMemberIdSet.isEmpty()) {

				// 要求同步完源同成员属性到目标同成员
				if (CollectionUtils.isNotEmpty(modViewMemberIds)) {
					Set<Long> upMemberIds = sameMemberIdSet.stream().filter(modViewMemberIds::contains).collect(Collectors.toSet());
					List<DynamicObject> srcSameChildren = srcChildren.stream().filter(e -> upMemberIds.contains(e.getLong("memberid"))).collect(Collectors.toList());
					this.syncUpdateRefMemberInfo(srcSameChildren, srcViewDy, dimension, ctx.getModelCache());
				}

				List<DynamicObject> sameChildren = tarChildren.stream().filter(e -> sameMemberIdSet.contains(e.getLong("memberid"))).collect(Collectors.toList());
				this.getSyncMembers(sameChildren, dimension, ctx, myMembers, otherViewMembers, allSyncSrcTopMembers, delVmIds, srcViewDy, modViewMemberIds);
			}
		}
	}

	/**
	 * 从其它视图中删除成员;必须找到非外引引用
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param memberId  当前视图对应的维度成员ID
	 */
	public void delViewMemberToRawView(long modelId, String dimNumber, Long viewId, long memberId) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);

		QFBuilder qf = new QFBuilder();
		qf.add(new QFilter("model", "=", modelId));
		qf.add(new QFilter("dimension", "=", dimension.getId()));
		qf.add(new QFilter("memberid", "=", memberId));
		// Looks for the row of this dimension member in a view where it is not an INNER_REF copy,
		// which is the view that owns the member. If there are several such rows, queryOne returns
		// one of them.
		qf.add(new QFilter("membersource", "<>", ViewMemberSourceEnum.INNER_REF.getIndex()));
		DynamicObject rawViewMember = QueryServiceHelper.queryOne("eb_viewmember", "id,view.id,parent.id", qf.toArray());
		// If no owning row exists, the method does nothing: no delete, no version bump, no event.
		if (rawViewMember != null) {
			DynamicObject rawParent = BusinessDataServiceHelper.loadSingle(rawViewMember.getLong("parent.id"),
					"eb_viewmember");
			DynamicObject rawView = BusinessDataServiceHelper.loadSingle(rawViewMember.getLong("view.id"),
					"eb_dimensionview");
			// The rows of this member in every view of the owner's group are read before the
			// delete. Their parents can then be checked afterwards to see whether they became
			// leaves.
			DynamicObjectCollection relViewMembers = getViewMemberByMemberId(Collections.singleton(memberId), rawView, modelId, dimension.getId());
			// The full object supplies membersource, memberid and parent.id to deleteRefViewMember
			// after the row itself is gone.
			DynamicObject old = BusinessDataServiceHelper.loadSingle(rawViewMember.get("id"), "eb_viewmember");
			try (TXHandle tx = TX.required("deleteViewMember")) {
				try {
					// Deletes the owning row first. Next it removes the INNER_REF copies in the
					// owner's group and resets leaf flags on the parents left without children.
					// Last it drops the dimension member if no view row references it any more.
					DeleteServiceHelper.delete("eb_viewmember",
							new QFilter[] { new QFilter("id", "=", old.getLong("id")) });

					// 删除引用的成员
					deleteRefViewMember(modelId, dimension, rawView, Collections.singleton(old));

					// 切换父成员
					updateViewMemberParent(relViewMembers, modelId, dimension);

					// 删除不再被视图成员引用的维度成员
					Set<Long> delMemberIds = deleteDimMemberByViewMember(Sets.newHashSet(memberId), modelId, dimension);

					if (!delMemberIds.isEmpty()) {
						// The OLAP drop works by member number, so the deleted ids are turned into
						// numbers through the model cache.
						List<String> delMembers = modelCache.getMembers(dimNumber, viewId, new ArrayList<>(delMemberIds))
								.stream().map(e -> e.getNumber()).collect(Collectors.toList());
						delOlapMember(delMembers, dimNumber, modelCache);

						// 更新成员版本
						MemberPropCacheService.updateVersion(modelId, dimension.getId());
					}
				} catch (Throwable e) {
					log.error("delete-member-error:", e);
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				} finally {
					// The dimension version is bumped whether the delete succeeded or failed.
					CubeUtils.updateDimensionVersion(modelId, dimension.getId());
				}

				// Reached only when the inner block did not throw. The event carries the dimension
				// member id of the owning row's parent and is posted asynchronously.
				Set<Long> memberIds = Collections.singleton(rawParent.getLong("memberid"));
				Long userId = UserUtils.getUserId();
				String traceId = RequestContext.get().getTraceId();
				EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimension.getId(), viewId, memberIds, userId, traceId));
			}
		}
	}

	/**
	 * 插入视图成员 到其它视图 的 非 内引
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param parentNumber:相对关联视图的父级number
	 * @param newMembers
	 */
	public void insertViewMemberToRawView(long modelId, String dimNumber, Long viewId, String parentNumber,
			List<DimensionViewMember> newMembers) {

		if (newMembers.isEmpty()) {
			return;
		}

		DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
		BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3",
				"epm-eb-olap", new Object[0]));

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		// If the parent in this view is an INNER_REF copy, the members are added under the
		// original parent in the owning view. viewId is switched to that view, and
		// insertViewAndDimMember then copies them into the group views.
		DynamicObject rawParentDy = getRawParent(parentNumber, viewDy, modelCache, dimension); // 最原始父级
		viewId = rawParentDy.getLong("view.id");
		Member rawParentMember = modelCache.getMember(dimNumber, viewId, parentNumber);
		List<DimensionViewMember> addMembers = Lists.newArrayListWithExpectedSize(newMembers.size());
		// New members are numbered after the current highest dseq under the raw parent. If that
		// maximum is 3, three new members get 4, 5 and 6.
		int maxDSeq = getMaxDSeq(rawParentDy.getLong("id"), "eb_viewmember", viewId);
		for (DimensionViewMember newMember : newMembers) {
			// Each new member is a leaf one level below the raw parent, with source ADD. Its long
			// number is the raw parent's long number, then "!", then its own number.
			DimensionViewMember vm = Builder.of(DimensionViewMember::new).with(DimensionViewMember::setNumber, newMember.getNumber())
					.with(DimensionViewMember::setParentId, rawParentDy.getLong("id"))
					.with(DimensionViewMember::setParentMemberId, rawParentMember.getId())
					.with(DimensionViewMember::setShowNumber, newMember.getShowNumber())
					.with(DimensionViewMember::setName, newMember.getName())
					.with(DimensionViewMember::setViewMembersource, ViewMemberSourceEnum.ADD.getIndex())
					.with(DimensionViewMember::setLevel, rawParentDy.getInt("level") + 1)
					.with(DimensionViewMember::setLongNumber, rawParentDy.getString("longnumber") + "!" + newMember.getNumber())
					.with(DimensionViewMember::setIsLeaf, true)
					.with(DimensionViewMember::setView, viewId)
					.with(DimensionViewMember::setDimension, dimension.getId())
					.with(DimensionViewMember::setModel, modelId)
					.with(DimensionViewMember::setDseq, ++maxDSeq)
					.build();

			addMembers.add(vm);
		}

		// 保存逻辑
		insertViewAndDimMember(modelId, dimNumber, viewId, addMembers);
	}

	/**
	 * Finds the row that holds parentNumber where it is actually defined. When the parent in this
	 * view has source INNER_REF, the row with the same dimension member id in another group view
	 * is returned, and the call fails if there is none. Otherwise the parent's own row in this
	 * view is returned. The selected fields include level, long number and view id, which callers
	 * use to rebuild levels and long numbers.
	 */
	private DynamicObject getRawParent(String parentNumber, DynamicObject viewDy, IModelCacheHelper modelCache,
			Dimension dimension) {
		long modelId = modelCache.getModelobj().getId();
		long viewId = viewDy.getLong("id");
		Member parent = modelCache.getMember(dimension.getNumber(), viewId, parentNumber);
		String viewMemberSource = parent.getSource();
		DynamicObject rawParentDy;
		String field = "id,number,longnumber,memberid,level,view.id";
		if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(viewMemberSource)) {
			Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewDy.getLong("id"));
			groupViewIds.removeIf(e -> e.equals(viewId));
			QFBuilder qf = new QFBuilder();
			qf.add(new QFilter("model", "=", modelId));
			qf.add(new QFilter("view", "in", groupViewIds));
			qf.add(new QFilter("dimension", "=", dimension.getId()));
			qf.add(new QFilter("memberid", "=", parent.getId()));
			rawParentDy = QueryServiceHelper.queryOne("eb_viewmember", field, qf.toArray());
			BizRequire.notNull(rawParentDy, ResManager.loadKDString("未找到父成员。", "ViewMemberManager_7",
					"epm-eb-olap", new Object[0]));
		} else {
			QFBuilder qf = new QFBuilder();
			qf.add(new QFilter("model", "=", modelId));
			qf.add(new QFilter("view", "=", viewId));
			qf.add(new QFilter("dimension", "=", dimension.getId()));
			qf.add(new QFilter("memberid", "=", parent.getId()));
			rawParentDy = QueryServiceHelper.queryOne("eb_viewmember", field, qf.toArray());
		}
		return rawParentDy;
	}

	/**
	 * 插入视图成员 到其它视图 的 非 内引
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param newMembers
	 */
	public void insertViewMemberToRawView2(long modelId, String dimNumber, Long viewId,
			List<DimensionViewMember> newMembers) {

		if (newMembers.isEmpty()) {
			return;
		}

		DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
		BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3",
				"epm-eb-olap", new Object[0]));

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);

		// A top member is one whose parent view member is not in the input. Each top member groups
		// itself and every input member below it (long number starting with its own and "!").
		Set<Long> ids = newMembers.stream().map(DimensionViewMember::getId).collect(Collectors.toSet());
		List<DimensionViewMember> topMembers = newMembers.stream()
				.filter(e -> !ids.contains(e.getParentId())).collect(Collectors.toList());

		// Each top member maps to itself plus all of its input descendants, as the comment above
		// describes. Each group is then re-rooted under the raw parent of the top member's own
		// parent.
		Map<DimensionViewMember, List<DimensionViewMember>> topGroup = Maps.newHashMap();
		topMembers.forEach(top -> {

			String topLongNumber = top.getLongNumber();
			List<DimensionViewMember> topList = newMembers.stream()
					.filter(e -> e == top || e.getLongNumber().startsWith(topLongNumber + "!")).collect(Collectors.toList());
			topGroup.put(top, topList);
		});

		List<DimensionViewMember> allMembers = Lists.newArrayList();
		Map<Long, Integer> parentDeqMap = Maps.newHashMapWithExpectedSize(1);
		for (Map.Entry<DimensionViewMember, List<DimensionViewMember>> entry : topGroup.entrySet()) {

			DimensionViewMember top = entry.getKey();
			List<DimensionViewMember> topList = entry.getValue();

			// Parent ids that occur inside the group. A member is a leaf in the copy unless some
			// member of the same group names it as parent.
			Set<Long> pidSet = topList.stream().map(DimensionViewMember::getParentId).collect(Collectors.toSet());
			// The top member's parent in the current view. getRawParent resolves it to the owning
			// view, and its level is the base for the level shift.
			DynamicObject parent = BusinessDataServiceHelper.loadSingle(top.getParentId(), "eb_viewmember");
			DynamicObject rawParentDy = getRawParent(parent.getString("number"), viewDy, modelCache, dimension);
			long rawViewId = rawParentDy.getLong("view.id");
			Member rawParentMember = modelCache.getMember(dimNumber, rawViewId, rawParentDy.getString("number"));
			// Shift applied to every copied level. For example, if the parent is at level 2 here
			// and the raw parent is at level 4, each member gains 2 levels.
			int levelDiff = rawParentDy.getInt("level") - parent.getInt("level");

			long rawPid = rawParentDy.getLong("id");
			// Same per-parent dseq scheme as in insertViewAndDimMember. Top members that resolve
			// to the same raw parent get consecutive numbers after the database maximum.
			Integer curMax = parentDeqMap.computeIfAbsent(rawPid,
					v -> getMaxDSeq(rawPid, "eb_viewmember", rawViewId));
			top.setDseq(++curMax);
			parentDeqMap.put(rawPid, curMax);

			// 保存到目标视图的树成员编码根据父级编码重新构建
			Map<Long, String> longNumberMap = Maps.newHashMap();
			// The top member is re-parented before long numbers are rebuilt, so its new long
			// number starts from the raw parent's.
			top.setParentId(rawPid);
			top.setLongNumber(rawParentDy.getString("longnumber") + "!" + top.getNumber());
			longNumberMap.put(top.getId(), top.getLongNumber());
			Integer minLevel = topList.stream().map(DimensionViewMember::getLevel).min(Integer::compareTo).get();
			Integer maxLevel = topList.stream().map(DimensionViewMember::getLevel).max(Integer::compareTo).get();
			// Long numbers are rebuilt level by level, and each level reads its parents' new
			// values from the map. With raw parent "R!X", top T and child C, the results are
			// "R!X!T" and then "R!X!T!C". This works because a child's level is always one more
			// than its parent's in the input.
			for (Integer curLevel = ++minLevel; curLevel <= maxLevel; curLevel++) {
				Integer finalCurLevel = curLevel;
				List<DimensionViewMember> levelChildren = topList.stream()
						.filter(e -> e.getLevel() == finalCurLevel.intValue()).collect(Collectors.toList());
				levelChildren.forEach(e -> {
					e.setLongNumber(longNumberMap.get(e.getParentId()) + "!" + e.getNumber());
					longNumberMap.put(e.getId(), e.getLongNumber());
				});
			}

			List<DimensionViewMember> addMembers = Lists.newArrayListWithExpectedSize(topList.size());
			for (DimensionViewMember vm : topList) {
				// The copy reuses the input view member id as its own id. Only the top member's
				// parent member id is replaced, by the raw parent's dimension member.
				DimensionViewMember newVm = Builder.of(DimensionViewMember::new)
						.with(DimensionViewMember::setId, vm.getViewMemberId())
						.with(DimensionViewMember::setViewMemberId, vm.getViewMemberId())
						.with(DimensionViewMember::setParentId, vm.getParentId())
						.with(DimensionViewMember::setMemberId, vm.getMemberId())
						.with(DimensionViewMember::setParentMemberId, vm == top ? rawParentMember.getId() : vm.getParentMemberId())
						.with(DimensionViewMember::setNumber, vm.getNumber())
						.with(DimensionViewMember::setShowNumber, vm.getShowNumber())
						.with(DimensionViewMember::setLongNumber, vm.getLongNumber())
						.with(DimensionViewMember::setName, vm.getName())
						.with(DimensionViewMember::setViewMembersource, ViewMemberSourceEnum.ADD.getIndex())
						.with(DimensionViewMember::setLevel, vm.getLevel() + levelDiff)
						.with(DimensionViewMember::setIsLeaf, !pidSet.contains(vm.getId()))
						.with(DimensionViewMember::setView, rawViewId)
						.with(DimensionViewMember::setDimension, dimension.getId())
						.with(DimensionViewMember::setModel, modelId)
						.with(DimensionViewMember::setDseq, vm.getDseq())
						.build();

				addMembers.add(newVm);
			}

			allMembers.addAll(addMembers);
			// The single insert below uses the raw view of the last group processed, so all groups
			// are expected to resolve to the same raw view.
			viewId = rawViewId;
		}

		insertViewAndDimMember(modelId, dimNumber, viewId, allMembers);
	}

	/**
	 * 保存或修改视图成员
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param inputMember
	 */
	public void saveViewMemberOnly(long modelId, String dimNumber, Long viewId, DimensionViewMember inputMember) {
		DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
		BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3",
				"epm-eb-olap", new Object[0]));

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		SaveMemberContext ctx = new SaveMemberContext(modelCache, dimNumber, dimension.getMemberModel(),
				dimension.getMemberTable(), viewId);

		MemberValidator validator = MemberValidator.getValidator(modelCache, dimNumber, viewId);
		// Switches the validator to its single-member database check mode before validating one
		// input member.
		validator.setSingleDbCheck(true);
		ValidResult validResult;
		validResult = validator.valid(inputMember);
		BizRequire.isTrue(validResult.ok(), validResult.getErrMsg());

		DynamicObject dbViewMemberObj = null;
		boolean isUpdate = false;
		// 更新逻辑
		if (inputMember.getViewMemberId() != null
				&& QueryServiceHelper.exists("eb_viewmember", inputMember.getViewMemberId())) {
			dbViewMemberObj = BusinessDataServiceHelper.loadSingle(inputMember.getViewMemberId(),
					"eb_viewmember");
			isUpdate = true;
		}

		boolean needSyncOlapMeta = true;
		// 父级、聚合方式、是否叶子都未变化时无需同步OLAP
		if (isUpdate) {
			long dbPid = dbViewMemberObj.getLong("parent.id");
			String dbAgg = dbViewMemberObj.getString("aggoprt");
			boolean dbIsLeaf = dbViewMemberObj.getBoolean("isleaf");
			if (dbPid == inputMember.getParentId() && dbAgg.equals(inputMember.getAggoprt())
					&& dbIsLeaf == inputMember.getIsLeaf()) {
				needSyncOlapMeta = false;
			}
		}

		// On update, buiViewMember fills and returns the loaded object itself, so saveObj and
		// dbViewMemberObj are the same instance from here on.
		DynamicObject saveObj = buiViewMember(inputMember, dbViewMemberObj, ctx);

		// 新增对应的外引 或 外引实时
		List<DynamicObject> newRefMembers = newRefMember(inputMember, saveObj, dbViewMemberObj, viewDy, dimension,
				ctx);

		// Descendants are read before saving, by the incoming long number. They are used only to
		// pass visibility changes downward.
		List<DimensionViewMember> children = getViewMemberAllChildren(inputMember.getViewMemberId(),
				inputMember.getLongNumber(), viewId, modelId, ctx.getModelCache().getDimension(dimNumber).getId(),
				false);

		boolean hasSyncOlap = false;
		try (TXHandle tx = TX.required("save bgmd ViewMember")) {
			try {
				// 保存数据
				DynamicObjectUtils.save(Lists.newArrayList(saveObj));

				updateParentViewMember(Collections.singleton(saveObj));

				// Enabling a member whose parent is disabled is rejected inside the transaction,
				// so the save above is rolled back.
				boolean disable = saveObj.getBoolean("disable");
				if (!disable) {
					DynamicObject parent = BusinessDataServiceHelper.loadSingle(inputMember.getParentId(),
							"eb_viewmember");
                    BizRequire.isFalse(parent.getBoolean("disable"), ResManager.loadKDString("当前成员无法启用，因为上级成员已被禁用。",
									"ViewMemberManager_8",
                            "epm-eb-olap", new Object[0]));
                }

                // 更新视图成员禁用状态
                updateViewMemberDisableOrEnable(Sets.newHashSet(saveObj.getLong("memberid")), disable, modelId, dimNumber, viewId);

				if (!newRefMembers.isEmpty()) {
					// 保存视图成员数据
					DynamicObjectUtils.save(newRefMembers);
					updateParentViewMember(newRefMembers);
				}

				// 同步更新外引的定义
				syncUpdateRefMemberInfo(Collections.singleton(saveObj), viewDy, dimension, modelCache);

				// 更新子集是否显示
				updateChildrenShowStatus(saveObj, dbViewMemberObj, children);

				if (needSyncOlapMeta) {
					// 同步OLAP维度
					syncOlapData(ctx);
				}
				// Set even when the OLAP sync was skipped as unnecessary, so the finally block
				// does not bump the version in that case.
				hasSyncOlap = true;
			} catch (Throwable e) {
				tx.markRollback();
				log.error(e.getMessage(), e);
				throw new KDBizException(e.getMessage());
			} finally {
				// 异常情况,更新维度版本
				if (needSyncOlapMeta && !hasSyncOlap) {
					CubeUtils.updateDimensionVersion(modelId, dimension.getId());
				}
			}
		}
	}

	/**
	 * 根据number 批量查询视图成员
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param numbers
	 * @param selectFields
	 * @return
	 */
	public List<DynamicObject> queryViewMemberByNumber(long modelId, String dimNumber, Long viewId, List<String> numbers, String selectFields) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("view", "=", viewId));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		builder.add(new QFilter("number", "in", numbers));
		// A blank field list falls back to the columns callers usually need, including memberid
		// and longnumber.
		if (StringUtils.isBlank(selectFields)) {
			selectFields = "id,number,name,isleaf,level,parent,view,modifydate,longnumber,dseq,memberid,dimension,shownumber";
		}
		return QueryServiceHelper.query("eb_viewmember", selectFields, builder.toArray());
	}

	/**
	 * 删除视图成员
	 *
	 * @param modelId
	 * @param dimNumber 维度
	 * @param viewId
	 * @param viewMemberId 视图成员ID
	 * @return
	 */
	public Set<String> deleteViewMember(long modelId, String dimNumber, Long viewId, Long viewMemberId) {

		DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
		BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3",
				"epm-eb-olap", new Object[0]));

		// Throws when the id is missing or does not belong to this model and view.
		DimensionViewMember dbViewMember = getViewMember(modelId, viewId, viewMemberId);

		// Level 1 is the view's root, and preset members are protected. Both checks run before any
		// reference checks.
		BizRequire.isTrue(dbViewMember.getLevel() > 1,
				ResManager.loadKDString("不允许删除视图成员的根节点。", "ViewMemberManager_9", "epm-eb-olap", new Object[0]));
		BizRequire.isFalse(ViewMemberSourceEnum.PRESET.getIndex().equals(dbViewMember.getViewMembersource()), ResManager.loadKDString("不允许删除预置成员。",
				"ViewMemberManager_10", "epm-eb-olap", new Object[0]));

		DynamicObject parent = BusinessDataServiceHelper.loadSingle(dbViewMember.getParentId(), "eb_viewmember");
		// Children of an INNER_REF parent belong to a copied structure, so deleting one of them
		// here is refused.
		if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(parent.getString("membersource"))) {
			throw new KDBizException(ResManager.loadKDString("不允许改变引用成员的层级结构。",
					"ViewMemberManager_11", "epm-eb-olap", new Object[0]));
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		List<DimensionViewMember> children = getViewMemberAllChildren(dbViewMember.getViewMemberId(),
				dbViewMember.getLongNumber(), viewId, modelId, dimension.getId(), false);

		// The ids to delete are the member plus all of its descendants, both as view member ids
		// and as dimension member ids.
		Set<Long> vmDelIds = children.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
		Set<Long> mDelIds = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
		vmDelIds.add(viewMemberId);
		mDelIds.add(dbViewMember.getMemberId());

		// 找到 1.自己的所有子级 + 2.自己
		// 1.判断是否存在内引\外引引用情况
		// 2.判断原始级别的添加成员是否存在成员引用情况\非本视图引用情况(含顶级)
		Set<Long> srcMemberId = children.stream()
				.filter(e -> ViewMemberSourceEnum.ADD.getIndex().equals(e.getViewMembersource()))
				.map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
		// Members with source ADD are originals. Neither they nor their descendants may be deleted
		// while any view of the dimension still holds an INNER_REF or OUTER_REF row for them.
		if (ViewMemberSourceEnum.ADD.getIndex().equals(dbViewMember.getViewMembersource())) {
			srcMemberId.add(dbViewMember.getMemberId());
		}
		// 所有视图
		Set<Long> viewIds = ViewGroupManager.getInstance()
				.getViewByDimensionId(modelId, dimension.getId())
				.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		validRefMember(modelId, dimension, srcMemberId, viewIds);

		// When the member and every descendant are OUTER_REF, a second check looks for reference
		// rows for all of them in the other group views.
		boolean allOutRef = ViewMemberSourceEnum.OUTER_REF.getIndex().equals(dbViewMember.getViewMembersource())
				&& (children.isEmpty() || children.stream().allMatch(e -> ViewMemberSourceEnum.OUTER_REF.getIndex().equals(e.getViewMembersource())));
		if (allOutRef) {
			Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
			groupViewIds.removeIf(e -> e.equals(viewId));
			srcMemberId = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
			srcMemberId.add(dbViewMember.getMemberId());
			validRefMember(modelId, dimension, srcMemberId, groupViewIds);
		}

		Map<String, Object> optMap = Maps.newHashMap();
		optMap.put("checkChild", true);
		optMap.put("excludeViewMember", true);
		optMap.put("viewId", viewId);
		if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(parent.getString("membersource"))) {
			optMap.put("dataCheck", false);
			optMap.put("onlyCurrView", true);
		}

		// Asks the member quote service whether the dimension member is still referenced. A true
		// left value aborts the delete with the service's message.
		Pair<Boolean, String> pair = (Pair<Boolean, String>) DispatchServiceHelper.invokeBizService("epm", "eb",
				"MemberQuoteService", "checkQuoteResult",
				new Object[] { modelId, dimension.getId(), dbViewMember.getMemberId(), MemberTypeEnum.MEMBER, optMap });
		BizRequire.isFalse(pair.getLeft(), pair.getRight());

		// Numbers of the deleted member and its descendants. This set is what the caller gets
		// back.
		Set<String> delSet = Sets.newHashSetWithExpectedSize(children.size() + 1);
		delSet.add(dbViewMember.getNumber());
		delSet.addAll(children.stream().map(DimensionViewMember::getNumber).collect(Collectors.toSet()));

		// Rows of this dimension member across the group, read before the delete so that their
		// parents' leaf flags can be updated afterwards.
		DynamicObjectCollection relViewMembers = getViewMemberByMemberId(Collections.singleton(dbViewMember.getMemberId()),
				viewDy, modelId, dimension.getId());

		LogStats stats = new LogStats("budget-log : ");
		stats.addInfo("begin-delete-viewMember.");
		try (TXHandle tx = TX.required("deleteViewMember")) {
			try {
				DeleteServiceHelper.delete("eb_viewmember",
						new QFilter[] { new QFilter("id", "in", vmDelIds) });
				stats.add("over-delete-viewMember.");
				// 切换父成员
				updateViewMemberParent(relViewMembers, modelId, dimension);
				stats.add("over-update-parent-leaf.");

				// A dimension member is removed only when no view member row refers to it any
				// more. Members still used in another view survive.
				Set<Long> delMemberIds = deleteDimMemberByViewMember(mDelIds, modelId, dimension);
                // 同步删除维度的成员数据权限
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimension.getId(), Sets.newHashSet(viewId), mDelIds);
                stats.add("over-delete-member-permission.");
                if (!delMemberIds.isEmpty()) {
                    List<String> delMembers = modelCache.getMembers(dimNumber, viewId, new ArrayList<>(delMemberIds))
                            .stream().map(e -> e.getNumber()).collect(Collectors.toList());
                    delOlapMember(delMembers, dimNumber, modelCache);

                    // 更新成员版本
                    MemberPropCacheService.updateVersion(modelId, dimension.getId());
                }
                stats.add("over-sync-shrek.");
            } catch (Throwable e) {
				log.error("delete-member-error:", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
                // The dimension version is bumped whether the delete succeeded or not.
                CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            }

            // After a successful delete, a change event for the parent's dimension member is
            // posted asynchronously.
            Set<Long> memberIds = Collections.singleton(parent.getLong("memberid"));
            Long userId = UserUtils.getUserId();
            String traceId = RequestContext.get().getTraceId();
            EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimension.getId(), viewId, memberIds, userId, traceId));
            stats.add("over-factory-change-shrek.");
            stats.addInfo("end-delete-member.");
            log.info(stats.toString());
        }
        return delSet;
    }

	/**
	 * 校验引用的被删除成员,这些成员在其他视图有被引用
	 *
	 * @param modelId
	 * @param dimension
	 * @param srcMemberId 被删除的视图成员集合
	 * @param viewIds     校验的视图集合
	 */
	private void validRefMember(long modelId, Dimension dimension, Set<Long> srcMemberId, Set<Long> viewIds) {
		// An empty set means nothing to check. Otherwise any INNER_REF or OUTER_REF row for these
		// members in the given views blocks the delete.
		if (!srcMemberId.isEmpty()) {
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("model", "=", modelId));
			builder.add(new QFilter("view", "in", viewIds));
			builder.add(new QFilter("dimension", "=", dimension.getId()));
			builder.add(new QFilter("memberid", "in", srcMemberId));
			builder.add(new QFilter("membersource", "in", Arrays.asList(ViewMemberSourceEnum.INNER_REF.getIndex(), ViewMemberSourceEnum.OUTER_REF.getIndex())));
			DynamicObject existObj = QueryServiceHelper.queryOne("eb_viewmember",
					"id,number,name,view.name", builder.toArray());
			if (existObj != null) {
				throw new KDBizException(ResManager.loadKDString("该成员或其下级成员被其他视图引用，不允许删除。",
						"ViewMemberManager_6_1", "epm-eb-olap", new Object[0]));
			}
		}
	}

	/**
	 * 删除视图下的维度成员节点(按维度)
	 *
	 * @param modelId
	 * @param dimNumber 维度
	 * @param viewId
	 */
	public void deleteMemberByView(long modelId, String dimNumber, Long viewId) {

		DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
		BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3",
				"epm-eb-olap", new Object[0]));

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("view", "=", viewId));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		// The root is the only level-1 row of the view in this dimension. The whole tree below it
		// is removed together with the root.
		builder.add(new QFilter("level", "=", 1));
		// 根节点
		long rootId = QueryServiceHelper.queryOne("eb_viewmember", "id",
				builder.toArray()).getLong("id");

		DimensionViewMember dbRootViewMember = getViewMember(modelId, viewId, rootId);
		// 根节点的所有子节点
		List<DimensionViewMember> children = getViewMemberAllChildren(dbRootViewMember.getViewMemberId(),
				dbRootViewMember.getLongNumber(), viewId, modelId, dimension.getId(), false);

		// 要删除的所有视图成员ID
		Set<Long> vmDelIds = children.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
		// 视图成员对应的成员ID (同时也是要删除维度成员ID)
		Set<Long> mDelIds = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
		// 本视图内被删除的维度成员编码
		List<String> delMembers = children.stream().map(DimensionViewMember::getNumber).collect(Collectors.toList());

		// The root is added to every set, so the delete covers the whole view tree of this
		// dimension.
		vmDelIds.add(rootId);
		mDelIds.add(dbRootViewMember.getMemberId());
		delMembers.add(dbRootViewMember.getNumber());

		// 找到 1.自己的所有子级 + 2.自己
		// 1.判断是否存在内引\外引引用情况
		// 2.判断添加成员是否存在非本视图引用情况(含顶级)
		Set<Long> srcMemberId = children.stream()
				.filter(e -> ViewMemberSourceEnum.ADD.getIndex().equals(e.getViewMembersource()))
				.map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
		// 所有视图
		Set<Long> viewIds = ViewGroupManager.getInstance()
				.getViewByDimensionId(modelId, dimension.getId())
				.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		validRefMember(modelId, dimension, srcMemberId, viewIds);

		// allMatch is true on an empty stream. For a view with only a root, the group check
		// therefore runs, but with an empty member set validRefMember returns at once.
		boolean allOutRef = children.stream().allMatch(e -> ViewMemberSourceEnum.OUTER_REF.getIndex().equals(e.getViewMembersource()));
		if (allOutRef) {
			Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
			groupViewIds.removeIf(e -> e.equals(viewId));
			srcMemberId = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
			validRefMember(modelId, dimension, srcMemberId, groupViewIds);
		}

		// 校验根节点是否被引用
		Map<String, Object> optMap = Maps.newHashMap();
		optMap.put("checkChild", true);
		optMap.put("excludeViewMember", true);
		optMap.put("viewId", viewId);
		optMap.put("dataCheck", false);
		optMap.put("onlyCurrView", true);
		Pair<Boolean, String> pair = (Pair<Boolean, String>) DispatchServiceHelper.invokeBizService("epm", "eb",
				"MemberQuoteService", "checkQuoteResult",
				new Object[] { modelId, dimension.getId(), dbRootViewMember.getMemberId(), MemberTypeEnum.MEMBER, optMap });
		BizRequire.isFalse(pair.getLeft(), pair.getRight());

		// Only members with source ADD are looked up across the group, so the parents of their
		// copies can be reset to leaf after the delete.
		Set<Long> addMids = children.stream().filter(e -> ViewMemberSourceEnum.ADD.getIndex().equals(e.getViewMembersource()))
				.map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
		DynamicObjectCollection relViewMembers = getViewMemberByMemberId(addMids, viewDy, modelId, dimension.getId());

        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-delete-viewMember.");
        try (TXHandle tx = TX.required("deleteViewMember")) {
            // 删除视图成员
            try {
                DeleteServiceHelper.delete("eb_viewmember",
                        new QFilter[]{new QFilter("id", "in", vmDelIds)});
                stats.add("over-delete-viewMember.");
                // 切换父成员
                updateViewMemberParent(relViewMembers, modelId, dimension);
                stats.add("over-update-parent-leaf.");

				Set<Long> delMemberIds = deleteDimMemberByViewMember(mDelIds, modelId, dimension);
                // 同步删除维度的成员数据权限
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimension.getId(), Sets.newHashSet(viewId), mDelIds);
                stats.add("over-delete-member-permission.");

				// 删除OLAP维度成员
                delMembers.retainAll(modelCache.getMembers(dimNumber, viewId, new ArrayList<>(delMemberIds)).stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
                delOlapMember(delMembers, dimNumber, modelCache);
                stats.add("over-sync-shrek.");
            } catch (Throwable e) {
                log.error("delete-member-error:", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
				if (vmDelIds.size() > 0) {
					CubeUtils.updateDimensionVersion(modelId, dimension.getId());
				}
			}
		}

		stats.addInfo("end-delete-member.");
		log.info(stats.toString());
	}

	/**
	 * 删除维度成员(视图成员 已经被删除了)
	 *
	 * @param mDelIds
	 * @param modelId
	 * @param dimension
	 * @return 删除的维度成员ID集合
	 */
	private Set<Long> deleteDimMemberByViewMember(Set<Long> mDelIds, long modelId, Dimension dimension) {
		// 过滤还存在关联的视图成员的维度成员ID集合
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		builder.add(new QFilter("memberid", "in", mDelIds));
		// Runs after the view member rows are gone. Any dimension member that still has at least
		// one view member row is kept. For example, with candidates {1,2,3} and a remaining row
		// for 2, only 1 and 3 are deleted.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,memberid", builder.toArray());
		Map<Long, Long> memberCountMap = query.stream().collect(Collectors.groupingBy(e -> e.getLong("memberid"), Collectors.counting()));
		Set<Long> keepMids = memberCountMap.entrySet().stream().filter(e -> e.getValue() > 0).map(Map.Entry::getKey).collect(Collectors.toSet());

		// 差集
		Set<Long> delMids = Sets.difference(mDelIds, keepMids);
		if (delMids.isEmpty()) {
			return Collections.emptySet();
		}

		LogStats stats = new LogStats("budget-log : ");
		stats.addInfo("begin-delete-member.");
		// Runs inside the caller's transaction. It deletes the member rows through the member
		// entity and then their custom property values.
		DeleteServiceHelper.delete(dimension.getMemberModel(), new QFilter[] { new QFilter("id", "in", delMids) });
		stats.add("over-delete-member.");

		// 删除这些维度成员绑定的所有自定义属性数据
		CustomPropertyUtils.deletePropertyByRef(delMids);
		stats.add("over-delete-member-propertyRef.");

		stats.addInfo("end-delete-member.");
		log.info(stats.toString());

		return delMids;
	}

	/**
	 * 删除维度成员
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param memberId  当前维度成员ID
	 * @return
	 */
	public Set<String> deleteDimMember(long modelId, String dimNumber, Long memberId) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		DimensionViewMember dimMember = getDimMember(modelId, dimension, memberId);
		BizRequire.isTrue(dimMember.getLevel() > 1,
				ResManager.loadKDString("不允许删除维度成员的根节点。", "ViewMemberManager_12", "epm-eb-olap", new Object[0]));
		BizRequire.isFalse(MemberSourceEnum.PRESET.getIndex().equals(dimMember.getViewMembersource()), ResManager.loadKDString("不允许删除预置成员。",
				"ViewMemberManager_10", "epm-eb-olap", new Object[0]));

		// View id 0 asks the model cache for the member at dimension level rather than in a
		// specific view.
		Member delMember = modelCache.getMember(dimNumber, 0L, memberId);
		// For the audit trail dimension, CommonCheckUtil decides whether this member may be
		// deleted at all. A false result aborts the call.
		if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
			// 审计线索维度下,需要确定要删除的成员能否删除
			if (!CommonCheckUtil.checkCanCutOrDelete(modelCache, delMember.getNumber())) {
				String exceptionInfo = ResManager.loadKDString("存在调整分解用途的线索成员时，至少存在一个同层级的报表填报用途成员。",
						"ViewMemberManager_13", "epm-eb-olap",
						new Object[0]);
				throw new KDBizException(exceptionInfo);
			}
		}

		Map<String, Object> optMap = Maps.newHashMap();
		optMap.put("checkChild", true);
		optMap.put("excludeViewMember", true);
		Pair<Boolean, String> pair = (Pair<Boolean, String>) DispatchServiceHelper.invokeBizService("epm", "eb",
				"MemberQuoteService", "checkQuoteResult",
				new Object[] { modelId, dimension.getId(), memberId, MemberTypeEnum.MEMBER, optMap });
		BizRequire.isFalse(pair.getLeft(), pair.getRight());

		// Descendants are found by long-number prefix in the member entity. Their ids and numbers
		// are collected together with the member itself.
		List<Pair<Long, String>> children = getDimMemberAllChildren(delMember, modelId, dimension);
		Set<Long> childrenIds = children.stream().map(Pair::getLeft).collect(Collectors.toSet());
		List<String> childrenNumbers = children.stream().map(Pair::getRight).collect(Collectors.toList());

		childrenIds.add(memberId);
		childrenNumbers.add(delMember.getNumber());

		Set<String> delSet = Sets.newHashSetWithExpectedSize(children.size() + 1);
		delSet.add(delMember.getNumber());
		delSet.addAll(childrenNumbers);

		LogStats stats = new LogStats("budget-log : ");
		stats.addInfo("begin-delete-member.");
		try (TXHandle tx = TX.required("deleteMember")) {
			try {
				// Deletes the member and all of its descendants in one call. The parent's leaf
				// flag is then updated based on whether any child is left.
				DeleteServiceHelper.delete(dimension.getMemberModel(),
						new QFilter[] { new QFilter("id", "in", childrenIds) });
				stats.add("over-delete-member.");
				updateDimMemberParent(modelId, dimension, delMember);
				stats.add("over-update-parent-leaf.");

				// A null view set clears permission records for these members without restricting
				// them to a view.
				MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimension.getId(), null, childrenIds);
				stats.add("over-delete-member-permission.");

				// 删除这些维度成员绑定的所有自定义属性数据
				CustomPropertyUtils.deletePropertyByRef(childrenIds);
				stats.add("over-delete-member-propertyRef.");

				delOlapMember(childrenNumbers, dimNumber, modelCache);
				stats.add("over-sync-shrek.");
			} catch (Throwable e) {
				log.error("delete-member-error:", e);
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			} finally {
				if (!childrenIds.isEmpty()) {
					CubeUtils.updateDimensionVersion(modelId, dimension.getId());
				}
			}

			Set<Long> memberIds = Collections.singleton(delMember.getParentId());
			Long userId = UserUtils.getUserId();
			String traceId = RequestContext.get().getTraceId();
			// Unlike the view-level deletes, this event is built without a view id and carries the
			// parent's dimension member id.
			EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimension.getId(), memberIds, userId, traceId));
			stats.add("over-factory-change-shrek.");
			stats.addInfo("end-delete-member.");
			log.info(stats.toString());
		}

		return delSet;
	}

	/**
	 * 新增相关的外引 或 外引实时
	 *
	 * @param inputMember
	 * @param saveObj
	 * @param dbViewMemberObj
	 * @param viewDy
	 * @param dimension
	 * @param ctx
	 * @return
	 */
	private List<DynamicObject> newRefMember(DimensionViewMember inputMember, DynamicObject saveObj,
			DynamicObject dbViewMemberObj, DynamicObject viewDy, Dimension dimension, SaveMemberContext ctx) {

		// Copies are made only when inserting a member that is not INNER_REF. Updates and
		// INNER_REF members give an empty list.
		List<DynamicObject> refLeafMembers = Lists.newArrayList();
		if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(saveObj.getString("membersource"))
				|| dbViewMemberObj != null) {
			return refLeafMembers;
		}

		// 查找同组外引\外引实时
		Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewDy.getLong("id"));
		groupViewIds.removeIf(e -> e.equals(viewDy.getLong("id")));
		if (groupViewIds.isEmpty()) {
			return refLeafMembers;
		}

		DynamicObject parent = BusinessDataServiceHelper.loadSingle(inputMember.getParentId(),
				"eb_viewmember");
		// 查询同组其它视图中引用该父成员的内引成员，把新添加的成员同步添加到其下
		QFBuilder query = new QFBuilder(new QFilter("view", "in", groupViewIds));
		query.add(new QFilter("model", "=", ctx.getModelCache().getModelobj().getId()));
		query.add(new QFilter("dimension", "=", dimension.getId()));
		query.add(new QFilter("memberid", "=", parent.getLong("memberid")));
		query.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
		DynamicObjectCollection refParents = QueryServiceHelper.query("eb_viewmember",
				"id,view.id,showchildren,showself,longnumber", query.toArray());
		// One copy is made under each INNER_REF copy of the parent in the other group views. A
		// copy gets a fresh id, its copy parent as parent, that parent's long number, and refview
		// pointing at the input member's view.
		for (DynamicObject refParent : refParents) {
			DimensionViewMember newRefLeaf = new DimensionViewMember();
			BeanCopyUtils.copyProperties(newRefLeaf, inputMember);
			newRefLeaf.setViewMemberId(null); // 主键置空，重新生成
			newRefLeaf.setParentId(refParent.getLong("id"));
			newRefLeaf.setLongNumber(refParent.getString("longnumber") + "!" + newRefLeaf.getNumber());
			newRefLeaf.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
			newRefLeaf.setRefview(inputMember.getView());
			// Under a copy parent that hides its children, the new copy is hidden as well.
			if ("0".equals(refParent.getString("showchildren"))) {
				newRefLeaf.setShowSelf(false);
				newRefLeaf.setShowChildren(false);
			}
			DynamicObject dy = buiViewMember(newRefLeaf, null, ctx);
			// buiViewMember stamps the context view, so the copy is moved to the view of its copy
			// parent.
			dy.set("view", refParent.getLong("view.id"));
			refLeafMembers.add(dy);
		}
		return refLeafMembers;
	}

	/**
	 * 新增相关的外引 或 外引实时
	 *
	 * @param srcMembers 本次需要新增的所有视图成员
	 * @param srcViewDy  当前视图
	 * @param tarViews   过滤需要同步的其它视图
	 * @param dimension
	 * @param ctx
	 * @return
	 */
	private List<DynamicObject> newRefMember(List<DimensionViewMember> srcMembers, DynamicObject srcViewDy,
			Set<Long> tarViews, Dimension dimension, SaveMemberContext ctx) {
		// 本次保存的所有顶级成员的父级
		Set<Long> ids = srcMembers.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
		Set<Long> srcTopPids = srcMembers.stream().map(DimensionViewMember::getParentId)
				.filter(parentId -> !ids.contains(parentId)).collect(Collectors.toSet());

		QFBuilder query = new QFBuilder(new QFilter("view", "=", ctx.getViewId()));
		query.add(new QFilter("model", "=", ctx.getModelCache().getModelobj().getId()));
		query.add(new QFilter("id", "in", srcTopPids));
		DynamicObjectCollection srcParents = QueryServiceHelper.query("eb_viewmember",
				"id,memberid,level,view.id,showchildren,showself,longnumber", query.toArray());

		// 查找同组外引\外引实时
		Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));

		// 是否过滤需要同步的其它视图
		if (CollectionUtils.isNotEmpty(tarViews)) {
			groupViewIds = groupViewIds.stream().filter(tarViews::contains).collect(Collectors.toSet());
		}

		groupViewIds.removeIf(e -> e.equals(srcViewDy.getLong("id")));
		if (groupViewIds.isEmpty()) {
			return Collections.emptyList();
		}

		// 外引\外引实时的
		QFBuilder refQ = new QFBuilder(new QFilter("view", "in", groupViewIds));
		refQ.add(new QFilter("model", "=", ctx.getModelCache().getModelobj().getId()));
		refQ.add(new QFilter("dimension", "=", dimension.getId()));
		refQ.add(new QFilter("memberid", "in",
				srcParents.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet())));
		refQ.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
		// INNER_REF copies of those parents in the group views. If there are none, there is
		// nothing to copy.
		DynamicObjectCollection tarParents = QueryServiceHelper.query("eb_viewmember",
				"id,memberid,level,view.id,showchildren,showself,longnumber", refQ.toArray());
		if (tarParents.isEmpty()) {
			return Collections.emptyList();
		}

		// 过滤在关联视图有对应的成员
		Set<Long> tarParentMidSet = tarParents.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
		Set<DynamicObject> syncTarParents = srcParents.stream()
				.filter(e -> tarParentMidSet.contains(e.getLong("memberid"))).collect(Collectors.toSet());

		// 按父成员分组,方便查找对应的子级集合
		Map<Long, Pair<DynamicObject, List<DimensionViewMember>>> syncTarGroup = Maps.newHashMapWithExpectedSize(syncTarParents.size());
		for (DynamicObject syncTarParent : syncTarParents) {
			long tarParentMemberid = syncTarParent.getLong("memberid");
			String parentLongNumber = syncTarParent.getString("longnumber");
			// Each source parent's entry holds every batch member whose long number starts with
			// the parent's long number plus "!", so all descendants are included, not only direct
			// children.
			syncTarGroup.put(tarParentMemberid,
					Pair.of(syncTarParent, srcMembers.stream().filter(e -> e.getLongNumber().startsWith(parentLongNumber + "!")).collect(Collectors.toList())));
		}

		List<DynamicObject> allNewMembers = Lists.newArrayList();
		for (DynamicObject tarParent : tarParents) {
			DynamicObject syncTarParent = syncTarGroup.get(tarParent.getLong("memberid")).getLeft();
			List<DimensionViewMember> syncChildren = syncTarGroup.get(tarParent.getLong("memberid")).getRight();
			// For example, if the source parent is at level 2 and its copy is at level 3, every
			// copied member moves down one level.
			int levelDiff = tarParent.getInt("level") - syncTarParent.getInt("level");
			List<DynamicObject> newChildren = Lists.newArrayListWithExpectedSize(syncChildren.size());
			Map<Long, Long> idMap = Maps.newHashMapWithExpectedSize(syncChildren.size()); // 旧id,新id
			for (DimensionViewMember syncChild : syncChildren) {
				DimensionViewMember newChild = new DimensionViewMember();
				BeanCopyUtils.copyProperties(newChild, syncChild);

				// 重新生成主键
				long newId = DBServiceHelper.genGlobalLongId();
				newChild.setViewMemberId(newId);
				idMap.put(syncChild.getViewMemberId(), newId);

				newChild.setLevel(syncChild.getLevel() + levelDiff); // 按目标父级调整层级
				newChild.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
				// An existing non-zero refview is kept, so a copy of a copy still points at the
				// original view. Otherwise the source view is used.
				long refView = (syncChild.getRefview() != null && !syncChild.getRefview().equals(0L))
						? syncChild.getRefview() : srcViewDy.getLong("id");
				newChild.setRefview(refView);
				if ("0".equals(tarParent.getString("showchildren"))) {
					newChild.setShowSelf(false);
					newChild.setShowChildren(false);
				}

				DynamicObject dy = buiViewMember(newChild, null, ctx);
				dy.set("view", tarParent.getLong("view.id")); // 重新指定关联视图
				newChildren.add(dy);
			}

			// Parents that were copied in the same pass are remapped to their copies. Other
			// parents keep the source id until the top-member step below.
			for (DynamicObject newChild : newChildren) {
				Long newPid = idMap.get(newChild.getLong("parent"));
				if (newPid != null) {
					newChild.set("parent", newPid);
				}
			}

			// 重新构建longnumber
			Map<Long, String> longNumberMap = Maps.newHashMap();
			// Copies whose parent is not a new id are top members. They are attached to the target
			// parent, and their long numbers are rebuilt from it.
			List<DynamicObject> tops = newChildren.stream().filter(e -> !idMap.containsValue(e.getLong("parent"))).collect(Collectors.toList());
			tops.forEach(e -> {
				e.set("parent", tarParent.getLong("id"));
				e.set("longnumber", tarParent.getString("longnumber") + "!" + e.getString("number"));
				longNumberMap.put(e.getLong("id"), e.getString("longnumber"));
			});

			Integer minLevel = newChildren.stream().map(e -> e.getInt("level")).min(Integer::compareTo).get();
			Integer maxLevel = newChildren.stream().map(e -> e.getInt("level")).max(Integer::compareTo).get();
			// Long numbers are rebuilt level by level from the top members. With target parent
			// "R!Y" and copies T (level 4) and C (level 5), the results are "R!Y!T" and then
			// "R!Y!T!C".
			for (Integer curLevel = ++minLevel; curLevel <= maxLevel; curLevel++) {
				Integer finalCurLevel = curLevel;
				List<DynamicObject> levelChildren = newChildren.stream()
						.filter(e -> e.getInt("level") == finalCurLevel).collect(Collectors.toList());
				levelChildren.forEach(e -> {
					e.set("longnumber", longNumberMap.get(e.getLong("parent")) + "!" + e.getString("number"));
					longNumberMap.put(e.getLong("id"), e.getString("longnumber"));
				});
			}

			allNewMembers.addAll(newChildren);
		}

		return allNewMembers;
	}

	/**
	 * 外引或外引实时,编辑或新增之后,同步更新
	 *
	 * @param updateViewMembers
	 * @param srcViewDy
	 * @param dimension
	 * @param modelCache
	 */
	public void syncUpdateRefMemberInfo(Collection<DynamicObject> updateViewMembers, DynamicObject srcViewDy,
			Dimension dimension, IModelCacheHelper modelCache) {
		// 外引或外引实时
		updateViewMembers = updateViewMembers.stream()
				.filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("membersource")))
				.collect(Collectors.toList());
		if (updateViewMembers.isEmpty()) {
			return;
		}

		// 查找同组视图以及维度下的其它组视图
		Set<Long> myGroupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));
		List<Long> viewList = dimension.getViewList();
		// Views of the dimension outside this group receive a smaller update of show number and
		// names only.
		Set<Long> otherGroupViewIds = viewList.stream().filter(e -> !myGroupViewIds.contains(e)).collect(Collectors.toSet());

		// 把当前视图的更新信息同步到存在引用关系的 视图外引|外引实时|我引用的外部添加
		List<Object[]> sqlParams = Lists.newLinkedList();
		Set<String> checker = Sets.newLinkedHashSet();

		// The source view is removed only after otherGroupViewIds has been computed, so it lands
		// in neither set and is never updated by this method's main statements.
		myGroupViewIds.removeIf(e -> e.equals(srcViewDy.getLong("id")));
		if (!myGroupViewIds.isEmpty()) {
			//-----------同组
			// 同时需要更新 分支视图的存在引用的外引|外引实时|外引被添加
			String sql = "update t_eb_viewmember set fshownumber=?,fname=?,fsimplename=?,fisoffsetentry=?,fmergernode=?,fdisable=? where fmodelid =? and fdimensionid =? and fmemberid =? and  fviewid in({})";
			// One placeholder per group view. For three views the IN list becomes "?,?,?", and the
			// group ids are appended to every parameter row in the same order.
			StringBuilder inSb = new StringBuilder();
			for (int i = 0; i < myGroupViewIds.size(); i++) {
				inSb.append("?,");
			}
			inSb.setLength(inSb.length() - 1);
			sql = StringUtils.replaceOnce(sql, "{}", inSb.toString());
			List<Object[]> params = new ArrayList<>(10);
			for (DynamicObject saveObj : updateViewMembers) {
				// Flags are written as the characters "1" and "0", the form the table columns
				// store.
				boolean isoffsetentry = saveObj.getBoolean("isoffsetentry");
				boolean mergernode = saveObj.getBoolean("mergernode");
				boolean disable = saveObj.getBoolean("disable");
				String showNumber = saveObj.getString("shownumber");
				String name = saveObj.getString("name");
				String simplename = saveObj.getString("simplename");
				long modelId = srcViewDy.getLong("model.id");
				long dimensionId = srcViewDy.getLong("dimension.id");
				long memberid = saveObj.getLong("memberid");
				List<Object> paramList = Lists.newArrayList();
				paramList.add(showNumber);
				paramList.add(name);
				paramList.add(simplename);
				paramList.add(isoffsetentry ? "1" : "0");
				paramList.add(mergernode ? "1" : "0");
				paramList.add(disable ? "1" : "0");
				paramList.add(modelId);
				paramList.add(dimensionId);
				paramList.add(memberid);
				paramList.addAll(myGroupViewIds);
				params.add(paramList.toArray());

				// One multilingual row per language of the name. The checker key is model,
				// dimension, member and language, so a member-language pair is queued only once
				// across both branches.
				ILocaleString _name = saveObj.getLocaleString("name");
				ILocaleString _simpleName = saveObj.getLocaleString("simplename");
				for (String _lang : _name.keySet()) {
					Object[] sqlParam = {
							_name.get(_lang),
							_simpleName.get(_lang),
							modelId, dimensionId, memberid, _lang
					};
					if (checker.add("" + modelId + '.' + dimensionId + '.' + memberid + '.' + _lang)) {
						sqlParams.add(sqlParam);
					}
				}
			}
			DB.executeBatch(BgBaseConstant.epm, sql, params);

			// 同步聚合方式
			Set<Long> memberIdSet = updateViewMembers.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
			QFBuilder query = new QFBuilder(new QFilter("view", "in", myGroupViewIds));
			query.add(new QFilter("model", "=", modelCache.getModelobj().getId()));
			query.add(new QFilter("dimension", "=", dimension.getId()));
			query.add(new QFilter("memberid", "in", memberIdSet));
			DynamicObjectCollection refViewMembers = QueryServiceHelper.query("eb_viewmember",
					"id,memberid,membersource,parent.id,parent.membersource", query.toArray());
			List<Object[]> aggParams = new ArrayList<>(10);
			Map<Long, String> aggMap = updateViewMembers.stream()
					.collect(Collectors.toMap(e -> e.getLong("memberid"),
							e -> e.getString("aggoprt"), (v1, v2) -> v1));
			refViewMembers.stream()
					.filter(e -> ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("parent.membersource")))
					.forEach(e -> {
						String agg = aggMap.get(e.getLong("memberid"));
						if (agg != null) {
							List<Object> paramList = Lists.newArrayList();
							paramList.add(agg);
							paramList.add(e.getLong("id"));
							aggParams.add(paramList.toArray());
						}
					});

			if (!aggParams.isEmpty()) {
				String aggSql = "update t_eb_viewmember set faggoprt=? where fid =? ";
				DB.executeBatch(BgBaseConstant.epm, aggSql, aggParams);
			}
		}

		// Other groups get only show number, name and simple name. The flags and aggregation stay
		// as they are there.
		if (!otherGroupViewIds.isEmpty()) {
			//-----------其它组
			// 只需要更新 不同组引用的外引|外引被添加的 视图
			String sql = "update t_eb_viewmember set fshownumber=?,fname=?,fsimplename=? where fmodelid =? and fdimensionid =? and fmemberid =? and  fviewid in({})";
			StringBuilder inSb = new StringBuilder();
			for (int i = 0; i < otherGroupViewIds.size(); i++) {
				inSb.append("?,");
			}
			inSb.setLength(inSb.length() - 1);
			sql = StringUtils.replaceOnce(sql, "{}", inSb.toString());
			List<Object[]> params = new ArrayList<>(10);
			for (DynamicObject saveObj : updateViewMembers) {
				String showNumber = saveObj.getString("shownumber");
				String name = saveObj.getString("name");
				String simplename = saveObj.getString("simplename");
				long modelId = srcViewDy.getLong("model.id");
				long dimensionId = srcViewDy.getLong("dimension.id");
				long memberid = saveObj.getLong("memberid");
				List<Object> paramList = Lists.newArrayList();
				paramList.add(showNumber);
				paramList.add(name);
				paramList.add(simplename);
				paramList.add(modelId);
				paramList.add(dimensionId);
				paramList.add(memberid);
				paramList.addAll(otherGroupViewIds);
				params.add(paramList.toArray());

				ILocaleString _name = saveObj.getLocaleString("name");
				ILocaleString _simpleName = saveObj.getLocaleString("simplename");
				for (String _lang : _name.keySet()) {
					Object[] sqlParam = {
							_name.get(_lang),
							_simpleName.get(_lang),
							modelId, dimensionId, memberid, _lang
					};
					if (checker.add(getSqlParamKey(modelId, dimensionId, memberid, _lang))) {
						sqlParams.add(sqlParam);
					}
				}
			}
			DB.executeBatch(BgBaseConstant.epm, sql, params);
		}

		// The multilingual update matches only on model, dimension, member and language. It
		// therefore rewrites this member's name rows in every view, including the source view.
		if (!myGroupViewIds.isEmpty() || !otherGroupViewIds.isEmpty()) {
			if (!sqlParams.isEmpty()) {
				// 更新多语言表的名称和简称
				String sql = "update t_eb_viewmember_l set fname = ?, fsimplename = ?" +
						" where exists (select fid from t_eb_viewmember v where t_eb_viewmember_l.fid = v.fid and v.fmodelid = ? and v.fdimensionid = ? and v.fmemberid = ?)" +
						" and flocaleid = ?";
				DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
			}

			// The updates bypass the ORM through direct SQL, so the view member entity cache is
			// cleared.
			CacheServiceHelper.clearEntityCache("eb_viewmember");
		}
	}

	/**
	 * Builds the same key as the inline concatenation used in the same-group branch, so both
	 * branches share one checker.
	 */
	private String getSqlParamKey(Long modelId, Long dimensionId, Long memberId, String lang) {
		return "" + modelId + '.' + dimensionId + '.' + memberId + '.' + lang;
	}

	/**
	 * 更新父级为非叶子节点
	 *
	 * @param saveObjs
	 */
	private void updateParentViewMember(Collection<DynamicObject> saveObjs) {
		if (saveObjs.isEmpty()) {
			return;
		}

		// Parents are collected into a set, so each parent row is updated once. Rows that are
		// already non-leaf are left untouched.
		Set<Long> pids = saveObjs.stream().map(e -> e.getLong("parent")).collect(Collectors.toSet());
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("update t_eb_viewmember set fisleaf = '0' where fisleaf = '1' and ", new Object[0]);
		sqlBuilder.appendIn("fid", pids.toArray());
		DB.execute(BgBaseConstant.epm, sqlBuilder);
	}

	/**
	 * 视图成员更新继承体系下的子集显示
	 *
	 * @param saveObj
	 * @param dbViewMemberObj
	 * @param children
	 */
	private void updateChildrenShowStatus(DynamicObject saveObj, DynamicObject dbViewMemberObj,
			List<DimensionViewMember> children) {
		// Runs only for updates. The existing descendants are given both show flags equal to the
		// member's own showchildren, replacing any settings of their own.
		if (children.isEmpty()) {
			return;
		}

		if (dbViewMemberObj != null) {
			SqlBuilder sqlBuilder = new SqlBuilder();

			// 根据当前成员是否显示子级,更新所有下级的显示状态
			if (!saveObj.getBoolean("showchildren")) {
				sqlBuilder.append("update t_eb_viewmember set fshowchildren = '0',fshowself='0' where ", new Object[0]);
				sqlBuilder.appendIn("fid",
						children.stream().map(DimensionViewMember::getViewMemberId).distinct().toArray());
			} else {
				sqlBuilder.append("update t_eb_viewmember set fshowchildren = '1',fshowself='1' where ", new Object[0]);
				sqlBuilder.appendIn("fid",
						children.stream().map(DimensionViewMember::getViewMemberId).distinct().toArray());
			}
			DB.execute(BgBaseConstant.epm, sqlBuilder);
		}
	}

	/**
	 * 根据维度成员构造视图成员
	 *
	 * @param dimMemberObj
	 * @param viewId
	 * @param viewMemberId 新增时为父视图成员id,修改时为当前视图成员id
	 * @param isAdd
	 */
	public DimensionViewMember buildViewMemberByOldMember(DynamicObject dimMemberObj, Long viewId, Long viewMemberId,
			Boolean isAdd) {

		// Builds a DimensionViewMember from a dimension member record. In add mode with a parent,
		// it becomes the next child under that view parent, with level one more than the parent
		// and dseq one more than the current maximum. In add mode without a parent, level and dseq
		// come from the dimension member. In edit mode, id, source, level, order and refview come
		// from the existing view member.
		DynamicObject view = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
		DimensionViewMember dimensionViewMember = new DimensionViewMember();
		DynamicObject parentObject = null;
		if (isAdd) {
			if (viewMemberId == null || viewMemberId == 0) {
				dimensionViewMember.setLevel(dimMemberObj.getInt("level"));
				dimensionViewMember.setDseq(dimMemberObj.getInt("dseq"));
			} else {
				parentObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
				dimensionViewMember.setLevel(parentObject.getInt("level") + 1);
				dimensionViewMember
						.setDseq(getMaxDSeq(parentObject.getLong("id"), "eb_viewmember", viewId) + 1);
			}
			// New ids come from ID.genLongId here, unlike buiViewMember, which uses
			// DBServiceHelper.
			dimensionViewMember.setViewMemberId(ID.genLongId());
			dimensionViewMember.setViewMembersource("1");
		} else {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMemberId,
					"eb_viewmember");
			parentObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("parent.id"),
					"eb_viewmember");
			dimensionViewMember.setViewMemberId(dynamicObject.getLong("id"));
			dimensionViewMember.setId(dynamicObject.getLong("id"));
			dimensionViewMember.setViewMembersource(dynamicObject.getString("membersource"));
			dimensionViewMember.setLevel(dynamicObject.getInt("level"));
			dimensionViewMember.setDseq(dynamicObject.getInt("dseq"));
			dimensionViewMember.setRefview(dynamicObject.getLong("refview.id"));
		}
		dimensionViewMember.setView(viewId);
		dimensionViewMember.setDimension(dimMemberObj.getLong("dimension.id"));
		dimensionViewMember.setMemberId(dimMemberObj.getLong("id"));
		dimensionViewMember.setAggoprt(dimMemberObj.getString("aggoprt"));

		// Root members get the view number as a suffix, so roots stay distinct per view. For
		// number "Root" in view "V1", the number and long number become "Root_V1". An empty number
		// falls back to the show number.
		if (dimMemberObj.getInt("level") == 1) {
			if (StringUtils.isEmpty(dimMemberObj.getString("number"))) {
				dimensionViewMember.setNumber(
						dimMemberObj.getString("shownumber") + "_" + view.getString("number"));
			} else {
				dimensionViewMember.setNumber(
						dimMemberObj.getString("number") + "_" + view.getString("number"));
			}

			dimensionViewMember.setLongNumber(dimensionViewMember.getNumber());
		} else if (parentObject != null) {
			dimensionViewMember.setLongNumber(parentObject.getString("longnumber") + "!"
					+ dimMemberObj.getString("number"));
			if (StringUtils.isEmpty(dimMemberObj.getString("number"))) {
				dimensionViewMember.setNumber(dimMemberObj.getString("shownumber"));
			} else {
				dimensionViewMember.setNumber(dimMemberObj.getString("number"));
			}
		}

		// An empty show number falls back to the member number.
		String shownumber = dimMemberObj.getString("shownumber");
		if (StringUtils.isEmpty(shownumber)) {
			dimensionViewMember.setShowNumber(dimMemberObj.getString("number"));
		} else {
			dimensionViewMember.setShowNumber(shownumber);
		}

		if (parentObject != null) {
			DimensionViewMember parent = new DimensionViewMember();
			parent.setViewMemberId(parentObject.getLong("id"));
			parent.setMemberId(parentObject.getLong("memberid"));
			dimensionViewMember.setParent(parent);
			dimensionViewMember.setParentId(parent.getViewMemberId());
			dimensionViewMember.setParentMemberId(parent.getMemberId());
		}

		dimensionViewMember.setName(dimMemberObj.getLocaleString("name"));
		dimensionViewMember.setSimpleName(dimMemberObj.getLocaleString("simplename"));
		dimensionViewMember.setIsLeaf(dimMemberObj.getBoolean("isleaf"));
		dimensionViewMember.setMembersource(dimMemberObj.getString("membersource"));
		dimensionViewMember.setModel(dimMemberObj.getLong("model.id"));

		dimensionViewMember.setStatus(dimMemberObj.getString("status"));
		boolean enable = dimMemberObj.getBoolean("enable");
		dimensionViewMember.setEnable(enable ? "1" : "0");
		String dimNumber = dimMemberObj.getString("dimension.number");
		// Merge node and offset entry flags are carried only for the Entity dimension.
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			dimensionViewMember.setMergernode(dimMemberObj.getString("mergernode"));
			dimensionViewMember.setIsoffsetentry(dimMemberObj.getString("isoffsetentry"));
		}
		if (!View.NoViewDimNums.contains(dimNumber)) {
			dimensionViewMember.setShowChildren(dimMemberObj.getBoolean("showchildren"));
		}

		dimensionViewMember.setDisable(dimMemberObj.getString("disable"));

		// A new member under a parent keeps the next dseq chosen above; otherwise the dseq of the dimension member is used.
		if (!isAdd || parentObject == null) {
			dimensionViewMember.setDseq(dimMemberObj.getInt("dseq"));
		}

		return dimensionViewMember;
	}

	/**
	 * 删除Olap维度成员
	 * 
	 * @param delMembers 成员 number collection
	 * @param dimNumber  维度编码
	 * @param modelCache 数据模型缓存
	 */
	public void delOlapMember(List<String> delMembers, String dimNumber, IModelCacheHelper modelCache) {
		// An empty or null list does nothing.
		if (CollectionUtils.isEmpty(delMembers)) {
			return;
		}

		// 判断是否需要进行DML数据的操作 -- 是否有绑定
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelCache.getModelobj().getId(), "epm_model");
		// Members are dropped from OLAP only when the model needs OLAP data maintenance.
		if (ShrekOlapServiceHelper.needDMLOlap(model)) {
			// 删除维度成员
			boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber);
			List<Dataset> deleteDataSets = Lists.newArrayList();
			// 取第一个成员对应的数据集作为要更新的数据集
			if (isAccount && modelCache.getModelobj().isModelByBGMD()) {
				Member luckyAcc = modelCache.getMember(dimNumber, null, delMembers.get(0));
				DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(luckyAcc.getDatasetId(),
						"eb_dataset");
				deleteDataSets.add(new Dataset(datasetObj.getLong("id"), datasetObj.getString("number")));
			} else {
				deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, dimNumber);
			}

			Model modelObj = Model.of(model);
			ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, dimNumber, delMembers);
		}
	}

	/**
	 * 更新维度成员父级是否叶子节点
	 *
	 * @param modelId
	 * @param dimension
	 * @param delMember
	 */
	private void updateDimMemberParent(long modelId, Dimension dimension, Member delMember) {
		// 查询被删除成员的父级是否还有子级
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		builder.add(new QFilter("parent.id", "=", delMember.getParentId()));

		// 默认项目維度
		SysDimensionEnum def = SysDimensionEnum.Project;
		// Dimensions that are not system dimensions use the Project member tree table.
		SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
		if (dimensionEnum != null) {
			def = dimensionEnum;
		}

		// Runs after the children are deleted. If the parent has no child left, it is flipped to
		// leaf directly in the table.
		if (!QueryServiceHelper.exists(dimension.getMemberModel(), builder.toArray())) {
			DB.execute(BgBaseConstant.epm, "update " + def.getMemberTreetable() + " set fisleaf = '1' where fisleaf = '0' and  fid = ?",
					new Object[] { delMember.getParentId() });
		}
	}

	/**
	 * 更新视图成员父级是否叶子节点(排除被删除的,然后判断是否存在子级)
	 */
	private void updateViewMemberParent(Collection<DynamicObject> relViewMembers, long modelId, Dimension dimension) {
		// Each row's parent is checked after the delete. If no view member still names it as
		// parent, the parent becomes a leaf.
		for (DynamicObject relViewMember : relViewMembers) {
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("model", "=", modelId));
			builder.add(new QFilter("dimension", "=", dimension.getId()));
			builder.add(new QFilter("parent.id", "=", relViewMember.getLong("parent.id")));
			if (!QueryServiceHelper.exists("eb_viewmember", builder.toArray())) {
				// 修改父成员状态
				parentToLeaf(relViewMember);
			}
		}
	}

	/**
	 * 修改叶子节点
	 */
	private void parentToLeaf(DynamicObject relViewMember) {
		DB.execute(BgBaseConstant.epm, "update t_eb_viewmember set fisleaf = '1' where fid = ?",
				new Object[] { relViewMember.getLong("parent.id") });
	}

	/**
	 * 删除外引数据
	 *
	 * @param modelId
	 * @param dimension
	 * @param srcViewDy      指定 原视图外引关系
	 * @param delViewMembers
	 */
	private Map<Long, Set<Long>> deleteRefViewMember(long modelId, Dimension dimension, DynamicObject srcViewDy,
			Collection<DynamicObject> delViewMembers) {
		// Deletes the INNER_REF copies in the group of srcViewDy that mirror the deleted rows. It
		// returns the deleted ids per view, or an empty map when nothing applies or the view has
		// no group partners.
		if (delViewMembers.isEmpty()) {
			return Collections.emptyMap();
		}

		List<DynamicObject> delAddList = delViewMembers.stream().filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("membersource"))).collect(Collectors.toList());
		List<DynamicObject> delInnerList = delViewMembers.stream().filter(e -> ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("membersource"))).collect(Collectors.toList());
		Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));
		groupViewIds.removeIf(e -> e.equals(srcViewDy.getLong("id")));

		if (groupViewIds.isEmpty()) {
			return Collections.emptyMap();
		}

		DynamicObjectCollection refMembers = new DynamicObjectCollection();

		// For deleted originals, the copies are the INNER_REF rows with the same dimension member
		// id in the group views. Each one is removed with its subtree.
		if (!delAddList.isEmpty()) {
			QFBuilder query = new QFBuilder(new QFilter("view", "in", groupViewIds));
			query.add(new QFilter("model", "=", modelId));
			query.add(new QFilter("dimension", "=", dimension.getId()));
			query.add(new QFilter("memberid", "in", delAddList.stream().map(e ->e.getLong("memberid")).collect(Collectors.toSet())));
			query.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
			refMembers = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber,parent.id", query.toArray());
		}

		// For deleted INNER_REF rows, the non-INNER_REF parents are located first, then their
		// INNER_REF copies in the group views. The rows under those copies with the deleted member
		// ids are then removed too.
		if(!delInnerList.isEmpty()) {
			// 删除的是内引时,查找非内引父级在同组其它视图中的内引成员,删除其下对应的成员
			Set<Long> pids = delViewMembers.stream().map(e -> e.getLong("parent.id")).collect(Collectors.toSet());
			QFBuilder qf = new QFBuilder(new QFilter("id", "in", pids));
			qf.add(new QFilter("membersource", "<>", ViewMemberSourceEnum.INNER_REF.getIndex()));
			DynamicObjectCollection parents = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber", qf.toArray());
			if(!parents.isEmpty()) {
				Set<Long> memberIdSet = parents.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
				QFBuilder query = new QFBuilder(new QFilter("view", "in", groupViewIds));
				query.add(new QFilter("model", "=", modelId));
				query.add(new QFilter("dimension", "=", dimension.getId()));
				query.add(new QFilter("memberid", "in", memberIdSet));
				query.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
				DynamicObjectCollection refPs = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber", query.toArray());
				Set<Long> refViews = refPs.stream().map(e -> e.getLong("view.id")).collect(Collectors.toSet());
				Set<Long> refPids = refPs.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
				QFBuilder query2 = new QFBuilder(new QFilter("model", "=", modelId));
				query2.add(new QFilter("view", "in", refViews));
				query2.add(new QFilter("dimension", "=", dimension.getId()));
				query2.add(new QFilter("parent", "in", refPids));
				query2.add(new QFilter("memberid", "in", delInnerList.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet())));
				DynamicObjectCollection refMembers2 = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber,parent.id", query2.toArray());
				refMembers.addAll(refMembers2);
			}
		}

		// Copies are removed together with their own rows and subtrees. Their parents are then
		// checked for the leaf flag.
		return deleteMemberByParent(modelId, dimension, refMembers, true);
	}

	/**
	 * 删除父级的所有子级视图成员(可包含父级)
	 *
	 * @param modelId
	 * @param dimension
	 * @param parents
	 * @param includeParent
	 * @return key:viewId value:delViewMembers
	 */
	private Map<Long, Set<Long>> deleteMemberByParent(long modelId, Dimension dimension, List<DynamicObject> parents,
			boolean includeParent) {
		// Each parent's subtree is found by long-number prefix in its own view. All ids are
		// removed by one SQL delete, and the result maps each view id to the ids removed in it.
		Set<Long> allDelIds = Sets.newHashSet(); // 所有被删除的视图成员id
		Map<Long, Set<Long>> delMap = Maps.newHashMapWithExpectedSize(2); // key:viewId
		for (DynamicObject parent : parents) {
			long viewId = parent.getLong("view.id");
			List<DimensionViewMember> children = getViewMemberAllChildren(parent.getLong("id"), parent.getString("longnumber"), viewId, modelId, dimension.getId(), false);
			Set<Long> delIdSet = children.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
			if (includeParent) {
				delIdSet.add(parent.getLong("id"));
			}
			allDelIds.addAll(delIdSet);

			Set<Long> delSet = delMap.computeIfAbsent(viewId, v -> Sets.newHashSet());
			delSet.addAll(delIdSet);
		}

		if (!allDelIds.isEmpty()) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("delete from t_eb_viewmember where ", new Object[0]);
			sqlBuilder.appendIn("fid", allDelIds.toArray());
			DB.execute(BgBaseConstant.epm, sqlBuilder);
		}

		// Runs after the delete, so parents of the removed rows that have no child left are marked
		// as leaves.
		updateViewMemberParent(parents, modelId, dimension);
		return delMap;
	}

	/**
	 * 获取给定维度成员的所有子级成员
	 *
	 * @param delMember
	 * @param modelId
	 * @param dimension
	 * @return key:id value:number
	 */
	private List<Pair<Long, String>> getDimMemberAllChildren(Member delMember, long modelId, Dimension dimension) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		// The "!%" suffix matches descendants only, never the member itself or siblings that share
		// a prefix. "A!B" matches "A!B!C" but not "A!BC".
		builder.add(new QFilter("longnumber", "like", delMember.getLongNumber() + "!%"));
		String fields = "id,number";

		List<Pair<Long, String>> children = Lists.newArrayList();
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), dimension.getMemberModel(), fields, builder.toArray(), null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				children.add(Pair.of(row.getLong("id"), row.getString("number")));
			}
		}
		return children;
	}

	/**
	 * 获取给定视图下 给定父级的 所有子成员
	 *
	 * @param viewMemberId 父级视图成员id
	 * @param longNumber   父级长编码
	 * @param viewId
	 * @param includeSelf true:包含父级自己;false:只包含子级
	 * @return
	 */
	private List<DimensionViewMember> getViewMemberAllChildren(Long viewMemberId, String longNumber, long viewId, long modelId, Long dimensionId, boolean includeSelf) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("view.id", "=", viewId));
		builder.add(new QFilter("dimension", "=", dimensionId));
		// Same prefix rule, limited to one view. With includeSelf, the parent row is loaded by id
		// and appended after the descendants.
		builder.add(new QFilter("longnumber", "like", longNumber + "!%"));
		String fields = "id,parent.id,number,shownumber,name,longnumber,memberid,level,isleaf,"
				+ "membersource,dseq,refview.id,model.id,dimension.id,view.id,aggoprt,status,enable,disable,mergernode,isoffsetentry";

		List<DimensionViewMember> children = Lists.newArrayList();
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "eb_viewmember", fields, builder.toArray(), null)) {
			while (ds.hasNext()) {
				Row obj = ds.next();
				DimensionViewMember viewMember = Builder.of(DimensionViewMember::new)
						.with(DimensionViewMember::setViewMemberId, obj.getLong("id"))
						.with(DimensionViewMember::setParentId, obj.getLong("parent.id"))
						.with(DimensionViewMember::setNumber, obj.getString("number"))
						.with(DimensionViewMember::setShowNumber, obj.getString("shownumber"))
						.with(DimensionViewMember::setName, obj.getString("name"))
						.with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
						.with(DimensionViewMember::setMemberId, obj.getLong("memberid"))
						.with(DimensionViewMember::setLevel, obj.getInteger("level"))
						.with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
						.with(DimensionViewMember::setViewMembersource, obj.getString("membersource"))
						.with(DimensionViewMember::setDseq, obj.getInteger("dseq"))
						.with(DimensionViewMember::setRefview, obj.getLong("refview.id"))
						.with(DimensionViewMember::setModel, obj.getLong("model.id"))
						.with(DimensionViewMember::setDimension, obj.getLong("dimension.id"))
						.with(DimensionViewMember::setView, obj.getLong("view.id"))
						.with(DimensionViewMember::setAggoprt, obj.getString("aggoprt"))
						.with(DimensionViewMember::setStatus, obj.getString("status"))
						.with(DimensionViewMember::setEnable, obj.getString("enable"))
						.with(DimensionViewMember::setDisable, obj.getString("disable"))
						.with(DimensionViewMember::setMergernode, obj.getString("mergernode"))
						.with(DimensionViewMember::setIsoffsetentry, obj.getString("isoffsetentry"))
						.build();

				children.add(viewMember);
			}
		}
		if (includeSelf) {
			DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember",
					fields);
			DimensionViewMember viewMember = Builder.of(DimensionViewMember::new)
					.with(DimensionViewMember::setViewMemberId, parentObj.getLong("id"))
					.with(DimensionViewMember::setParentId, parentObj.getLong("parent.id"))
					.with(DimensionViewMember::setNumber, parentObj.getString("number"))
					.with(DimensionViewMember::setShowNumber, parentObj.getString("shownumber"))
					.with(DimensionViewMember::setName, parentObj.getString("name"))
					.with(DimensionViewMember::setLongNumber, parentObj.getString("longnumber"))
					.with(DimensionViewMember::setMemberId, parentObj.getLong("memberid"))
					.with(DimensionViewMember::setLevel, parentObj.getInt("level"))
					.with(DimensionViewMember::setIsLeaf, parentObj.getBoolean("isleaf"))
					.with(DimensionViewMember::setViewMembersource, parentObj.getString("membersource"))
					.with(DimensionViewMember::setDseq, parentObj.getInt("dseq"))
					.with(DimensionViewMember::setRefview, parentObj.getLong("refview.id"))
					.with(DimensionViewMember::setModel, parentObj.getLong("model.id"))
					.with(DimensionViewMember::setDimension, parentObj.getLong("dimension.id"))
					.with(DimensionViewMember::setView, parentObj.getLong("view.id"))
					.with(DimensionViewMember::setAggoprt, parentObj.getString("aggoprt"))
					.with(DimensionViewMember::setStatus, parentObj.getString("status"))
					.with(DimensionViewMember::setEnable, parentObj.getString("enable"))
					.with(DimensionViewMember::setDisable, parentObj.getString("disable"))
					.with(DimensionViewMember::setMergernode, parentObj.getString("mergernode"))
					.with(DimensionViewMember::setIsoffsetentry, parentObj.getString("isoffsetentry"))
					.build();

			children.add(viewMember);
		}
		return children;
	}

	/**
	 * 获取给定的视图 memberIds 以及相关引用的视图
	 *
	 * @param modelId
	 * @param dimensionId
	 * @return
	 */
	private DynamicObjectCollection getViewMemberByMemberId(Collection<Long> memberIds, DynamicObject viewDy,
			long modelId, Long dimensionId) {
		// 查找同组视图
		Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewDy.getLong("id"));

		// The group includes viewDy itself, so the current view's rows are returned too.
		QFBuilder builder = new QFBuilder(new QFilter("view", "in", groupViewIds));
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("dimension", "=", dimensionId));
		builder.add(new QFilter("memberid", "in", memberIds));
		String fields = "id,parent.id,memberid,number";
		return QueryServiceHelper.query("eb_viewmember", fields, builder.toArray());
	}

	/**
	 * 根据视图ID和ID 获取唯一视图成员对象
	 *
	 * @param modelId
	 * @param viewId
	 * @param viewMemberId
	 * @return
	 */
	public DimensionViewMember getViewMember(long modelId, Long viewId, Long viewMemberId) {
		// Both ids must be positive. The row must also belong to the given model and view, or a
		// "not found" error is raised.
		BizRequire.isTrue(viewId != null && viewId > 0, ResManager.loadKDString("视图ID不能为空。",
				"ViewMemberManager_15", "epm-eb-olap", new Object[0]));
		BizRequire.isTrue(viewMemberId != null && viewMemberId > 0,
				ResManager.loadKDString("视图成员ID不能为空。", "ViewMemberManager_16", "epm-eb-olap", new Object[0]));

		QFBuilder builder = new QFBuilder();
		builder.add("id", "=", viewMemberId);
		builder.add("model.id", "=", modelId);
		builder.add("view.id", "=", viewId);
		String field = "id,parent.id,number,shownumber,name,longnumber,memberid,level,isleaf," +
				"membersource,dseq,refview.id,model.id,dimension.id,view.id,aggoprt,status,enable,disable,mergernode,isoffsetentry";

		DynamicObject obj = QueryServiceHelper.queryOne("eb_viewmember", field, builder.toArray());
		BizRequire.notNull(obj, ResManager.loadKDString("视图成员不存在。", "ViewMemberManager_17",
				"epm-eb-olap", new Object[0]));
		return Builder.of(DimensionViewMember::new)
				.with(DimensionViewMember::setViewMemberId, obj.getLong("id"))
				.with(DimensionViewMember::setParentId, obj.getLong("parent.id"))
				.with(DimensionViewMember::setNumber, obj.getString("number"))
				.with(DimensionViewMember::setShowNumber, obj.getString("shownumber"))
				.with(DimensionViewMember::setName, obj.getString("name"))
				.with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
				.with(DimensionViewMember::setMemberId, obj.getLong("memberid"))
				.with(DimensionViewMember::setLevel, obj.getInt("level"))
				.with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
				.with(DimensionViewMember::setViewMembersource, obj.getString("membersource"))
				.with(DimensionViewMember::setDseq, obj.getInt("dseq"))
				.with(DimensionViewMember::setRefview, obj.getLong("refview.id"))
				.with(DimensionViewMember::setModel, obj.getLong("model.id"))
				.with(DimensionViewMember::setDimension, obj.getLong("dimension.id"))
				.with(DimensionViewMember::setView, obj.getLong("view.id"))
				.with(DimensionViewMember::setAggoprt, obj.getString("aggoprt"))
				.with(DimensionViewMember::setStatus, obj.getString("status"))
				.with(DimensionViewMember::setEnable, obj.getString("enable"))
				.with(DimensionViewMember::setDisable, obj.getString("disable"))
				.with(DimensionViewMember::setMergernode, obj.getString("mergernode"))
				.with(DimensionViewMember::setIsoffsetentry, obj.getString("isoffsetentry"))
				.build();
	}

	/**
	 * 根据维度成员ID 获取唯一维度成员对象
	 *
	 * @param modelId
	 * @param dimension
	 * @param viewMemberId
	 * @return
	 */
	public DimensionViewMember getDimMember(long modelId, Dimension dimension, Long viewMemberId) {
		// The id is a dimension member id, looked up in the dimension's member entity. The result
		// stores it in the viewMemberId field.
		QFBuilder builder = new QFBuilder();
		builder.add("id", "=", viewMemberId);
		builder.add("model.id", "=", modelId);
		builder.add("dimension.id", "=", dimension.getId());
		String field = "id,number,shownumber,name,longnumber,level,isleaf,"
				+ "membersource,dseq,model.id,dimension.id,aggoprt,status,enable,disable";

		DynamicObject obj = QueryServiceHelper.queryOne(dimension.getMemberModel(), field, builder.toArray());
		BizRequire.notNull(obj, ResManager.loadKDString("维度成员不存在。", "ViewMemberManager_2",
				"epm-eb-olap", new Object[0]));
		return Builder.of(DimensionViewMember::new).with(DimensionViewMember::setViewMemberId, obj.getLong("id"))
				.with(DimensionViewMember::setNumber, obj.getString("number"))
				.with(DimensionViewMember::setShowNumber, obj.getString("shownumber"))
				.with(DimensionViewMember::setName, obj.getString("name"))
				.with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
				.with(DimensionViewMember::setLevel, obj.getInt("level"))
				.with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
				.with(DimensionViewMember::setViewMembersource, obj.getString("membersource"))
				.with(DimensionViewMember::setDseq, obj.getInt("dseq"))
				.with(DimensionViewMember::setModel, obj.getLong("model.id"))
				.with(DimensionViewMember::setDimension, obj.getLong("dimension.id"))
				.with(DimensionViewMember::setAggoprt, obj.getString("aggoprt"))
				.with(DimensionViewMember::setStatus, obj.getString("status"))
				.with(DimensionViewMember::setEnable, obj.getString("enable"))
				.with(DimensionViewMember::setDisable, obj.getString("disable"))
				.build();
	}

	/**
	 * 同步OLAP数据
	 *
	 * @param ctx
	 */
	public void syncOlapData(SaveMemberContext ctx) {

		DynamicObject model = BusinessDataServiceHelper
				.loadSingleFromCache(ctx.getModelCache().getModelobj().getId(), "epm_model");
		// With no dataset using this dimension, there is nothing to update in OLAP.
		List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, ctx.getDimNumber());
		if (datasets.size() == 0) {
			return;
		}
		ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
		ShrekOlapServiceHelper.updateDimension(Model.of(model), datasets, ctx.getDimNumber(), config);
	}

	/**
	 * 构造视图成员数据
	 *
	 * @param saveMember
	 * @param dbViewMemberObj
	 * @return
	 */
	private DynamicObject buiViewMember(DimensionViewMember saveMember, DynamicObject dbViewMemberObj, SaveMemberContext ctx) {

		Dimension dimension = ctx.getModelCache().getDimension(ctx.getDimNumber());
		DynamicObject viewMember = dbViewMemberObj;
		// Insert builds a new object, using the given view member id or a newly generated one.
		// Update writes straight into the loaded object, which is then returned.
		if (dbViewMemberObj == null) {
			viewMember = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
			Long id = saveMember.getViewMemberId();
			if (id == null) {
				id = DBServiceHelper.genGlobalLongId();
			}
			viewMember.set("id", id);
		}
		viewMember.set("model", ctx.getModelCache().getModelobj().getId());
		viewMember.set("dimension", dimension.getId());
		// The view is always the context view. Callers that build copies for other views overwrite
		// it afterwards.
		viewMember.set("view", ctx.getViewId());

		Date now = DateTimeUtils.getCurrentDate();
		viewMember.set("modifydate", now);
		Long userId = UserUtils.getUserId();
		viewMember.set("modifier", userId);

		viewMember.set("number", saveMember.getNumber());
		viewMember.set("shownumber", saveMember.getShowNumber());
		viewMember.set("name", saveMember.getName());
		viewMember.set("simplename", saveMember.getSimpleName());
		viewMember.set("parent", saveMember.getParentId());
		viewMember.set("longnumber", saveMember.getLongNumber());
		viewMember.set("memberid", saveMember.getMemberId());
		viewMember.set("level", saveMember.getLevel());
		viewMember.set("dseq", saveMember.getDseq());
		viewMember.set("isleaf", saveMember.isLeaf());
		// An empty source is not written, so an update keeps the stored source.
		if (StringUtils.isNotEmpty(saveMember.getViewMembersource())) {
			viewMember.set("membersource", saveMember.getViewMembersource());
		}
		viewMember.set("status", saveMember.getStatus());
		viewMember.set("enable", saveMember.getEnable());
		viewMember.set("disable", saveMember.getDisable());
		viewMember.set("aggoprt", saveMember.getAggoprt());

		viewMember.set("refview", saveMember.getRefview());

		viewMember.set("showchildren", saveMember.isShowChildren());
		if (SysDimensionEnum.Entity.getNumber().equals(ctx.getDimNumber())) {
			viewMember.set("mergernode", saveMember.getMergernode());
			viewMember.set("isoffsetentry", saveMember.getIsoffsetentry());
		}

		return viewMember;
	}

	/**
	 * 构造维度成员数据
	 *
	 * @param saveMember
	 * @param ctx
	 * @return
	 */
	public DynamicObject buiDimMember(DimensionViewMember saveMember, SaveMemberContext ctx) {
		Dimension dimension = ctx.getModelCache().getDimension(ctx.getDimNumber());
		DynamicObject dimMember = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel());

		dimMember.set("model", ctx.getModelCache().getModelobj().getId());
		dimMember.set("dimension", dimension.getId());

		Date now = DateTimeUtils.getCurrentDate();
		dimMember.set("createtime", now);
		dimMember.set("modifytime", now);
		Long userId = UserUtils.getUserId();
		dimMember.set("creator", userId);
		dimMember.set("modifier", userId);

		// 如果没有传递维度成员id,则重新生成
		if (saveMember.getMemberId() == null) {
			saveMember.setMemberId(DBServiceHelper.genGlobalLongId());
		}
		dimMember.set("id", saveMember.getMemberId());

		dimMember.set("number", saveMember.getNumber());
		dimMember.set("shownumber", saveMember.getShowNumber());
		dimMember.set("name", saveMember.getName());
		dimMember.set("parent", saveMember.getParentMemberId());
		dimMember.set("longnumber", saveMember.getLongNumber());
		dimMember.set("level", saveMember.getLevel());

		dimMember.set("dseq", saveMember.getDseq());
		dimMember.set("isleaf", saveMember.isLeaf());
		dimMember.set("membersource", saveMember.getMembersource());

		if (StringUtils.isNotBlank(saveMember.getDescription())) {
			dimMember.set("description", saveMember.getDescription());
		}
		dimMember.set("status", saveMember.getStatus());
		dimMember.set("enable", saveMember.getEnable());
		dimMember.set("disable", saveMember.getDisable());
		dimMember.set("aggoprt", saveMember.getAggoprt());

		// Account members carry account type and debit/credit direction, and Entity members carry
		// currency. Members of the Project tree model get data type "0".
		if (SysDimensionEnum.Account.getNumber().equals(ctx.getDimNumber())) {
			dimMember.set("accounttype", saveMember.getAccountType());
			dimMember.set("drcrdirect", saveMember.getDrcrdirect());
		} else if (SysDimensionEnum.Entity.getNumber().equals(ctx.getDimNumber())) {
			dimMember.set("currency", saveMember.getCurrency());
		} else if (SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel())) {
			dimMember.set("datatype", "0");
		}
		if (StringUtils.equalsAny(ctx.getDimNumber(), SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber())
				|| SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel())) {
			dimMember.set("simplename", saveMember.getSimpleName());
		}
		return dimMember;
	}


	/**
	 * Sets the disable flag on the rows of the given dimension members in every view of viewId's
	 * group, including viewId. When disabling, the children that the model cache returns for each
	 * non-leaf member are included too. Enabling touches only the given members. Empty ids or a
	 * zero model or view id does nothing.
	 */
	public void updateViewMemberDisableOrEnable(Set<Long> memIds, boolean disable, long modelId, String dimensionNumber, long viewId) {
		// 同步更新同组视图中这些成员(禁用时含下级)的禁用状态
		if (CollectionUtils.isEmpty(memIds) || modelId == 0 || viewId == 0) {
			return;
		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimensionNumber);
		List<Member> viewMembers = dimension.getMembers(memIds, viewId);
		Set<Member> viewMemberSet = new HashSet<>(viewMembers);
		if (disable) {
			for (Member viewMember : viewMembers) {
				if (!viewMember.isLeaf()) {
					List<Member> children = modelCache.getChildren(viewMember, false);
					viewMemberSet.addAll(children);
				}
			}
		}
		Set<Long> updateMemberIds = viewMemberSet.stream().map(e -> e.getId()).collect(Collectors.toSet());
		Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("view", "in", groupViewIds));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		builder.add(new QFilter("memberid", "in", updateMemberIds));
		DynamicObject[] viewMemberArray = BusinessDataServiceHelper.load(
				"eb_viewmember",
				"id,disable",
				builder.toArray());
		for (DynamicObject dy : viewMemberArray) {
			dy.set("disable", disable);
		}
		SaveServiceHelper.save(viewMemberArray);
	}

	/**
	 * Returns the highest dseq among the children of parentId, or 0 when there are none, so
	 * callers add 1 for the next child. For view members, a non-zero viewId limits the search to
	 * that view. Only one row, sorted by dseq descending, is read.
	 */
	public int getMaxDSeq(long parentId, String entityNumber, long viewId) {
		QFBuilder builder = new QFBuilder();
		builder.add("parent", "=", parentId);
		if ("eb_viewmember".equals(entityNumber) && viewId != 0) {
			builder.add("view", "=", viewId);
		}
		int seq = 0;
		try (DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", entityNumber, "dseq", builder.toArrays(), "dseq desc", 1);) {
			if (ds != null && ds.hasNext()) {
				seq = ds.next().getInteger("dseq");
			}
		}
		return seq;
	}

	/**
	 * Returns the id of the view member row for a dimension member in one view, or 0 when the
	 * member is not in that view.
	 */
	public Long getViewMemberByDimMemberId(Long modelId, Long dimId, Long viewId, Long dimMemberId) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("view", "=", viewId));
		builder.add(new QFilter("dimension", "=", dimId));
		builder.add(new QFilter("memberid", "=", dimMemberId));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_viewmember", "id", builder.toArray());
		if (dynamicObject == null) {
			return 0L;
		}
		return dynamicObject.getLong("id");
	}

}
