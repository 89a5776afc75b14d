/*
 * A cell with an id, a current and a previous IKDValue, and a meta. Detail, write-permission and
 * data-lock checks take the caches they need as arguments, and the detail flag can also be set and
 * read directly. Key methods return a string or a long key, some of them resolved against an
 * IOlapBase, optionally recording into LogStats; compareValue compares against another cell.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Map;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDBaseObject;
import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 代表一个Cell
 */
public interface IKDCell extends IKDBaseObject {
    IKDCellMeta getMeta();

    Long getId();
    void setId(Long id);
    IKDValue getValue();
    void setValue(IKDValue value);
    IKDValue getOldValue();
    void setOldValue(IKDValue oldValue);

    // 判断是否为叶子节点
    boolean isDetail(IModelCacheHelper cacheHelper, String[] dimNumbers, Map<String, Long> modelId);
    void setDetail(boolean detail);
    boolean getDetail();

    // 判断是否有写权限
    boolean hasWrite(IMemberPermCache permCache, String[] dimNumbers, Map<String, Long> modelId);
    // 判断是否为数据锁定节点
    boolean isLock(IBgmdDataLockCache lockCache, int[] members);

    boolean compareValue(IKDCell cell);

    String getKey();

    String getKey(IOlapBase olap);

    Long getDimKey(IOlapBase olap);

    Long getDimKey(IOlapBase olap, LogStats logStats);

    Long getDimKeyByAll(IOlapBase olap);

    Long getDimKeyByAll(IOlapBase olap, LogStats logStats);
}
