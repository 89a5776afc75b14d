/*
 * Validates cells and writes them one at a time into a cube sandbox through CubeServer. addValue
 * builds the full member set for the write dimensions, fills gaps from fixed members and rejects
 * incomplete cells with an error. It then checks write permission and the data lock before
 * writing. The permission checker and the lock are loaded on first need and reused for the
 * writer's lifetime; close only blocks further addValue calls.
 */
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.bgmddatalock.BgmdDataLock;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.cubeserver.CubeServer;

/**
 * Writes cells into one cube (or its analysis sandbox). A cell takes the fixed members for the
 * dimensions it leaves out and must then name a member of every write dimension. With
 * OlapWriteOption.validPerm a cell outside the user's write permission is not written. A cell in a
 * locked range (BgmdDataLock) is refused, or skipped when OlapWriteOption.dataLockThrowErr is off.
 */
public class BgmdOlapWriter implements AutoCloseable {

    private final IModelCacheHelper modelCache;
    private final String cubeNumber;
    private final String sandbox;
    private final Long datasetId;
    private final List<String> writeDims;
    private final List<FixMember> fixMembers;
    private final OlapWriteOption writeOption;
    private DimMemberPermChecker writePermChecker;
    /**
     * Loaded, from the model id and the dataset, on the first addValue that reaches the lock
     * check, and kept for later cells.
     */
    private BgmdDataLock dataLock;
    private boolean closed;

    public BgmdOlapWriter(IModelCacheHelper modelCache, String cubeNumber, String sandbox, Long datasetId,
            List<String> writeDims, List<FixMember> fixMembers, OlapWriteOption writeOption) {
        this.modelCache = modelCache;
        this.cubeNumber = cubeNumber;
        this.sandbox = sandbox;
        this.datasetId = datasetId;
        this.writeDims = writeDims;
        this.fixMembers = fixMembers;
        this.writeOption = writeOption;
    }

    /**
     * Writes one cell; a null value clears it.
     *
     * @return false when the cell was not written (no write permission, or locked)
     */
    public boolean addValue(BGCell cell, Long busModelId) {
        if (closed) {
            throw new IllegalStateException("writer is closed");
        }
        // Members of dimensions outside writeDims are dropped from the cell; a write dimension the
        // cell lacks starts as null.
        Map<String, String> members = new HashMap<>(writeDims.size() * 2);
        for (String dimNumber : writeDims) {
            members.put(dimNumber, cell.getMemberMap().get(dimNumber));
        }
        if (fixMembers != null) {
            for (FixMember fixMember : fixMembers) {
                // A fixed member fills only a write dimension the cell left null. A member the
                // cell names is never replaced, and fixed members of other dimensions are ignored.
                if (members.get(fixMember.getDimNumber()) == null && writeDims.contains(fixMember.getDimNumber())) {
                    members.put(fixMember.getDimNumber(), fixMember.getMemberNumber());
                }
            }
        }
        for (String dimNumber : writeDims) {
            // With writeDims [Entity, Account], a cell with only Entity and no fixed Account
            // member throws an error naming Account.
            if (members.get(dimNumber) == null || members.get(dimNumber).isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("数据保存错误，单元格缺少“%1”维度成员。",
                        "BgmdOlapWriter_0", "epm-eb-common", dimNumber));
            }
        }
        // Permission is checked before the lock, so a cell without permission returns false
        // without the lock being loaded.
        if (writeOption.isValidPerm() && !hasWritePerm(members)) {
            return false;
        }
        if (dataLock == null) {
            dataLock = BgmdDataLock.load(modelCache.getModelobj().getId(), datasetId);
        }
        if (dataLock.isLock(modelCache, members)) {
            if (writeOption.isDataLockThrowErr()) {
                throw new KDBizException(ResManager.loadKDString("数据已锁定，不能保存。", "BgmdOlapWriter_1", "epm-eb-common"));
            }
            return false;
        }
        CubeServer.get().write(cubeNumber, sandbox, members, cell.getValue());
        return true;
    }

    private boolean hasWritePerm(Map<String, String> members) {
        if (writePermChecker == null) {
            writePermChecker = EpmThreadLocalUtils.getWritePermChecker(modelCache.getModelobj().getId(), datasetId);
        }
        // A checker with full permission skips the member lookups.
        if (writePermChecker.hasAllPerm()) {
            return true;
        }
        Map<String, MemberItem> memberGroup = new HashMap<>(members.size() * 2);
        members.forEach((dimNumber, number) -> {
            // A number the model cache does not resolve is left out of the group given to the
            // checker.
            Member member = modelCache.getMember(dimNumber, 0L, number);
            if (member != null) {
                memberGroup.put(dimNumber, new MemberItem(true, member.getId()));
            }
        });
        return writePermChecker.check(memberGroup);
    }

    @Override
    public void close() {
        // Only sets the flag; nothing is flushed, and later addValue calls throw
        // IllegalStateException.
        closed = true;
    }
}
