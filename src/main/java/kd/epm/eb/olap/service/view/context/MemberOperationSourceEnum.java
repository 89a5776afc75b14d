package kd.epm.eb.olap.service.view.context;

/**
 * Where a member operation comes from: an Excel import or the open API.
 */
public enum MemberOperationSourceEnum {
    /**
     * Constants are looked up by name; renaming one changes valueOf and name().
     */
    EXCEL,
    OPENAPI
}
