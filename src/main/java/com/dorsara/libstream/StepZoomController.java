/*
 * Maps the inherited zoom factor onto a list of percentage steps and reports the matching step
 * index to a listener only when that index changes; setZoomIndex goes the other way, turning an
 * index back into a factor.
 */
package com.dorsara.libstream;

import java.util.ArrayList;
import java.util.List;

class StepZoomController extends ZoomBase {
    private ZoomStepListener listener;
    private List<Integer> zoomSteps = new ArrayList<>();
    private int stepIndex = 1;

    interface ZoomStepListener {
        void zoomStep(int index);
    }

    StepZoomController(ZoomStepListener listener) {
        this.listener = listener;
    }

    void setZoomSteps(List<Integer> zoomSteps, int stepIndex, float zoomFactor) {
        // The copy keeps later changes to the caller's list out of the lookup.
        this.zoomSteps = new ArrayList<>(zoomSteps);
        this.stepIndex = stepIndex;

        setZoom(zoomFactor);
    }

    @Override
    protected void applyZoom() {
        super.applyZoom();

        int newZoomIndex = findZoomIndex(zoomSteps, zoom);

        // Zoom changes within the same step do not reach the listener.
        if (newZoomIndex != stepIndex) {
            listener.zoomStep(newZoomIndex);
            stepIndex = newZoomIndex;
        }
    }

    void setZoomIndex(int zoomIndex) {
        float newZoom = 1f;

        if (zoomIndex >= 0 && zoomIndex < zoomSteps.size()) {
            // Steps are percents, so 250 becomes 2.5; an index out of range falls back to 1x.
            newZoom = zoomSteps.get(zoomIndex) / 100f;
        }

        super.zoomTo(newZoom);
    }

    // Returns the last step (in percent) that does not exceed the zoom factor, with a small tolerance.
    static int findZoomIndex(List<Integer> zoomSteps, float zoomFactor) {
        // Stays 0 for an empty list or when the first step already exceeds the factor.
        int zoomIndex = 0;

        int n = zoomSteps.size();
        for (int index = 0; index < n; index++) {
            // The 0.01 tolerance lets factor 1.495 still select step 150 (1.5 <= 1.505); the loop
            // stops at the first larger step.
            if (!(zoomSteps.get(index) / 100.0f <= zoomFactor + 0.01f)) {
                break;
            }

            zoomIndex = index;
        }

        return zoomIndex;
    }

}
