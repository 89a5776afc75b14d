package kd.epm.eb.common.bgmddatalock;

/**
 * The data locks of a model, as a cell's lock check reads them.
 */
public interface IBgmdDataLockCache {
    /**
     * Whether the cell given by its member indexes lies in a locked range.
     */
    boolean isLock(int[] members);
}
