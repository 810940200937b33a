/*
 * Checks that the spinner view turns its arc once per animation duration and moves to the next
 * stroke colour on each new turn, under Robolectric. The spinner manager is taken from the app's
 * React host after the activity is set up, and its setters are called as JavaScript props would
 * be. The view is drawn three times onto a canvas that records each drawArc call instead of
 * painting. Between draws the main looper's clock is advanced by 250 ms and then by 1000 ms. The
 * recorded start angle, sweep, colour, stroke width and inset are then compared with what one turn
 * per 1000 ms gives.
 */
package org.cydera.mustar.views.spinner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.uimanager.ThemedReactContext;

import org.cydera.mustar.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MuProgressSpinnerViewTest {
    @Test
    public void arcTurnsOncePerDurationWithTheNextColourEachTurn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        // The stub host fills its view-manager list only when an activity reports its creation, so
        // this lookup has to come after setup(); before that it returns null and the cast would
        // pass null on.
        MuProgressSpinnerManager manager = (MuProgressSpinnerManager) host.getViewManager("MuProgressSpinner");
        // The themed context hands getJSModule and getCurrentActivity to the host's
        // ReactApplicationContext, so the view works against the same context and activity as the
        // native modules.
        MuProgressSpinnerView view = manager.createViewInstance(new ThemedReactContext(host.getReactContext(), activity));
        manager.setSpinnerAnimationDuration(view, 1000);
        manager.setSpinnerArcSweepAngle(view, 90f);
        WritableArray colors = Arguments.createArray();
        colors.pushInt(Color.RED);
        colors.pushInt(Color.BLUE);
        manager.setStrokeColors(view, colors);
        manager.setStrokeWidth(view, 4f);
        // A 100 x 100 layout gives the view its bounds; the recorded oval is measured against
        // them.
        view.layout(0, 0, 100, 100);

        List<float[]> arcs = new ArrayList<>();
        // The backing bitmap matches the view size, but only drawArc is overridden, and it records
        // its arguments without drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                // The colour int is stored as a float, and RED and BLUE are both under 2^24 in
                // magnitude, so they convert exactly and compare exactly below.
                arcs.add(new float[]{start, sweep, paint.getColor(), paint.getStrokeWidth(), oval.left});
            }
        };
        // Stroke width is set in dp, so the expected pixels scale with density: at density 1 this
        // is 4 px, and the expected oval.left is 2, half the stroke, which keeps the line inside
        // the view.
        float width = 4f * activity.getResources().getDisplayMetrics().density;
        view.draw(canvas);
        // idleFor moves the main looper's clock forward and runs whatever falls due, so the second
        // draw sees 250 ms of a 1000 ms turn, which is 90 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        view.draw(canvas);
        // The total is now 1250 ms, or 1.25 turns: the start is 450 degrees, which is 90 once
        // wrapped, and this is the second turn, so BLUE is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        view.draw(canvas);
        assertEquals(List.of(0f, 90f, (float) Color.RED, width, width / 2), asList(arcs.get(0)));
        // Only the start angle is checked here, with a small tolerance, because it is derived from
        // elapsed time rather than set directly.
        assertEquals(90f, arcs.get(1)[0], 0.01f);
        // Only start, sweep and colour are compared for the third arc.
        assertEquals(List.of(90f, 90f, (float) Color.BLUE), asList(arcs.get(2)).subList(0, 3));
    }

    /**
     * Boxes each float so the recorded values can be compared with List.of through List.equals.
     */
    private static List<Float> asList(float[] values) {
        List<Float> list = new ArrayList<>();
        for (float value : values) list.add(value);
        return list;
    }
}
