/*
 * Base for member validators: keeps the member context fixed at construction and a link to the
 * owning MemberValidator, set afterwards through setMemValidator.
 */
package kd.epm.eb.olap.service.view.valid;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.service.view.context.IMemberContext;

public abstract class AbstractValidator implements IMemberValidator {

    protected static final Log log = LogFactory.getLog(AbstractValidator.class);

    /**
     * Null until setMemValidator is called; subclasses that read getMemValidator need it set
     * first.
     */
    private MemberValidator validator = null;

    private final IMemberContext context;

    @Override
    public void setMemValidator(MemberValidator validator) {
        this.validator = validator;
    }

    @Override
    public MemberValidator getMemValidator() {
        return this.validator;
    }

    protected IMemberContext getContext() {
        return context;
    }

    public AbstractValidator(IMemberContext context) {
        this.context = context;
    }

}
