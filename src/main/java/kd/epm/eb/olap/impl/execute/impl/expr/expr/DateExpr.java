package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * A date literal of the formula, kept as its text (e.g. 2016-10-20). In MDX it is written like the
 * @Date function writes a date: Date(epoch milliseconds.0). The OLAP-server string has no dates.
 */
public class DateExpr extends LiteralExpr {

    public DateExpr(String text) {
        super(text);
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }

    @Override
    public String toMdx(Environment env) {
        // The ".0" gives the same form the @Date function writes, e.g. Date(<ms>.0).
        return "Date(" + toDate().getTime() + ".0)";
    }

    private Date toDate() {
        Date date = ConvertUtils.toDate(text);
        // Text that does not convert to a date is a parse error, both when checking and when
        // writing MDX.
        if (date == null) {
            throw new ParseException(ParseExceptionCatcher.loadDateParamError());
        }
        return date;
    }

    @Override
    public String toShrekString(Environment env) {
        // No OLAP-server form exists for a date literal; callers must not reach here with one.
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The check only proves the text converts; the date itself is not kept.
        toDate();
    }
}
