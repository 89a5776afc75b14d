package kd.epm.eb.common.olapdao.valueConverter;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Gives numbers their default form, BigDecimal: a cell saved as Integer, Long or Double reads as the
 * same BigDecimal value. Other values pass unchanged.
 */
public final class FillDefaultValueConverter implements IValueConverter {

    /**
     * Holds no state, so one instance serves every reader.
     */
    private static final FillDefaultValueConverter INSTANCE = new FillDefaultValueConverter();

    private FillDefaultValueConverter() {
    }

    public static FillDefaultValueConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public Object convert(Object value, Map<String, String> members) {
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            // toString keeps the decimal text: Double 0.1 gives 0.1, not the binary expansion new
            // BigDecimal(0.1) gives. Long 12 gives 12. NaN and Infinity have no BigDecimal form
            // and throw NumberFormatException.
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
