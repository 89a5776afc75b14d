/*
 * Validates entity members imported from Excel and resolves their executor and owner users to ids.
 * After the parent batch checks pass, one pass collects user numbers and names from every
 * EntityMemberExcelVO. Two bos_user queries turn them into lookup maps, and a second pass writes
 * the ids back onto each VO. Unresolved or ambiguous users mark the shared result as failed, with
 * a message under the row index, instead of throwing, so every row is still processed.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.vo.EntityMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;

public class EntityExcelImportValidator extends MemberExtExcelImportValidator {

    public static EntityExcelImportValidator get(IMemberContext context) {
        return new EntityExcelImportValidator(context);
    }

    public EntityExcelImportValidator(IMemberContext context) {
        super(context);
    }

    @Override
    protected ValidResult<String> $valid(IMemberVO member) {
        // Adds nothing to the parent's per-member checks.
        ValidResult<String> valid = super.$valid(member);
        return valid;
    }


    @Override
    protected ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> valid = super.$batchValid(members);
        if (valid.isOk()) {
            Set<String> userNumbers = Sets.newLinkedHashSet();
            Set<String> userNames = Sets.newLinkedHashSet();
            // Non-entity VOs are skipped in both passes.
            for (IMemberVO _member : members.values()) {
                if (!(_member instanceof EntityMemberExcelVO)) {
                    continue;
                }
                EntityMemberExcelVO excelVO = (EntityMemberExcelVO) _member;
                // A user number wins over a name: the name is collected only when the number is
                // empty. The second pass applies the same rule, so each role is looked up one way.
                if (StringUtils.isNotEmpty(excelVO.getExecutorNumber())) {
                    userNumbers.add(excelVO.getExecutorNumber());
                } else if (StringUtils.isNotEmpty(excelVO.getExecutorName())) {
                    userNames.add(excelVO.getExecutorName());
                }
                if (StringUtils.isNotEmpty(excelVO.getOwnerNumber())) {
                    userNumbers.add(excelVO.getOwnerNumber());
                } else if (StringUtils.isNotEmpty(excelVO.getOwnerName())) {
                    userNames.add(excelVO.getOwnerName());
                }
            }
            // No executors or owners are given anywhere in the batch, so no user query is needed.
            if (userNumbers.isEmpty() && userNames.isEmpty()) {
                return valid;
            }
            Map<String, Set<Long>> userNameMap = Maps.newHashMapWithExpectedSize(userNames.size());
            Map<String, Long> userNumberMap;
            //userNumbers
            DynamicObjectCollection users = queryUserByNumber(userNumbers);
            // Number to id; a number not returned by the query has no entry and is reported by
            // dealUserNumber.
            userNumberMap = users.stream().collect(Collectors.toMap(u -> u.getString("number"), u -> u.getLong("id")));
            //userNames
            users = queryUserByName(userNames);
            for (DynamicObject _user : users) {
                // Names map to a set of ids because several users can share a name; the set size
                // decides between a match and an ambiguity error.
                Set<Long> tmpSet = userNameMap.computeIfAbsent(_user.getString("name"), f -> Sets.newHashSet());
                tmpSet.add(_user.getLong("id"));
            }
            //设置执行人和责任人
            for (IMemberVO _member : members.values()) {
                if (!(_member instanceof EntityMemberExcelVO)) {
                    continue;
                }
                EntityMemberExcelVO excelVO = (EntityMemberExcelVO) _member;
                if (StringUtils.isNotEmpty(excelVO.getExecutorNumber())) {
                    excelVO.setExecutorId(dealUserNumber(excelVO, excelVO.getExecutorNumber(), userNumberMap, valid));
                } else if (StringUtils.isNotEmpty(excelVO.getExecutorName())) {
                    excelVO.setExecutorId(dealUserName(excelVO, excelVO.getExecutorName(), userNameMap, valid));
                }
                if (StringUtils.isNotEmpty(excelVO.getOwnerNumber())) {
                    excelVO.setOwnerId(dealUserNumber(excelVO, excelVO.getOwnerNumber(), userNumberMap, valid));
                } else if (StringUtils.isNotEmpty(excelVO.getOwnerName())) {
                    excelVO.setOwnerId(dealUserName(excelVO, excelVO.getOwnerName(), userNameMap, valid));
                }
            }
        }
        return valid;
    }

    protected DynamicObjectCollection queryUserByNumber(Set<String> userNumbers) {
        // Both lookups skip the query for an empty set and return an empty collection.
        if (userNumbers == null || userNumbers.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("number", "in", userNumbers);
        return QueryServiceHelper.query("bos_user", "id,number", builder.toArray());
    }

    protected DynamicObjectCollection queryUserByName(Set<String> userNames) {
        if (userNames == null || userNames.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("name", "in", userNames);
        return QueryServiceHelper.query("bos_user", "id,name,number", builder.toArray());
    }

    protected Long dealUserNumber(EntityMemberExcelVO excelVO, String userNumber, Map<String, Long> userNumberMap, ValidResult<String> valid) {
        Long userId = userNumberMap.get(userNumber);
        // An unknown number records the not-found error for this row and still returns the null id
        // for the caller to store.
        if (IDUtils.isNull(userId)) {
            valid.setOk(false);
            // Keyed by the VO's row index as a string, e.g. row 5 gives key "5".
            valid.getValidResultMap().put(String.valueOf(excelVO.getRowIndex()),
                    ResManager.loadKDString("责任人或执行人在系统中不存在对应的人员信息，请检查更新。",
                            "EntityMemberImport_34", "epm-eb-formplugin"));
        }
        return userId;
    }

    protected Long dealUserName(EntityMemberExcelVO excelVO, String userName, Map<String, Set<Long>> userNameMap, ValidResult<String> valid) {
        Set<Long> tmpSet = userNameMap.get(userName);
        // No match records a not-found error; more than one match records a duplicate-name error.
        if (tmpSet == null || tmpSet.isEmpty()) {
            valid.setOk(false);
            valid.getValidResultMap().put(String.valueOf(excelVO.getRowIndex()),
                    ResManager.loadKDString("责任人或执行人在系统中不存在对应的人员信息，请检查更新。", "EntityMemberImport_34", "epm-eb-formplugin"));
        } else if (tmpSet.size() > 1) {
            valid.setOk(false);
            valid.getValidResultMap().put(String.valueOf(excelVO.getRowIndex()),
                    ResManager.loadKDString("责任人或执行人存在重名用户，不能更新。", "EntityMemberImport_35", "epm-eb-formplugin"));
        }
        // Returns null when nothing matched. Otherwise it returns the first id the set yields,
        // which for duplicate names is one of them while the result is already marked failed.
        return tmpSet == null || tmpSet.isEmpty() ? null : tmpSet.iterator().next();
    }


}
