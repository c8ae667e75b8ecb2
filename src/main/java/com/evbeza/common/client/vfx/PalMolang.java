/*
 * Turns authored JSON values into Expr lambdas that callers evaluate against an Env of particle
 * and emitter timings, four random slots and named variables. compile(JsonElement) returns number
 * and boolean literals as constants and passes strings to the synchronized compile(String). That
 * method parses through a recursive-descent Parser and stores the result in CACHE, so repeated
 * sources share one Expr. Unknown names and functions are recorded in UNKNOWN and replaced by
 * ZERO, and division, modulo, pow, sqrt and ln guard their zero or out-of-range inputs.
 */
package com.evbeza.common.client.vfx;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Minimal Molang subset for authored effects. Expressions are parsed once and
 * cached per source string.
 */
public final class PalMolang {
    private PalMolang() {
    }

    public interface Expr {
        double eval(Env env);
    }

    /**
     * Mutable evaluation state read by name through read; life and emitterLife start at 1.
     */
    public static final class Env {
        public final Map<String, Double> vars;
        public double age, life = 1, emitterAge, emitterLife = 1;
        public final double[] random = new double[4];

        public Env(Map<String, Double> vars) {
            this.vars = vars;
        }

        /**
         * Fixed names map to fields, with particle_random_1 to _4 reading random[0] to random[3].
         * Any other name comes from vars, and a name absent there reads as 0.
         */
        double read(String name) {
            return switch (name) {
                case "particle_age" -> age;
                case "particle_lifetime" -> life;
                case "particle_random_1" -> random[0];
                case "particle_random_2" -> random[1];
                case "particle_random_3" -> random[2];
                case "particle_random_4" -> random[3];
                case "emitter_age" -> emitterAge;
                case "emitter_lifetime" -> emitterLife;
                default -> {
                    Double value = vars.get(name);
                    yield value == null ? 0 : value;
                }
            };
        }
    }

    /**
     * Only touched inside the synchronized compile(String), since a plain HashMap is not safe for
     * concurrent use.
     */
    private static final Map<String, Expr> CACHE = new HashMap<>();
    private static final Random RANDOM = new Random();
    /** Identifiers and function names the parser could not resolve. */
    static final Set<String> UNKNOWN = ConcurrentHashMap.newKeySet();
    public static final Expr ZERO = env -> 0;

