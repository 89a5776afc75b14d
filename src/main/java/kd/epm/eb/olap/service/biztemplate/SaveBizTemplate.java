package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Saves cells through OlapManager and returns the ones whose value changed: the stored values of
 * the saved cells are read before the save and compared with what was written.
 */
public class SaveBizTemplate {

    private static final Log log = LogFactory.getLog(SaveBizTemplate.class);

    /**
     * This default is used unless setOlapWriteOption replaces it.
     */
    private OlapWriteOption writeOption = new OlapWriteOption();

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    private SaveBizTemplate() {
    }

    public SaveBizTemplate setOlapWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
        return this;
    }

    /**
     * @return the saved cells whose value differs from the stored one (each with its old value when
     * the new one is empty); cells not written, e.g. for lack of permission, are not among them
     */
    public List<BGCell> doService(SaveRequest request) {
        List<BGCell> datas = request.getDatas();
        if (datas == null || datas.isEmpty()) {
            // A new mutable list is returned so callers may add to it.
            return new ArrayList<>(16);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensions = modelCache.getDimensionList(request.getDatasetId());

        // The scope of the save: per dimension the members the cells name, fixed members for the
        // dimensions a cell leaves out.
        Map<String, Set<String>> scope = new LinkedHashMap<>(dimensions.size() * 2);
        for (Dimension dimension : dimensions) {
            scope.put(dimension.getNumber(), new HashSet<>(16));
        }
        for (BGCell cell : datas) {
            completed(cell, request.getFixMemberList()).forEach((dim, member) -> {
                Set<String> members = scope.get(dim);
                // Dimensions outside the dataset and null members are left out of the scope.
                if (members != null && member != null) {
                    members.add(member);
                }
            });
        }
        QueryRequest query = new QueryRequest(request.getModelId(), request.getDatasetId(), scope);
        query.setViewMap(request.getViewMap());
        // This read must come before saveList, or the old values would already be overwritten.
        List<BGCell> oldCells = OlapManager.getInstance().queryLeafList(query);

        List<BGCell> savedCells = OlapManager.getInstance().saveList(request, writeOption);
        List<BGCell> completedCells = new ArrayList<>(savedCells.size());
        for (BGCell cell : savedCells) {
            // Saved cells are completed with the same fixed members so that they line up with the
            // old cells read over the full scope.
            completedCells.add(new BGCell(completed(cell, request.getFixMemberList()), cell.getValue()));
        }
        List<BGCell> changed = AlgoCalcUtils.getOnlyNewChangeCell(oldCells, completedCells, dimensions);
        log.info("SaveBizTemplate saved:" + savedCells.size() + " changed:" + changed.size());
        return changed;
    }

    private static Map<String, String> completed(BGCell cell, List<FixMember> fixMembers) {
        Map<String, String> members = new LinkedHashMap<>(cell.getMemberMap());
        if (fixMembers != null) {
            for (FixMember fixMember : fixMembers) {
                // A member named on the cell wins over the fixed member for its dimension.
                members.putIfAbsent(fixMember.getDimNumber(), fixMember.getMemberNumber());
            }
        }
        return members;
    }
}
