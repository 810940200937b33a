/*
 * Manages one legacy android.hardware.Camera for a video-recording preview, behind the
 * CameraController interface. onResume opens a camera of the current facing at a requested
 * 1280x720 size. setPreviewTexture then attaches a SurfaceTexture and starts the preview, and
 * onPause releases the camera; switchCamera flips the facing and runs that cycle again. A static
 * semaphore shared by every instance serialises opening, attaching and releasing. Failures while
 * opening are recorded to Crashlytics and reported through the runnable given to setErrorCallback
 * instead of being thrown.
 */
package org.cydera.mustar.recording.camera2;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CameraProfile;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.cydera.mustar.recording.base.CameraController;

public class CameraPreview implements CameraController {

    private static final String TAG = "CameraCaptureView";

    //camera
    private Camera camera;
    /**
     * Facing to look for on the next open; openCamera changes it to back-facing if no camera with
     * this facing exists.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Texture last attached by setPreviewTexture; kept so switchCamera can reattach it after
     * reopening, and cleared on release.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Static with one permit, so it acts as a mutex across all instances: only one can be inside
     * the open, attach or release sections at a time.
     */
    private static Semaphore cameraLock = new Semaphore(1);

    /**
     * Preview size the camera actually accepted, in sensor orientation; filled in by openCamera.
     */
    private int previewWidth;
    private int previewHeight;
    private Runnable fallbackAction;

    /**
     * Must only be called while no camera is held, so onPause has to run first; otherwise it
     * throws before touching the lock.
     */
    private void openCamera(int width, int height) {
        if (null != camera) {
            throw new RuntimeException("camera already initialized");
        }
        boolean releaseLock = true;
        try {
            // Waits up to 2.5 seconds for the shared lock so that a release in progress elsewhere
            // can finish.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // the lock was not taken, so it must not be released
                releaseLock = false;
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            int cameraId;
            for (cameraId = 0; cameraId < numCameras; cameraId++) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    camera = Camera.open(cameraId);
                    break;
                }
            }
            // If the loop ran off the end without a match, cameraId equals numCameras, which is
            // not a valid id; resetting it to 0 gives the JPEG quality lookup below a usable id.
            if (cameraId >= numCameras) {
                cameraId = 0;
            }
            // If no camera has the wanted facing, this falls back to the default camera and
            // records the facing as back, so a later switchCamera toggles to front.
            if (null == camera) {
                Log.d(TAG, "No front-facing camera found; opening default");
                camera = Camera.open();    // opens first back-facing camera
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            if (null == camera) {
                throw new RuntimeException("Unable to open camera");
            }

            Camera.Parameters params = camera.getParameters();

            CameraPreviewSizes.applyPreviewSize(params, width, height);

            // Give the camera a hint that we're recording video.
            params.setRecordingHint(true);

            // leave the frame rate set to default
            int[] defaultFps = new int[2];
            params.getPreviewFpsRange(defaultFps);

            // The stabilization keys are plain strings in the parameter map; stabilization is only
            // enabled when the device reports the support flag as exactly "true".
            if ("true".equals(params.get("video-stabilization-supported"))) {
                params.set("video-stabilization", "true"); // turn on digital image stabilization
            }

            // set params
            int CAMERA_PICTURE_QUALITY = CameraProfile.getJpegEncodingQualityParameter(cameraId, CameraProfile.QUALITY_HIGH);
            params.setJpegQuality(CAMERA_PICTURE_QUALITY);

            // Rotates the displayed preview by 90 degrees; the stored preview size stays in sensor
            // orientation, which is why the getters below swap it.
            camera.setDisplayOrientation(90);
            camera.setParameters(params);

            // Read back the preview size chosen above.
            Camera.Size cameraPreviewSize = params.getPreviewSize();

            // For example, with 1280x720 accepted, previewWidth is 1280 and previewHeight is 720.
            previewWidth = cameraPreviewSize.width;
            previewHeight = cameraPreviewSize.height;

        } catch (InterruptedException ie) {
            // The only interruptible call is tryAcquire, so the permit was never taken and must
            // not be released.
            releaseLock = false;
            throw new RuntimeException("Interrupted while trying to lock camera opening.", ie);
        } finally {
            if (releaseLock) {
                cameraLock.release();
            }
        }
    }

    /**
     * Blocks without a timeout until the shared lock is free, so it waits for any open or attach
     * in progress to finish; clearing surfaceTexture here is why switchCamera saves it first.
     */
    private void releaseCamera() {
        try {
            cameraLock.acquire();
            if (null != camera) {
                camera.stopPreview();
                camera.release();
            }
            camera = null;
            surfaceTexture = null;
            Log.d(TAG, "releaseCamera -- done");
        } catch (InterruptedException ie) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", ie);
        } finally {
            cameraLock.release();
        }
    }

    @Override
    public int getPreviewWidth() {
        // Returns the height as the width: in the 1280x720 example, callers see 720 wide by 1280
        // high, matching the 90-degree display rotation.
        return previewHeight;
    }

    @Override
    public int getPreviewHeight() {
        return previewWidth;
    }

    @Override
    public void setErrorCallback(final Runnable runnable) {
        fallbackAction = runnable;
    }

    @Override
    protected void finalize() throws Throwable {

        // Runs without the shared lock, releasing a camera that is still open when the object is
        // collected; any error is only recorded.
        try {
            if (null != camera) {
                camera.stopPreview();
                camera.release();
            }
            camera = null;
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.finalize();
    }

    /**
     * Returns false when no camera is open or attaching the texture fails; a failure in
     * startPreview is only recorded, and the call still returns true.
     */
    @Override
    public boolean setPreviewTexture(SurfaceTexture surfaceTexture) {
        try {
            cameraLock.acquire();
            if (camera == null) {
                return false;
            }
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
            try {
                camera.startPreview();
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Remembered only after a successful attach, for reuse by switchCamera.
            this.surfaceTexture = surfaceTexture;
        } catch (InterruptedException ie) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", ie);
        } finally {
            cameraLock.release();
        }
        return true;

    }

    @Override
    public boolean canSwitchCamera() {
        // Collects the distinct facing values, so two front cameras alone still give false; true
        // needs at least one camera of a second facing.
        Set camCheck = new HashSet();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            camCheck.add(cameraInfo.facing);
        }
        return camCheck.size() > 1;
    }

    @Override
    public void switchCamera() {
        // Any facing other than front becomes front, and front becomes back.
        int newFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            newFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        cameraFacing = newFacing;
        try {
            // Captured before onPause, because releaseCamera nulls the field.
            SurfaceTexture toUse = surfaceTexture;
            onPause();
            onResume();
            // If the reopen failed, setPreviewTexture finds no camera and returns false; the error
            // callback has already run inside onResume.
            if (toUse != null) {
                setPreviewTexture(toUse);
            }
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        releaseCamera();
    }

    @Override
    public void onResume() {
        try {
            // Always requests 1280x720; CameraPreviewSizes falls back to the device's preferred
            // video size when that exact size is unsupported.
            openCamera(1280, 720);
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
            // Errors are not rethrown, so this callback is the only signal to callers; calling
            // onResume twice without onPause also reaches it, through the already-initialized
            // check.
            if (fallbackAction != null) {
                fallbackAction.run();
            }
        }
    }

}
