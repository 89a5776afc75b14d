/*
 * Models a function that reads one named attribute from a member of a dimension. The attribute
 * text is stored with an extra character at each end, which getAttribute strips before use. toMdx
 * appends a Properties('name') call to the member's MDX and registers the attribute for the
 * dimension, while toPanel shows the dimension name, the member panels and the property's display
 * name. doCheck requires a range-function parent tool, a dimension present in the data set, and an
 * enclosing AttributeFun with the same dimension and attribute. It then checks the member with
 * this function as its parent.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class GetAttributeFun extends SetFun {
    /**
     * Member whose attribute is read; when set, it takes on this function's dimension number.
     */
    private SingleMemberExpr memberExpr;
    private String attribute;


    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(new IExpress[]{this.memberExpr});
    }


    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        // The dimension number is copied at call time, so setDimNumber must run before this
        // setter.
        memberExpr.setDimNumber(this.getDimNumber());
        this.memberExpr = memberExpr;
    }


    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Drops the first and last character, so stored text (Color) gives Color; text shorter than
     * two characters makes substring throw.
     */
    public String getAttribute() {
        //去括号
        return this.attribute.substring(1, this.attribute.length() - 1);
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();
        sb.append(memberExpr.toMdx(env));
        String attribute = getAttribute();
        // With member MDX M and attribute Color, this yields M.Properties('Color').
        sb.append(".Properties(").append("'").append(attribute).append("'").append(")");
        // Rendering also records the attribute in the environment, so every toMdx call registers
        // it.
        env.addDimAttribute(this.getDimNumber(), attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        Dimension d = env.getModelCache().getDimension(this.getDimNumber());
        panel1.addShowStringAndValue("@GetAttribute("+d.getName()+",",null);
        // seq++ gives the opening panel sequence 0 and the closing panel sequence 1, with keys
        // ending in 0 and 1.
        panel1.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel1);
        panels.addAll(this.memberExpr.toPanel(env));
        MemberPropCache memberPropCache = env.getMemberPropCache();
        // The display name comes from the member property cache, looked up by dimension number and
        // the stripped attribute.
        CustomProperty property = memberPropCache.getProperty(d.getNumber(), this.getAttribute());
        ExprPanel panel2 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(","+property.getName()+")",null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(),seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        //如果父工具不是范围函数，则抛出异常
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }

        String currentFunDimNumber = this.getDimNumber();
        if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            // 上下文维度缺失
            ParseExceptionCatcher.throwException4();
        }

        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        // With no parent the check fails outright, so this function is valid only when nested
        // inside an attribute function.
        if(parentExpress != null) {
            // getAttribute必须属于Attribute
            boolean parentIsAttribute = parentExpress instanceof AttributeFun;
            if(!parentIsAttribute){
                ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
            }

            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, this.getDimNumber());
            }

            //校验属性,1.getAttribute的的属性必须在对应attribute的范围内，否则抛错提示属性未选择
            String parentAttributeNumber = ParseUtils.getExpressAttributeNumber(parentExpress);
            // The stripped attribute must equal the parent's attribute number exactly, case
            // included.
            String currentAttributeNumber = this.getAttribute();
            if(!currentAttributeNumber.equals(parentAttributeNumber)){
                ParseExceptionCatcher.throwGetAttributeNotEqualsAttributeException(parentAttributeNumber,currentAttributeNumber);
            }
        }else{
            //2.属性字段本身不属于属性
            ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
        }


        if (memberExpr != null) {
            // This function is the parent only while the member is checked; the parent is then set
            // to null rather than to the previous value.
            env.setParentExpress(this);
            memberExpr.doCheck(env);
            env.setParentExpress(null);
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        // The member alone decides the range; reading an attribute does not widen it.
        return memberExpr.analyzeRange(newLeftRange, evaluator);
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return FunReturnType.String;
    }
}
