/*
 * Parses a formula by recursive descent into a tree of Expression.Node lambdas that are evaluated
 * later against an EvalContext. Precedence comes from how the methods nest: sum calls product,
 * product calls factor, and factor goes back to sum inside parentheses. The text and the read
 * position are fields that every helper advances, so one instance parses one formula at a time.
 */
package org.cydera.mustar.calculator;

import org.cydera.mustar.editor.effects.animation.SteppedEasing;

/**
 * Parses the formulas of effect data: numbers, variable names, + and * (* binds tighter),
 * parentheses, and the one-argument functions
 * fract(x) = x - floor(x), the fractional part, and
 * easeHeartbeat(x) = the beat curve of SteppedEasing on x in 0..1: rises 0 to 1 over the first
 * quarter, again 0 to 1 over the second, 0 to 0.5 over the third, then stays 0.
 */
public class Calculator {
    /**
     * A single easing instance, used by every easeHeartbeat node this class builds.
     */
    private static final SteppedEasing HEARTBEAT = new SteppedEasing();

    private String text;
    private int pos;

    public Expression parse(String text) {
        this.text = text;
        this.pos = 0;
        Expression.Node node = sum();
        skipSpaces();
        // The whole text must be consumed. In "2 3", factor stops after "2" and neither '*' nor
        // '+' follows, so parsing fails at 2.
        if (pos < text.length()) {
            throw error();
        }
        return new Expression(node);
    }

    public Expression fromString(String text) {
        return parse(text);
    }

    public Expression fromNumber(double value) {
        // A constant that ignores the context, for values that need no parsing.
        return new Expression(context -> value);
    }

    private Expression.Node sum() {
        Expression.Node left = product();
        while (accept('+')) {
            // Copied to locals because left is reassigned in the loop and a lambda may only
            // capture effectively final variables. The sum nests to the left: a+b+c is built as
            // (a+b)+c.
            Expression.Node a = left;
            Expression.Node b = product();
            left = context -> a.eval(context) + b.eval(context);
        }
        return left;
    }

    private Expression.Node product() {
        // For "2+3*x", sum's first product returns 2; after '+', the next product reads 3, accepts
        // '*' and reads x, giving 2 + (3 * x).
        Expression.Node left = factor();
        while (accept('*')) {
            Expression.Node a = left;
            Expression.Node b = factor();
            left = context -> a.eval(context) * b.eval(context);
        }
        return left;
    }

    private Expression.Node factor() {
        skipSpaces();
        if (accept('(')) {
            Expression.Node inner = sum();
            expect(')');
            return inner;
        }
        int start = pos;
        // Digits and dots are taken as one number. ".5" reads as 0.5, while "1.2.3" or a lone "."
        // makes Double.parseDouble throw NumberFormatException.
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            double value = Double.parseDouble(text.substring(start, pos));
            return context -> value;
        }
        while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
            pos++;
        }
        // No name and no number here, as at "+" or ")", is a parse error.
        if (start == pos) {
            throw error();
        }
        String name = text.substring(start, pos);
        if (!accept('(')) {
            // The variable is looked up only at evaluation, so an unknown name fails then, in
            // EvalContext.get, and not while parsing.
            return context -> context.get(name);
        }
        Expression.Node argument = sum();
        expect(')');
        // The argument is parsed before the name is checked, so an error inside the argument is
        // reported ahead of an unknown function name.
        switch (name) {
            case "fract":
                return context -> {
                    double x = argument.eval(context);
                    return x - Math.floor(x);
                };
            case "easeHeartbeat":
                return context -> HEARTBEAT.interpolate(0f, 1f, (float) argument.eval(context));
            default:
                throw new IllegalArgumentException("Unknown function " + name + " in " + text);
        }
    }

    private boolean accept(char c) {
        // Spaces are skipped before every token, so whitespace may sit between any two tokens, but
        // not inside a number or a name.
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw error();
        }
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Cannot parse \"" + text + "\" at " + pos);
    }
}
