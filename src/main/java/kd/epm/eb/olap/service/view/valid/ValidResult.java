/*
 * Carries a validation outcome: an ok flag, an optional code and message, and per-row messages
 * keyed by row number as a string. Setting a message or adding a row result flips ok to false. The
 * row map and the list are created on first access, so their getters never return null.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.StringUtils;

/**
 * 校验结果
 *
 */
public class ValidResult<T> {
    //*********************************
    //
    // 全局对象
    //
    //*********************************

    public static final ValidResult<String> SUCCEED = new ValidResult<>();

    //*********************************
    //
    // 成员字段
    //
    //*********************************

    /**
     * 校验结果-正常
     */
    private boolean ok = true;
    /**
     * 错误码
     */
    private String errCode = "";
    /**
     * 错误描述
     */
    private String errMsg;
    /**
     * 数据校验时用于保存错误的数据校验结果：<行号,结果>
     */
    private Map<String, T> validResultMap = null;
    /**
     * 数据校验时用于保存错误的数据校验结果
     */
    private List<T> validResultList = null;

    //*********************************
    //
    // 构造函数
    //
    //*********************************

    public ValidResult() {
    }

    /**
     * The single-message constructor always builds a failed result.
     */
    public ValidResult(String errMsg) {
        this(false, errMsg);
    }

    public ValidResult(boolean ok, String errMsg) {
        // errCode becomes null here, whereas the no-argument constructor leaves it as "".
        this(ok, null, errMsg);
    }

    public ValidResult(boolean ok, String errCode, String errMsg) {
        this.ok = ok;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }


    //*********************************
    //
    // getter方法|setter方法
    //
    //*********************************

    public boolean ok() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        // Any message, even null, marks the result as failed.
        this.setOk(false);
        this.errMsg = errMsg;
    }

    public Map<String, T> getValidResultMap() {
        if (validResultMap == null) {
            this.validResultMap = Maps.newHashMap();
        }
        return this.validResultMap;
    }

    /**
     * The row number becomes its decimal string, so row 5 is stored under "5".
     */
    public void addValidResult(int key, T value) {
        this.addValidResult(String.valueOf(key), value);
    }

    public void addValidResult(String key, T value) {
        // An empty key is ignored and leaves ok unchanged.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        this.setOk(false);
        // A second result for the same row replaces the first.
        getValidResultMap().put(key, value);
    }

    /**
     * The other result's message overwrites this one's and marks this result failed, even when the
     * other was ok and had no message.
     */
    public void mergeErrorValidResult(ValidResult<?> valid) {
        if (valid == null) {
            return;
        }
        this.setErrMsg(valid.getErrMsg());
        // Row entries are copied through addValidResult, so matching row keys overwrite and empty
        // keys are dropped.
        for (Map.Entry entry : valid.getValidResultMap().entrySet()) {
            this.addValidResult((String) entry.getKey(), (T) entry.getValue());
        }
    }

    public List<T> getValidResultList() {
        if (this.validResultList == null) {
            this.validResultList = Lists.newArrayList();
        }
        return validResultList;
    }

    public void setValidResultList(List<T> validResultList) {
        this.validResultList = validResultList;
    }
}
