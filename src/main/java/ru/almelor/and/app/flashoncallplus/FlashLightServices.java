/*
 * Started service that turns on the back camera's torch through the android.hardware.Camera API.
 * Each start first tears down earlier state, then opens the first back camera and, in
 * MODE_ALTERNATIVE2, adds an overlay with a preview surface. It then posts a Runnable that sets
 * torch mode 100 ms later and saves the state in AppPreferences. stopFlash turns the torch off,
 * stops the preview, cancels the pending Runnable, releases the camera and removes the overlay; it
 * runs at each start and in onDestroy. A failure while switching calls stopSelf.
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
import androidx.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

public class FlashLightServices extends Service {
    private static final String PARAMS_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String PARAMS_OFF = Camera.Parameters.FLASH_MODE_OFF;

    AppPreferences appPref = AppPreferences.getInstance();

    /**
     * openCamera sets mCamera and mParams together, and setFlashMode needs both.
     */
    private Camera mCamera;
    private Camera.Parameters mParams;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    View mView;

    Handler hand;

    SurfaceHolder mHolder;
    SurfaceView surfaceView;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releases any camera, pending callback and overlay from a previous start before reopening.
        // On a failed open the service stops itself; it returns START_NOT_STICKY, so it is
        // not restarted after being killed.
        stopFlash();
        if (openCamera()) {
            settingsMode();
            StartCallFlash();
        }
        else
            stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread, because the Handler is created in onStartCommand with the main
     * Looper.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            setFlashMode(true);

        }
    };

    private void StartCallFlash(){

        // A new Handler is made on each start. stopFlash has already removed the previous one's
        // callbacks, as long as a camera was held.
        hand = new Handler();
        try {
            // The torch is switched on 100 ms after settingsMode returns, not during this call.
            hand.postDelayed(runnable, 100);
        }
        catch(Exception e){

            stopSelf();
        }

    }

    /**
     * The saved state follows the torch only when setParameters succeeds. If it throws, nothing is
     * saved and the service stops.
     */
    private void setFlashMode(boolean isOn){
        if (isOn)
            mParams.setFlashMode(PARAMS_TORCH);
        else
            mParams.setFlashMode(PARAMS_OFF);
        try {
            mCamera.setParameters(mParams);
            appPref.setFlashLightState(getBaseContext(), isOn);
        }
        catch (Exception e){
            stopSelf();
        }

    }


    /**
     * Releases any earlier camera first, then opens the first back-facing camera. With no back
     * camera it returns false.
     */
    private boolean openCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        // If no camera faces back, the loop never opens one, mCamera stays null and the method
        // returns false.
        int camId = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {

                camId = i;
                try{
                    // Camera.open throws when the camera is busy or unavailable, and that aborts
                    // the start.
                    mCamera = Camera.open(camId);
                }
                catch(Exception e){
                    e.printStackTrace();
                    return false;
                }
                try{
                    // A failure here is only logged; the camera stays open and the method goes on.
                    mCamera.cancelAutoFocus();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                try {
                    mParams = mCamera.getParameters();
                }
                catch(Exception e){
                    // Returns with mCamera still open; the next stopFlash releases it.
                    return false;
                }
                // Only the first back-facing camera is used.
                break;


            }
        }

        return mCamera != null;
    }

    private void settingsMode(){
        // Only MODE_ALTERNATIVE2 sets up a surface; every other mode leaves the camera without a
        // preview.
        int mode = appPref.getFlashMode(getBaseContext());
        if (mode == AppPreferences.MODE_STANDARD){
            // standard mode needs no preview surface
        }
        else if(mode == AppPreferences.MODE_ALTERNATIVE2) {
            windowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            mView = layoutInflater.inflate(R.layout.overlay_one_px, null);
            SurfaceView sv = mView.findViewById(R.id.svFlash);



            // A WRAP_CONTENT window that cannot take focus. With FLAG_NOT_TOUCH_MODAL, touches
            // outside it go to the windows behind.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_PHONE),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;


            mHolder = sv.getHolder();
            // The preview is started both here and right after addView, because the surface may
            // not exist yet when addView returns; a failure right after addView is left to this
            // callback.
            mHolder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {


                }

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
                public void surfaceChanged(SurfaceHolder holder, int format,
                                           int width, int height) {

                }

            });
            windowManager.addView(mView, layoutParams);

            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onDestroy() {
        // The state is saved as off before teardown, so it reads false even if releasing the
        // camera fails.
        appPref.setFlashLightState(getBaseContext(), false);
        stopFlash();
        super.onDestroy();
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. The pending Runnable is
     * removed before release, so it cannot call setFlashMode on a released camera. That removal
     * sits inside the mCamera check, so it is skipped when no camera is held.
     */
    public void stopFlash(){

        if (mCamera != null){
            if (mParams != null){
                try {
                    mParams.setFlashMode(PARAMS_OFF);
                    mCamera.setParameters(mParams);
                }
                catch (Exception err){

                }
            }
            try {
                mCamera.stopPreview();
            }
            catch (Exception err){

            }
            try {
                if (hand != null)
                    hand.removeCallbacksAndMessages(null);
                mCamera.release();
                mCamera = null;
            }
            catch (Exception err){

            }
        }
        if (windowManager != null && mView != null){
            try {
                // A null token means the view is not attached, for example after an earlier
                // removal, and removeView would then throw.
                if (mView.getWindowToken() != null) {
                    windowManager.removeView(mView);
                }
            }
            catch (Exception err){

            }

        }
    }

    /**
     * From API 26, app overlays must use TYPE_APPLICATION_OVERLAY. For example, on API 25 the
     * given TYPE_PHONE is returned, and on API 26 the overlay type is returned instead.
     */
    private int getFlagOverlayByVersion(int flag){
        if (Build.VERSION.SDK_INT < 26)
            return flag;
        else
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only when started.
        return null;
    }
}
