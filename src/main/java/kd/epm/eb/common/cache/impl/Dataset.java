/*
 * A dataset's cached state is its id and number, an optional name, its business model id and its
 * dimension numbers in order. of builds it from a row, and package code fills in the dimension
 * numbers afterwards.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dataset (eb_dataset row): a cube of the model with its dimensions in order, and the business
 * model it belongs to.
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Long businessModelId;
    private final List<String> dimensionNumbers = new ArrayList<>(16);

    public Dataset(Long id, String number) {
        super(id, number, null);
    }

    public static Dataset of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Dataset dataset = new Dataset(obj.getLong("id"), obj.getString("number"));
        // Without a name column the name stays null, as the constructor leaves it.
        if (obj.containsProperty("name")) {
            dataset.setName(obj.getString("name"));
        }
        if (obj.containsProperty("businessmodel")) {
            // The business model may arrive as a referenced object or as a raw id; any other value
            // leaves the id null.
            Object bm = obj.get("businessmodel");
            if (bm instanceof DynamicObject) {
                dataset.businessModelId = ((DynamicObject) bm).getLong("id");
            } else if (bm instanceof Number) {
                dataset.businessModelId = ((Number) bm).longValue();
            }
        }
        return dataset;
    }

    void setDatasetName(String name) {
        setName(name);
    }

    /** The cube number of the dataset in the OLAP server: "CUBE" + number + id. */
    public String getCubeNumber() {
        // Number DS01 with id 500 gives CUBEDS01500.
        return "CUBE" + getNumber() + getId();
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    void addDimensionNumber(String dimNumber) {
        dimensionNumbers.add(dimNumber);
    }

    public List<String> getDimensionNumbers() {
        // A read-only view, so it also shows numbers that addDimensionNumber adds later.
        return Collections.unmodifiableList(dimensionNumbers);
    }
}
