/*
 * Stand-in for the MDX calculation engine: a call of a function definition on argument
 * expressions.
 */
package kd.epm.eb.algo.olap.mdx;

public class FunCall implements Exp {
    private final FunDef funDef;
    private final Exp[] args;

    public FunCall(FunDef funDef, Exp... args) {
        this.funDef = funDef;
        this.args = args == null ? new Exp[0] : args;
    }

    public FunDef getFunDef() {
        return funDef;
    }

    public Exp getArg(int index) {
        return args[index];
    }

    public Exp[] getArgs() {
        return args.clone();
    }
}
