/*
 * Stand-in for the MDX calculation engine (a whole engine, so a plain stand-in): opens a
 * connection on a schema XML and its table parameters. The connection keeps the schema, the
 * dimension members read from each dimension's member table and the fact inputs of the cube
 * ("cubeInput"). A query is answered from those fact rows alone: the stand-in evaluates no
 * scoped member expression, so no rule is calculated (see Connection).
 */
package kd.epm.eb.algo.olap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.eb.algo.olap.impl.TableData;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Driver {

    private Driver() {
    }

    /**
     * Reads the schema: every Dimension gets a hierarchy of the members in its table parameter
     * (key column = member number, parentColumn = parent number, each Property = a column); the
     * Cube names its fact table parameter, its DimensionUsages (dimension name -> fact column) and
     * its measure.
     */
    public static Connection openConnection(InputStream schemaXml, Map<String, Object> params, OlapConfig config) {
        Document document;
        try {
            document = new SAXReader().read(schemaXml);
        } catch (DocumentException e) {
            throw new OlapException("cannot read the schema: " + e.getMessage(), e);
        }
        Element root = document.getRootElement();
        Map<String, Dimension> dimensions = new LinkedHashMap<>();
        for (Element dimensionEle : root.elements("Dimension")) {
            Dimension dimension = new Dimension(dimensionEle.attributeValue("name"),
                    dimensionEle.attributeValue("table"));
            readMembers(dimension, dimensionEle, params.get(dimension.getTable()));
            dimensions.put(dimension.getName(), dimension);
        }
        Element cubeEle = root.element("Cube");
        if (cubeEle == null) {
            throw new OlapException("the schema has no cube");
        }
        Map<String, String> usages = new LinkedHashMap<>();
        for (Element usage : cubeEle.elements("DimensionUsage")) {
            String name = usage.attributeValue("name");
            if (!dimensions.containsKey(name)) {
                throw new OlapException("cube " + cubeEle.attributeValue("name") + " uses unknown dimension " + name);
            }
            usages.put(name, usage.attributeValue("foreignKey"));
        }
        Element measure = cubeEle.element("Measure");
        if (measure == null) {
            throw new OlapException("cube " + cubeEle.attributeValue("name") + " has no measure");
        }
        List<Input> factInputs = toInputs(params.get(cubeEle.attributeValue("table")));
        return new Connection(cubeEle.attributeValue("name"), dimensions, usages,
                measure.attributeValue("name"), measure.attributeValue("column"), factInputs, config);
    }

    private static void readMembers(Dimension dimension, Element dimensionEle, Object table) {
        List<Input> inputs = toInputs(table);
        if (inputs.isEmpty()) {
            throw new OlapException("no member table for dimension " + dimension.getName()
                    + " (parameter " + dimension.getTable() + ")");
        }
        Element level = dimensionEle.element("Hierarchy").element("Level");
        String keyColumn = level.attributeValue("column");
        String parentColumn = level.attributeValue("parentColumn");
        String orderBy = level.attributeValue("orderBy");
        Map<String, String> propertyColumns = new LinkedHashMap<>();
        for (Element property : level.elements("Property")) {
            propertyColumns.put(property.attributeValue("name"), property.attributeValue("column"));
        }
        Hierarchy hierarchy = new Hierarchy(dimension);
        for (Input input : inputs) {
            TableData data = TableData.read(input);
            int keyIndex = data.indexOf(keyColumn);
            if (keyIndex < 0) {
                throw new OlapException("member table of " + dimension.getName() + " has no column " + keyColumn);
            }
            int parentIndex = parentColumn == null ? -1 : data.indexOf(parentColumn);
            List<Object[]> rows = new ArrayList<>(data.getRows());
            int orderIndex = orderBy == null ? -1 : data.indexOf(orderBy);
            if (orderIndex >= 0) {
                rows.sort(Comparator.comparing(row -> row[orderIndex] == null ? "" : row[orderIndex].toString()));
            }
            for (Object[] row : rows) {
                Map<String, Object> properties = new HashMap<>();
                for (Map.Entry<String, String> entry : propertyColumns.entrySet()) {
                    int index = data.indexOf(entry.getValue());
                    if (index >= 0) {
                        properties.put(entry.getKey(), row[index]);
                    }
                }
                Object parent = parentIndex < 0 ? null : row[parentIndex];
                hierarchy.addMember(String.valueOf(row[keyIndex]), parent == null ? null : parent.toString(),
                        properties);
            }
        }
    }

    /** A table parameter: one Input, an Input[] or a collection of Inputs; null gives none. */
    private static List<Input> toInputs(Object table) {
        List<Input> inputs = new ArrayList<>();
        if (table instanceof Input) {
            inputs.add((Input) table);
        } else if (table instanceof Input[]) {
            for (Input input : (Input[]) table) {
                inputs.add(input);
            }
        } else if (table instanceof Collection) {
            for (Object item : (Collection<?>) table) {
                inputs.add((Input) item);
            }
        } else if (table != null) {
            throw new OlapException("not a table parameter: " + table.getClass().getName());
        }
        return inputs;
    }
}
