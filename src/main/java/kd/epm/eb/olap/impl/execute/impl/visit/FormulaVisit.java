/*
 * Turns a parsed formula expression tree back into formula text. The general visit(IExpress)
 * checks the node's runtime type and passes it to the matching typed overload. Each overload
 * writes its own function name and brackets, then writes its child nodes through appendChild,
 * which calls visit(IExpress) again; this repeats down the whole tree. Most overloads let
 * appendChild put a comma after every argument and then overwrite the final comma with ')'. The
 * visitor keeps no state of its own. The context object is handed unchanged to every recursive
 * call, and only OtherFun reads it directly.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeSFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbsFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeValueExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateDifFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNameFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNumberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IRRFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IsAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MonthFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NPVFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearValueFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;

/**
 *
 * 公式解析总访问器
 * 注意：子访问器可以递归访问
 *
 * */
public class FormulaVisit {
    /**
     * Checks the node against each type in turn, and the first instanceof that matches picks the
     * overload. If one of these types extends another, the earlier check wins, so reordering the
     * chain can change which overload runs. The cast makes the compiler bind to the typed
     * overload, not back to this method, so there is no infinite recursion.
     */
    public FormulaVisitResult visit(IExpress express, FormulaVisitContext formulaVisitContext){
        FormulaVisitResult formulaVisitResult = null;
        // A null node still gets a result object, so direct callers such as the AbsFun overload
        // can read getFormulaStr without checking for null first.
        if(express == null){
            formulaVisitResult = new FormulaVisitResult();
        }else if(express instanceof AbsFun){
            formulaVisitResult = visit((AbsFun) express, formulaVisitContext);
        }else if(express instanceof AttributeFun){
            formulaVisitResult = visit((AttributeFun) express, formulaVisitContext);
        }else if(express instanceof GetAttributeFun){
            formulaVisitResult = visit((GetAttributeFun) express, formulaVisitContext);
        }else if(express instanceof AttributeValueExpr){
            formulaVisitResult = visit((AttributeValueExpr) express, formulaVisitContext);
        }else if(express instanceof AVGRangeFun){
            formulaVisitResult = visit((AVGRangeFun) express, formulaVisitContext);
        }else if(express instanceof AVGRangeSFun){
            formulaVisitResult = visit((AVGRangeSFun) express, formulaVisitContext);
        }else if(express instanceof BinaryExpr){
            formulaVisitResult = visit((BinaryExpr) express, formulaVisitContext);
        }else if(express instanceof CurrentMemberFun){
            formulaVisitResult = visit((CurrentMemberFun) express, formulaVisitContext);
        }else if(express instanceof DateExpr){
            formulaVisitResult = visit((DateExpr) express, formulaVisitContext);
        }else if(express instanceof IfExpr){
            formulaVisitResult = visit((IfExpr) express, formulaVisitContext);
        }else if(express instanceof IRRFun){
            formulaVisitResult = visit((IRRFun) express, formulaVisitContext);
        }else if(express instanceof ListFun){
            formulaVisitResult = visit((ListFun) express, formulaVisitContext);
        }else if(express instanceof MaxFun){
            formulaVisitResult = visit((MaxFun) express, formulaVisitContext);
        }else if(express instanceof MaxRangeFun){
            formulaVisitResult = visit((MaxRangeFun) express, formulaVisitContext);
        }else if(express instanceof MdxMemberExpr){
            formulaVisitResult = visit((MdxMemberExpr) express, formulaVisitContext);
        }else if(express instanceof MinFun){
            formulaVisitResult = visit((MinFun) express, formulaVisitContext);
        }else if(express instanceof MinRangeFun){
            formulaVisitResult = visit((MinRangeFun) express, formulaVisitContext);
        }else if(express instanceof NPVFun){
            formulaVisitResult = visit((NPVFun) express, formulaVisitContext);
        }else if(express instanceof NumberExpr){
            formulaVisitResult = visit((NumberExpr) express, formulaVisitContext);
        }else if(express instanceof OtherFun){
            formulaVisitResult = visit((OtherFun) express, formulaVisitContext);
        }else if(express instanceof AncestorFun){
            formulaVisitResult = visit((AncestorFun) express, formulaVisitContext);
        }else if(express instanceof ParentFun){
            formulaVisitResult = visit((ParentFun) express, formulaVisitContext);
        }else if(express instanceof GetNumberFun){
            formulaVisitResult = visit((GetNumberFun) express, formulaVisitContext);
        }else if(express instanceof GetNameFun){
            formulaVisitResult = visit((GetNameFun) express, formulaVisitContext);
        }else if(express instanceof MemberFun){
            formulaVisitResult = visit((MemberFun) express, formulaVisitContext);
        }else if(express instanceof RangeMemberSetFun){
            formulaVisitResult = visit((RangeMemberSetFun) express, formulaVisitContext);
        }else if(express instanceof ChildrenFun){
            formulaVisitResult = visit((ChildrenFun) express, formulaVisitContext);
        }else if(express instanceof RelativeFun){
            formulaVisitResult = visit((RelativeFun) express, formulaVisitContext);
        }else if(express instanceof SiblingFun){
            formulaVisitResult = visit((SiblingFun) express, formulaVisitContext);
        }else if(express instanceof SimpleMemberSetFun){
            formulaVisitResult = visit((SimpleMemberSetFun) express, formulaVisitContext);
        }else if(express instanceof SingleMemberExpr){
            formulaVisitResult = visit((SingleMemberExpr) express, formulaVisitContext);
        }else if(express instanceof StringExpr){
            formulaVisitResult = visit((StringExpr) express, formulaVisitContext);
        }else if(express instanceof SumFun){
            formulaVisitResult = visit((SumFun) express, formulaVisitContext);
        }else if(express instanceof WordExpr){
            formulaVisitResult = visit((WordExpr) express, formulaVisitContext);
        }else if(express instanceof PeriodShiftFun){
            formulaVisitResult = visit((PeriodShiftFun) express, formulaVisitContext);
        }else if(express instanceof YearValueFun){
            formulaVisitResult = visit((YearValueFun) express, formulaVisitContext);
        }else if(express instanceof DateDifFun){
            formulaVisitResult = visit((DateDifFun) express, formulaVisitContext);
        }else if (express instanceof DateFun) {
            formulaVisitResult = visit((DateFun) express, formulaVisitContext);
        }else if(express instanceof MonthFun){
            formulaVisitResult = visit((MonthFun) express, formulaVisitContext);
        }else if(express instanceof YearFun){
            formulaVisitResult = visit((YearFun) express, formulaVisitContext);
        }else if(express instanceof IsAttributeFun){
            formulaVisitResult = visit((IsAttributeFun) express, formulaVisitContext);
        }

        // Covers a node that matches none of the types above, and an overload that returns null
        // (OtherFun hands back whatever its own formulaVisit gives). Because of this, the
        // dispatcher never returns null.
        if(formulaVisitResult == null) {
            formulaVisitResult = new FormulaVisitResult();
        }

        return formulaVisitResult;
    }

