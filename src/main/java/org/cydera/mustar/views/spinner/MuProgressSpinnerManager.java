/*
 * Exposes the native spinner view to React Native under the name "MuProgressSpinner", creating one
 * view per JS instance and passing each prop straight to the matching setter on that view. Props
 * that declare a default have that default passed in when JS removes or never sets them.
 */
package org.cydera.mustar.views.spinner;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MuProgressSpinnerManager extends SimpleViewManager<MuProgressSpinnerView> {

    @Override
    public String getName() {
        return "MuProgressSpinner";
    }

    @Override
    public MuProgressSpinnerView createViewInstance(ThemedReactContext context) {
        return new MuProgressSpinnerView(context);
    }

    /**
     * When the prop is absent, 0 is passed on to the view.
     */
    @ReactProp(name="spinnerAniDuration", defaultInt = 0)
    public void setSpinnerAnimationDuration(MuProgressSpinnerView view, int ms) {
        view.setSpinnerAnimationDuration(ms);
    }

    @ReactProp(name="spinnerArcSweepAngle", defaultFloat = 10f)
    public void setSpinnerArcSweepAngle(MuProgressSpinnerView view, float angle) {
        view.setArcSweepAngle(angle);
    }

    @ReactProp(name="strokeColors")
    public void setStrokeColors(MuProgressSpinnerView view, ReadableArray colors) {
        // A null or empty array changes nothing, so the colours set earlier stay in place.
        if (colors != null && colors.size() > 0) {
            int []colorValues = new int[colors.size()];
            for (int i=0; i<colors.size(); i++) {
                // Null entries keep the int array's default of 0, so [c1, null, c3] becomes [c1,
                // 0, c3] with the same length and positions.
                if (!colors.isNull(i))
                    colorValues[i] = colors.getInt(i);
            }

            view.setStrokeColors(colorValues);
        }
    }

    @ReactProp(name="strokeWidth", defaultFloat = 0f)
    public void setStrokeWidth(MuProgressSpinnerView view, float width) {
        view.setStrokeWidthInDip(width);
    }
}
