package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import org.junit.jupiter.api.Test;

class FormulaJobsTest {

    private static IExpress parse(String text) {
        Parse2RPN parser = new Parse2RPN(text);
        parser.parse();
        return parser.getExpr();
    }

    private static String print(IExpress expr) {
        return new FormulaVisit().visit(expr, new FormulaVisitContext()).getFormulaStr();
    }

    @Test
    void F1_F8_parseAndPrintBack() {
        IExpress expr = parse("MBR:[k0] = MBR:[k1] + MBR:[k2] * 2");
        BinaryExpr root = assertInstanceOf(BinaryExpr.class, expr);
        assertInstanceOf(MdxMemberExpr.class, root.getLeft());
        String printed = print(expr);
        assertEquals("MBR:[k0]=MBR:[k1]+MBR:[k2]*2", printed);
        assertEquals(printed, print(parse(printed)));
    }
}
