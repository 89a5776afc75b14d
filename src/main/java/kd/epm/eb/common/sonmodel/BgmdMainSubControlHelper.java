package kd.epm.eb.common.sonmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Main/sub model control, read from eb_mainsubset rows: a row ties a sub model (model) to its main
 * model (mainmodel) for one member entity (basename) and dimension (dimnumber); controlname lists the
 * fields the main model controls, controltype "1" means members under a non-leaf parent may not be
 * added.
 */
public class BgmdMainSubControlHelper {

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    private List<DynamicObject> settings(Long modelId) {
        return QueryServiceHelper.query("eb_mainsubset", "id,model,mainmodel,mainmodel.name as mainmodelname,basename,dimnumber,controltype,isenable",
                new QFilter("model", "=", modelId).or("mainmodel", "=", modelId).toArray());
    }

    /** 1 when the model is a sub model, 2 when it is a main model, 0 when it takes part in no system. */
    public Integer checkModelType(Long modelId) {
        int type = 0;
        for (DynamicObject row : settings(modelId)) {
            if (!row.getBoolean("isenable")) {
                continue;
            }
            if (Objects.equals(row.getLong("model"), modelId)) {
                return 1;
            }
            type = 2;
        }
        return type;
    }

    /** Whether the main model controls the dimension of this sub model. */
    public boolean validateIsControl(Long modelId, String dimNumber) {
        for (DynamicObject row : settings(modelId)) {
            if (row.getBoolean("isenable") && Objects.equals(row.getLong("model"), modelId)
                    && Objects.equals(dimNumber, row.getString("dimnumber")) && "1".equals(row.getString("controltype"))) {
                return true;
            }
        }
        return false;
    }

    /** The name of the main model of this model's system (its own name when it is the main model). */
    public String getMainModelName(Long modelId) {
        for (DynamicObject row : settings(modelId)) {
            if (Objects.equals(row.getLong("model"), modelId)) {
                return row.getString("mainmodelname");
            }
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "name", new QFilter("id", "=", modelId).toArray());
        return model == null ? "" : model.getString("name");
    }

    /**
     * The members with these numbers in the other models of this model's system: "all" looks in every
     * related model (number clashes), "self" in the main model only (the controlled data). Each entry
     * maps the number to the member's name, simplename, parent.number, aggoprt, accounttype,
     * syncstatus and property (property number -> value number).
     */
    public Map<String, Map<String, Object>> checkDataWhenImport(String memberModel, Set<String> numbers, Long modelId,
            String dimNumber, String viewNumber, String scope, DynamicObject control) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        Set<Long> models = new LinkedHashSet<>(4);
        for (DynamicObject row : settings(modelId)) {
            if (!row.getBoolean("isenable") || !Objects.equals(memberModel, row.getString("basename"))) {
                continue;
            }
            boolean sub = Objects.equals(row.getLong("model"), modelId);
            if (sub) {
                models.add(row.getLong("mainmodel"));
                if ("all".equals(scope)) {
                    for (DynamicObject sibling : settings(row.getLong("mainmodel"))) {
                        if (sibling.getBoolean("isenable") && Objects.equals(memberModel, sibling.getString("basename"))) {
                            models.add(sibling.getLong("model"));
                        }
                    }
                }
            } else if ("all".equals(scope)) {
                models.add(row.getLong("model"));
            }
        }
        models.remove(modelId);
        if (models.isEmpty()) {
            return result;
        }
        List<String> numberList = new ArrayList<>(numbers);
        for (DynamicObject row : QueryServiceHelper.query(memberModel,
                "id,number,name,simplename,aggoprt,accounttype,parent.number as parentnumber,model",
                new QFilter("model", "in", new ArrayList<>(models)).and("dimension.number", "=", dimNumber)
                        .and("number", "in", numberList).toArray())) {
            Map<String, Object> data = new HashMap<>(8);
            data.put("name", row.getString("name"));
            data.put("simplename", row.getString("simplename"));
            data.put("parent.number", row.getString("parentnumber"));
            data.put("aggoprt", row.getString("aggoprt"));
            data.put("accounttype", row.getString("accounttype"));
            data.put("property", new HashMap<String, String>(0));
            data.put("syncstatus", null);
            result.put(row.getString("number"), data);
        }
        return result;
    }

    /** True when the imported value differs from the controlled value of the main model. */
    public boolean validateDataWhenImport(String field, Object value, Map<String, Object> data) {
        if (data == null || !data.containsKey(field)) {
            return false;
        }
        Object controlled = data.get(field);
        String a = value == null ? "" : value.toString();
        String b = controlled == null ? "" : controlled.toString();
        return !a.equals(b);
    }
}
