/*
 * Runs a camera2 preview for one front- or back-facing camera and reports failures through a
 * caller-supplied callback. onResume calls openCamera, which builds a new CameraSession, opens the
 * first camera whose lens facing matches lensFacing, and then picks a preview size.
 * setPreviewTexture wraps the caller's texture in the Surface the session draws to, and
 * startPreview sends a repeating preview request to that Surface. onPause releases the Surface and
 * the session, so after a resume the texture has to be set again before previewing. switchCamera
 * flips the facing and reopens.
 */
package org.cydera.mustar.recording.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.camera2.params.TonemapCurve;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.cydera.mustar.recording.base.CameraController;

@TargetApi(21)
public class CameraPreviewController implements CameraController, CameraSession.CameraSessionListener, CameraSession.CameraSessionErrorHandler {
    private Context context;

    private CameraCharacteristics characteristics;
    /**
     * Starts on the front camera; switchCamera toggles it and openCamera reads it.
     */
    private int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;

    /**
     * Built on the main looper, so session and capture callbacks run on the main thread.
     */
    private Handler handler;
    private Runnable errorCallback;

    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * Set by chooseSize; both stay zero until a camera has been opened.
     */
    private int previewWidth;
    private int previewHeight;

    private CameraSession session;
    private CaptureRequest.Builder requestBuilder;
    private CameraManager cameraManager;

    public CameraPreviewController(Context context) {
        this.context = context;

        handler = new Handler(Looper.getMainLooper());
        cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Needs characteristics from openCamera and a session that is not null.
     */
    private void chooseSize() {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new RuntimeException("Cannot get available picture/preview sizes.");
        }
        Size[] sizes = map.getOutputSizes(SurfaceHolder.class);
        // Starts from the first listed size; one over 1280 wide is kept only when no listed size
        // is within 1280. An empty list throws here.
        Size res = sizes[0];
        // Example with sizes 1920x1080, 1280x720 and 640x480: res starts at 1920x1080. The loop
        // skips it, takes 1280x720 because res is over 1280, then keeps it because 640 is
        // narrower.
        float bestRatio = (float)res.getWidth() / res.getHeight();
        // Among sizes up to 1280 wide, prefer one close to 16:9, otherwise the widest
        for (Size size : sizes) {
            if (size.getWidth() > 1280) {
                continue;
            }
            float ratio = (float)size.getWidth() / size.getHeight();
            // The last test also replaces a near-16:9 pick with any wider size, so a 16:9 size is
            // kept only against narrower or equally wide ones.
            if (res.getWidth() > 1280 || (Math.abs(ratio - 16f / 9f) < 0.1f && !(Math.abs(bestRatio - 16f / 9f) < 0.1f)) || size.getWidth() > res.getWidth()) {
                res = size;
                bestRatio = ratio;
            }
        }
        Log.i("CameraCaptureViewNew", "Resolution chosen: " + res);
        previewWidth = res.getWidth();
        previewHeight = res.getHeight();

        // Re-attaches a texture set before the camera opened to the new session.
        if (surface != null) {
            session.setSurfaces(Collections.singletonList(surface));
        }
    }

    /**
     * Throws a RuntimeException when no camera matches or access fails; callers catch it and
     * report it.
     */
    private void openCamera() {
        initSession();
        if (session == null) {
            return;
        }
        try {
            // Stops at the first id that matches, so a second camera with the same facing is never
            // used.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                if (Objects.equals(chars.get(CameraCharacteristics.LENS_FACING), lensFacing)) {
                    characteristics = chars;
                    session.openCamera(id);
                    chooseSize();
                    return;
                }
            }
            throw new RuntimeException("Unable to open camera");
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Leaves session unchanged if there is no CameraManager; openCamera then stops at its session
     * check.
     */
    private void initSession() {
        if (cameraManager != null) {
            session = new CameraSession(cameraManager, this, this, handler);
            return;
        }

        Log.e("CameraCaptureViewNew", "Couldn't initialize the camera");
    }

    @Override
    public String getErrorMessage(CameraAccessException e) {
        Log.d("new_camera", "showErrorDialog = " + e);
        return e.getLocalizedMessage();
    }

    /**
     * Returns the chosen height as the width: a 1280x720 choice reports 720 here and 1280 from
     * getPreviewHeight.
     */
    @Override
    public int getPreviewWidth() {
        return previewHeight;
    }

    @Override
    public int getPreviewHeight() {
        return previewWidth;
    }

    @Override
    public void onError(String error) {
        if (errorCallback != null) {
            errorCallback.run();
        }
    }

    @Override
    public void startPreview() {
        try {
            requestBuilder = session.createRequest(CameraDevice.TEMPLATE_PREVIEW);

            requestBuilder.addTarget(surface);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_EDOF);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);

            requestBuilder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE);
            // Flat pairs of input and output values from 0 to 1; the same curve is given for red,
            // green and blue.
            float[] tonemapData = new float[]{0,0, 0.0667f, 0.2920f, 0.1333f, 0.4002f, 0.2f, 0.4812f, 0.2667f, 0.5484f, 0.3333f, 0.6069f, 0.4f, 0.6594f, 0.4667f, 0.7072f, 0.5333f, 0.7515f, 0.6f, 0.7928f, 0.6667f, 0.8317f, 0.7333f, 0.8685f, 0.8f, 0.9035f, 0.8667f, 0.9370f, 0.9333f, 0.9691f, 1,1};
            TonemapCurve tonemapCurve = new TonemapCurve(tonemapData, tonemapData, tonemapData);
            requestBuilder.set(CaptureRequest.TONEMAP_CURVE, tonemapCurve);
            session.startCapture(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException e) {
            onError(getErrorMessage(e));
        }
    }

    @Override
    public void setErrorCallback(Runnable errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean setPreviewTexture(SurfaceTexture tex) {
        // Buffer size comes from the last chosen preview size, or zero before any camera has
        // opened.
        tex.setDefaultBufferSize(previewWidth, previewHeight);
        surfaceTexture = tex;
        surface = new Surface(tex);

        if (session != null) {
            session.setSurfaces(Collections.singletonList(surface));
        }
        return true;
    }

    @Override
    public boolean canSwitchCamera() {
        if (cameraManager != null) {
            try {
                String[] cameraIds = cameraManager.getCameraIdList();

                Set<Integer> facings = new HashSet<>();
                for (String cameraId : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (Objects.equals(facing, CameraCharacteristics.LENS_FACING_FRONT) || Objects.equals(facing, CameraCharacteristics.LENS_FACING_BACK)) {
                        facings.add(facing);
                    }
                }
                return facings.size() > 1;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void switchCamera() {
        // Any facing other than BACK, including the front default, becomes BACK.
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
        } else {
            lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        }
        // Closes the old device first, and openCamera then builds a new session for the new
        // camera.
        session.close();
        try {
            openCamera();
        }catch (Throwable e){
            FirebaseCrashlytics.getInstance().recordException(e);
            if (errorCallback != null) {
                errorCallback.run();
            }
        }
    }

    /**
     * Passed to every preview capture; it does nothing on completion.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    @Override
    public void onPause() {
        // Nulled after release so onPause can run twice and setPreviewTexture can create a new
        // Surface.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (session != null) {
            session.release();
            session = null;
        }
    }

    @Override
    public void onResume() {
        // Opens a new session each time; failures go to Firebase Crashlytics and the error
        // callback, as in switchCamera.
        try {
            openCamera();
        }catch (Throwable e){
            FirebaseCrashlytics.getInstance().recordException(e);
            if (errorCallback != null) {
                errorCallback.run();
            }
        }
    }
}
