/*
 * Part of the replacement for the OLAP cube server the program keeps cube cells in (see CubeServer):
 * the right side of a rule string, parsed once and evaluated for each left cell.
 */
package kd.epm.eb.cubeserver;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The language the program writes with toShrekString: numbers, 'strings', null, + - * /, parentheses,
 * comparisons (= == != <> < > <= >=), and/or/not (&&, ||, !, AND, OR, NOT, also as AND(a,b)),
 * the conditional (c ? a : b), and the functions v('dim@m,..'), cube('cube','dim@m,..'),
 * cube('cube','sandbox','','dim@m,..'), abs(x), ROUND(x,n) and Month(x); names are case-insensitive.
 * Empty cells are null: in + and - a null side counts as 0 unless both are null; * and / with a null
 * side, and division by zero, give null; comparisons read a null beside a number as 0.
 */
final class RuleExpression {

    /** Where the cell references of an expression are read. */
    interface CellContext {
        /** The cell at the left cell's members, overridden by the named ones. */
        Object cell(Map<String, String> named);

        /** The same for another cube, or one of its sandboxes (null sandbox: the base cube). */
        Object cube(String cubeName, String sandbox, Map<String, String> named);
    }

    private interface Node {
        Object eval(CellContext ctx);
    }

    private final Node root;

    private RuleExpression(Node root) {
        this.root = root;
    }

    static RuleExpression parse(String text) {
        Parser parser = new Parser(text);
        Node node = parser.ternary();
        parser.skipSpace();
        if (parser.pos < text.length()) {
            throw parser.error("unexpected text");
        }
        return new RuleExpression(node);
    }

