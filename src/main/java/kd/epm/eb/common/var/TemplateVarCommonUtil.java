package kd.epm.eb.common.var;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Template variables: member numbers that stand for a member chosen when the template runs.
 */
public class TemplateVarCommonUtil {

    /**
     * Whether the number is a variable of the dimension: a number starting with "@", or the number
     * of a period variable (eb_periodvariable) of the dimension.
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        if (number == null || number.trim().isEmpty()) {
            return false;
        }
        // The "@" form needs no query and holds for any dimension, even a null one; a leading
        // space is not trimmed, so " @x" is not caught here.
        if (number.startsWith("@")) {
            return true;
        }
        // Without a dimension only the "@" form is recognized.
        if (dimNumber == null) {
            return false;
        }
        return QueryServiceHelper.exists("eb_periodvariable",
                new QFilter("number", "=", number).and("dimension.number", "=", dimNumber).toArray());
    }
}
