/*
 * Stand-in for the MDX calculation engine: a connection's metadata API. It records the member
 * scopes, the scoped member expressions (rules: left member, scope, right formula, leaf feature)
 * and the user function definitions handed to it. The stand-in evaluates none of them: a query
 * answers from the fact rows only.
 */
package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.mdx.FunDef;

public class MetadataAPI {
    private final Map<String, MemberScope> memberScopes = new LinkedHashMap<>();
    private final List<ScopedMemberExpression> scopedMemberExpressions = new ArrayList<>();
    private final List<FunDef> funDefs = new ArrayList<>();

    /** Records a scope; a later scope of the same name replaces the earlier one. */
    public void addMemberSope(MemberScope memberScope) {
        memberScopes.put(memberScope.getName(), memberScope);
    }

    /** Records a rule: the left member expression is given the right formula inside the scope. */
    public void addScopedMemberExpression(String left, String scopeName, String right, LeafFeature leafFeature) {
        scopedMemberExpressions.add(new ScopedMemberExpression(left, scopeName, right, leafFeature));
    }

    /** Registers a user function. The program looks this method up by reflection on this class. */
    public void addFunDef(FunDef funDef) {
        funDefs.add(funDef);
    }

    public MemberScope getMemberScope(String name) {
        return memberScopes.get(name);
    }

    /** One recorded rule. */
    public static class ScopedMemberExpression {
        private final String left;
        private final String scopeName;
        private final String right;
        private final LeafFeature leafFeature;

        public ScopedMemberExpression(String left, String scopeName, String right, LeafFeature leafFeature) {
            this.left = left;
            this.scopeName = scopeName;
            this.right = right;
            this.leafFeature = leafFeature;
        }
    }
}
