/*
 * Refuses the deletion of dimension members when any of them, or the members their getAllMembers
 * call returns, still hold stored data in the cube. The delete check first validates the inputs
 * and expands the requested ids into a set of member numbers. It then picks the datasets to scan:
 * the members' own datasets for the Account dimension, otherwise every dataset queried for the
 * cube and dimension. Each dataset is narrowed to the member numbers it actually uses and queried
 * through the Shrek OLAP reader, and the first non-null value throws a KDBizException.
 */
package kd.epm.eb.olap.impl.utils.check;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCube;

/**
 * 检查维度成员修改影响
 */
public class CheckMember extends AbstractCheck {
    private static final Log log = LogFactory.getLog(CheckMember.class);

    /**
     * Only validates the cube and writes log markers; it inspects no members.
     */
    public void checkMember(IKDCube cube, Long dimensionId, Long viewId, Long[] memberIds) {
        checkParam(cube);

        LogStats stats = new LogStats("budget-data-log : ");
        stats.addInfo("begin checkMember.");
        stats.addInfo("end checkDimension.");
        log.info(stats.toString());
    }

    public void deleteMember(IKDCube cube, Long dimensionId, Long viewId, Long[] memberIds) {
    }

    /**
     * Returns normally when no data is found and throws KDBizException on the first stored value.
     */
    public void checkDeleteMember(IKDCube cube, Long dimensionId, Long[] memberIds) {
        checkDeleteMemberByShrek(cube, dimensionId, memberIds);
    }

    // shrek
    private void checkDeleteMemberByShrek(IKDCube cube, final Long dimensionId, final Long[] memberIds) {
        checkParam(cube);
        checkParamByDimension(dimensionId);
        checkParamByMember(memberIds);

        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-check-delete-member.");

        // Holds the numbers of the deleted members plus all their descendants; the loop below
        // narrows a copy of it to the members used in each dataset.
        Set<String> checkMembers = new LinkedHashSet<>();
        // 在Account维度中删除成员，则需要收集所有涉及到的主体，以便判断引用情况
        Set<Long> datasetIds = Sets.newHashSetWithExpectedSize(32);

        Long cubeId = cube.getId();
        IModelCacheHelper modelCache = cube.getModelCache();

        Dimension dimension = modelCache.getDimension(dimensionId);
        if (dimension != null) {
            List<Member> members = new LinkedList<>();
            Member member = null;
            for (Long memberId : memberIds) {
                // The member is looked up in any view, and ids with no match are skipped, so
                // unknown ids never fail the check.
                member = modelCache.getMemberByAnyView(dimension.getNumber(), memberId);
                if (member != null) {
                    members.addAll(member.getAllMembers());
                }
            }
            for (Member _member : members) {
                checkMembers.add(_member.getNumber());
            }

            // Only for Account are datasets taken from the members themselves, for example
            // deleting an Account member of dataset 5 scans only dataset 5; for other dimensions
            // the set stays empty and is filled by the query below.
            boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
            if (hasAccount) {
                for (Member _member : members) {
                    datasetIds.add(_member.getDatasetId());
                }
            }
        }

        // 删除的成员不存在，则无需检查
        if (checkMembers.isEmpty()) {
            return;
        }

        // The finally block writes the end marker and the stats even when the data check throws.
        try {
            if (datasetIds.isEmpty()) {
                List<Long> _datasetIds = DatasetServiceHelper.queryDatasetIds(cubeId, dimensionId);
                if (_datasetIds != null) {
                    datasetIds.addAll(_datasetIds);
                }
            }
            for (Long datasetId : datasetIds) {
                SelectCommandInfo command = new SelectCommandInfo();
                // The dimension is non-null here, because the set of member numbers can only be
                // non-empty when the dimension was found.
                command.addDims(dimension.getNumber());
                command.addMeasures("FMONEY");

                // Each dataset definition is loaded separately for its own reader query.
                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

                // 收集主体中该维度已使用的成员，以便判断影响
                Set<String> allMembers = ShrekOlapServiceHelper.getAllMembers(
                        modelCache.getModelobj(),
                        dataset,
                        dimension.getNumber());
                // Narrows to members used in this dataset; the narrowing applies to this dataset only.
                Set<String> usedMembers = new LinkedHashSet<>(checkMembers);
                // Worked example: with checked members {A, A1, A2} and members used in the dataset
                // {A1, B}, only A1 remains, so the query filters on A1 alone.
                usedMembers.retainAll(allMembers);
                if (usedMembers.isEmpty()) {
                    // 当前主体中未被使用，则跳过该主体
                    continue;
                }
                // 只检查被删除成员及子孙成员
                command.addFilter(dimension.getNumber(), usedMembers.toArray(new String[0]));

                // 有一个存在数据，即失败
                try (ShrekOlapReader reader = ShrekOlapServiceHelper.
                        queryReaderByExcludeDynamicCalc(modelCache.getModelobj(), dataset, command, stats)) {
                    // The try-with-resources closes the reader even when the exception below
                    // leaves the loop.
                    while (reader.hasNext()) {
                        Object[] values = reader.next();
                        // A single row whose first value is non-null rejects the whole deletion,
                        // whatever the other datasets hold.
                        if (values != null && values[0] != null) {
                            throw new KDBizException(ResManager.loadKDString("当前要删除的维度成员存在数据，不能被删除。", "CheckMember_0", "epm-eb-olap", new Object[0]));
                        }
                    }
                }
            }
        } finally {
            stats.add("end-check-delete-member.");
            log.info(stats.toString());
        }
    }
}
