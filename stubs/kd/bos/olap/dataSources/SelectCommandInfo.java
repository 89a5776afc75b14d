// Stand-in for the application platform: an OLAP select command (dimensions, measures, member filters), a plain bean.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();

    public void addDims(String... dimNumbers) {
        dims.addAll(Arrays.asList(dimNumbers));
    }

    public void addMeasures(String... measureNames) {
        measures.addAll(Arrays.asList(measureNames));
    }

    public void addFilter(String dimNumber, String... memberNumbers) {
        filter.add(new DimensionFilterItem(dimNumber, Arrays.asList(memberNumbers)));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }
}
