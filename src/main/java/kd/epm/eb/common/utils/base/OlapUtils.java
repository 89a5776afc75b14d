package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Cube lookups.
 */
public class OlapUtils {

    /**
     * The dataset an account member belongs to, or null when the account is not found.
     */
    public static Dataset getDatasetByAccountMember(Long modelId, String accountNumber) {
        // Builds the model cache if it does not exist yet.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The account is looked up by number in the model cache.
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        // An account without a dataset id also gives null.
        if (account == null || account.getDatasetId() == null) {
            return null;
        }
        return modelCache.getDataSet(account.getDatasetId());
    }
}
