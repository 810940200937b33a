package org.cydera.mustar.calculator;

import java.util.HashMap;

/**
 * Variables of an expression, read from the given map at evaluation time, so values put into the
 * map after this context was made are seen too.
 */
public class EvalContext {
    private final HashMap<String, Object> variables;

    public EvalContext(HashMap<String, Object> variables) {
        this.variables = variables;
    }

    public double get(String name) {
        Object value = variables.get(name);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("No numeric variable " + name);
        }
        return ((Number) value).doubleValue();
    }
}
