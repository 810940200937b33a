/*
 * Contract the capture view uses for either camera implementation: preview target, switching,
 * lifecycle, errors and preview size.
 */
package org.cydera.mustar.recording.base;

import android.graphics.SurfaceTexture;

public interface CameraController {
    boolean setPreviewTexture(SurfaceTexture texture);
    boolean canSwitchCamera();
    void switchCamera();
    void onPause();
    void onResume();
    void setErrorCallback(Runnable callback);
    int getPreviewWidth();
    int getPreviewHeight();
}
