/*
 * Holds an ordered list of tutorial steps plus intro and outro effect timelines, and walks the
 * steps one at a time.
 */
package org.cydera.mustar.recording;

import java.util.ArrayList;

import org.cydera.mustar.editor.effects.EffectTimeline;

public class TutorialData {
    private ArrayList<TutorialStep> steps;
    private EffectTimeline introEffects;
    private EffectTimeline outroEffects;

    public long getTotalDuration() {
        // The total is the last step's end time, so steps must be set and non-empty.
        return steps.get(steps.size() - 1).getEndTime();
    }

    public EffectTimeline getIntroEffects() {
        return introEffects;
    }

    public TutorialStep getNextStep(TutorialStep currentStep) {
        if (currentStep == null)
            return steps.size() > 0 ? steps.get(0) : null;

        // indexOf uses equals; TutorialStep shows no override, so the match is by identity, and a
        // step not in the list gives index 0, returning the first step.
        int nextStepIndex = steps.indexOf(currentStep) + 1;
        if (nextStepIndex < steps.size())
            return steps.get(nextStepIndex);
        else
            return null;
    }

    public EffectTimeline getOutroEffects() {
        return outroEffects;
    }

    public void setIntroEffects(EffectTimeline introEffects) {
        this.introEffects = introEffects;
    }

    public void setOutroEffects(EffectTimeline outroEffects) {
        this.outroEffects = outroEffects;
    }

    public void setSteps(ArrayList<TutorialStep> steps) {
        this.steps = steps;
    }
}
