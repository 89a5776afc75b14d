package kd.epm.eb.common.eventbus.event;

import java.util.Set;

/**
 * The members of a dimension (in a view, or in the dimension itself when viewId is null)
 * changed: listeners reload what they built from them.
 */
public class FactoryChangeEvent {

    private final Long modelId;

    private final Long dimensionId;

    private final Long viewId;

    private final Set<Long> memberIds;

    private final Long userId;

    private final String traceId;

    public FactoryChangeEvent(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, Long userId,
                              String traceId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        // The set is kept as given, not copied. Changing it after posting changes what the
        // asynchronous listeners see.
        this.memberIds = memberIds;
        this.userId = userId;
        this.traceId = traceId;
    }

    public FactoryChangeEvent(Long modelId, Long dimensionId, Set<Long> memberIds, Long userId, String traceId) {
        // A change to the dimension itself, so viewId is null.
        this(modelId, dimensionId, null, memberIds, userId, traceId);
    }

    @Override
    public String toString() {
        return "FactoryChangeEvent{modelId=" + modelId + ", dimensionId=" + dimensionId + ", viewId=" + viewId
                + ", memberIds=" + memberIds + ", userId=" + userId + ", traceId=" + traceId + '}';
    }
}
