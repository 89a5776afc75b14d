package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Builds cells from reader rows and from engine results.
 */
public final class BGCells {

    private BGCells() {
    }

    /**
     * A reader row {value, member of dims[0], member of dims[1], ...} as a cell.
     */
    public static BGCell of(Object[] row, List<String> dims) {
        Map<String, String> memberMap = new LinkedHashMap<>(dims.size() * 2);
        for (int i = 0; i < dims.size(); i++) {
            // Member columns start at index 1 because column 0 holds the value. A row shorter than
            // dims.size() + 1 throws.
            memberMap.put(dims.get(i), (String) row[i + 1]);
        }
        return new BGCell(memberMap, row[0]);
    }

    /**
     * The cells of an engine result. Its columns are named by dimension short number (columns of no
     * dataset dimension, such as the measure, are left out); fixed members complete each cell.
     * Members are put in the order of the dataset's dimensions.
     */
    public static List<BGCell> of(MdxResult result, List<FixMember> fixMembers, List<Dimension> dimensions) {
        Map<String, String> numberByShort = new HashMap<>(dimensions.size() * 2);
        for (Dimension dimension : dimensions) {
            numberByShort.put(dimension.getShortNumber(), dimension.getNumber());
            // Both the short and the long number map to the long number, so a column named either
            // way resolves. For example, "E" and "Entity" both give Entity.
            numberByShort.put(dimension.getNumber(), dimension.getNumber());
        }
        List<String> columns = new ArrayList<>();
        for (String name : result.getDimensionNames()) {
            columns.add(numberByShort.get(name));
        }
        List<BGCell> cells = new ArrayList<>(result.size());
        for (Object[] row : result.getRows()) {
            Map<String, String> found = new HashMap<>(dimensions.size() * 2);
            for (int i = 0; i < columns.size(); i++) {
                // A null column is not a dataset dimension. A null member leaves that dimension
                // open for a fixed member.
                if (columns.get(i) != null && row[i + 1] != null) {
                    found.put(columns.get(i), row[i + 1].toString());
                }
            }
            if (fixMembers != null) {
                for (FixMember fixMember : fixMembers) {
                    // With putIfAbsent, a member given by the result wins over the fixed member.
                    found.putIfAbsent(fixMember.getDimNumber(), fixMember.getMemberNumber());
                }
            }
            Map<String, String> memberMap = new LinkedHashMap<>(dimensions.size() * 2);
            // Rebuilt in dataset dimension order. A dimension with no member from either source is
            // left out of the cell.
            for (Dimension dimension : dimensions) {
                String member = found.get(dimension.getNumber());
                if (member != null) {
                    memberMap.put(dimension.getNumber(), member);
                }
            }
            cells.add(new BGCell(memberMap, row[0]));
        }
        return cells;
    }
}
