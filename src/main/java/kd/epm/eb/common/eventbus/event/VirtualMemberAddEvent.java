package kd.epm.eb.common.eventbus.event;

import java.util.Map;

/**
 * Virtual members were added to a model: per dimension number, each source member number maps
 * to the virtual member number that now stands beside it.
 */
public class VirtualMemberAddEvent {

    private final Long modelId;

    private final Map<String, Map<String, String>> virtualMemberMap;

    public VirtualMemberAddEvent(Long modelId, Map<String, Map<String, String>> virtualMemberMap) {
        this.modelId = modelId;
        // Kept as given. For example, Account maps A1 to its virtual member V1.
        this.virtualMemberMap = virtualMemberMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String, Map<String, String>> getVirtualMemberMap() {
        // Returns the same map, so a change to it reaches every subscriber.
        return virtualMemberMap;
    }
}
