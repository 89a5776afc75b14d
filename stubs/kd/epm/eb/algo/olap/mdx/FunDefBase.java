/*
 * Stand-in for the MDX calculation engine: base class of the project's user functions.
 */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

public abstract class FunDefBase implements FunDef {
    private final String name;
    private final String signature;
    private final String description;
    private final String flags;

    protected FunDefBase(String name, String signature, String description, String flags) {
        this.name = name;
        this.signature = signature;
        this.description = description;
        this.flags = flags;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getFlags() {
        return flags;
    }

    @Override
    public abstract Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
