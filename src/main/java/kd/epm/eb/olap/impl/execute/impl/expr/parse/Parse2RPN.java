/*
 * Parses a rule formula by recursive descent over a normalized char array, with one method per
 * precedence level from parseOr down to parsePrimary, and '@' calls dispatched by their lowercase
 * name to one builder per function. The fields pos, dimNumber and funKey act as a shared cursor
 * and context. The cursor only moves forward. The dimension and key are set from a function's
 * first argument and its [fk], then restored when that call returns, so bare `members` and stored
 * sets inside the call pick them up. Call parse() before getExpr(). Argument types are checked as
 * each call closes, and operator operands are checked as each operator node is built.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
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
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AddOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.EqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.IOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MulOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.SubOper;

/**
 * Reads a rule formula into its expression tree. The text is the one FormulaVisit prints:
 * <pre>
 * MBR:[leftKey] = &lt;expr&gt;
 * </pre>
 * The root is the assignment, a BinaryExpr with EqualOper, whose left side is the rule's member.
 * The right side is infix arithmetic ({@code * /} over {@code + -}), comparisons
 * ({@code = <> > >= < <=}, lower still) and AND/OR (prefix {@code AND(l,r)} as printed, or infix,
 * lowest), with parentheses; operands are numbers (a trailing {@code %} divides by 100),
 * {@code null}, {@code MBR:[key]} member references, {@code `number`} dimension members,
 * {@code 'text'} strings, {@code yyyy-MM-dd} dates, {@code IF(c,a,b)} and the {@code @Function}
 * calls. {@code [fk]} after a function name is the key of its stored rule function; the first
 * argument of a dimension function is the raw dimension number.
 * <p>
 * Argument errors raise ParseException with the ParseExceptionCatcher messages; plain syntax
 * errors go through ParseUtils.expected.
 */
public class Parse2RPN {

    /**
     * Returned by peek when only white space is left, so the grammar methods can test for the end
     * of input like any other character.
     */
    private static final char EOF = 0;

