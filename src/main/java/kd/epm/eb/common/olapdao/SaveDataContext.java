package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * What the cells saved on this thread are saved for (the audit event), until the context is cleared.
 */
public class SaveDataContext {

    /**
     * Fixed at construction; a different event needs a new context.
     */
    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }
}
