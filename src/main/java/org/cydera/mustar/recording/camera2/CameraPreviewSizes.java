/*
 * Chooses the camera preview size before the parameters are applied: an exact match of the
 * requested width and height among the supported sizes, or else the device's preferred size for
 * video.
 */
package org.cydera.mustar.recording.camera2;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraPreviewSizes {

    public static void applyPreviewSize(Camera.Parameters params, int measuredWidth, int measuredHeight) {

        Camera.Size bestSize = params.getPreferredPreviewSizeForVideo();
        if (bestSize != null) {
            Log.d("CameraCaptureView", "Camera preferred preview size for video is " +
                    bestSize.width + "x" + bestSize.height);
        }
        boolean fixedSizeFound = false;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // Only an exact width and height match counts, with no aspect-ratio or nearest-size
        // search; 1280x720 is not matched by 720x1280.
        for (final Camera.Size size : sizes) {
            if (size.width == measuredWidth && size.height == measuredHeight) {
                params.setPreviewSize(measuredWidth, measuredHeight);
                fixedSizeFound = true;
                break;
            }
        }
        if (!fixedSizeFound) {
            Log.w("CameraCaptureView", "Unable to set preview size to " + measuredWidth + "x" + measuredHeight);
            // With neither a match nor a preferred size, the parameters keep whatever preview size
            // they already had.
            if (bestSize != null) {
                params.setPreviewSize(bestSize.width, bestSize.height);
            }
        }
    }

}
