package kd.epm.eb.common.utils.excelImport;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * Reading of Excel cells.
 */
public class POIUtils {

    /**
     * The cell's content as trimmed text: numbers without exponent or trailing ".0", dates as
     * yyyy-MM-dd, booleans as true/false, formulas by their cached result; a missing or blank cell
     * gives null.
     */
    public static String getStringValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            // A formula is read by the type of its last computed result, so its value is returned
            // and never the formula text.
            type = cell.getCachedFormulaResultType();
        }
        String value;
        switch (type) {
            case STRING:
                value = cell.getStringCellValue();
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    value = new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                } else {
                    // Plain notation without trailing zeros: 12.0 gives "12", 1.5E7 gives
                    // "15000000", 0.1 stays "0.1".
                    value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                }
                break;
            case BOOLEAN:
                value = String.valueOf(cell.getBooleanCellValue());
                break;
            // BLANK, ERROR and any other type give null, the same as an empty text.
            default:
                value = null;
                break;
        }
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Whether the row holds no data in its first cellCount cells (a blank row).
     */
    public static boolean isBreak(Row row, int cellCount) {
        if (row == null) {
            return true;
        }
        // Only cells 0 to cellCount-1 are looked at, so a cellCount of 0 or less makes every row
        // blank.
        for (int i = 0; i < cellCount; i++) {
            if (getStringValue(row.getCell(i)) != null) {
                return false;
            }
        }
        return true;
    }
}
