/*
 * Camera2 opening and session creation are guarded by a close flag that every asynchronous
 * callback checks, so a device or session that arrives after close is closed at once instead of
 * kept. openCamera and setSurfaces can happen in either order: each path ends in
 * createCaptureSession, which does nothing until both the device and the surface list are present.
 * Device errors, a failed configuration and access exceptions all reach the error handler as text.
 * createRequest and startCapture expect the device and a configured session to exist already.
 */
package org.cydera.mustar.recording.camera;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import java.util.List;

/**
 * One Camera2 device and its capture session over the surfaces set. Once the device is open and
 * surfaces are set, a capture session is made and the listener starts the preview. Callbacks run
 * on the handler's thread.
 */
@TargetApi(21)
public class CameraSession {

    public interface CameraSessionListener {
        void startPreview();
    }

    public interface CameraSessionErrorHandler {
        String getErrorMessage(CameraAccessException e);
        void onError(String error);
    }

    private final CameraManager manager;
    private final CameraSessionListener listener;
    private final CameraSessionErrorHandler errorHandler;
    private final Handler handler;

    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private List<Surface> surfaces;
    /**
     * Set by close and never cleared in this class, so any device or session delivered later is
     * closed as soon as it arrives.
     */
    private boolean closed;

    public CameraSession(CameraManager manager, CameraSessionListener listener, CameraSessionErrorHandler errorHandler, Handler handler) {
        this.manager = manager;
        this.listener = listener;
        this.errorHandler = errorHandler;
        this.handler = handler;
    }

    public void openCamera(String cameraId) throws CameraAccessException {
        manager.openCamera(cameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // A session closed while the device was opening gives the device straight back.
                if (closed) {
                    // The device is closed without being stored, so close does not have to wait
                    // for the open to finish.
                    camera.close();
                    return;
                }
                device = camera;
                createCaptureSession();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // A disconnect closes and drops the device but reports nothing to the error
                // handler.
                camera.close();
                device = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                device = null;
                // The numeric error code goes to the handler only inside this message text.
                errorHandler.onError("Camera device error " + error);
            }
        }, handler);
    }

    /**
     * A new set of surfaces replaces the capture session.
     */
    public void setSurfaces(List<Surface> surfaces) {
        this.surfaces = surfaces;
        // The old session is closed before a new one is made, so the device is never asked for two
        // sessions at once.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        // If the device has not opened yet, this returns at once, and onOpened makes the session
        // later from the stored surfaces.
        createCaptureSession();
    }

    public CaptureRequest.Builder createRequest(int template) throws CameraAccessException {
        return device.createCaptureRequest(template);
    }

    public void startCapture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        captureSession.setRepeatingRequest(request, callback, handler);
    }

    public void close() {
        closed = true;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
    }

    /**
     * Closes for good: the surfaces are forgotten too.
     */
    public void release() {
        close();
        surfaces = null;
    }

    private void createCaptureSession() {
        // Whichever of openCamera and setSurfaces comes second gets past this check; the first one
        // to arrive returns here.
        if (device == null || surfaces == null || closed) {
            return;
        }
        try {
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // This catches a close that happened while the session was being configured.
                    if (closed) {
                        session.close();
                        return;
                    }
                    // The field is set before startPreview, so startCapture called from the
                    // listener finds the session.
                    captureSession = session;
                    listener.startPreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    errorHandler.onError("Unable to configure the capture session");
                }
            }, handler);
        } catch (CameraAccessException e) {
            // The handler first turns the access exception into its own message, then receives
            // that message through onError.
            errorHandler.onError(errorHandler.getErrorMessage(e));
        }
    }
}
