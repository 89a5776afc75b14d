/*
 * Models an @IsAttribute test that compares a dimension's current member's custom property with a
 * given value and yields a Boolean. The dimension number, property and value are set through
 * setters, and the property and value are kept with one wrapping character at each end. toMdx
 * resolves the value through the model's member property cache, builds an MDX comparison against
 * that value's global order, and records the dimension/property pair on the environment. toPanel
 * resolves the display names of the dimension, property and value, and emits them as a run of
 * string panels that share this function's key. Shrek conversion always fails, and doCheck does
 * nothing.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class IsAttributeFun extends AbstractFun {

    /**
     * Dimension number used for both the model cache lookup and the property cache lookups.
     */
    private String dimNumber;

    /**
     * Raw property text with one wrapping character at each end; read it through getAttribute.
     */
    private String attribute;

    /**
     * Raw value text, kept wrapped like attribute.
     */
    private String attributeValue;

    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * Drops the first and last character, so a stored 'High' with its quotes becomes High. The
     * stored text must be non-null and at least two characters long, or substring throws.
     */
    public String getAttributeValue() {
        return attributeValue.substring(1, attributeValue.length() - 1);
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Strips the wrapping exactly as getAttributeValue does.
     */
    public String getAttribute() {
        return attribute.substring(1, attribute.length() - 1);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Boolean;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(getDimNumber());
        String attribute = getAttribute();
        // The property cache is obtained per model id, and one is created if none exists yet.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(),
                getAttributeValue());
        sb.append("IsAttribute(");
        // Produces IsAttribute(`short`.CurrentMember.Properties('attr') = N), where N is the
        // value's global order rather than its name.
        sb.append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('")
                .append(attribute).append("') = ").append(propertyValue.getGlobalOrder()).append(')');
        // Side effect: each toMdx call also registers this dimension/property pair on env.
        env.addDimAttribute(getDimNumber(), attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The mock calculated value is stringified and attached only to the opening panel;
        // handleFuncValueMap files it under this function's key with the "@IsAttribute(" label.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        final String funKey = getFunKey();
        handleFuncValueMap(env, funKey, funcValue, "@IsAttribute(");
        List<ExprPanel> panels = Lists.newLinkedList();
        // Five panels use sequences 0 to 4 in order: name, dimension, property, value and closing
        // parenthesis. The last one uses seq without incrementing it.
        int seq = 0;
        ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel.addShowStringAndValue("@IsAttribute(", funcValue);
        panel.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel);

        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue(dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        MemberPropCache memberPropCache = env.getMemberPropCache();
        // The property is looked up by the resolved dimension's number, while the value lookup
        // below uses getDimNumber() directly.
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), getAttribute());
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(property.getName() + ",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(propertyValue.getName(), null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel3);

        ExprPanel panel4 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel4.addShowStringAndValue(")", null);
        panel4.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel4);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        // Always throws: multidimensional calculation does not support @IsAttribute.
        throw new ParseException(ResManager.loadKDString("多维计算不支持@IsAttribute函数！", "IsAttributeFun_0", "epm-eb-olap",
                new Object[0]));
    }

    @Override
    public void doCheck(CheckEnvironment env) {

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        return true;
    }
}