    public FormulaVisitResult visit(AbsFun express, FormulaVisitContext formulaVisitContext) {
        FormulaVisitResult formulaVisitResult = new FormulaVisitResult();
        formulaVisitResult.setFormulaStr("@ABS(");
        FormulaVisitResult childResult =visit(express.getExpress(), formulaVisitContext);
        formulaVisitResult.setFormulaStr(formulaVisitResult.getFormulaStr() + childResult.getFormulaStr() + ")");
        return formulaVisitResult;
    }

    public FormulaVisitResult visit(AttributeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Attribute");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getSetExpr(), sb, formulaVisitContext);
        this.appendChild(new SingleMemberExpr(express.getAttribute()), sb, formulaVisitContext);
        this.appendChild(express.getAttributeValue(), sb, formulaVisitContext);
        // Relies on the last appendChild call having written a comma. A null child still writes
        // its comma, so the argument slots keep their positions.
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(GetAttributeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@GetAttribute");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        this.appendChild(new SingleMemberExpr(express.getAttribute()), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Renders the attribute value as a backticked member. setLength then removes the comma that
     * appendChild always adds, so value X becomes exactly "`X`".
     */
    public FormulaVisitResult visit(AttributeValueExpr express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder();
        this.appendChild(new SingleMemberExpr(express.getAttributeValue()), sb, formulaVisitContext);
        sb.setLength(sb.length() - 1);
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Joins every argument with commas. At least one argument is needed, so that the character
     * overwritten by ')' is a comma and not the opening '('.
     */
    public FormulaVisitResult visit(AVGRangeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@AVGRange(");
        for (IExpress arg : express.getArgs()) {
            this.appendChild(arg, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(AVGRangeSFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@AVGRangeS(");
        for (IExpress arg : express.getArgs()) {
            this.appendChild(arg, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * AND/OR operators are written in function-call form, op(left,right). Every other operator is
     * written infix: left op right, with each side optionally wrapped in parentheses.
     */
    public FormulaVisitResult visit(BinaryExpr express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder();
        if ((express.getOperType() instanceof AndOper) || (express.getOperType() instanceof OrOper)) {
            // 两边都不加括号
            sb.append(express.getOperType().getOper());
            // This bracket opens the argument list of the function-style operator. The left child
            // gets a trailing comma and the right child does not, so the ')' is added here and
            // does not overwrite anything.
            sb.append('(');
            this.appendChild(express.getLeft(), sb, formulaVisitContext);
            this.appendChild(express.getRight(), sb, formulaVisitContext, false);
            sb.append(')');
        } else {
            // The BinaryExpr itself decides, for each side, whether that child needs brackets. If
            // only the left answers true and the children render as a+b and c with operator *, the
            // output is "(a+b)*c".
            boolean leftAddParenthesis = express.isAddParenthesis(express.getLeft());
            boolean rightAddParenthesis = express.isAddParenthesis(express.getRight());
            // Every call in this branch passes addComma=false, because infix output has no
            // argument separators.
            if (leftAddParenthesis) {
                sb.append('(');
                this.appendChild(express.getLeft(), sb, formulaVisitContext, false);
                sb.append(')');
            } else {
                this.appendChild(express.getLeft(), sb, formulaVisitContext, false);
            }
            sb.append(express.getOperType().getOper());
            if (rightAddParenthesis) {
                sb.append('(');
                this.appendChild(express.getRight(), sb, formulaVisitContext, false);
                sb.append(')');
            } else {
                this.appendChild(express.getRight(), sb, formulaVisitContext, false);
            }
        }

        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(CurrentMemberFun express, FormulaVisitContext formulaVisitContext) {
        final String sb = "@CurrMBR[" + express.getFunKey() + ']' + '(' + express.getDimNumber() + ')';
        return new FormulaVisitResult(sb);
    }

    /**
     * Uses the node's own toString as the formula text.
     */
    public FormulaVisitResult visit(DateExpr express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(express.toString());
    }

    /**
     * Writes IF(condition,left,right) with no '@' prefix. The last child is written without a
     * comma, and ')' is appended rather than overwriting a character.
     */
    public FormulaVisitResult visit(IfExpr express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("IF(");
        this.appendChild(express.getCondition(), sb, formulaVisitContext);
        this.appendChild(express.getLeft(), sb, formulaVisitContext);
        this.appendChild(express.getRight(), sb, formulaVisitContext, false);
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(IRRFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@IRR(");
        this.appendChild(express.getArg0(), sb, formulaVisitContext);
        this.appendChild(express.getArg1(), sb, formulaVisitContext);
        if (express.getArg2() != null) {
            this.appendChild(express.getArg2(), sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(ListFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@List");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getSetFun(), sb, formulaVisitContext, false);
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Variadic, like AVGRange. At least one argument must be present for the final comma
     * replacement to work.
     */
    public FormulaVisitResult visit(MaxFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Max(");
        for (IExpress arg : express.getArgs()) {
            this.appendChild(arg, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(MaxRangeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@MaxRange(");
        this.appendChild(express.getArg0(), sb, formulaVisitContext);
        this.appendChild(express.getArg1(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Wraps the member name in square brackets after the MBR: prefix, for example "MBR:[Sales]"
     * for the name Sales.
     */
    public FormulaVisitResult visit(MdxMemberExpr express, FormulaVisitContext formulaVisitContext) {
        final String sb = "MBR:[" + express.getName() + ']';
        return new FormulaVisitResult(sb);
    }

    public FormulaVisitResult visit(MinFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Min(");
        for (IExpress arg : express.getArgs()) {
            this.appendChild(arg, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Two fixed arguments; mirrors the MaxRange overload.
     */
    public FormulaVisitResult visit(MinRangeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@MinRange(");
        this.appendChild(express.getArg0(), sb, formulaVisitContext);
        this.appendChild(express.getArg1(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Always writes three argument slots, so a null argument leaves an empty position between
     * commas.
     */
    public FormulaVisitResult visit(NPVFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@NPV(");
        this.appendChild(express.getArg0(), sb, formulaVisitContext);
        this.appendChild(express.getArg1(), sb, formulaVisitContext);
        this.appendChild(express.getArg2(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * The number's own toString becomes the formula text, with no quoting.
     */
    public FormulaVisitResult visit(NumberExpr express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(express.toString());
    }

    /**
     * Hands rendering to the node, together with the context. When this overload is reached
     * through the dispatcher, a null return is replaced by an empty result.
     */
    public FormulaVisitResult visit(OtherFun express, FormulaVisitContext formulaVisitContext) {
        return express.formulaVisit(formulaVisitContext);
    }

    public FormulaVisitResult visit(AncestorFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Ancestor");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.append(express.getLevel());
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(ParentFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Parent");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(GetNumberFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@GetNumber");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(GetNameFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@GetName");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Writes the fixed literal "RangeMemberSetFun" and does not recurse into the node's contents.
     */
    public FormulaVisitResult visit(RangeMemberSetFun express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult("RangeMemberSetFun");
    }

    /**
     * Takes its argument from getSetExpr instead of a member expression; otherwise the same as the
     * Parent overload.
     */
    public FormulaVisitResult visit(ChildrenFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Children");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getSetExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(RelativeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Relative");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getSetExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(SiblingFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Sibling");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Writes the fixed literal "SimpleMemberSetFun" without visiting any contents.
     */
    public FormulaVisitResult visit(SimpleMemberSetFun express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult("SimpleMemberSetFun");
    }

    /**
     * Wraps the member number in backticks. Attribute names and values reach the formula text
     * through this overload, after being wrapped in a SingleMemberExpr.
     */
    public FormulaVisitResult visit(SingleMemberExpr express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult("`" + express.getMemNumber() + "`");
    }

    /**
     * Renders through toShrekString with a null argument.
     */
    public FormulaVisitResult visit(StringExpr express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(express.toShrekString(null));
    }

    public FormulaVisitResult visit(SumFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@SumRange(");
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        this.appendChild(express.getSetExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Reads only positions 0 and 1 of the argument list, so the list must hold at least two
     * entries. Any further entries are not written.
     */
    public FormulaVisitResult visit(PeriodShiftFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@PeriodShift(");
        this.appendChild(express.getArgs().get(0), sb, formulaVisitContext);
        this.appendChild(express.getArgs().get(1), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(YearValueFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@YearValue");
        sb.append('[');
        sb.append(express.getFunctionKey());
        sb.append(']');
        sb.append('(');
        this.appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.append("\'").append(express.getYearoffset()).append("\'");
        sb.append(',');
        sb.append("\'").append(express.getSpecifiedperiod()).append("\'");
        sb.append(',');
        SetFun relationFun = express.getRelationfun();
        if(relationFun != null){
            this.appendChild(relationFun, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Three fixed arguments in the order begin, end, date type. A null argument still keeps its
     * slot.
     */
    public FormulaVisitResult visit(DateDifFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@DateDif(");
        this.appendChild(express.getBegin(), sb, formulaVisitContext);
        this.appendChild(express.getEnd(), sb, formulaVisitContext);
        this.appendChild(express.getDateType(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Only one argument is written: the set function when it is present, otherwise the plain
     * expression.
     */
    public FormulaVisitResult visit(DateFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Date");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        if (express.getSetFun() != null) {
            this.appendChild(express.getSetFun(), sb, formulaVisitContext);
        } else {
            this.appendChild(express.getExpr(), sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(MonthFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Month(");
        this.appendChild(express.getExpress(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(YearFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Year(");
        this.appendChild(express.getExpress(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(IsAttributeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@IsAttribute");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        sb.append('`').append(express.getAttribute()).append('`');
        sb.append(',');
        sb.append('`').append(express.getAttributeValue()).append('`');
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(MemberFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder("@Member");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        if (express.getDimGroup() != null) {
            this.appendChild(express.getDimGroup(), sb, formulaVisitContext);
        } else if (express.getStringFun() != null) {
            this.appendChild(express.getStringFun(), sb, formulaVisitContext);
        } else if (express.getFixString() != null) {
            this.appendChild(express.getFixString(), sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * The word's own toString is used unchanged.
     */
    public FormulaVisitResult visit(WordExpr express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(express.toString());
    }

    /**
     * Default form used by nearly every overload: it adds the separating comma that callers later
     * overwrite with ')' or remove.
     */
    private void appendChild(IExpress arg, StringBuilder sb, FormulaVisitContext formulaVisitContext) {
        this.appendChild(arg, sb, formulaVisitContext, true);
    }

    /**
     * The comma is written even when the argument is null, so positions are kept. Arguments a,
     * null, b add "a,,b," to the builder. Non-null arguments go back through the general
     * dispatcher, so nested nodes of any type are rendered.
     */
    private void appendChild(IExpress arg, StringBuilder sb, FormulaVisitContext formulaVisitContext, boolean addComma) {
        if (arg != null) {
            FormulaVisitResult childResult = visit(arg, formulaVisitContext);
            sb.append(childResult.getFormulaStr());
        }
        if (addComma) {
            sb.append(',');
        }
    }


}
