/*
 * Holds lookup tables for importing and exporting dimension members: accepted spellings of the
 * add, subtract and skip aggregation operators, sign-to-label maps for export, account type and
 * debit/credit translations, the model's metrics by number, IC entity numbers and enable/disable
 * labels. Every table is built on first use and kept in an instance field. Because get() returns a
 * new instance on each call, a caller must keep one instance to reuse the cached tables.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;

public class MemberVOAssistUtils
{
    public static MemberVOAssistUtils get(){
        return new MemberVOAssistUtils();
    }

    private Set<String> ADD_SIGN = null;

    public Set<String>  getADDSign()
    {
        if (ADD_SIGN == null)
        {
            // Accepts the enum name, its sign and three localised labels, including full-width and
            // ASCII parenthesis forms, so both 加(+) and 加（+） in a sheet match as add.
            ADD_SIGN = Sets.newHashSet();
            ADD_SIGN.add(AggOprtEnum.ADD.getName());
            ADD_SIGN.add(AggOprtEnum.ADD.getSign());
            ADD_SIGN.add(ResManager.loadKDString("加", "DimMemImportBasePlugin_24", "epm-eb-formplugin"));
            ADD_SIGN.add(ResManager.loadKDString("加（+）", "DimMemImportBasePlugin_25", "epm-eb-formplugin"));
            ADD_SIGN.add(ResManager.loadKDString("加(+)", "DimMemImportBasePlugin_26", "epm-eb-formplugin"));
        }
        return ADD_SIGN;
    }

    private Set<String> SUB_SIGN = null;

    public Set<String>  getSubSign()
    {
        if (SUB_SIGN == null)
        {
            // The same five forms as the add set, for subtract.
            SUB_SIGN = Sets.newHashSet();
            SUB_SIGN.add(AggOprtEnum.SUBSTRACT.getName());
            SUB_SIGN.add(AggOprtEnum.SUBSTRACT.getSign());
            SUB_SIGN.add(ResManager.loadKDString("减", "DimMemImportBasePlugin_27", "epm-eb-formplugin"));
            SUB_SIGN.add(ResManager.loadKDString("减（-）", "DimMemImportBasePlugin_28", "epm-eb-formplugin"));
            SUB_SIGN.add(ResManager.loadKDString("减(-)", "DimMemImportBasePlugin_29", "epm-eb-formplugin"));
        }
        return SUB_SIGN;
    }

    private Set<String> SKIP_SIGN = null;

    public Set<String>  getSkipSign()
    {
        if (SKIP_SIGN == null)
        {
            // The same five forms as the add set, for skip.
            SKIP_SIGN = Sets.newHashSet();
            SKIP_SIGN.add(AggOprtEnum.SKIP.getName());
            SKIP_SIGN.add(AggOprtEnum.SKIP.getSign());
            SKIP_SIGN.add(ResManager.loadKDString("忽略", "DimMemImportBasePlugin_30", "epm-eb-formplugin"));
            SKIP_SIGN.add(ResManager.loadKDString("忽略（~）", "DimMemImportBasePlugin_31", "epm-eb-formplugin"));
            SKIP_SIGN.add(ResManager.loadKDString("忽略(~)", "DimMemImportBasePlugin_32", "epm-eb-formplugin"));
        }
        return SKIP_SIGN;
    }

    private Map<String, String> AGG_OPRT = null;

    /**
     * Works in the export direction: each stored sign maps to one display label.
     */
    private Map<String, String> getAggOper()
    {
        if (AGG_OPRT == null)
        {
            AGG_OPRT = new HashMap<>();
            AGG_OPRT.put(AggOprtEnum.ADD.getSign(),
                    ResManager.loadKDString("加(+)", "DimMemberExportBasePlugin_2", "epm-eb-cube"));
            AGG_OPRT.put(AggOprtEnum.SUBSTRACT.getSign(),
                    ResManager.loadKDString("减(-)", "DimMemberExportBasePlugin_3", "epm-eb-cube"));
            AGG_OPRT.put(AggOprtEnum.SKIP.getSign(),
                    ResManager.loadKDString("忽略(~)", "DimMemberExportBasePlugin_4", "epm-eb-cube"));
        }
        return AGG_OPRT;
    }

    public String getAggOprt(Object value)
    {
        // A non-String value throws ClassCastException on the cast, and an unknown sign gives
        // null.
        return getAggOper().get((String) value);
    }

    private Map<String, String> ACCOUNT_TYPE = null;
    /**
     * Stored codes for the finance and statistics account types. AccountMemberVoUtils uses the
     * finance code to choose Money as the default metric.
     */
    public static final String ACCOUNT_TYPE_FINANCE = "50";

    public static final String ACCOUNT_TYPE_STATISTICS = "51";

    public Map<String, String> getAccountType()
    {
        if (ACCOUNT_TYPE == null)
        {
            // Maps the localised label read from a sheet to its code, so 财务类 becomes 50 and 统计类
            // becomes 51.
            ACCOUNT_TYPE = Maps.newHashMap();
            ACCOUNT_TYPE.put(
                    ResManager.loadKDString("财务类", "AccountMemberImport_20",
                            "epm-eb-formplugin"), ACCOUNT_TYPE_FINANCE);
            ACCOUNT_TYPE.put(ResManager.loadKDString("统计类", "AccountMemberImport_21",
                    "epm-eb-formplugin"), ACCOUNT_TYPE_STATISTICS);

        }
        return ACCOUNT_TYPE;
    }

    private Map<String, String> ACCOUNT_DEBIT_CREDIT = null;

    public Map<String, String> getAccountDebitCreDit()
    {
        if (ACCOUNT_DEBIT_CREDIT == null)
        {
            ACCOUNT_DEBIT_CREDIT = Maps.newHashMapWithExpectedSize(8);
            // Both directions go into one map, name to index string and index string to name, so
            // transDebitCreDit translates either way. This holds only while no name equals another
            // constant's index string.
            for (AccountDirectionEnum _enum : AccountDirectionEnum.values())
            {
                ACCOUNT_DEBIT_CREDIT.put(_enum.getName(), String.valueOf(_enum.getIndex()));
                ACCOUNT_DEBIT_CREDIT.put(String.valueOf(_enum.getIndex()), _enum.getName());
            }
        }
        return ACCOUNT_DEBIT_CREDIT;
    }

    public String transDebitCreDit(Object debitCreDit)
    {
        return getAccountDebitCreDit().get((String) debitCreDit);
    }

    private Map<String, String> TYPE_ACCOUNT = null;
    private Map<String, String> getTypeAccount()
    {
        if (TYPE_ACCOUNT == null)
        {
            TYPE_ACCOUNT = new HashMap<>();
            TYPE_ACCOUNT.put(ACCOUNT_TYPE_FINANCE,
                    ResManager.loadKDString("财务类", "AccountMemberExport_0", "epm-eb-cube"));
            TYPE_ACCOUNT.put(ACCOUNT_TYPE_STATISTICS,
                    ResManager.loadKDString("统计类", "AccountMemberExport_1", "epm-eb-cube"));
        }
        return TYPE_ACCOUNT;
    }

    /**
     * 报表账户维度数据类型
     */
    public String transAccountType(Object value)
    {
        // An unknown or null code falls back to the statistics label, so a member without an
        // account type exports as 统计类.
        String _accountType = getTypeAccount().get((String) value);
        if (_accountType == null)
        {
            _accountType = getTypeAccount().get(ACCOUNT_TYPE_STATISTICS);
        }
        return _accountType;
    }

    private Map<String, DynamicObject> METRICS = null;

    public Map<String, DynamicObject> getMetric(Long modelId)
    {
        // The map is built once per instance from the first call's model id, so one instance
        // serves one model.
        if (METRICS == null)
        {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            Map<Object, DynamicObject> _metrics = BusinessDataServiceHelper.loadFromCache(
                    SysDimensionEnum.Metric.getMemberTreemodel(), builder.toArray());
            if (_metrics != null)
            {
                // Keyed by metric number, and Collectors.toMap throws IllegalStateException on a
                // duplicate number. If loadFromCache returns null, METRICS stays null and the load
                // is tried again on the next call.
                METRICS =  _metrics.values().stream().collect(
                        Collectors.toMap(m -> m.getString("number"), m -> m));
            }
        }
        return METRICS;
    }

    private Set<String> IC_ENTIRY = null;

    public Set<String> getICEntity()
    {
        if (IC_ENTIRY == null)
        {
            IC_ENTIRY = new HashSet<>();
            // Entity numbers that getICEntity reports as IC entities.
            IC_ENTIRY.add("ICEntity");
            IC_ENTIRY.add("ICOEntity");
        }
        return IC_ENTIRY;
    }

    private Map<String, String> DISABLE_STR = null;

    protected Map<String, String> getDISABLE_STR()
    {
        if (DISABLE_STR == null)
        {
            DISABLE_STR = new HashMap<>();
            DISABLE_STR.put("0",
                    ResManager.loadKDString("启用", "DimMemberExportBasePlugin_12", "epm-eb-cube"));
            DISABLE_STR.put("1",
                    ResManager.loadKDString("禁用", "DimMemberExportBasePlugin_13", "epm-eb-cube"));
        }
        return DISABLE_STR;
    }

    public String getDisable(Object disable)
    {
        // A Boolean goes to the boolean overload. Any other value is cast to String, where "0"
        // gives the enabled label, "1" the disabled label and anything else null.
        if (disable instanceof Boolean)
        {
            boolean _disable = (Boolean) disable;
            return getDisable(_disable);
        }
        return getDISABLE_STR().get((String) disable);
    }

    public String getDisable(boolean disable)
    {
        return getDISABLE_STR().get(disable ? "1" : "0");
    }
}
