/*
 * Runs a strobe on the back camera's flash while the service is started. Each start command tears
 * down any earlier run, opens the first back camera, and posts a Runnable on a Handler that
 * switches the torch between off and on. The camera, its parameters, the handler and the isFlash
 * phase flag are shared by the loop and by stopFlash, which undoes each of them in turn. In the
 * second alternative flash mode, the camera preview is also attached to a tiny overlay window
 * before the parameters are read.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

public class ServiceFanFlash extends Service {

    private Camera mCamera;
    private static final String PARAMS_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String PARAMS_OFF = Camera.Parameters.FLASH_MODE_OFF;
    private Camera.Parameters mParams;

    SurfaceView surfaceView;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    View mView;
    SurfaceHolder mHolder;
    AppPreferences appPref = AppPreferences.getInstance();
    String mode;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A repeated start releases the previous camera, loop and overlay before openCamera
        // acquires the camera again.
        stopFlash();
        if (openCamera()) {
            StartFunFlash();
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so the strobe does not resume on its own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Handler hand;

    private void StartFunFlash() {
        hand = new Handler();
        hand.post(runFlash);
    }

    /**
     * Phase flag: true means the next run lights the torch. stopFlash resets it, so a restarted
     * loop begins dark.
     */
    boolean isFlash = false;
    Runnable runFlash = new Runnable() {
        @Override
        public void run() {
            // Applies the current state before flipping it, so the first run turns the torch off
            // and the lit phase lasts 50 ms. A failed switch stops the service and the loop.
            if (!setFlashMode(isFlash)) return;
            if (isFlash) {
                isFlash = false;
                hand.postDelayed(this, 50);
            } else {
                isFlash = true;
                // The dark phase lasts (12 - speed) * 100 ms, so speed 7 gives 500 ms dark against
                // 50 ms lit. A speed of 12 or more gives a delay of zero or less, which Handler
                // runs as soon as possible.
                hand.postDelayed(this, (12 - getFanSpeed()) * 100);
            }
        }
    };

    private int getFanSpeed() {
        // The preference is read on every dark phase, so a changed speed takes effect while the
        // strobe is running.
        return appPref.getFanFlashSpeed(getBaseContext());
    }

    // в режиме 2 превью камеры выводится в оверлей размером в пиксель
    private void setCameraToFlash() {
        int t = appPref.getFlashMode(getBaseContext());
        // Other modes skip the overlay and only switch the flash parameters.
        if (t == AppPreferences.MODE_ALTERNATIVE2) {
            windowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without a parent because the window manager, not a view
            // hierarchy, hosts it.
            mView = inflater.inflate(R.layout.overlay_one_px, null);
            SurfaceView mSurfaceView = mView.findViewById(R.id.svFlash);
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_PHONE),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            // The window is pinned to the top-left corner, and its size follows the layout's
            // content.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            mHolder = mSurfaceView.getHolder();
            // The preview can attach only once the surface exists, so surfaceCreated repeats the
            // attach. The other two callbacks need no action.
            final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        mCamera.setPreviewDisplay(mHolder);
                        mCamera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            };
            mHolder.addCallback(surfaceCallback);
            // Adding the view to the window is what lets its surface be created. stopFlash removes
            // the view again.
            windowManager.addView(mView, layoutParams);
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                // The surface may not exist yet; surfaceCreated then starts the preview.
                e.printStackTrace();
            }
        }
    }

    // включение/отключение вспышки
    private boolean setFlashMode(boolean isOn) {
        // Only the flash mode in the cached parameters changes. On failure the service stops
        // itself, and the false result makes runFlash return without reposting, which ends the
        // loop.
        if (isOn) mParams.setFlashMode(PARAMS_TORCH);
        else mParams.setFlashMode(PARAMS_OFF);
        try {
            mCamera.setParameters(mParams);
        } catch (Exception e) {
            stopSelf();
            return false;
        }
        return true;
    }

    // включение камеры
    private boolean openCamera() {
        // Any camera still held from an earlier open is released before the camera is opened
        // again.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Opens the first back camera only; returns false if there is none.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = Camera.open(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                try {
                    mCamera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The overlay is set up before getParameters, so in the second alternative mode
                // mParams is read after the preview has been attached.
                setCameraToFlash();
                try {
                    mParams = mCamera.getParameters();
                } catch (Exception e) {
                    return false;
                }
                break;
            }
        }
        // True only when the loop found and opened a back camera and read its parameters.
        return mCamera != null;
    }

    // выключение камеры
    public void stopFlash() {
        // Each teardown step has its own try, so a failure in one still lets the later ones run:
        // torch off, preview stopped, loop cancelled, camera released, overlay removed.
        isFlash = false;
        if (mCamera != null) {
            if (mParams != null) {
                try {
                    mParams.setFlashMode(PARAMS_OFF);
                    mCamera.setParameters(mParams);
                } catch (Exception e) {

                }
            }
            try {
                mCamera.stopPreview();
            } catch (Exception e) {

            }
            try {
                // hand is null if the strobe never started.
                if (hand != null)
                    hand.removeCallbacksAndMessages(null);
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {

            }
        }
        if (windowManager != null && mView != null) {
            try {
                // A null window token means the view was never attached, in which case removeView
                // is skipped.
                if (mView.getWindowToken() != null) {
                    windowManager.removeView(mView);
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the camera and removes the overlay when the service ends, including after
        // setFlashMode calls stopSelf.
        stopFlash();
        super.onDestroy();
    }

    private int getFlagOverlayByVersion(int flag) {
        // Before Android O the given TYPE_PHONE is used. From O on, overlay windows must use
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return flag;
        } else {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
    }
}
