package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The data locks of a dataset (eb_datalock rows): a row locks the cells whose Entity, BudgetPeriod
 * and Version members lie under its members; a blank member matches every member. No rows, nothing
 * is locked.
 */
public class BgmdDataLock {

    /**
     * Each entry is a dimension number and its column in eb_datalock.
     */
    private static final String[][] LOCK_DIMS = {
            {SysDimensionEnum.Entity.getNumber(), "entity"},
            {SysDimensionEnum.BudgetPeriod.getNumber(), "budgetperiod"},
            {SysDimensionEnum.Version.getNumber(), "version"}};

    private final List<DynamicObject> locks;

    private BgmdDataLock(List<DynamicObject> locks) {
        this.locks = locks;
    }

    public static BgmdDataLock load(Long modelId, Long datasetId) {
        // Rows are read once here; lock rows added later are not seen by this instance.
        return new BgmdDataLock(new ArrayList<>(QueryServiceHelper.query("eb_datalock", "entity,budgetperiod,version",
                new QFilter("model", "=", modelId).and("dataset", "=", datasetId).toArray())));
    }

    /**
     * Whether the cell given by its members (dimension number -> member number) is locked.
     */
    public boolean isLock(IModelCacheHelper modelCache, Map<String, String> members) {
        for (DynamicObject lock : locks) {
            // A row locks only when every non-blank column matches, so a row whose columns are all
            // blank locks every cell.
            boolean locked = true;
            for (String[] dim : LOCK_DIMS) {
                String lockNumber = lock.getString(dim[1]);
                // A cell without this dimension (null member) never lies under a non-blank lock
                // member.
                if (lockNumber != null && !lockNumber.isEmpty() && !isUnder(modelCache, dim[0], members.get(dim[0]), lockNumber)) {
                    locked = false;
                    break;
                }
            }
            if (locked) {
                // Any one matching row is enough.
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the dimension tree (view 0) from the member itself, so a member equal to the lock
     * member counts as under it.
     */
    private static boolean isUnder(IModelCacheHelper modelCache, String dimNumber, String number, String lockNumber) {
        Member member = number == null ? null : modelCache.getMember(dimNumber, 0L, number);
        while (member != null) {
            if (lockNumber.equals(member.getNumber())) {
                return true;
            }
            member = member.getParent();
        }
        return false;
    }
}
