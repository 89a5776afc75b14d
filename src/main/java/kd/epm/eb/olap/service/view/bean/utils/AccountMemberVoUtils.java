/*
 * Specialises the shared member VO handling for account members. It widens the queried field list,
 * reads account rows from an Excel sheet into AccountMemberExcelVO, decides whether an imported
 * row changes a stored member, and writes account type, debit/credit direction and metric entries
 * into the member DynamicObject. The isModelByEB flag turns the show-number column, the metric
 * column and the metric entry rows on or off in every step, so field lists, row reading and saving
 * must agree on it. Saving metrics needs a SaveMemberContext, whose assist utils supply the metric
 * records by number.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.AccountMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

import org.apache.poi.ss.usermodel.Row;

public class AccountMemberVoUtils extends MemberVoUtils
{

    public AccountMemberVoUtils(IMemberContext context)
    {
        super(context);
    }

    @Override
    public String getFields()
    {
        // Account columns are added to the base list. The entryentity sub-fields are queried only
        // for non-EB models, which matches dealMetrics skipping the entry for EB models.
        String fields = super.getFields();
        fields += ",accounttype,drcrdirect";
        if(!getContext().getModel().isModelByEB()) {
            fields += ",entryentity.id,entryentity.metric,entryentity.databytime,entryentity.skip,entryentity.metricdescription,entryentity.change,entryentity.istopoly";
        }
        return fields;
    }

    @Override
    public String getViewFields()
    {
        String viewFields = super.getViewFields();
        return viewFields;
    }

    @Override
    public IMemberVO toMember(Row row)
    {
        // Cells are read left to right and index tracks the column. For a non-EB model with two
        // custom properties: number 0, show number 1, name 2, simple name 3, parent 4,
        // agg/type/direction 5 to 7, metrics 8, properties 9 and 10. For an EB model the show
        // number and metric columns are absent, so name is at 1 and the properties start at 7.
        int index = 0;
        AccountMemberExcelVO member = new AccountMemberExcelVO();
        member.setRowIndex(row.getRowNum());
        member.setNumber(POIUtils.getStringValue(row.getCell(index++)));
        if(!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row.getCell(index++)));
        }
        member.setName(POIUtils.getStringValue(row.getCell(index++)));
        member.setSimpleName(POIUtils.getStringValue(row.getCell(index++)));
        member.setParentNumber(POIUtils.getStringValue(row.getCell(index++)));

        if (getContext() instanceof SaveMemberContext)
        {
            member.transAggoprt(POIUtils.getStringValue(row.getCell(index++)),
                    (SaveMemberContext) getContext());
            member.transAccountType(POIUtils.getStringValue(row.getCell(index++)),
                    (SaveMemberContext) getContext());
            member.transDirection(POIUtils.getStringValue(row.getCell(index++)),
                    (SaveMemberContext) getContext());
        } else
        {
            // Outside a save context the three coded columns are not translated but are still
            // stepped over, so the columns after them keep their positions.
            index += 3;
        }

        if(!getContext().getModel().isModelByEB()) {
            String metricStr = POIUtils.getStringValue(row.getCell(index++));
            if (StringUtils.isNotEmpty(metricStr))
            {
                // Blanks are stripped before splitting, so "Money, Amount" yields Money and
                // Amount. An empty cell leaves setMetrics uncalled.
                metricStr = StringUtils.removeBlank(metricStr);
                String[] metrics = metricStr.split(",");
                member.setMetrics(CollectionUtils.asSet(metrics));
            }
        }

        // One column per custom property of the dimension, in the order the property cache returns
        // them, so that order must match the sheet layout.
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(
                getContext().getDimNumber());
        for (CustomProperty _property : customProperties)
        {
            member.addPropValue(_property.getNumber(),
                    POIUtils.getStringValue(row.getCell(index++)));
        }

        return member;
    }

    @Override
    public AccountMemberExcelVO createExcelVo()
    {
        return new AccountMemberExcelVO();
    }

    @Override
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current)
    {
        // Account-specific fields are compared only when the base check finds no change, and any
        // single difference marks the row as an update.
        boolean isUpdate = super.checkUpdate(excelVO, current);
        if (!isUpdate)
        {
            AccountMemberExcelVO accountVO = (AccountMemberExcelVO) excelVO;
            isUpdate = StringUtils.notEquals(excelVO.getShowNumber(), current.getShowNumber())
                    || StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(),
                    true)
                    || StringUtils.notEquals(accountVO.getAccountType(),
                    current.getAccountType())
                    || StringUtils.notEquals(accountVO.getDrcrdirect(), current.getDrcrdirect())
                    || checkMetric(accountVO, current);
        }
        return isUpdate;
    }

    protected boolean checkMetric(AccountMemberExcelVO excelVO, DimensionViewMember current)
    {
        boolean isUpdate;
        {
            // Two nulls count as unchanged, null against non-null counts as changed, and two
            // present values are compared with equals.
            if (excelVO.getMetrics() != null && current.getMetrics() != null)
            {
                isUpdate = !excelVO.getMetrics().equals(current.getMetrics());
            } else
            {
                isUpdate = excelVO.getMetrics() != null || current.getMetrics() != null;
            }
        }
        return isUpdate;
    }

    @Override
    public boolean checkViewUpdate(MemberExcelVO excelVO, DimensionViewMember current)
    {
        boolean isUpdate = super.checkViewUpdate(excelVO, current);
        if (!isUpdate)
        {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(),
                    true);
        }
        return isUpdate;
    }

    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO,
            Map<Object, DynamicObject> updateObjects)
    {
        DynamicObject object = super.toMemberObject(excelVO, updateObjects);
        if (object != null) //新增，或者更新了
        {
            AccountMemberExcelVO account = (AccountMemberExcelVO) excelVO;
            object.set("accounttype", account.getAccountType());
            object.set("drcrdirect", account.getDrcrdirect());

            // Only new members get the dataset id and a default metric. An empty metric list
            // becomes Money for finance type 50 and Amount for any other type, so a statistics row
            // with no metric cell gets Amount.
            if (account.isAddNew())
            {
                object.set("dataset", getContext().getDatasetId());
                if(CollectionUtils.isEmpty(account.getMetrics())) {
                    if(StringUtils.equals(MemberVOAssistUtils.ACCOUNT_TYPE_FINANCE, account.getAccountType())) {
                        account.addMetric("Money");
                    } else {
                        account.addMetric("Amount");
                    }
                }
            }

            // Runs for new and updated members alike, so the metric entries are always rebuilt
            // from the VO.
            dealMetrics(account, object);
        }


        return object;
    }

    @Override
    public DynamicObject toViewMemberObject(MemberExcelVO excelVO,
            Map<Object, DynamicObject> updateViewObjects)
    {
        DynamicObject view = super.toViewMemberObject(excelVO, updateViewObjects);
        return view;
    }

    protected void dealMetrics(AccountMemberExcelVO excelVO, DynamicObject object)
    {
        if(getContext().getModel().isModelByEB()) {
            return;
        }
        DynamicObjectCollection metrics = object.getDynamicObjectCollection(
                "entryentity");
        // Entries are cleared before rebuilding, so the saved rows mirror the VO metrics exactly
        // and a metric removed from the sheet drops out.
        metrics.clear();
        if(excelVO.getMetrics()!=null){
            for (String metric : excelVO.getMetrics())
            {
                DynamicObject refMetric = metrics.addNew();
                // Resolves the metric number to the system metric record, whose id and isagg flag
                // fill the entry below.
                DynamicObject sysMetric = getMetrics().get(metric);
                refMetric.set("databytime", "0");
                refMetric.set("skip", "0");
                refMetric.set("metricdescription", "");
                // Amount gets change 6 and every other metric gets 1. databytime and skip start at
                // 0 and the description starts empty.
                if("Amount".equals(metric)) {
                    refMetric.set("change", 6);
                } else {
                    refMetric.set("change", 1);
                }
                refMetric.set("istopoly", sysMetric.getBoolean("isagg"));
                refMetric.set("metric", sysMetric.getString("id"));
            }
        }
    }

    protected Map<String, DynamicObject> getMetrics()
    {
        // The cast means the metric lookup works only in a save context. The map is cached inside
        // the MemberVOAssistUtils instance that is returned.
        return ((SaveMemberContext)getContext()).getVoAssistUtils().getMetric(getContext().getModel().getId());
    }

}
