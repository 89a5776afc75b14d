/*
 * Specialises the shared member VO handling for entity members. It adds currency, owner and
 * executor to the queried fields and offset-entry and disable to the view fields, reads entity
 * rows from an Excel sheet, detects changes, and fills defaults when a new member is saved. Owner
 * and executor are compared and written only when checkRefMember reports false for the row. New
 * members get the model's currency member numbered CNY, which is looked up once per instance and
 * then cached.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.OffsetEntrySourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.EntityMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

import org.apache.poi.ss.usermodel.Row;

public class EntityMemberVoUtils extends MemberVoUtils
{
    public EntityMemberVoUtils(IMemberContext context)
    {
        super(context);
    }

    @Override
    public String getFields()
    {
        String fields = super.getFields();
        fields += ",currency.id,owner.id,executor.id";
        return fields;
    }

    @Override
    public String getViewFields()
    {
        String viewFields = super.getViewFields();
        viewFields += ",isoffsetentry,disable";
        return viewFields;
    }

    @Override
    public IMemberVO toMember(Row row)
    {
        // Non-EB layout: number 0, show number 1, name 2, simple name 3, parent 4, agg operator 5,
        // owner name and number 6 to 7, executor name and number 8 to 9, then one column per
        // custom property. An EB model has no show number column, so every later column moves left
        // by one.
        int index = 0;
        EntityMemberExcelVO member = new EntityMemberExcelVO();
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
        } else
        {
            // The agg column is stepped over when not saving, so the owner and executor columns
            // keep their positions.
            index++;
        }

        member.setOwnerName(POIUtils.getStringValue(row.getCell(index++)));
        member.setOwnerNumber(POIUtils.getStringValue(row.getCell(index++)));
        member.setExecutorName(POIUtils.getStringValue(row.getCell(index++)));
        member.setExecutorNumber(POIUtils.getStringValue(row.getCell(index++)));


        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(
                getContext().getDimNumber());
        for (CustomProperty _property : customProperties)
        {
            member.addPropValue(_property.getNumber(),
                    POIUtils.getStringValue(row.getCell(index++)));
        }

        // Description is read five columns past the column after the last property. With no
        // properties on a non-EB model, index is 10 and the description comes from column 15.
        member.setDescription(POIUtils.getStringValue(row.getCell(index + 5)));

        return member;
    }

    @Override
    public EntityMemberExcelVO createExcelVo()
    {
        return new EntityMemberExcelVO();
    }

    @Override
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current)
    {
        boolean isUpdate = super.checkUpdate(excelVO, current);
        if (!isUpdate)
        {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(),
                    true)
                    || StringUtils.notEquals(excelVO.getDescription(), current.getDescription(),
                    true);
            // Owner and executor ids are compared with Objects.equals, so two nulls match. The
            // comparison is skipped when checkRefMember is true.
            if (!isUpdate && !checkRefMember(excelVO))
            {
                EntityMemberExcelVO _entityVO = (EntityMemberExcelVO) excelVO;
                isUpdate = !Objects.equals(_entityVO.getExecutorId(), current.getExecutorId())
                        || !Objects.equals(_entityVO.getOwnerId(), current.getOwnerId());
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

    /**
     * Lazily filled id of the model's CNY currency member. A stored 0 means none was found, and
     * because it is non-null the query is not run again.
     */
    private Long currencyId = null;

    public Long getCurrencyId()
    {
        if(this.currencyId == null)
        {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getContext().getModel().getId());
            builder.add("number", "=", "CNY");
            DynamicObject object = QueryServiceHelper.queryOne(
                    "epm_currencymembertree", "id", builder.toArray());
            if(object != null)
            {
                this.currencyId = object.getLong("id");
            }
            else
            {
                this.currencyId = 0l;
            }
        }
        return this.currencyId;
    }

    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO,
            Map<Object, DynamicObject> updateObjects)
    {
        DynamicObject object = super.toMemberObject(excelVO, updateObjects);

        if (object != null) //新增，或者更新了
        {
            EntityMemberExcelVO entityVO = (EntityMemberExcelVO) excelVO;

            // Offset source IGNORE and the offset, merge, inner and outer organisation flags set
            // to 0 are applied only on creation, so updates keep the stored values.
            if(excelVO.isAddNew()) {
                object.set("offsetsource", OffsetEntrySourceEnum.IGNORE.getIndex());
                object.set("isoffsetentry", "0");
                object.set("mergernode", "0");
                object.set("isinnerorg", "0");
                object.set("isouterorg", "0");
                object.set("currency", getCurrencyId());
            }

            // Mirrors checkUpdate: when checkRefMember is true, owner and executor are neither
            // compared nor overwritten.
            if (!checkRefMember(excelVO))
            {
                object.set("owner", entityVO.getOwnerId());
                object.set("executor", entityVO.getExecutorId());
            }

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
}