    Object evaluate(CellContext ctx) {
        return root.eval(ctx);
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Node ternary() {
            Node condition = or();
            if (take("?")) {
                Node whenTrue = ternary();
                expect(":");
                Node whenFalse = ternary();
                return ctx -> truth(condition.eval(ctx)) ? whenTrue.eval(ctx) : whenFalse.eval(ctx);
            }
            return condition;
        }

        Node or() {
            Node left = and();
            while (take("||") || takeWord("or")) {
                Node l = left;
                Node r = and();
                left = ctx -> truth(l.eval(ctx)) || truth(r.eval(ctx));
            }
            return left;
        }

        Node and() {
            Node left = comparison();
            while (take("&&") || takeWord("and")) {
                Node l = left;
                Node r = comparison();
                left = ctx -> truth(l.eval(ctx)) && truth(r.eval(ctx));
            }
            return left;
        }

        Node comparison() {
            Node left = additive();
            for (String op : new String[]{"==", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
                if (take(op)) {
                    Node l = left;
                    Node r = additive();
                    return ctx -> compare(op, l.eval(ctx), r.eval(ctx));
                }
            }
            return left;
        }

        Node additive() {
            Node left = multiplicative();
            while (true) {
                skipSpace();
                if (peek('+') || peek('-')) {
                    char op = text.charAt(pos++);
                    Node l = left;
                    Node r = multiplicative();
                    left = ctx -> addOrSubtract(op, l.eval(ctx), r.eval(ctx));
                } else {
                    return left;
                }
            }
        }

        Node multiplicative() {
            Node left = unary();
            while (true) {
                skipSpace();
                if (peek('*') || peek('/')) {
                    char op = text.charAt(pos++);
                    Node l = left;
                    Node r = unary();
                    left = ctx -> multiplyOrDivide(op, l.eval(ctx), r.eval(ctx));
                } else {
                    return left;
                }
            }
        }

        Node unary() {
            skipSpace();
            if (take("-")) {
                Node operand = unary();
                return ctx -> {
                    Object value = operand.eval(ctx);
                    return value == null ? null : number(value).negate();
                };
            }
            if (take("+")) {
                return unary();
            }
            if (!peekText("!=") && take("!") || takeWord("not")) {
                Node operand = unary();
                return ctx -> !truth(operand.eval(ctx));
            }
            return primary();
        }

        Node primary() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("expression ends too early");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Node inner = ternary();
                expect(")");
                return inner;
            }
            if (c == '\'' || c == '"') {
                String literal = quoted();
                return ctx -> literal;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
                    pos++;
                    if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                        pos++;
                    }
                    while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                        pos++;
                    }
                }
                BigDecimal number = new BigDecimal(text.substring(start, pos));
                if (take("%")) {
                    number = number.divide(BigDecimal.valueOf(100));
                }
                BigDecimal value = number;
                return ctx -> value;
            }
            if (Character.isLetter(c) || c == '_' || c == '@') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                        || text.charAt(pos) == '_' || text.charAt(pos) == '@')) {
                    pos++;
                }
                String name = text.substring(start, pos).replace("@", "").toLowerCase(Locale.ROOT);
                if (take("(")) {
                    List<Node> args = new ArrayList<>(4);
                    if (!take(")")) {
                        do {
                            args.add(ternary());
                        } while (take(","));
                        expect(")");
                    }
                    return function(name, args);
                }
                switch (name) {
                    case "null":
                        return ctx -> null;
                    case "true":
                        return ctx -> Boolean.TRUE;
                    case "false":
                        return ctx -> Boolean.FALSE;
                    default:
                        throw error("unknown word " + name);
                }
            }
            throw error("unexpected character '" + c + "'");
        }

        private Node function(String name, List<Node> args) {
            switch (name) {
                case "v":
                    arity(name, args, 1);
                    return ctx -> ctx.cell(members(text(args.get(0).eval(ctx))));
                case "cube":
                    if (args.size() != 2 && args.size() != 4) {
                        throw error("cube() takes ('cube','members') or ('cube','sandbox','','members')");
                    }
                    return ctx -> {
                        String cubeName = text(args.get(0).eval(ctx));
                        String sandbox = args.size() == 4 ? text(args.get(1).eval(ctx)) : null;
                        String refs = text(args.get(args.size() - 1).eval(ctx));
                        return ctx.cube(cubeName, sandbox, members(refs));
                    };
                case "abs":
                    arity(name, args, 1);
                    return ctx -> {
                        Object value = args.get(0).eval(ctx);
                        return value == null ? null : number(value).abs();
                    };
                case "round":
                    arity(name, args, 2);
                    return ctx -> {
                        Object value = args.get(0).eval(ctx);
                        Object digits = args.get(1).eval(ctx);
                        return value == null ? null : number(value).setScale(number(digits).intValue(), RoundingMode.HALF_UP);
                    };
                case "month":
                    arity(name, args, 1);
                    return ctx -> month(args.get(0).eval(ctx));
                case "if":
                case "iif":
                    arity(name, args, 3);
                    return ctx -> truth(args.get(0).eval(ctx)) ? args.get(1).eval(ctx) : args.get(2).eval(ctx);
                case "and":
                    arity(name, args, 2);
                    return ctx -> truth(args.get(0).eval(ctx)) && truth(args.get(1).eval(ctx));
                case "or":
                    arity(name, args, 2);
                    return ctx -> truth(args.get(0).eval(ctx)) || truth(args.get(1).eval(ctx));
                case "not":
                    arity(name, args, 1);
                    return ctx -> !truth(args.get(0).eval(ctx));
                default:
                    throw error("unknown function " + name);
            }
        }

        private void arity(String name, List<Node> args, int count) {
            if (args.size() != count) {
                throw error(name + "() takes " + count + " argument(s)");
            }
        }

        private String quoted() {
            char quote = text.charAt(pos++);
            int end = text.indexOf(quote, pos);
            if (end < 0) {
                throw error("unclosed string");
            }
            String literal = text.substring(pos, end);
            pos = end + 1;
            return literal;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            return pos < text.length() && text.charAt(pos) == c;
        }

        private boolean peekText(String s) {
            skipSpace();
            return text.startsWith(s, pos);
        }

        private boolean take(String s) {
            skipSpace();
            if (text.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        private boolean takeWord(String word) {
            skipSpace();
            int end = pos + word.length();
            if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(word)
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                skipSpace();
                int after = end;
                while (after < text.length() && Character.isWhitespace(text.charAt(after))) {
                    after++;
                }
                // "AND(" is the function form, read by primary().
                if (after < text.length() && text.charAt(after) == '(') {
                    return false;
                }
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(String s) {
            if (!take(s)) {
                throw error("'" + s + "' expected");
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("rule string, at " + pos + ": " + message + ": " + text);
        }
    }

    /**
     * 'dim@m,dim@m' -> {dim: m}.
     */
    private static Map<String, String> members(String refs) {
        Map<String, String> members = new HashMap<>(8);
        for (String ref : refs.split(",")) {
            int at = ref.indexOf('@');
            if (at > 0) {
                members.put(ref.substring(0, at).trim(), ref.substring(at + 1).trim());
            }
        }
        return members;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static BigDecimal number(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return CellSpace.toDecimal(value);
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return number(value).signum() != 0;
        }
        return value != null && !value.toString().isEmpty();
    }

    private static Object addOrSubtract(char op, Object left, Object right) {
        if (left == null && right == null) {
            return null;
        }
        return op == '+' ? number(left).add(number(right)) : number(left).subtract(number(right));
    }

    private static Object multiplyOrDivide(char op, Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (op == '*') {
            return number(left).multiply(number(right));
        }
        BigDecimal divisor = number(right);
        if (divisor.signum() == 0) {
            return null;
        }
        return number(left).divide(divisor, MathContext.DECIMAL128);
    }

    private static Object compare(String op, Object left, Object right) {
        int c;
        boolean numeric = left instanceof Number || right instanceof Number
                || left instanceof Boolean || right instanceof Boolean;
        if (numeric) {
            c = number(left).compareTo(number(right));
        } else if (left == null || right == null) {
            c = left == right ? 0 : (left == null ? -1 : 1);
        } else {
            c = left.toString().compareTo(right.toString());
        }
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            default:
                return c >= 0;
        }
    }

    /**
     * The month (1-12) of a date: a Date, milliseconds since 1970 (how date cells are held), a
     * yyyyMMdd number, or a yyyy-MM-dd text.
     */
    private static Object month(Object value) {
        if (value == null) {
            return null;
        }
        LocalDate date;
        if (value instanceof Date) {
            date = Instant.ofEpochMilli(((Date) value).getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        } else if (value instanceof Number) {
            long number = number(value).longValue();
            if (number >= 10000101L && number <= 99991231L) {
                return BigDecimal.valueOf(number / 100 % 100);
            }
            date = Instant.ofEpochMilli(number).atZone(ZoneId.systemDefault()).toLocalDate();
        } else {
            date = LocalDate.parse(value.toString().trim().substring(0, 10));
        }
        return BigDecimal.valueOf(date.getMonthValue());
    }
}
