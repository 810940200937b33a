package org.cydera.mustar.calculator;

/**
 * A parsed formula. bind sets the context its variables are read from; getValue evaluates it
 * again on every call, so it sees the values the context holds at that moment.
 */
public class Expression {
    interface Node {
        double eval(EvalContext context);
    }

    private final Node node;
    private EvalContext context;

    Expression(Node node) {
        this.node = node;
    }

    public Expression bind(EvalContext context) {
        this.context = context;
        return this;
    }

    public Double getValue() {
        return node.eval(context);
    }
}
