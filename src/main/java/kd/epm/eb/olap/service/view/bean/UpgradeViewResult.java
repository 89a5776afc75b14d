/*
 * Carries the outcome of an upgrade run: a free message, an error text, and three lists of Model
 * objects split into those already upgraded, those upgraded now and those that failed. Each list
 * starts empty with room for 16 entries, so a caller can add to it through its getter without a
 * null check.
 */
package kd.epm.eb.olap.service.view.bean;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.Model;

public class UpgradeViewResult {

    /**
     * 错误信息
     */
    private String message;

    /**
     * 已升级对象
     */
    private List<Model> alreadyUpgradeModel = new ArrayList<>(16);

    /**
     * 升级成功的对象
     */
    private List<Model> successModel = new ArrayList<>(16);

    /**
     * 升级失败的对象
     */
    private List<Model> failModel = new ArrayList<>(16);

    /**
     * 升级失败原因
     */
    private String errorMessage;




    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Model> getAlreadyUpgradeModel() {
        return alreadyUpgradeModel;
    }

    public void setAlreadyUpgradeModel(List<Model> alreadyUpgradeModel) {
        this.alreadyUpgradeModel = alreadyUpgradeModel;
    }

    public List<Model> getSuccessModel() {
        return successModel;
    }

    public void setSuccessModel(List<Model> successModel) {
        this.successModel = successModel;
    }

    public List<Model> getFailModel() {
        return failModel;
    }

    /**
     * The setters replace the list itself rather than merging into it, so passing null here brings
     * back the null case the field initialisers avoid.
     */
    public void setFailModel(List<Model> failModel) {
        this.failModel = failModel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
