package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * Base of the functions that give members of one dimension (relation functions, member sets,
 * single members). The dimension number is the function's first argument in the formula; functions
 * that take a member or set argument hand it on to that argument. A member set has no form in the
 * OLAP-server string: only the MDX calculation supports relation functions.
 */
public abstract class SetFun extends AbstractFun {

    /**
     * Null until the parser or a parent such as ChildrenFun sets it. A parent must set it before
     * handing the function on.
     */
    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.MemberSet;
    }

    @Override
    public String toShrekString(Environment env) {
        // Any set function reaching the OLAP-server string is an error.
        throw new KDBizException("unsupported toShrek");
    }
}
