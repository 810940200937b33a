/*
 * Tests the Calculator's parse, bind and evaluate chain. Text or a number becomes an expression,
 * binding attaches it to an EvalContext over a mutable variable map, and getValue computes the
 * result. The tests cover operator precedence, variables read at evaluation time, and the
 * rejection of malformed text and unknown names.
 */
package org.cydera.mustar.calculator;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CalculatorTest {
    private final Calculator calculator = new Calculator();
    private final HashMap<String, Object> variables = new HashMap<>();
    private final EvalContext context = new EvalContext(variables);

    /**
     * Runs all three stages in one call, so an error from parsing, binding or evaluating comes out
     * of this helper.
     */
    private double eval(String text) {
        return calculator.parse(text).bind(context).getValue();
    }

    @Test
    public void multiplicationBindsTighterThanAdditionAndParenthesesGroup() {
        assertEquals(7.0, eval("1 + 2 * 3"), 1e-9);
        assertEquals(9.0, eval("( 1 + 2 ) * 3"), 1e-9);
        assertEquals(2.5, calculator.fromNumber(2.5).bind(context).getValue(), 1e-9);
    }

    @Test
    public void variablesAreReadWhenEvaluatedNotWhenBound() {
        Expression twice = calculator.fromString("t * 2").bind(context);
        // "t" is absent when the expression is bound, so binding must not resolve it. The boxed
        // Integer and then Float show that any numeric value is read as a double each time
        // getValue runs: 1.25 * 2 gives 2.5.
        variables.put("t", 1);
        assertEquals(2.0, twice.getValue(), 1e-9);
        variables.put("t", 1.25f);
        assertEquals(2.5, twice.getValue(), 1e-9);
    }

    @Test
    public void badTextAndUnknownNamesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> calculator.parse("1 +"));
        assertThrows(IllegalArgumentException.class, () -> calculator.parse("(1"));
        // A function-call form such as floor(...) is rejected when the text is parsed.
        assertThrows(IllegalArgumentException.class, () -> calculator.parse("floor(1)"));
        // eval covers parse, bind and evaluate, so this does not fix which stage rejects the
        // unknown name.
        assertThrows(IllegalArgumentException.class, () -> eval("missing + 1"));
    }
}
