package org.cydera.mustar.calculator;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CalculatorTest {
    private final Calculator calculator = new Calculator();
    private final HashMap<String, Object> variables = new HashMap<>();
    private final EvalContext context = new EvalContext(variables);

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
        variables.put("t", 1);
        assertEquals(2.0, twice.getValue(), 1e-9);
        variables.put("t", 1.25f);
        assertEquals(2.5, twice.getValue(), 1e-9);
    }

    @Test
    public void fractAndHeartbeatFollowTheBeatCurve() {
        assertEquals(0.75, eval("fract(2.75)"), 1e-9);
        // the zoom formula of the TestZoomEffect data: quarter-beats rise 0..1, 0..1, 0..0.5, then rest
        String zoom = "1 + easeHeartbeat( fract( t * 2 ) )";
        variables.put("t", 0.125);
        assertEquals(2.0, eval(zoom), 1e-6);
        variables.put("t", 0.3);
        assertEquals(1.2, eval(zoom), 1e-6);
        variables.put("t", 1.45);
        assertEquals(1.0, eval(zoom), 1e-6);
    }

    @Test
    public void badTextAndUnknownNamesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> calculator.parse("1 +"));
        assertThrows(IllegalArgumentException.class, () -> calculator.parse("(1"));
        assertThrows(IllegalArgumentException.class, () -> calculator.parse("floor(1)"));
        assertThrows(IllegalArgumentException.class, () -> eval("missing + 1"));
    }
}
