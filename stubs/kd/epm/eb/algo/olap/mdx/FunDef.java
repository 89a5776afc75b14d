/*
 * Stand-in for the MDX calculation engine: a function definition that can be registered on a
 * connection's MetadataAPI.
 */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

public interface FunDef {
    /** The name used in MDX text, e.g. "GetName". */
    String getName();

    String getSignature();

    String getDescription();

    /**
     * Syntax flags: 'f' (function syntax), then the return type, then one letter per argument
     * (m member, x set, S string, n numeric, b logical, v value).
     */
    String getFlags();

    Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