    /**
     * Null and JSON null give ZERO, and numbers and booleans (true as 1, false as 0) become
     * constants without using the cache. Arrays and objects make getAsJsonPrimitive throw.
     */
    public static Expr compile(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return ZERO;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            return env -> value;
        }
        if (primitive.isBoolean()) {
            double value = primitive.getAsBoolean() ? 1 : 0;
            return env -> value;
        }
        return compile(primitive.getAsString());
    }

    /**
     * Each distinct source is parsed once; later calls with the same string return the same Expr
     * instance.
     */
    public static synchronized Expr compile(String source) {
        return CACHE.computeIfAbsent(source, text -> new Parser(text).parseAll());
    }

    public static Expr constant(double value) {
        return env -> value;
    }

    private static final class Parser {
        private final String source;
        private int position;

        /**
         * Lowercasing makes names case-insensitive, so Math.Sin and math.sin resolve alike.
         */
        Parser(String text) {
            source = text.toLowerCase(Locale.ROOT);
        }

        /**
         * Only one expression is read: a single trailing semicolon is consumed, and any text after
         * it stays unread.
         */
        Expr parseAll() {
            Expr e = ternary();
            skip();
            if (position < source.length() && source.charAt(position) == ';') {
                position++;
            }
            return e;
        }

        private void skip() {
            while (position < source.length() && Character.isWhitespace(source.charAt(position))) {
                position++;
            }
        }

        /**
         * Matches a literal token after whitespace and advances only on a match, so callers can
         * probe operators one after another.
         */
        private boolean eat(String token) {
            skip();
            if (source.startsWith(token, position)) {
                position += token.length();
                return true;
            }
            return false;
        }

        /**
         * Lowest precedence. ?? is tried before ? so the two-character operator is not split; a ??
         * b yields b only when a is NaN.
         */
        private Expr ternary() {
            Expr cond = or();
            if (eat("??")) {
                Expr fallback = ternary();
                return env -> {
                    double v = cond.eval(env);
                    return Double.isNaN(v) ? fallback.eval(env) : v;
                };
            }
            if (eat("?")) {
                Expr a = ternary(), b;
                // Without a colon, a ? b yields 0 when the condition is 0.
                if (!eat(":")) {
                    return env -> cond.eval(env) != 0 ? a.eval(env) : 0;
                }
                b = ternary();
                return env -> cond.eval(env) != 0 ? a.eval(env) : b.eval(env);
            }
            return cond;
        }

        /**
         * The logical operators yield 1 or 0 and treat any non-zero value as true; Java's || and
         * && skip the right side once the result is known.
         */
        private Expr or() {
            Expr l = and();
            while (eat("||")) {
                Expr a = l, b = and();
                l = env -> a.eval(env) != 0 || b.eval(env) != 0 ? 1 : 0;
            }
            return l;
        }

        private Expr and() {
            Expr l = compare();
            while (eat("&&")) {
                Expr a = l, b = compare();
                l = env -> a.eval(env) != 0 && b.eval(env) != 0 ? 1 : 0;
            }
            return l;
        }

        /**
         * Two-character operators are tried before < and > so that <= is not read as < followed by
         * =. Chains fold left, so 1 < 2 < 3 compares (1 < 2) = 1 with 3, giving 1.
         */
        private Expr compare() {
            Expr l = sum();
            while (true) {
                Expr a = l;
                if (eat("<=")) {
                    Expr b = sum();
                    l = env -> a.eval(env) <= b.eval(env) ? 1 : 0;
                } else if (eat(">=")) {
                    Expr b = sum();
                    l = env -> a.eval(env) >= b.eval(env) ? 1 : 0;
                } else if (eat("==")) {
                    Expr b = sum();
                    l = env -> a.eval(env) == b.eval(env) ? 1 : 0;
                } else if (eat("!=")) {
                    Expr b = sum();
                    l = env -> a.eval(env) != b.eval(env) ? 1 : 0;
                } else if (eat("<")) {
                    Expr b = sum();
                    l = env -> a.eval(env) < b.eval(env) ? 1 : 0;
                } else if (eat(">")) {
                    Expr b = sum();
                    l = env -> a.eval(env) > b.eval(env) ? 1 : 0;
                } else {
                    return l;
                }
            }
        }

        /**
         * Left-associative: 5 - 2 - 1 builds (5 - 2) - 1 = 2, because each new operand folds into
         * l.
         */
        private Expr sum() {
            Expr l = product();
            while (true) {
                Expr a = l;
                if (eat("+")) {
                    Expr b = product();
                    l = env -> a.eval(env) + b.eval(env);
                } else if (peekMinus()) {
                    position++;
                    Expr b = product();
                    l = env -> a.eval(env) - b.eval(env);
                } else {
                    return l;
                }
            }
        }

        private boolean peekMinus() {
            skip();
            return position < source.length() && source.charAt(position) == '-';
        }

        /**
         * Division by zero yields 0 instead of infinity or NaN; the divisor is evaluated before
         * the dividend.
         */
        private Expr product() {
            Expr l = unary();
            while (true) {
                Expr a = l;
                if (eat("*")) {
                    Expr b = unary();
                    l = env -> a.eval(env) * b.eval(env);
                } else if (eat("/")) {
                    Expr b = unary();
                    l = env -> {
                        double d = b.eval(env);
                        return d == 0 ? 0 : a.eval(env) / d;
                    };
                } else {
                    return l;
                }
            }
        }

        /**
         * Prefix minus and ! recurse, so --2 is 2 and !!3 is 1; ! gives 1 only for exactly 0.
         */
        private Expr unary() {
            if (eat("-")) {
                Expr a = unary();
                return env -> -a.eval(env);
            }
            if (eat("!")) {
                Expr a = unary();
                return env -> a.eval(env) == 0 ? 1 : 0;
            }
            return atom();
        }

        private Expr atom() {
            skip();
            // The result of eat(")") is ignored, so a missing closing parenthesis is accepted.
            if (eat("(")) {
                Expr e = ternary();
                eat(")");
                return e;
            }
            int start = position;
            // Number literals take digits and dots, and an optional trailing f is dropped before
            // parsing: 1.5f becomes 1.5.
            if (position < source.length() && (Character.isDigit(source.charAt(position)) || source.charAt(position) == '.')) {
                while (position < source.length() && (Character.isDigit(source.charAt(position)) || source.charAt(position) == '.')) {
                    position++;
                }
                if (position < source.length() && source.charAt(position) == 'f') {
                    position++;
                }
                double value = Double.parseDouble(source.substring(start, source.charAt(position - 1) == 'f' ? position - 1 : position));
                return env -> value;
            }
            // Identifiers keep their dots, so query.life_time and math.sin are each read as one
            // name.
            while (position < source.length() && (Character.isLetterOrDigit(source.charAt(position)) || source.charAt(position) == '_'
                    || source.charAt(position) == '.')) {
                position++;
            }
            String name = source.substring(start, position);
            // A character that starts no number or identifier is skipped and read as ZERO, which
            // keeps the parser advancing past stray symbols.
            if (name.isEmpty()) {
                position++;
                return ZERO;
            }
            skip();
            // A name followed by ( becomes a call whose arguments are full ternary expressions
            // separated by commas.
            if (position < source.length() && source.charAt(position) == '(') {
                position++;
                List<Expr> args = new ArrayList<>();
                skip();
                if (!eat(")")) {
                    do {
                        args.add(ternary());
                    } while (eat(","));
                    eat(")");
                }
                return function(name, args);
            }
            // variable. and v. both reach Env.read with the prefix removed, so v.particle_age
            // reads env.age.
            if (name.startsWith("variable.")) {
                return variable(name.substring(9));
            }
            if (name.startsWith("v.")) {
                return variable(name.substring(2));
            }
            if (name.equals("math.pi")) {
                return env -> Math.PI;
            }
            // Among query names only life_time resolves, to env.age; any other query falls through
            // to UNKNOWN.
            if (name.startsWith("query.") || name.startsWith("q.")) {
                String q = name.substring(name.indexOf('.') + 1);
                if (q.equals("life_time")) {
                    return env -> env.age;
                }
            }
            UNKNOWN.add(name);
            return ZERO;
        }

        private static Expr variable(String name) {
            return env -> env.read(name);
        }

        /**
         * Missing arguments default to ZERO, so math.max(3) compares 3 with 0.
         */
        private static Expr function(String name, List<Expr> args) {
            Expr x = args.isEmpty() ? ZERO : args.get(0), y = args.size() > 1 ? args.get(1) : ZERO,
                    z = args.size() > 2 ? args.get(2) : ZERO;
            return switch (name) {
                // sin and cos convert their argument from degrees, and atan2 converts its result
                // to degrees.
                case "math.sin" -> env -> Math.sin(Math.toRadians(x.eval(env)));
                case "math.cos" -> env -> Math.cos(Math.toRadians(x.eval(env)));
                case "math.abs" -> env -> Math.abs(x.eval(env));
                // A negative base with a fractional exponent yields 0 instead of NaN: math.pow(-8,
                // 0.5) is 0, while math.pow(-2, 3) is -8.
                case "math.pow" -> env -> {
                    double b = x.eval(env), e = y.eval(env);
                    return b < 0 && e != Math.rint(e) ? 0 : Math.pow(b, e);
                };
                case "math.sqrt" -> env -> Math.sqrt(Math.max(0, x.eval(env)));
                case "math.min" -> env -> Math.min(x.eval(env), y.eval(env));
                case "math.max" -> env -> Math.max(x.eval(env), y.eval(env));
                // clamp takes (value, min, max); if min exceeds max, the result is min.
                case "math.clamp" -> env -> Math.max(y.eval(env), Math.min(z.eval(env), x.eval(env)));
                case "math.floor" -> env -> Math.floor(x.eval(env));
                case "math.ceil" -> env -> Math.ceil(x.eval(env));
                // rint rounds halves to the even neighbour, so math.round(2.5) is 2 and
                // math.round(3.5) is 4.
                case "math.round" -> env -> Math.rint(x.eval(env));
                // The cast to long drops the fraction toward zero: -2.7 gives -2.
                case "math.trunc" -> env -> (long) x.eval(env);
                case "math.mod" -> env -> {
                    double m = y.eval(env);
                    return m == 0 ? 0 : x.eval(env) % m;
                };
                case "math.lerp" -> env -> {
                    double t = z.eval(env);
                    return x.eval(env) + (y.eval(env) - x.eval(env)) * t;
                };
                case "math.exp" -> env -> Math.exp(x.eval(env));
                case "math.ln" -> env -> Math.log(Math.max(1.0E-9, x.eval(env)));
                // The first argument is y and the second is x, as in Math.atan2.
                case "math.atan2" -> env -> Math.toDegrees(Math.atan2(x.eval(env), y.eval(env)));
                case "math.random" -> env -> {
                    double lo = x.eval(env);
                    return lo + (y.eval(env) - lo) * RANDOM.nextDouble();
                };
                // Bounds are pulled inward to whole numbers: (1.2, 3.8) gives lo 2 and hi 3 and
                // returns 2 or 3. If no integer lies between them, lo is returned.
                case "math.random_integer" -> env -> {
                    double lo = Math.ceil(x.eval(env)), hi = Math.floor(y.eval(env));
                    return hi < lo ? lo : lo + RANDOM.nextInt((int) (hi - lo) + 1);
                };
                // Unknown functions are recorded with a trailing () to set them apart from unknown
                // names.
                default -> {
                    UNKNOWN.add(name + "()");
                    yield ZERO;
                }
            };
        }
    }
}
