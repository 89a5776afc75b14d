package kd.epm.eb.olap.service;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Cell queries for the report, drill and rule-display services.
 */
public class OlapCommService {

    /**
     * There is one stateless instance; every call delegates to OlapManager.
     */
    private static final OlapCommService INSTANCE = new OlapCommService();

    private OlapCommService() {
    }

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    /**
     * The stored cells of the request's scope, parent members summed from their leaves.
     */
    public List<BGCell> queryList(QueryRequest request) {
        return OlapManager.getInstance().queryList(request);
    }

    /**
     * The cells of the scope as the request's rules compute them, without saving; with no rules,
     * the stored cells.
     */
    public List<BGCell> queryByRule(AlgoCalcRequest request) {
        // A null or empty rule list skips the calculation and reads the stored cells.
        if (request.getRules() == null || request.getRules().isEmpty()) {
            return OlapManager.getInstance().queryList(request);
        }
        return OlapManager.getInstance().singleCalc(request);
    }
}
