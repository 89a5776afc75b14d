package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A member group stored in a rule function's values (JSON bean): one member per referenced
 * dimension.
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DimMemberPojo> refDimMembers = new ArrayList<>();

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        // Null is replaced by an empty list, so the getter never returns null. Any other list is
        // kept as given.
        this.refDimMembers = refDimMembers == null ? new ArrayList<>() : refDimMembers;
    }
}
