/*
 * Holds one cell: its member numbers by dimension position, an id, the current and old value, and
 * a detail flag. The check methods walk a caller's dimNumbers array in step with the numbers, so
 * dimNumbers[i] must name the dimension of number[i]. Each member is looked up with the model id
 * that modelId maps to that dimension. Keys join the numbers with "!"; the dim keys hash such a
 * key to a long.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.Map;
import java.util.Objects;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.api.metadata.IOlapBase;

/**
 * A cell: its member numbers in dimension order, and its value.
 */
public class KDCell implements IKDCell, IKDCellMeta {
    /**
     * Kept as passed to of(), not copied, so later changes to the caller's array show up in keys
     * and checks.
     */
    private final String[] number;
    private Long id;
    private IKDValue value;
    private IKDValue oldValue;
    private boolean detail;

    private KDCell(String[] number) {
        this.number = number;
    }

    public static KDCell of(String[] number) {
        return new KDCell(number);
    }

    @Override
    public String[] getNumber() {
        return number;
    }

    @Override
    public IKDCellMeta getMeta() {
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public IKDValue getValue() {
        return value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value;
    }

    @Override
    public IKDValue getOldValue() {
        return oldValue;
    }

    @Override
    public void setOldValue(IKDValue oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * A cell is a detail cell when each of its members is a leaf in the view of its dimension.
     */
    @Override
    public boolean isDetail(IModelCacheHelper cacheHelper, String[] dimNumbers, Map<String, Long> modelId) {
        // Stops at the first member that is missing or not a leaf; an empty dimNumbers gives true.
        // dimNumbers must not be longer than the numbers, or number[i] throws.
        for (int i = 0; i < dimNumbers.length; i++) {
            // A dimension absent from modelId passes a null model id through to the lookup.
            Member member = cacheHelper.getMember(dimNumbers[i], modelId.get(dimNumbers[i]), number[i]);
            if (member == null || !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDetail(boolean detail) {
        // Only stores the flag; getDetail returns it as set and never runs isDetail.
        this.detail = detail;
    }

    @Override
    public boolean getDetail() {
        return detail;
    }

    @Override
    public boolean hasWrite(IMemberPermCache permCache, String[] dimNumbers, Map<String, Long> modelId) {
        for (int i = 0; i < dimNumbers.length; i++) {
            // Write access is needed on every member, and the first denied dimension gives false.
            if (!permCache.hasWrite(dimNumbers[i], modelId.get(dimNumbers[i]), number[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isLock(IBgmdDataLockCache lockCache, int[] members) {
        // The lock is decided from the given member ids alone; this cell's numbers play no part.
        return lockCache.isLock(members);
    }

    @Override
    public boolean compareValue(IKDCell cell) {
        // A missing value and a value holding null both compare as null, so they are equal.
        // Otherwise the values' own equals decides, which for BigDecimal also compares scale (1.0
        // is not 1.00).
        Object left = value == null ? null : value.getValue();
        Object right = cell.getValue() == null ? null : cell.getValue().getValue();
        return Objects.equals(left, right);
    }

    @Override
    public String getKey() {
        // E.g. {"A","B","C"} gives "A!B!C", with no trailing separator.
        return String.join("!", number);
    }

    @Override
    public String getKey(IOlapBase olap) {
        // Unlike getKey(), this drops the org member and ends with "!".
        return getKeyExcludeOrg(olap);
    }

    /**
     * A 64-bit FNV-1a hash of the member numbers other than the org member's.
     */
    @Override
    public Long getDimKey(IOlapBase olap) {
        return hash(getKeyExcludeOrg(olap));
    }

    @Override
    public Long getDimKey(IOlapBase olap, LogStats logStats) {
        return getDimKey(olap);
    }

    @Override
    public Long getDimKeyByAll(IOlapBase olap) {
        // The olap argument is not used; all numbers are hashed, the org member included.
        return hash(getKey());
    }

    @Override
    public Long getDimKeyByAll(IOlapBase olap, LogStats logStats) {
        return getDimKeyByAll(olap);
    }

    private String getKeyExcludeOrg(IOlapBase olap) {
        // An index that matches no position keeps every number. E.g. {"A","ORG","C"} with orgIndex
        // 1 gives "A!C!".
        int orgIndex = olap.getOrgDimIndex();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < number.length; i++) {
            if (i != orgIndex) {
                key.append(number[i]).append('!');
            }
        }
        return key.toString();
    }

    private static Long hash(String key) {
        // Each char is XORed in and then multiplied, with long overflow wrapping. Equal keys
        // always hash alike, but different keys can collide. An empty key returns the starting
        // constant.
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < key.length(); i++) {
            hash ^= key.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
