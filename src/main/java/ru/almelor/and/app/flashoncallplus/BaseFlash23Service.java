/*
 * Base service that switches the torch of the back camera, the front camera or both through
 * camera2's CameraManager. A subclass calls initializeCamera to find the camera ids, check that
 * they have a flash and register a torch callback. setCameraSide picks which cameras setFlashMode
 * switches, so it must name a side that initializeCamera prepared. The callback copies each
 * camera's real torch state into its FlashCamera, and setFlashMode compares against that copy.
 * stopFlash raises isStopFlash at once and, after a delay, turns off any lit torch and unregisters
 * the callback.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.M)
public class BaseFlash23Service extends Service {

    private CameraManager camManager;

    private FlashCamera cameraBack;
    private FlashCamera cameraFront;

    /**
     * Set by stopFlash and cleared only by initializeCamera. While it is set, setFlashMode only
     * stops the flash, and the callback turns off any torch that comes on.
     */
    boolean isStopFlash = false;

    // 0 - back camera, 1 - front camera, 2 - both
    private int cameraSide = AppPreferences.FLASH_SIDE_BACK;

    /**
     * Switches only the cameras of cameraSide, and only when the requested state differs from the
     * copied torch state. On any camera exception it stops the flash and the whole service.
     */
    protected void setFlashMode(boolean isON) {
        if (!isStopFlash) {
            try {
                switch (cameraSide) {
                    case AppPreferences.FLASH_SIDE_BACK:

                        if(isON != cameraBack.isFlashTorch())
                            camManager.setTorchMode(cameraBack.getId(), isON);

                        break;

                    case AppPreferences.FLASH_SIDE_FRONT:

                        if(isON != cameraFront.isFlashTorch())
                            camManager.setTorchMode(cameraFront.getId(), isON);

                        break;

                    case AppPreferences.FLASH_SIDE_BOTH:

                        if(isON != cameraBack.isFlashTorch())
                            camManager.setTorchMode(cameraBack.getId(), isON);

                        if(isON != cameraFront.isFlashTorch())
                            camManager.setTorchMode(cameraFront.getId(), isON);

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopFlash();
                stopSelf();
            }
        }
        else stopFlash();
    }

    protected void setCameraSide(int side) {
        cameraSide = side;
    }

    /**
     * Clears both cameras and the stop flag, then creates only the FlashCamera objects the side
     * needs. Returns false for an unknown side or when a needed camera has no id or no flash. For
     * BOTH, a back camera can be kept while the front check fails; the result is still false and
     * no callback is registered.
     */
    protected boolean initializeCamera(int camera_side) {
        isStopFlash = false;
        boolean isInit = true;

        cameraBack = null;
        cameraFront = null;

        camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        switch (camera_side){
            case AppPreferences.FLASH_SIDE_BACK:
                String backCameraId = getCameraId(FlashCamera.CAMERA_BACK);

                if(backCameraId != null && isEnableFlash(backCameraId)) {
                    cameraBack = new FlashCamera(backCameraId, false);
                    isInit = true;
                } else isInit = false;
                break;

            case AppPreferences.FLASH_SIDE_FRONT:
                String frontCameraId = getCameraId(FlashCamera.CAMERA_FRONT);

                if(frontCameraId != null && isEnableFlash(frontCameraId)) {
                    cameraFront = new FlashCamera(frontCameraId, false);
                    isInit = true;
                } else isInit = false;
                break;

            case AppPreferences.FLASH_SIDE_BOTH:
                backCameraId = getCameraId(FlashCamera.CAMERA_BACK);

                if(backCameraId != null && isEnableFlash(backCameraId)) {
                    cameraBack = new FlashCamera(backCameraId, false);
                    frontCameraId = getCameraId(FlashCamera.CAMERA_FRONT);

                    if(frontCameraId != null && isEnableFlash(frontCameraId)) {
                        cameraFront = new FlashCamera(frontCameraId, false);
                        isInit = true;
                    } else isInit = false;
                } else isInit = false;
                break;

            default:
                isInit = false;
                break;
        }

        // The callback is registered only on success. A null handler makes its events arrive on
        // the calling thread's looper.
        if(isInit) camManager.registerTorchCallback(torchCallback, null);

        return isInit;
    }

    private CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);

            // Copies the reported state into whichever tracked camera has this id; events for
            // other cameras only reach the stop check below.
            if (cameraBack != null && cameraBack.getId().equals(cameraId)) {
                cameraBack.setFlashTorch(enabled);
            }

            if (cameraFront != null && cameraFront.getId().equals(cameraId)) {
                cameraFront.setFlashTorch(enabled);
            }

            // While stopping, a torch that reports on is switched off again; failures here are
            // ignored.
            if(enabled && isStopFlash && camManager != null) {

                try {
                    camManager.setTorchMode(cameraId, false);
                } catch (Exception e) { }
            }
        }
    };


    /**
     * Uses the side constant as an index into the device's camera id list. It returns null when
     * the list is empty or the lookup throws, for example when the index is past the end.
     */
    private String getCameraId(int camera_side) {

        try {

            if(camManager.getCameraIdList().length>0)
                return camManager.getCameraIdList()[camera_side];
            else return null;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Reads FLASH_INFO_AVAILABLE for the camera; any exception counts as no flash.
     */
    private boolean isEnableFlash(String cameraId) {
        try {
            CameraCharacteristics cameraCharacteristics = camManager
                    .getCameraCharacteristics(cameraId);
            return cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops with the default 500 ms delay before the torches are turned off.
     */
    protected void stopFlash() {
        stopFlash(500);
    }

    /**
     * Raises the flag at once, so torch requests and torch-on events during the delay are blocked
     * or undone. Each cleanup step has its own try, so a failure turning off one camera still lets
     * the other camera and the callback be cleaned up.
     */
    protected void stopFlash(int delay) {

        isStopFlash = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camManager != null) {

                    try {
                        if (cameraBack != null && cameraBack.isFlashTorch())
                            camManager.setTorchMode(cameraBack.getId(), false);
                    } catch (Exception e) { e.printStackTrace(); }

                    try {
                        if (cameraFront != null && cameraFront.isFlashTorch())
                            camManager.setTorchMode(cameraFront.getId(), false);
                    } catch (Exception e) { e.printStackTrace(); }

                    try {
                        camManager.unregisterTorchCallback(torchCallback);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }, delay);
    }

    /**
     * Returns null, so this service can be started and stopped but not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
