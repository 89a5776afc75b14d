package kd.epm.eb.common.permission;

/**
 * The member permissions of a user in a model, as a cell's write check reads them.
 */
public interface IMemberPermCache {
    /**
     * Whether the user may write the member of the dimension, in the given view.
     */
    boolean hasWrite(String dimNumber, Long viewId, String memberNumber);
}
