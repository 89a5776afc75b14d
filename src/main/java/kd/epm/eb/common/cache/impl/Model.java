package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The model (epm_model row). The report type tells which product edition the model belongs to:
 * "EB" (the older edition), "NEWEB" or "BGMD" (the budgeting model with views).
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_EB = "EB";
    public static final String TYPE_NEWEB = "NEWEB";
    public static final String TYPE_BGMD = "BGMD";

    private String reportType;

    public Model(Long id, String number, String name, String reportType) {
        super(id, number, name);
        this.reportType = reportType;
    }

    public static Model of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        // A row without these columns gives a null type and name. A null type counts as BGMD
        // below.
        String type = obj.containsProperty("reporttype") ? obj.getString("reporttype") : null;
        String name = obj.containsProperty("name") ? obj.getString("name") : null;
        return new Model(obj.getLong("id"), obj.getString("number"), name, type);
    }

    public boolean isModelByEB() {
        // All three checks ignore case.
        return TYPE_EB.equalsIgnoreCase(reportType);
    }

    public boolean isModelByNewEB() {
        return TYPE_NEWEB.equalsIgnoreCase(reportType);
    }

    public boolean isModelByBGMD() {
        // A null or empty report type counts as BGMD, so a model with no type gets the view
        // behaviour.
        return reportType == null || reportType.isEmpty() || TYPE_BGMD.equalsIgnoreCase(reportType);
    }
}
