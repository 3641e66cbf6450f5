/*
 * Blinks the back camera's torch as a stroboscope, on for 25 ms and then off for a preference
 * value times 25 ms. Each start first clears any earlier run with stopFlash. It then opens the
 * first back camera, with an overlay preview when the flash-mode preference asks for one, and
 * posts the runFlash loop on a Handler. The loop keeps one Camera.Parameters object and flips its
 * flash mode on each tick, and it ends the service if the camera rejects a change. The service
 * cannot be bound and is not restarted after its process dies. onDestroy runs stopStroboscope,
 * where each step is guarded on its own.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Service;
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

public class SerFlashStroboscope extends Service {
    private static final String PARAMS_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String PARAMS_OFF = Camera.Parameters.FLASH_MODE_OFF;
    AppPreferences appPref = AppPreferences.getInstance();
    private Camera mCamera;
    private Camera.Parameters mParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before opening so a repeated start does not leave the previous camera, overlay and
        // loop behind.
        stopFlash();
        if (openCamera()) {
            startStroboscope();
        }
        // Not restarted by the system if the process dies; a new start intent is needed.
        return Service.START_NOT_STICKY;
    }

    public void stopFlash() {
        if (mCamera != null) {
            // The loop is stopped and the torch turned off before the camera is released.
            hand.removeCallbacks(runFlash);
            mParams.setFlashMode(PARAMS_OFF);
            mCamera.setParameters(mParams);
            mCamera.release();
            mCamera = null;
            // Only an overlay that is attached, shown by its window token, is removed.
            if (mView != null && mView.getWindowToken() != null)
                windowManager.removeView(mView);
        }
    }

    /**
     * Opens the first back camera; returns false when there is none or it cannot be set up.
     */
    private boolean openCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = Camera.open(i);
                } catch (Exception s) {
                    s.printStackTrace();
                    return false;
                }
                try {
                    mCamera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs before getParameters, so mParams is read after any overlay preview was
                // started.
                setCameraToFlash();
                try {
                    mParams = mCamera.getParameters();
                } catch (Exception e) {
                    return false;
                }
                break;
            }
        }
        return mCamera != null;
    }

    Handler hand;

    /**
     * The first toggle runs 100 ms after the start.
     */
    private void startStroboscope() {
        hand = new Handler();
        hand.postDelayed(runFlash, 100);
    }

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    SurfaceView surfaceView;
    View mView;
    SurfaceHolder mHolder;

    private void setCameraToFlash() {
        // MODE_ALTERNATIVE2 puts a SurfaceView in an overlay window and runs the camera preview
        // into it. MODE_STANDARD and any other mode skip the preview.
        int modeCamera = appPref.getFlashMode(getBaseContext());
        if (modeCamera == AppPreferences.MODE_STANDARD) {
            return;
        } else if (modeCamera == AppPreferences.MODE_ALTERNATIVE2) {
            windowManager = (WindowManager) (getBaseContext().getSystemService(getBaseContext().WINDOW_SERVICE));
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.overlay_one_px, null);
            surfaceView = mView.findViewById(R.id.svFlash);
            // The overlay never takes focus, lets outside touches through to the windows behind,
            // and sits at the top-left corner.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            mHolder = surfaceView.getHolder();

            // The preview is started both here, when the surface exists, and right after addView
            // below. Only the immediate attempt stops the service on failure.
            mHolder.addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        mCamera.setPreviewDisplay(mHolder);
                        mCamera.startPreview();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
                }

                public void surfaceDestroyed(SurfaceHolder arg0) {

                }
            });
            windowManager.addView(mView, layoutParams);
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception ex) {
                stopSelf();
            }
        }
    }

    /**
     * The torch state that the next tick applies; runFlash applies it and then flips it.
     */
    boolean isFlash = false;

    Runnable runFlash = new Runnable() {
        @Override
        public void run() {
            // With a stroboscope value of 4, the first tick turns the torch off and waits 4 * 25 =
            // 100 ms. The next turns it on and waits 25 ms, so one cycle lasts 125 ms. A value of
            // 0 reposts the off step with no delay.
            if (!setFlashMode(isFlash)) {
                return;
            }
            if (isFlash) {
                isFlash = false;
                hand.postDelayed(this, 25);
            } else {
                isFlash = true;
                hand.postDelayed(this, getValueStroboscope() * 25);
            }
        }
    };

    /**
     * A failed setParameters ends the service rather than retrying on every tick; it then returns
     * false so the loop does not post itself again.
     */
    private boolean setFlashMode(boolean isFlash) {
        if (isFlash) {
            mParams.setFlashMode(PARAMS_TORCH);
        } else {
            mParams.setFlashMode(PARAMS_OFF);
        }
        try {
            mCamera.setParameters(mParams);
        } catch (Exception s) {
            stopSelf();
            return false;
        }
        return true;
    }

    /**
     * Read again for every off period, so a new preference value applies from the next cycle.
     */
    private int getValueStroboscope() {
        return appPref.getStroboscopeValue(getBaseContext());
    }

    @Override
    public void onDestroy() {
        // Each step in this teardown sits in its own try, so one failure does not skip the rest.
        stopStroboscope();
        super.onDestroy();
    }

    private void stopStroboscope() {
        if (mCamera != null) {
            if (mParams != null) {
                try {
                    mParams.setFlashMode(PARAMS_OFF);
                    mCamera.setParameters(mParams);
                } catch (Exception s) {
                }
            }
            try {
                mCamera.stopPreview();
            } catch (Exception s) {
            }
            try {
                // Pending ticks are dropped before release, so none reaches the released camera.
                if (hand != null)
                    hand.removeCallbacksAndMessages(null);
                mCamera.release();
                mCamera = null;
            } catch (Exception s) {
            }
        }
        if (windowManager != null) {
            if (mView != null) {
                try {
                    if (mView.getWindowToken() != null)
                        windowManager.removeView(mView);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private int getFlagOverlayByVersion(int typeAlert) {
        // From Android O on, overlay windows of other apps must use TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return typeAlert;
        }
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }
}