    /** A date literal, e.g. 2016-10-20; checked before an operand is read as a number. */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}(?![\\d.%])");

    /**
     * These are the words FormulaVisit prints in place of stored member sets; parsePrimary matches
     * them ignoring case, and storedSet turns them into set nodes.
     */
    private static final String RANGE_MEMBER_SET = "RangeMemberSetFun";
    private static final String SIMPLE_MEMBER_SET = "SimpleMemberSetFun";

    /**
     * Kept as given, for the empty check and for error messages; all reading happens on look.
     */
    private final String formula;

    /**
     * The assignment tree, set only at the end of a parse that consumed the whole formula.
     */
    private IExpress expr;

    /** The formula after full-width characters outside quotes are turned into half-width ones. */
    private char[] look;

    /**
     * Cursor into look that only moves forward; peek, consume and expect also move it past white
     * space as a side effect.
     */
    private int pos;

    /** Dimension of the function whose arguments are being read; given to bare `member` numbers. */
    private String dimNumber;

    /** [fk] of the function whose arguments are being read; names the stored member sets. */
    private String funKey;

    /**
     * Stores the text only; nothing is read until parse is called.
     */
    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    /**
     * Null until parse has succeeded.
     */
    public IExpress getExpr() {
        return expr;
    }

    /**
     * Each call resets the cursor and the function context before reading, so the same instance
     * can parse its formula again.
     */
    public void parse() {
        // Null, empty and all-white formulas are refused before any reading.
        if (formula == null || formula.trim().isEmpty()) {
            throw fail("the formula is empty");
        }
        // Normalization comes first, so full-width brackets, commas and operators count both in
        // the bracket check and in the grammar.
        look = normalize(formula);
        pos = 0;
        dimNumber = null;
        funKey = null;
        // The bracket check runs on the text with quoted parts removed, so a ')' inside 'text' or
        // `member` does not unbalance it.
        if (!ParseUtils.isBalanced(skeleton(look))) {
            throw fail("brackets do not match in " + formula);
        }
        // The left side is read by parseUnary, not parseExpr, so the first '=' ends it instead of
        // being read as a comparison; MBR:[a]=MBR:[b]+1 splits into MBR:[a] and MBR:[b]+1.
        IExpress left = parseUnary();
        if (!(left instanceof MdxMemberExpr)) {
            throw fail("a rule starts with its member MBR:[key]");
        }
        if (peek() != '=') {
            throw fail("'=' after the rule's member");
        }
        pos++;
        // The right side may itself contain '=' as a comparison: MBR:[a]=MBR:[b]=1 assigns the
        // comparison MBR:[b]=1 to MBR:[a].
        IExpress right = parseExpr();
        // A bare member set on the right is refused here, because binary only checks the operands
        // it joins, and a lone set builds no operator node.
        checkValue(right);
        // Anything left unread, such as a stray ')' or a second operand with no operator between,
        // ends the parse with its position.
        if (peek() != EOF) {
            throw fail("end of formula at " + pos + ", found '" + look[pos] + "'");
        }
        // The assignment reuses EqualOper, so the root has the same shape as a comparison of the
        // rule's member with its value.
        expr = new BinaryExpr(left, right, new EqualOper());
    }

    // ---------------------------------------------------------------- expressions

    private IExpress parseExpr() {
        // This is the entry point of the precedence chain; brackets, arguments and IF parts all
        // re-enter here, so each of them starts again at the lowest-binding operator.
        return parseOr();
    }

    /**
     * Infix OR is left-associative: a OR b OR c becomes OR(OR(a,b),c). consumeWord matches only a
     * whole word, so a word such as ORDER is not split.
     */
    private IExpress parseOr() {
        IExpress left = parseAnd();
        while (consumeWord("OR")) {
            left = binary(left, parseAnd(), new OrOper());
        }
        return left;
    }

    /**
     * Infix AND binds tighter than OR: a OR b AND c reads as a OR (b AND c).
     */
    private IExpress parseAnd() {
        IExpress left = parseComparison();
        while (consumeWord("AND")) {
            left = binary(left, parseComparison(), new AndOper());
        }
        return left;
    }

    /**
     * Comparisons chain from left to right, so a<b<c compares the result of a<b with c. Before
     * each pair is joined, a bare `member` on either side takes the dimension of a member set on
     * the other side.
     */
    private IExpress parseComparison() {
        IExpress left = parseAdditive();
        IOper oper;
        while ((oper = comparison()) != null) {
            IExpress right = parseAdditive();
            // Both directions are tried because the bare member may stand on either side of the
            // operator.
            giveDimension(left, right);
            giveDimension(right, left);
            left = binary(left, right, oper);
        }
        return left;
    }

    /**
     * Reads one comparison operator, longest match first. The second character must follow
     * directly, because at does not skip white space; '< =' gives LessOper and then fails on '='
     * where an operand is expected.
     */
    private IOper comparison() {
        char c = peek();
        if (c == '=') {
            pos++;
            return new EqualOper();
        }
        // '<', '<>' and '<=' share their first character; after pos++ the next character decides
        // which one it is.
        if (c == '<') {
            pos++;
            if (at('>')) {
                pos++;
                return new NotEqualOper();
            }
            if (at('=')) {
                pos++;
                return new LessEqualOper();
            }
            return new LessOper();
        }
        if (c == '>') {
            pos++;
            if (at('=')) {
                pos++;
                return new GreaterEqualOper();
            }
            return new GreaterOper();
        }
        // Null ends the loop in parseComparison.
        return null;
    }

    /**
     * Addition and subtraction are left-associative: 5-2-1 becomes (5-2)-1, giving 2 rather than
     * 5-(2-1) = 4.
     */
    private IExpress parseAdditive() {
        IExpress left = parseTerm();
        while (true) {
            char c = peek();
            // Stops on any character that is not a + or - operation and leaves it for the
            // comparison level.
            if (!ParseUtils.isOperation(c) || (c != '+' && c != '-')) {
                return left;
            }
            pos++;
            IExpress right = parseTerm();
            left = binary(left, right, c == '+' ? new AddOper() : new SubOper());
        }
    }

    /**
     * * and / work on unary operands and are left-associative: 8/4/2 becomes (8/4)/2 = 1.
     */
    private IExpress parseTerm() {
        IExpress left = parseUnary();
        while (true) {
            char c = peek();
            if (!ParseUtils.isOperation(c) || (c != '*' && c != '/')) {
                return left;
            }
            pos++;
            IExpress right = parseUnary();
            left = binary(left, right, c == '*' ? new MulOper() : new DivOper());
        }
    }

    /**
     * Signs bind tightest of all, so -2*3 multiplies the literal -2 by 3.
     */
    private IExpress parseUnary() {
        char c = peek();
        if (c == '-') {
            pos++;
            char next = peek();
            // A sign before digits becomes part of the literal, so -5 is NumberExpr("-5"); since
            // peek skips white space, '- 5' gives the same literal.
            if (Character.isDigit(next) || next == '.') {
                return number("-");
            }
            // -x is read as -1*x, which prints back as the same product.
            return binary(new NumberExpr("-1"), parseUnary(), new MulOper());
        }
        // A leading + is dropped, so +MBR:[a] gives the member alone.
        if (c == '+') {
            pos++;
            return parseUnary();
        }
        return parsePrimary();
    }

    /**
     * Chooses the operand by its first character or keyword. Order matters here: digits are tried
     * as a date before a number, and the MBR, IF, AND, OR and null words are tested only after no
     * quote or '@' has matched.
     */
    private IExpress parsePrimary() {
        char c = peek();
        int start = pos;
        // EOF here means an operator or a comma was the last thing in the text, as in MBR:[a]=1+.
        if (c == EOF) {
            throw fail("an operand at the end of " + formula);
        }
        // Brackets create no node of their own; the inner tree carries the grouping.
        if (c == '(') {
            pos++;
            IExpress inner = parseExpr();
            expect(')');
            return inner;
        }
        if (Character.isDigit(c) || c == '.') {
            // The date must be tried first, otherwise 2016-10-20 would be read as 2016 minus 10
            // minus 20. readWord, with '-' passed as an extra character, then takes the whole date
            // as one word.
            if (DATE.matcher(CharBuffer.wrap(look, pos, look.length - pos)).lookingAt()) {
                return new DateExpr(readWord('-'));
            }
            return number("");
        }
        // A backticked number is a single member in the dimension of the enclosing function, if
        // there is one.
        if (c == '`') {
            return member(readQuoted('`'), start);
        }
        // Double-quoted text is stored in single quotes as well.
        if (c == '\'' || c == '"') {
            return quotedText(c);
        }
        if (c == '@') {
            return parseFunction();
        }
        // MBR counts as a member reference only when ':' follows it, after optional white space;
        // otherwise it falls through to the error at the end.
        if (lookingAtWord("MBR") && look.length > pos + 3 && nextNonWhite(pos + 3) == ':') {
            pos += 3;
            expect(':');
            expect('[');
            int keyStart = pos;
            // The key runs up to the first ']'; brackets do not nest inside a key.
            while (pos < look.length && look[pos] != ']') {
                pos++;
            }
            String key = new String(look, keyStart, pos - keyStart).trim();
            expect(']');
            // MBR:[ ] is refused after its ']' is consumed, and the message points to where the
            // key starts.
            if (key.isEmpty()) {
                throw fail("a member key inside MBR:[] at " + keyStart);
            }
            return new MdxMemberExpr(key);
        }
        // IF, AND and OR are read here only when '(' follows them. The infix AND and OR are read
        // by parseAnd and parseOr after a left operand, never here.
        if (lookingAtCall("IF")) {
            return parseIf();
        }
        if (lookingAtCall("AND")) {
            return prefix("AND", new AndOper());
        }
        if (lookingAtCall("OR")) {
            return prefix("OR", new OrOper());
        }
        // lookingAtWord ignores case, while readWord keeps the word as it was written.
        if (lookingAtWord("null")) {
            return new WordExpr(readWord());
        }
        // These placeholders are valid only inside a function with a [fk]; storedSet enforces
        // this.
        if (lookingAtWord(RANGE_MEMBER_SET) || lookingAtWord(SIMPLE_MEMBER_SET)) {
            return storedSet(readWord(), start);
        }
        // Any other start, such as a letter word or an operator where an operand is due, is an
        // error at this position.
        throw fail("an operand at " + pos + ", found '" + c + "'");
    }

    /**
     * Reads digits and dots, plus one '%' directly after them, and passes the signed text to
     * NumberExpr: 12.5% gives "12.5%" and -3 gives "-3". The loop accepts several dots, and a
     * NumberFormatException from the constructor becomes a parse error.
     */
    private IExpress number(String sign) {
        int start = pos;
        while (pos < look.length && (Character.isDigit(look[pos]) || look[pos] == '.')) {
            pos++;
        }
        // The '%' must follow the last digit directly; in '12 %' the '%' is left unread.
        if (at('%')) {
            pos++;
        }
        String text = sign + new String(look, start, pos - start);
        try {
            return new NumberExpr(text);
        } catch (NumberFormatException e) {
            throw fail("a number at " + start + ", found " + text);
        }
    }

    /**
     * The member takes the dimension of the enclosing function's first argument, which is null
     * outside one, and a key generated from its backtick position, e.g. mbr_14 for a backtick at
     * index 14 of the normalized text.
     */
    private SingleMemberExpr member(String number, int start) {
        // Both `` and ` ` are refused.
        if (number.trim().isEmpty()) {
            throw fail("a member number inside `` at " + start);
        }
        SingleMemberExpr member = new SingleMemberExpr(number);
        member.setDimNumber(dimNumber);
        member.setFunKey(generatedKey("mbr", start));
        return member;
    }

    /**
     * A member set kept in the enclosing function's stored values: "dimmemberrange" for
     * RangeMemberSetFun, "dimmember" for SimpleMemberSetFun. FormulaVisit prints these two
     * placeholders; they are read back under the enclosing [fk].
     */
    private SetFun storedSet(String word, int start) {
        // Outside a keyed function, or inside a nested function written without [fk], funKey is
        // null, so the placeholder has no key to be read back under.
        if (funKey == null) {
            throw fail(word + " at " + start + " inside a function with a [key]");
        }
        // The word is compared ignoring case, so any capitalization of RangeMemberSetFun chooses
        // the range set.
        SetFun set = RANGE_MEMBER_SET.equalsIgnoreCase(word) ? new RangeMemberSetFun(funKey) : new SimpleMemberSetFun(funKey);
        set.setDimNumber(dimNumber);
        set.setFunKey(funKey);
        return set;
    }

    /**
     * Handles IF(cond,then,else). The condition is required; either branch may be left empty and
     * is then null, as in IF(MBR:[a]>0,,0). Each part is a full expression, so it may use AND, OR
     * and comparisons.
     */
    private IExpress parseIf() {
        // Skips the letters IF; lookingAtCall has already moved the cursor past the white space
        // before them.
        pos += 2;
        expect('(');
        IfExpr ifExpr = new IfExpr();
        IExpress condition = optionalValue();
        if (condition == null) {
            throw fail("a condition in IF at " + pos);
        }
        ifExpr.setCondition(condition);
        expect(',');
        ifExpr.setLeft(optionalValue());
        expect(',');
        ifExpr.setRight(optionalValue());
        expect(')');
        return ifExpr;
    }

    /**
     * Prefix AND(l,r) and OR(l,r) build the same BinaryExpr as the infix forms, so both spellings
     * give equal trees.
     */
    private IExpress prefix(String word, IOper oper) {
        pos += word.length();
        expect('(');
        IExpress left = parseExpr();
        expect(',');
        IExpress right = parseExpr();
        expect(')');
        return binary(left, right, oper);
    }

    /** An argument that may be left empty, as IF's branches are; null when it is. */
    private IExpress optionalValue() {
        // The argument counts as empty only when ',' or ')' comes next, ignoring white space.
        char c = peek();
        if (c == ',' || c == ')') {
            return null;
        }
        IExpress value = parseExpr();
        checkValue(value);
        return value;
    }

    /**
     * Every operator node passes through here, so no operand of an operator can be a relation set.
     */
    private BinaryExpr binary(IExpress left, IExpress right, IOper oper) {
        checkValue(left);
        checkValue(right);
        return new BinaryExpr(left, right, oper);
    }

    /**
     * In a comparison such as {@code @CurrMBR[k](Entity)=`E01`} the bare member takes the
     * dimension of the other side.
     */
    private static void giveDimension(IExpress target, IExpress other) {
        // Only an exact SingleMemberExpr is changed, not a subclass, and only when it has no
        // dimension yet; a member already given one by an enclosing function keeps it.
        if (target != null && target.getClass() == SingleMemberExpr.class && other instanceof SetFun
                && ((SingleMemberExpr) target).getDimNumber() == null) {
            ((SingleMemberExpr) target).setDimNumber(((SetFun) other).getDimNumber());
        }
    }

    /** Relation functions give member sets; they stand only inside the range functions. */
    private static void checkValue(IExpress value) {
        // Called on operator operands, IF parts, the rule's right side, the single arguments of
        // Abs, Month and Year, Round's value, and DateDif's two dates.
        if (isRelationSet(value)) {
            ParseExceptionCatcher.throwException1();
        }
    }

    /**
     * These are the set-producing node types, including the two stored placeholders; PeriodShift
     * and Member also use this list to refuse a set argument.
     */
    private static boolean isRelationSet(IExpress value) {
        return value instanceof RelativeFun || value instanceof ChildrenFun || value instanceof SiblingFun
                || value instanceof ListFun || value instanceof AttributeFun || value instanceof GetAttributeFun
                || value instanceof AttributeValueExpr || value instanceof RangeMemberSetFun
                || value instanceof SimpleMemberSetFun;
    }

    /** A number or a member's value: not a set, a member function or a text. */
    private static boolean isNumeric(IExpress value) {
        // Used by Max and Min on every argument, and by IRR and NPV on their third.
        return value != null && !(value instanceof SetFun) && !(value instanceof StringExpr) && !(value instanceof DateExpr);
    }

    // ---------------------------------------------------------------- functions

    private IExpress parseFunction() {
        // start is the position of the '@'; it seeds generated keys, error positions and the
        // source text kept by OtherFun.
        int start = pos;
        pos++;
        String name = readWord();
        // An '@' followed by white space or by a non-word character gives an empty name.
        if (name.isEmpty()) {
            throw fail("a function name after '@' at " + start);
        }
        String key = null;
        // The key must follow the name directly. Both [ ] and [null] mean no key, in which case
        // ownKey generates one.
        if (at('[')) {
            int keyStart = ++pos;
            while (pos < look.length && look[pos] != ']') {
                pos++;
            }
            key = new String(look, keyStart, pos - keyStart).trim();
            expect(']');
            if (key.isEmpty() || "null".equals(key)) {
                key = null;
            }
        }
        // Locale.ROOT lowers names independently of the default locale, so names match ignoring
        // case in the same way everywhere.
        String lower = name.toLowerCase(Locale.ROOT);
        // Round and the text-only functions read their own brackets, so they are dispatched before
        // the shared '(' below.
        switch (lower) {
            case "round":
                return round(start, key);
            case "count":
            case "recognitionp":
            case "recognitionpc":
            case "recognitionsp":
            case "ischild":
                return otherFun(start, canonical(lower), key);
            default:
                break;
        }
        expect('(');
        // The enclosing context is saved here and restored in finally, so a nested call's
        // dimension and key do not reach the outer call's remaining arguments, even when the
        // nested call throws.
        String outerDim = dimNumber;
        String outerKey = funKey;
        try {
            // The key is set even when it is null, so a nested keyless function hides the outer
            // [fk] from stored sets inside it.
            funKey = key;
            return function(lower, name, start, key);
        } finally {
            dimNumber = outerDim;
            funKey = outerKey;
        }
    }

    /**
     * Reached with the '(' already consumed; each builder reads its arguments and its own ')'.
     */
    private IExpress function(String lower, String name, int start, String key) {
        switch (lower) {
            case "abs":
                return abs(start, key);
            case "month":
                return month(start, key);
            case "year":
                return year(start, key);
            case "max":
                return max(start, key);
            case "min":
                return min(start, key);
            case "maxrange":
                return maxRange(start, key);
            case "minrange":
                return minRange(start, key);
            case "sumrange":
                return sumRange(start, key);
            case "avgrange":
                return avgRange(start, key);
            case "avgranges":
                return avgRangeS(start, key);
            case "irr":
                return irr(start, key);
            case "npv":
                return npv(start, key);
            case "periodshift":
                return periodShift(start, key);
            case "datedif":
                return dateDif(start, key);
            case "date":
                return date(key);
            case "parent":
                return parent(key);
            case "sibling":
                return sibling(key);
            case "getname":
                return getName(key);
            case "getnumber":
                return getNumber(key);
            case "ancestor":
                return ancestor(key);
            case "children":
                return children(key);
            case "relative":
                return relative(key);
            case "list":
                return list(key);
            case "attribute":
                return attribute(key);
            case "getattribute":
                return getAttribute(key);
            case "isattribute":
                return isAttribute(key);
            case "currmbr":
                return currentMember(key);
            case "member":
                return memberFun(key);
            case "yearvalue":
                return yearValue(key);
            // Names handled before the '(' never reach here; any other name is an error that gives
            // the position of its '@'.
            default:
                throw fail("a known function at " + start + ", found @" + name);
        }
    }

    /**
     * Takes exactly one value argument; without [fk] the key is generated, e.g. ABS_7 for an '@'
     * at index 7.
     */
    private IExpress abs(int start, String key) {
        List<IExpress> args = args();
        if (args.size() != 1) {
            throw new ParseException(ParseExceptionCatcher.loadAbsError());
        }
        checkValue(args.get(0));
        AbsFun fun = new AbsFun();
        fun.setFunKey(ownKey("ABS", start, key));
        fun.setExpress(args.get(0));
        return fun;
    }

    /**
     * Same shape as Abs but with its own count message; a set argument is refused by checkValue.
     */
    private IExpress month(int start, String key) {
        List<IExpress> args = args();
        if (args.size() != 1) {
            throw new ParseException(ParseExceptionCatcher.loadMonthError());
        }
        checkValue(args.get(0));
        MonthFun fun = new MonthFun();
        fun.setFunKey(ownKey("Month", start, key));
        fun.setExpress(args.get(0));
        return fun;
    }

    /**
     * Like Month, except that a wrong argument count goes through fail instead of a
     * ParseExceptionCatcher message.
     */
    private IExpress year(int start, String key) {
        List<IExpress> args = args();
        if (args.size() != 1) {
            throw fail("one argument in @Year at " + start);
        }
        checkValue(args.get(0));
        YearFun fun = new YearFun();
        fun.setFunKey(ownKey("Year", start, key));
        fun.setExpress(args.get(0));
        return fun;
    }

    private IExpress max(int start, String key) {
        List<IExpress> args = args();
        if (args.size() < 2 || !args.stream().allMatch(Parse2RPN::isNumeric)) {
            throw new ParseException(ParseExceptionCatcher.loadMaxParam2Error());
        }
        MaxFun fun = new MaxFun();
        fun.setFunKey(ownKey("Max", start, key));
        fun.setArgs(args);
        return fun;
    }

    /**
     * Same rules as Max, with Min's message.
     */
    private IExpress min(int start, String key) {
        List<IExpress> args = args();
        if (args.size() < 2 || !args.stream().allMatch(Parse2RPN::isNumeric)) {
            throw new ParseException(ParseExceptionCatcher.loadMinParam2Error());
        }
        MinFun fun = new MinFun();
        fun.setFunKey(ownKey("Min", start, key));
        fun.setArgs(args);
        return fun;
    }

    private IExpress maxRange(int start, String key) {
        List<IExpress> args = args();
        if (args.isEmpty() || !(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadMaxRangeParam1Error());
        }
        if (args.size() != 2 || !(args.get(1) instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadMaxRangeParam2Error());
        }
        MaxRangeFun fun = new MaxRangeFun();
        fun.setFunKey(ownKey("MaxRange", start, key));
        fun.setArg0(args.get(0));
        fun.setArg1(args.get(1));
        return fun;
    }

    /**
     * Same checks, in the same order, as MaxRange.
     */
    private IExpress minRange(int start, String key) {
        List<IExpress> args = args();
        if (args.isEmpty() || !(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadMinRangeParam1Error());
        }
        if (args.size() != 2 || !(args.get(1) instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadMinRangeParam2Error());
        }
        MinRangeFun fun = new MinRangeFun();
        fun.setFunKey(ownKey("MinRange", start, key));
        fun.setArg0(args.get(0));
        fun.setArg1(args.get(1));
        return fun;
    }

    /**
     * Like MaxRange, but the two arguments are stored typed, as member and set, rather than as a
     * list.
     */
    private IExpress sumRange(int start, String key) {
        List<IExpress> args = args();
        if (args.isEmpty() || !(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadSumParam1Error());
        }
        if (args.size() != 2 || !(args.get(1) instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadSumParam2Error());
        }
        SumFun fun = new SumFun();
        fun.setFunKey(ownKey("SumRange", start, key));
        fun.setMemberExpr((MdxMemberExpr) args.get(0));
        fun.setSetExpr((SetFun) args.get(1));
        return fun;
    }

    private IExpress avgRange(int start, String key) {
        List<IExpress> args = args();
        if (args.size() != 2) {
            throw new ParseException(ParseExceptionCatcher.loadAVGRangeError());
        }
        if (!(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadAVGRange1Error());
        }
        if (!(args.get(1) instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadAVGRange2Error());
        }
        AVGRangeFun fun = new AVGRangeFun();
        fun.setFunKey(ownKey("AVGRange", start, key));
        fun.setArgs(args);
        return fun;
    }

    /**
     * Same order of checks as AVGRange, with the AVGRangeS messages.
     */
    private IExpress avgRangeS(int start, String key) {
        List<IExpress> args = args();
        if (args.size() != 2) {
            throw new ParseException(ParseExceptionCatcher.loadAVGRangeSError());
        }
        if (!(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadAVGRangeS1Error());
        }
        if (!(args.get(1) instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadAVGRangeS2Error());
        }
        AVGRangeSFun fun = new AVGRangeSFun();
        fun.setFunKey(ownKey("AVGRangeS", start, key));
        fun.setArgs(args);
        return fun;
    }

    /**
     * Takes a member, a set and an optional third argument that must be numeric; four or more
     * arguments give the third-argument message.
     */
    private IExpress irr(int start, String key) {
        List<IExpress> args = args();
        if (args.isEmpty() || !(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadIRR1Error());
        }
        if (args.size() < 2 || !(args.get(1) instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadIRR2Error());
        }
        if (args.size() > 3 || (args.size() == 3 && !isNumeric(args.get(2)))) {
            throw new ParseException(ParseExceptionCatcher.loadIRR3Error());
        }
        IRRFun fun = new IRRFun();
        fun.setFunKey(ownKey("IRR", start, key));
        fun.setArg0((MdxMemberExpr) args.get(0));
        fun.setArg1(args.get(1));
        if (args.size() == 3) {
            fun.setArg2(args.get(2));
        }
        return fun;
    }

    /**
     * All three arguments are required, the third numeric; with only two, the third-argument
     * message is raised.
     */
    private IExpress npv(int start, String key) {
        List<IExpress> args = args();
        if (args.isEmpty() || !(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadNPV1Error());
        }
        if (args.size() < 2 || !(args.get(1) instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadNPV2Error());
        }
        if (args.size() != 3 || !isNumeric(args.get(2))) {
            throw new ParseException(ParseExceptionCatcher.loadNPV3Error());
        }
        NPVFun fun = new NPVFun();
        fun.setFunKey(ownKey("NPV", start, key));
        fun.setArg0((MdxMemberExpr) args.get(0));
        fun.setArg1(args.get(1));
        fun.setArg2(args.get(2));
        return fun;
    }

    /**
     * Exactly two arguments are required; the first is kept as read with no type check, and both
     * go to the node as a list.
     */
    private IExpress periodShift(int start, String key) {
        List<IExpress> args = args();
        // The shift may be a number or a member function (wrapped in ToNumber by the MDX), not a
        // member set or a text.
        if (args.size() != 2 || isRelationSet(args.get(1)) || args.get(1) instanceof StringExpr) {
            throw new ParseException(ParseExceptionCatcher.loadPeriodShift2Error());
        }
        PeriodShiftFun fun = new PeriodShiftFun();
        fun.setFunKey(ownKey("PeriodShift", start, key));
        fun.setArgs(args);
        return fun;
    }

    /**
     * The arguments are read one at a time instead of through args, because the third may be a
     * bare letter that parsePrimary would not accept.
     */
    private IExpress dateDif(int start, String key) {
        IExpress begin = parseExpr();
        expect(',');
        IExpress end = parseExpr();
        expect(',');
        IExpress dateType;
        char c = peek();
        if (c == '\'' || c == '"') {
            dateType = quotedText(c);
        } else if (Character.isLetter(c) && !lookingAtWord("MBR") && !lookingAtWord("IF")) {
            // D, M or Y, also written without quotes.
            dateType = new StringExpr(readWord());
        } else {
            // Anything else, such as a member or a function, is read as an expression.
            dateType = parseExpr();
        }
        expect(')');
        // The dates are checked only after ')' has been read, so a missing bracket is reported
        // before a set argument.
        checkValue(begin);
        checkValue(end);
        DateDifFun fun = new DateDifFun(begin, end, dateType);
        fun.setFunKey(ownKey("DateDif", start, key));
        return fun;
    }

    /** {@code @Date[fk](<budget period member or set>)}, or the old {@code @Date(2016-10-20)}. */
    private IExpress date(String key) {
        // The key is stored as read, with no generated fallback, and the dimension is always the
        // budget period.
        DateFun fun = new DateFun();
        fun.setFunKey(key);
        fun.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        char c = peek();
        if (c == ')') {
            throw new ParseException(ParseExceptionCatcher.loadDateParamError());
        }
        // A quoted date keeps its quotes. An unquoted one starting with a digit is kept as raw
        // text up to ',' or ')', so 2016-10-20 becomes StringExpr("2016-10-20") with no quotes.
        if (c == '\'' || c == '"') {
            fun.setExpr(quotedText(c));
        } else if (Character.isDigit(c)) {
            fun.setExpr(new StringExpr(rawArg()));
        } else {
            // Bare `members` inside the set take the budget period dimension; parseFunction
            // restores the outer dimension afterwards.
            dimNumber = fun.getDimNumber();
            IExpress set = parseExpr();
            if (!(set instanceof SetFun)) {
                throw new ParseException(ParseExceptionCatcher.loadDateParamError());
            }
            fun.setSetFun((SetFun) set);
        }
        // A second argument or trailing text before ')' is refused with the same message as an
        // empty call.
        if (peek() != ')') {
            throw new ParseException(ParseExceptionCatcher.loadDateParamError());
        }
        pos++;
        return fun;
    }

    private IExpress parent(String key) {
        ParentFun fun = new ParentFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setMemberExpr(memberArg("Parent"));
        expect(')');
        return fun;
    }

    /**
     * Same argument pattern as Parent, with Sibling's message.
     */
    private IExpress sibling(String key) {
        SiblingFun fun = new SiblingFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setMemberExpr(memberArg("Sibling"));
        expect(')');
        return fun;
    }

    /**
     * Same argument pattern as Parent, with GetName's message.
     */
    private IExpress getName(String key) {
        GetNameFun fun = new GetNameFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setMemberExpr(memberArg("GetName"));
        expect(')');
        return fun;
    }

    /**
     * Same argument pattern as Parent, with GetNumber's message.
     */
    private IExpress getNumber(String key) {
        GetNumberFun fun = new GetNumberFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setMemberExpr(memberArg("GetNumber"));
        expect(')');
        return fun;
    }

    /**
     * Takes the same dimension and member as Parent, plus a required third argument giving a level
     * from 1 to 30.
     */
    private IExpress ancestor(String key) {
        AncestorFun fun = new AncestorFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setMemberExpr(memberArg("Ancestor"));
        if (peek() != ',') {
            throw new ParseException(ParseExceptionCatcher.loadAncestorParam3Error());
        }
        pos++;
        // The level is raw text, so ' 2 ' gives "2" after trimming; 0, 31, 1.5 and words all give
        // the third-argument message.
        String level = rawArg();
        int value;
        try {
            value = Integer.parseInt(level);
        } catch (NumberFormatException e) {
            throw new ParseException(ParseExceptionCatcher.loadAncestorParam3Error());
        }
        if (value < 1 || value > 30) {
            throw new ParseException(ParseExceptionCatcher.loadAncestorParam3Error());
        }
        fun.setLevel(value);
        expect(')');
        return fun;
    }

    /**
     * setArg consumes the closing ')', so no expect follows it.
     */
    private IExpress children(String key) {
        ChildrenFun fun = new ChildrenFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setSetExpr(setArg(ParseExceptionCatcher.loadChildrenParam2Error()));
        return fun;
    }

    /**
     * Same shape as Children: a dimension, then a set that closes the call.
     */
    private IExpress relative(String key) {
        RelativeFun fun = new RelativeFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setSetExpr(setArg(ParseExceptionCatcher.loadRelativeParam2Error()));
        return fun;
    }

    /**
     * Same shape as Children, with List's message.
     */
    private IExpress list(String key) {
        ListFun fun = new ListFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setSetFun(setArg(ParseExceptionCatcher.loadListError()));
        return fun;
    }

    /** {@code @Attribute[fk](dim,<set>,`attribute`,`value` | @GetAttribute[..](..))}. */
    private IExpress attribute(String key) {
        // Four arguments in order: dimension, set, attribute and value. A missing comma or bracket
        // between them gives the size message; a wrong type gives the specific message.
        String sizeError = ParseExceptionCatcher.loadAttributeParamSizeError();
        AttributeFun fun = new AttributeFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        if (peek() != ',') {
            throw new ParseException(sizeError);
        }
        pos++;
        dimNumber = fun.getDimNumber();
        IExpress set = parseExpr();
        if (!(set instanceof SetFun)) {
            throw new ParseException(ParseExceptionCatcher.loadAttributeParam2Error());
        }
        fun.setSetExpr((SetFun) set);
        if (peek() != ',') {
            throw new ParseException(sizeError);
        }
        pos++;
        // The attribute keeps its backticks, since rawArg returns them as written.
        fun.setAttribute(backticked(rawArg(), "an attribute number"));
        if (peek() != ',') {
            throw new ParseException(sizeError);
        }
        pos++;
        SetFun value;
        // A backticked value loses its backticks through readQuoted, unlike the attribute above.
        if (peek() == '`') {
            value = attributeValue(readQuoted('`'));
        } else {
            IExpress valueExpr = parseExpr();
            if (!(valueExpr instanceof GetAttributeFun)) {
                throw fail("an attribute value `value` or @GetAttribute in @Attribute at " + pos);
            }
            value = (SetFun) valueExpr;
        }
        fun.setAttributeValue(value);
        if (peek() != ')') {
            throw new ParseException(sizeError);
        }
        pos++;
        return fun;
    }

    /**
     * The value text arrives without backticks and becomes a set node for the attribute
     * comparison.
     */
    private SetFun attributeValue(String value) {
        return new AttributeValueExpr(value);
    }

    /**
     * Reads a dimension, a member, then a backticked attribute that keeps its backticks.
     */
    private IExpress getAttribute(String key) {
        GetAttributeFun fun = new GetAttributeFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        fun.setMemberExpr(memberArg("GetAttribute"));
        expect(',');
        fun.setAttribute(backticked(rawArg(), "an attribute number"));
        expect(')');
        return fun;
    }

    /**
     * Takes no member argument: dimension, attribute and value, the last two required in backticks
     * and kept with them.
     */
    private IExpress isAttribute(String key) {
        IsAttributeFun fun = new IsAttributeFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        expect(',');
        fun.setAttribute(backticked(rawArg(), "an attribute number"));
        expect(',');
        fun.setAttributeValue(backticked(rawArg(), "an attribute value"));
        expect(')');
        return fun;
    }

    private IExpress currentMember(String key) {
        CurrentMemberFun fun = new CurrentMemberFun();
        fun.setFunKey(key);
        String dim = rawArg();
        if (dim.isEmpty()) {
            throw fail("a dimension number in @CurrMBR at " + pos);
        }
        fun.setDimNumber(dim);
        expect(')');
        return fun;
    }

    /** {@code @Member[fk](dim, MBR:[k] | <string function> | 'text')}. */
    private IExpress memberFun(String key) {
        // The second argument takes one of three forms: quoted text, an expression starting with
        // '@', '`' or MBR, or unquoted text.
        MemberFun fun = new MemberFun();
        fun.setFunKey(key);
        fun.setDimNumber(dimArg());
        String error = ParseExceptionCatcher.loadParam2MemberError("Member");
        if (peek() != ',') {
            throw new ParseException(error);
        }
        pos++;
        char c = peek();
        if (c == '\'' || c == '"') {
            fun.setFixString(quotedText(c));
        } else if (c == '@' || c == '`' || lookingAtWord("MBR")) {
            // A member reference becomes the dimension group, and a set function that is not a
            // relation set becomes the string function; anything else is refused.
            IExpress arg = parseExpr();
            if (arg instanceof MdxMemberExpr) {
                fun.setDimGroup((MdxMemberExpr) arg);
            } else if (arg instanceof SetFun && !isRelationSet(arg)) {
                fun.setStringFun((SetFun) arg);
            } else {
                throw new ParseException(error);
            }
        } else {
            // Unquoted text such as E01 is stored without quotes, unlike the quoted form.
            String text = rawArg();
            if (text.isEmpty()) {
                throw new ParseException(error);
            }
            fun.setFixString(new StringExpr(text));
        }
        expect(')');
        return fun;
    }

    /** {@code @YearValue[fk](MBR:[k],'yearoffset','specifiedperiod'[,<relation function>])}. */
    private IExpress yearValue(String key) {
        // The key is stored as read; the member must come first and is checked before the ','.
        YearValueFun fun = new YearValueFun();
        fun.setFunctionKey(key);
        IExpress member = parseExpr();
        if (!(member instanceof MdxMemberExpr)) {
            throw fail("a member MBR:[key] first in @YearValue at " + pos);
        }
        fun.setMemberExpr((MdxMemberExpr) member);
        expect(',');
        // Both texts lose their quotes; unquoted text is taken up to the next ',' or ')'.
        fun.setYearoffset(textArg());
        expect(',');
        fun.setSpecifiedperiod(textArg());
        // The fourth argument is optional and must be a set.
        if (peek() == ',') {
            pos++;
            IExpress relation = parseExpr();
            if (!(relation instanceof SetFun)) {
                throw fail("a relation function last in @YearValue at " + pos);
            }
            fun.setRelationfun((SetFun) relation);
        }
        expect(')');
        return fun;
    }

    /** {@code @Round(value,digits)}: an OtherFun that keeps its own text and its two arguments. */
    private IExpress round(int start, String key) {
        // The key is active only while the arguments are read, so stored sets inside take it. The
        // digits must be a number literal, so @Round(MBR:[a],MBR:[b]) fails.
        expect('(');
        String outerKey = funKey;
        List<IExpress> args;
        try {
            funKey = key;
            args = args();
        } finally {
            funKey = outerKey;
        }
        if (args.size() != 2 || !(args.get(1) instanceof NumberExpr)) {
            throw fail("@Round(value,digits) at " + start);
        }
        checkValue(args.get(0));
        // The node keeps the compact source text, so @Round( MBR:[a] , 2 ) is kept as
        // @Round(MBR:[a],2).
        OtherFun fun = new OtherFun(sourceText(start));
        fun.setFunctionName("Round");
        fun.setFunctionKey(key);
        fun.setParams(new ArrayList<>(args));
        return fun;
    }

    /**
     * Count, IsChild and the Recognition functions: everything they need is in the stored rule
     * function under their key, so their arguments are kept only as text.
     */
    private IExpress otherFun(int start, String name, String key) {
        // The brackets are optional; without them the node holds just the name and the key. With
        // them, the loop skips to the matching ')', counting nested brackets and jumping over
        // quoted text so a ')' inside 'text' or `member` is not counted.
        if (peek() == '(') {
            pos++;
            int depth = 1;
            while (depth > 0) {
                if (pos >= look.length) {
                    throw fail("')' closing @" + name + " at " + start);
                }
                char c = look[pos];
                if (c == '`' || c == '\'' || c == '"') {
                    // readQuoted moves pos past the closing quote, so continue skips the pos++
                    // below.
                    readQuoted(c);
                    continue;
                }
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                pos++;
            }
        }
        OtherFun fun = new OtherFun(sourceText(start));
        fun.setFunctionName(name);
        fun.setFunctionKey(key);
        return fun;
    }

    /**
     * Only the five names dispatched to otherFun reach here, so the default covers ischild.
     */
    private static String canonical(String lower) {
        switch (lower) {
            case "count":
                return "Count";
            case "recognitionp":
                return "RecognitionP";
            case "recognitionpc":
                return "RecognitionPC";
            case "recognitionsp":
                return "RecognitionSP";
            default:
                return "IsChild";
        }
    }

    // ---------------------------------------------------------------- arguments

    /** Comma-separated expressions up to the closing ')'. */
    private List<IExpress> args() {
        // Returns an empty list for (), with the ')' consumed; otherwise at least one expression.
        // A trailing comma, as in (1,), fails in parsePrimary at the ')'.
        List<IExpress> args = new ArrayList<>();
        if (peek() == ')') {
            pos++;
            return args;
        }
        do {
            args.add(parseExpr());
        } while (consume(','));
        expect(')');
        return args;
    }

    /** The first argument of a dimension function: the raw dimension number; the next one is read in it. */
    private String dimArg() {
        // The dimension is text up to the first ',' or ')' and is not checked against any model;
        // it becomes the context for the next arguments until the function returns.
        String dim = rawArg();
        if (dim.isEmpty()) {
            throw fail("a dimension number at " + pos);
        }
        dimNumber = dim;
        return dim;
    }

    /** ", <member>" where the member is a single member or a function returning one. */
    private SingleMemberExpr memberArg(String funcName) {
        // Reads ", <member>"; the member must be a SingleMemberExpr or a subclass of it, and the
        // comma and the type share one message.
        String error = ParseExceptionCatcher.loadParam2MemberError(funcName);
        if (peek() != ',') {
            throw new ParseException(error);
        }
        pos++;
        IExpress member = parseExpr();
        if (!(member instanceof SingleMemberExpr)) {
            throw new ParseException(error);
        }
        return (SingleMemberExpr) member;
    }

    /** ", <set>)" : the last argument of Children, Relative and List. */
    private SetFun setArg(String error) {
        // Requires a comma before the set and ')' directly after it; any failure gives the
        // caller's message.
        if (peek() != ',') {
            throw new ParseException(error);
        }
        pos++;
        IExpress set = parseExpr();
        if (!(set instanceof SetFun) || peek() != ')') {
            throw new ParseException(error);
        }
        pos++;
        return (SetFun) set;
    }

    /** A quoted text, kept in single quotes as StringExpr prints it back. */
    private StringExpr quotedText(char quote) {
        // "abc" becomes 'abc'; a quote of the other kind inside the text stays as it is.
        return new StringExpr("'" + readQuoted(quote) + "'");
    }

    /** A quoted text argument, its quotes dropped; unquoted text is taken as written. */
    private String textArg() {
        // Used for YearValue's texts, which are stored without quotes.
        char c = peek();
        if (c == '\'' || c == '"') {
            return readQuoted(c);
        }
        return rawArg();
    }

    /** Text up to the next ',' or ')' of this argument list, trimmed. */
    private String rawArg() {
        // Depth counts (, [ and { so commas inside a nested call or key stay in the argument, and
        // quoted parts are skipped whole; for `a,b`,2) the result is `a,b`.
        skipWhite();
        int start = pos;
        int depth = 0;
        while (pos < look.length) {
            char c = look[pos];
            if (c == '`' || c == '\'' || c == '"') {
                readQuoted(c);
                continue;
            }
            // Only a ',' or ')' at the argument's own level ends it; the character is left for the
            // caller.
            if (depth == 0 && (c == ',' || c == ')')) {
                break;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            }
            pos++;
        }
        return new String(look, start, pos - start).trim();
    }

    /**
     * Returns the text unchanged, backticks included; a lone ` or a text not both starting and
     * ending with one fails.
     */
    private String backticked(String raw, String what) {
        if (raw.length() < 2 || raw.charAt(0) != '`' || raw.charAt(raw.length() - 1) != '`') {
            throw fail(what + " in `` at " + pos + ", found " + raw);
        }
        return raw;
    }

    // ---------------------------------------------------------------- lexer

    /** Full-width characters outside quotes and backticks become half-width ones. */
    private static char[] normalize(String text) {
        // Each character is converted before the quote test, and a closing quote is compared with
        // the unconverted character, so text inside quotes is left exactly as written.
        char[] chars = text.toCharArray();
        char quote = 0;
        for (int i = 0; i < chars.length; i++) {
            if (quote == 0) {
                chars[i] = ParseUtils.toDBC(chars[i]);
                if (isQuote(chars[i])) {
                    quote = chars[i];
                }
            } else if (chars[i] == quote) {
                quote = 0;
            }
        }
        return chars;
    }

    /** The text without quoted parts, for the bracket check. */
    private static String skeleton(char[] chars) {
        // The quote characters are dropped along with the quoted text, leaving brackets and
        // operators for ParseUtils.isBalanced.
        StringBuilder sb = new StringBuilder(chars.length);
        char quote = 0;
        for (char c : chars) {
            if (quote == 0) {
                if (isQuote(c)) {
                    quote = c;
                } else {
                    sb.append(c);
                }
            } else if (c == quote) {
                quote = 0;
            }
        }
        return sb.toString();
    }

    private static boolean isQuote(char c) {
        return c == '`' || c == '\'' || c == '"';
    }

    /**
     * Character.isLetterOrDigit accepts letters of any script, so non-Latin names count as words.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * ParseUtils.isWhite decides what counts as white space.
     */
    private void skipWhite() {
        while (pos < look.length && ParseUtils.isWhite(look[pos])) {
            pos++;
        }
    }

    /** The next character after white space, EOF at the end. */
    private char peek() {
        // Moves pos past white space even when nothing is consumed, so code reading pos after a
        // peek sees the non-white position.
        skipWhite();
        return pos < look.length ? look[pos] : EOF;
    }

    /**
     * Looks ahead without moving pos, for decisions such as whether MBR is followed by ':'.
     */
    private char nextNonWhite(int from) {
        int i = from;
        while (i < look.length && ParseUtils.isWhite(look[i])) {
            i++;
        }
        return i < look.length ? look[i] : EOF;
    }

    /**
     * Skips no white space; used for parts that must touch the previous character, such as '['
     * after a function name or '%' after digits.
     */
    private boolean at(char c) {
        return pos < look.length && look[pos] == c;
    }

    /**
     * Used for the commas between arguments; no comma means the argument list has ended.
     */
    private boolean consume(char c) {
        if (peek() == c) {
            pos++;
            return true;
        }
        return false;
    }

    /**
     * The message names the expected character and what was found instead, or the end of the text.
     */
    private void expect(char c) {
        if (peek() != c) {
            throw fail("'" + c + "' at " + pos + (pos < look.length ? ", found '" + look[pos] + "'" : ", found the end"));
        }
        pos++;
    }

    /** The word at the current position, ignoring case, as a whole word. */
    private boolean lookingAtWord(String word) {
        // The word must end at a non-word character, so null matches in null) but not in nullx;
        // the check leaves pos past any white space.
        skipWhite();
        int end = pos + word.length();
        if (end > look.length || !new String(look, pos, word.length()).equalsIgnoreCase(word)) {
            return false;
        }
        return end == look.length || !isWordChar(look[end]);
    }

    /** The word followed by '(' : a call such as IF( or AND(. */
    private boolean lookingAtCall(String word) {
        // White space between the word and '(' is allowed, so IF ( counts as a call.
        return lookingAtWord(word) && nextNonWhite(pos + word.length()) == '(';
    }

    /**
     * Moves past the word only, not past any white space after it.
     */
    private boolean consumeWord(String word) {
        if (lookingAtWord(word)) {
            pos += word.length();
            return true;
        }
        return false;
    }

    /** Letters, digits and '_' (plus the extra characters given), up to an operation or white space. */
    private String readWord(char... extra) {
        // An operation character ends the word unless it is listed in extra, as '-' is for dates;
        // other non-word characters also end it, so @Sum[k] stops at '['.
        skipWhite();
        int start = pos;
        while (pos < look.length) {
            char c = look[pos];
            if (ParseUtils.isWhite(c) || (ParseUtils.isOperation(c) && !contains(extra, c))) {
                break;
            }
            if (!isWordChar(c) && !contains(extra, c)) {
                break;
            }
            pos++;
        }
        return new String(look, start, pos - start);
    }

    private static boolean contains(char[] chars, char c) {
        for (char each : chars) {
            if (each == c) {
                return true;
            }
        }
        return false;
    }

    /** The text between a quote and its closing twin, the position moved past it. */
    private String readQuoted(char quote) {
        // There is no escape sequence: the first matching quote closes the text.
        int start = pos;
        if (!at(quote)) {
            throw fail(quote + " at " + pos);
        }
        int end = pos + 1;
        while (end < look.length && look[end] != quote) {
            end++;
        }
        if (end >= look.length) {
            throw fail("closing " + quote + " for the one at " + start);
        }
        pos = end + 1;
        return new String(look, start + 1, end - start - 1);
    }

    /** The text of a call from its '@' to here, without white space outside quotes. */
    private String sourceText(int start) {
        // White space outside quotes is dropped and quoted text is copied as it is, so @Count[k](
        // `a b` ) becomes @Count[k](`a b`).
        StringBuilder sb = new StringBuilder(pos - start);
        char quote = 0;
        for (int i = start; i < pos; i++) {
            char c = look[i];
            if (quote == 0) {
                if (ParseUtils.isWhite(c)) {
                    continue;
                }
                if (isQuote(c)) {
                    quote = c;
                }
            } else if (c == quote) {
                quote = 0;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** A function written without [fk] gets a key of its own, so its panels and checks can name it. */
    private static String ownKey(String name, int start, String key) {
        // A given [fk] is used as it stands; only keyless calls get a generated key.
        return key != null ? key : generatedKey(name, start);
    }

    /**
     * The start index makes the key unique within one formula, because no two such nodes begin at
     * the same position.
     */
    private static String generatedKey(String name, int start) {
        return name + "_" + start;
    }

    /**
     * ParseUtils.expected is called with the message before the exception is built; returning it
     * lets call sites write throw fail(...) with no return after.
     */
    private static ParseException fail(String what) {
        ParseUtils.expected(what);
        return new ParseException(what);
    }
}
