package kd.epm.eb.common.olapdao.valueConverter;

import java.util.Map;

/**
 * Turns a value read from the cube into the form the reader's user takes.
 */
public interface IValueConverter {

    /**
     * @param value   the cell value
     * @param members the cell's member number per dimension
     */
    Object convert(Object value, Map<String, String> members);
}
