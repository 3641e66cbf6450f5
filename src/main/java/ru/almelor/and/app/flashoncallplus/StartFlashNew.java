/*
 * Blinks a camera torch as a started service, using a pattern that AppPreferences gives for the
 * event type and app id in the intent. onStartCommand first cancels any earlier run with
 * stopFlash, then checks permission and template. It then opens one camera and toggles it through
 * Handler-posted runnables, or, for both sides, reopens the back and front cameras in turn for
 * each flash. Timed types compare a one-second counter with the template's total length; the other
 * types count on/off toggles. The camera, its parameters, the overlay window and the counters are
 * shared fields, and stopFlash, also reached through stopSelf and onDestroy, turns the torch off
 * and releases them.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class StartFlashNew extends Service {

    /**
     * Values of lastCamera, the camera that flashed last (0 = none yet); openSettingCamera compares
     * against Camera.CameraInfo facing values instead.
     */
    static final private int CAMERA_BACK = 1;
    static final private int CAMERA_FRONT = 2;

    /**
     * Torch mode keeps the LED lit continuously, so each flash is made by switching between these
     * two modes.
     */
    static final private String PARAMS_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    static final private String PARAMS_OFF = Camera.Parameters.FLASH_MODE_OFF;

    /**
     * Ways a pattern ends: BY_MAX_TIME stops on the elapsed-time budget, BY_COUNT_FLASH after a
     * fixed number of flashes.
     */
    static final private int BY_MAX_TIME = 1;
    static final private int BY_COUNT_FLASH = 2;

// Обьект, через который буду проще получать сохраненные настройки
    AppPreferences appPref = AppPreferences.getInstance();
// Камера
    private Camera mCamera;
// Настройки камеры
    private Camera.Parameters mParams;
// Параметры шаблона вспышки
    FlashTemplate flashTemplate;

// Вью поверх вью для работы камеры
    View mView ;
// Параметры вью
    WindowManager.LayoutParams layoutParams;
// Сам менеджер для окон поверх контейнеров
    WindowManager windowManager;
// Обьект для отображения изображения с камеры на экран
    SurfaceHolder mHolder;

// Обработчик постов для управления вспышкой
    Handler hand = new Handler();
// Находится ли фонарик в режиме вспышки
    boolean isFlash = false;
// Время мигания
    int flickerTime;
// Число вспышек
    int flickerCount;
// Время между вспышками
    int timeBetweenFlicker;
// Тип вспышки (звонки)
    int typeFlash = -1;
    /**
     * Toggles made so far in count mode; one flash is two toggles (on and off), so the limit is
     * flickerCount * 2.
     */
    int nowCountFlash;
// Нужно для обработчика, который обсчитавает время вспышки
    Handler handlerTimer = new Handler();
    /**
     * Milliseconds counted by timerWorkFlash in steps of 1000, compared with maxTimeFlash.
     */
    int nowFlashingTime = 0;
    /**
     * Total pattern length (flickerTime + timeBetweenFlicker) * flickerCount; for example 300, 200
     * and 10 give 5000 ms.
     */
    int maxTimeFlash = 0;

// Последняя камера, с которой был включен шаблон вспышки
    int lastCamera = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work starts only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getTypeFlash yields -1 for a missing extra or a null intent, which sends control to
        // stopSelf below.
        typeFlash = getTypeFlash(intent);
        if (typeFlash != -1){
            // A pattern still running from an earlier start is cancelled, and its camera and
            // overlay are released, before the new template is read.
            stopFlash();
            String idApp = intent.getStringExtra("idApp");
            flashTemplate = appPref.getFlashTemplate(getBaseContext(), typeFlash, idApp);
            // Without start permission for this type, or without a stored template, the service
            // stops before opening any camera.
            if (!appPref.getStartPermission(typeFlash, getBaseContext()) || flashTemplate == null)
                stopSelf();
            else {
                // Both sides alternate between the two cameras.
                int sideFlashCamera = appPref.getFlashFacing(getBaseContext()).getIdSide();
                // A side value other than these three starts nothing and leaves the service
                // running.
                switch (sideFlashCamera){
                    case AppPreferences.FLASH_SIDE_BACK: preStartFlashOneCamera(Camera.CameraInfo.CAMERA_FACING_BACK); break;
                    case AppPreferences.FLASH_SIDE_FRONT: preStartFlashOneCamera(Camera.CameraInfo.CAMERA_FACING_FRONT); break;
                    case AppPreferences.FLASH_SIDE_BOTH: preStartFlashBothCamera(); break;
                }
            }
        }
        else stopSelf();
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless a new intent arrives, so a half-played pattern is not resumed.
        return START_NOT_STICKY;
    }

    private void preStartFlashOneCamera(int cameraSide){
        // A true result with no matching camera leaves mCamera null; the runnables then end on
        // their null check or through the failing setFlashMode.
        if (!openSettingCamera(cameraSide)) stopSelf();
        else {
            // Starts from the off state so that the first toggle turns the torch on.
            isFlash = false;
            setFlashMode(isFlash);
            // Any type not listed here starts no runnable, leaving the camera held until
            // stopFlash.
            switch (typeFlash){
// Типы, мигающие заданное время
                case AppPreferences.TYPE_INCOMING_CALL:
                case AppPreferences.TYPE_ALARM:
                case AppPreferences.TYPE_TEST:
                    startFlashOneCamera(BY_MAX_TIME); break;

// Типы, мигающие заданное число раз
                case AppPreferences.TYPE_OUTGOING_CALL:
                case AppPreferences.TYPE_INCOMING_SMS:
                case AppPreferences.TYPE_OTHER_APP:
                case AppPreferences.TYPE_REMINDER_MISSING_CALL:
                case AppPreferences.TYPE_REMINDER_UNREAD_SMS:
                    startFlashOneCamera(BY_COUNT_FLASH); break;
            }
        }
    }

    private void startFlashOneCamera(int method){
// Устанавливаем начальные настройки, в случае необходимости запускаем таймер
        flickerCount = flashTemplate.getFlickerCount();
        timeBetweenFlicker = flashTemplate.getTimeBetweenFlicker();
        flickerTime = flashTemplate.getFlickerTime();

        switch (method){
            case BY_MAX_TIME:
                nowFlashingTime = 0;
                // Running the timer once adds its first 1000 ms at once and schedules the rest
                // each second; with maxTimeFlash 5000 the time check fails about 4000 ms after the
                // start.
                timerWorkFlash.run();
                maxTimeFlash = (flickerTime + timeBetweenFlicker) * flickerCount;
                try {
                    // The first toggle comes after 100 ms; the runnable then reschedules itself
                    // with flickerTime after turning on and with timeBetweenFlicker after turning
                    // off.
                    hand.postDelayed(runFlashOneCameraByTime, 100);
                } catch (Exception e) {
                    stopSelf();
                }
                break;
            case BY_COUNT_FLASH:
                // Counting restarts at zero, because stopFlash left it at the limit.
                nowCountFlash = 0;
                try {
                    // Example: flickerCount 3 gives six toggles (on-off three times), and the
                    // seventh run turns the torch off and stops the service.
                    hand.postDelayed(runFlashOneCameraByCountFlash, 200);
                } catch (Exception e) {
                    stopSelf();
                }
                break;
        }
    }

    /**
     * No camera is opened here; each run of the two-camera runnables opens its own.
     */
    private void preStartFlashBothCamera(){
        switch (typeFlash){
// Типы, мигающие заданное время
            case AppPreferences.TYPE_INCOMING_CALL:
            case AppPreferences.TYPE_ALARM:
            case AppPreferences.TYPE_TEST:
                startFlashTwoCamera(BY_MAX_TIME); break;

// Типы, мигающие заданное число раз
            case AppPreferences.TYPE_OUTGOING_CALL:
            case AppPreferences.TYPE_INCOMING_SMS:
            case AppPreferences.TYPE_OTHER_APP:
            case AppPreferences.TYPE_REMINDER_MISSING_CALL:
            case AppPreferences.TYPE_REMINDER_UNREAD_SMS:
                startFlashTwoCamera(BY_COUNT_FLASH); break;

        }
    }

    private void startFlashTwoCamera(int method){
// Устанавливаем начальные настройки, в случае необходимости запускаем таймер
        flickerCount = flashTemplate.getFlickerCount();
        timeBetweenFlicker = flashTemplate.getTimeBetweenFlicker();
        flickerTime = flashTemplate.getFlickerTime();

        switch (method){
            case BY_MAX_TIME:
                nowFlashingTime = 0;
                timerWorkFlash.run();
                maxTimeFlash = (flickerTime + timeBetweenFlicker) * flickerCount;
                try {
                    hand.postDelayed(runFlashTwoCameraByTime, 100);
                } catch (Exception e) {
                    stopSelf();
                }
                break;
            case BY_COUNT_FLASH:
                nowCountFlash = 0;
                try {
                    // Two-camera count mode does not use the template's times for its steps: each
                    // flash is 100 ms on and 400 ms off.
                    hand.postDelayed(runFlashTwoCameraByCountFlash, 100);
                } catch (Exception e) {
                    stopSelf();
                }
                break;
        }
    }

    /**
     * Opens the first camera whose facing equals cameraSide and reads its parameters. It returns
     * true even when no camera matches, which leaves mCamera null. The caller must treat false as
     * "cannot open", usually because another app holds the camera.
     */
    private boolean openSettingCamera(int cameraSide){
        // The camera held from the previous flash is released before another is opened, so that
        // only one camera is held at a time.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Cameras are scanned by index, and the loop stops at the first one whose facing matches.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraSide) {
                try {
                    // Camera.open throws when the camera is in use or access is refused, and that
                    // is the false result.
                    mCamera = Camera.open(i);
                } catch (Exception e) {
                    return false;
                }
                // Errors from cancelAutoFocus are ignored, since focus plays no part in the torch.
                try { mCamera.cancelAutoFocus(); } catch (Exception ignored) { }
                // The draggable overlay with a stop button appears only for an incoming call when
                // the user enabled it; otherwise a hidden 1-pixel preview is attached if the mode
                // requires one.
                if (typeFlash == AppPreferences.TYPE_INCOMING_CALL && appPref.isOverlayFlashShow(getBaseContext())) setCameraToFlash();
                else setCameraDisableOverlay();
                try {
                    // stopSelf only schedules the stop, so the caller still receives true after a
                    // failure here.
                    mParams = mCamera.getParameters();
                } catch(Exception e){
                    stopSelf();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Builds the overlay on the first call after a start and keeps it in windowManager/mView until
     * stopFlash removes it; later calls only reattach the preview. methodShow 0 shows the overlay
     * without a preview, 1 shows nothing, and 2 shows the overlay and feeds the camera preview into
     * its SurfaceView.
     */
    private void setCameraToFlash(){
        // The setting is read on every call, so a change takes effect at the next camera open.
        int methodShow = appPref.getFlashMode(getBaseContext());
        // A null windowManager marks the first call since stopFlash, and that is when the views
        // and listeners are created.
        if (windowManager == null){
            windowManager = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.overlay_flash_off, null);
            SurfaceView sv = mView.findViewById(R.id.svFlash);

            final ImageView ivOverlayDrag = mView.findViewById(R.id.ivOverlayDrag);
            ImageView btnOverlay = mView.findViewById(R.id.ivBtnOverlay);

            // getLastPosX and getLastPosY read windowManager for the screen size, so they must run
            // after it is assigned above.
            int lastX = getLastPosX(), lastY = getLastPosY();

            // With gravity TOP|LEFT the saved x and y set the window's top-left corner.
            // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let keys and outside touches reach the
            // windows below, and FLAG_SHOW_WHEN_LOCKED shows the overlay over the lock screen.
            layoutParams = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    lastX, lastY, getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            mHolder = sv.getHolder();
            switch (methodShow){
                // Only the standard and preview modes attach the window; in the remaining mode the
                // views are inflated and the listeners set, but nothing is shown.
                case AppPreferences.MODE_STANDARD:
                    windowManager.addView(mView, layoutParams);
                    break;
                case AppPreferences.MODE_ALTERNATIVE:
                    break;
                case AppPreferences.MODE_ALTERNATIVE2:
                    // surfaceCreated repeats the preview start once the surface exists, since the
                    // direct call below can come before the surface is ready.
                    mHolder.addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {

                            try {
                                mCamera.setPreviewDisplay(mHolder);
                                mCamera.startPreview();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {

                        }
                    });
                    windowManager.addView(mView, layoutParams);
                    try {
                        // A preview failure on this direct path stops the service.
                        mCamera.setPreviewDisplay(mHolder);
                        mCamera.startPreview();
                    } catch (Exception e){
                        stopSelf();
                    }
                    break;
            }

        // The button ends the pattern and removes this overlay through stopFlash, but the service
        // itself keeps running.
        btnOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopFlash();
                }
            });

            ivOverlayDrag.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        // Returning true on ACTION_DOWN is what makes the view receive the MOVE
                        // and UP events that follow.
                        case MotionEvent.ACTION_DOWN:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Example: view width 200, handle width 60 and rawX 500 give x = 500 -
                            // (200 - 30) = 330, which puts the finger 30 px (half the handle) left
                            // of the window's right edge. y keeps the finger a third of the
                            // handle's height above the bottom edge.
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                                    (int) event.getRawX() - (mView.getWidth() - ivOverlayDrag.getWidth() / 2), (int) event.getRawY() - (mView.getHeight() - ivOverlayDrag.getHeight() / 3),
                                    getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                                    PixelFormat.TRANSLUCENT);
                            lp.gravity = Gravity.TOP | Gravity.LEFT;
                            windowManager.updateViewLayout (mView, lp);
                            return true;
                        case MotionEvent.ACTION_UP:
                            // The release position is stored so that the next overlay is built at
                            // the same place by getLastPosX and getLastPosY.
                            appPref.setFlashOverlayX(getBaseContext(), (int) event.getRawX() - (mView.getWidth() - ivOverlayDrag.getWidth() / 2));
                            appPref.setFlashOverlayY(getBaseContext(), (int) event.getRawY() - (mView.getHeight() - ivOverlayDrag.getHeight() / 3));
                            return true;
                    }
                    return false;
                }
            });
        } else {
        // Later calls, one for each camera reopened during a run, reuse the existing window and
        // only attach the new camera.
        switch (methodShow){
            case AppPreferences.MODE_STANDARD:

                break;
            case AppPreferences.MODE_ALTERNATIVE:
                break;
            case AppPreferences.MODE_ALTERNATIVE2:
                // The surface usually exists by now, so the direct call below attaches the new
                // camera; the callback covers a surface created later.
                mHolder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {

                        try {
                            mCamera.setPreviewDisplay(mHolder);
                            mCamera.startPreview();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {

                    }
                });

                try {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                } catch (Exception e){
                    stopSelf();
                }
                break;
        }
        }
    }

    /**
     * Hidden-preview mode (methodShow 2) adds a tiny overlay window with a SurfaceView, because
     * the flash needs a preview surface. It is added again on every call, in place of the one
     * added before; stopFlash removes it.
     */
    private void setCameraDisableOverlay(){
        int methodShow = appPref.getFlashMode(getBaseContext());
        switch (methodShow){
            case AppPreferences.MODE_STANDARD: break;
            case AppPreferences.MODE_ALTERNATIVE2:
                // The window manager is fetched on every call, and stopFlash relies on
                // windowManager and mView to remove this window.
                windowManager = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
                // The window added for the camera opened before is removed, so one stays attached.
                if (mView != null && mView.getWindowToken() != null) windowManager.removeView(mView);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                mView = inflater.inflate(R.layout.overlay_one_px, null);
                SurfaceView sv = mView.findViewById(R.id.svFlash);

                // No x or y is given, so the window sits at the top-left corner; unlike the call
                // overlay, it has no FLAG_SHOW_WHEN_LOCKED.
                layoutParams = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_PHONE),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                mHolder = sv.getHolder();

                mHolder.addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {

                            try {
                                mCamera.setPreviewDisplay(mHolder);
                                mCamera.startPreview();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {

                        }
                    });
                    // The window is added before the preview starts; surfaceCreated retries the
                    // preview once the window's surface exists.
                    windowManager.addView(mView, layoutParams);
                try {
                        mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                } catch (Exception e){
                    stopSelf();
                }
                break;
        }
    }

    /**
     * A value of -1 means no position has been saved yet. The default is three quarters of the
     * screen width, divided first, so width 1080 gives 1080 / 4 * 3 = 810. It is saved so the
     * overlay keeps that place until dragged.
     */
    private int getLastPosX(){
        int lastX = appPref.getFlashOverlayX(getBaseContext());
        if (lastX == -1) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            lastX = size.x / 4 * 3;
            appPref.setFlashOverlayX(getBaseContext(), lastX);
        }
        return lastX;
    }

    /**
     * Same scheme for y: height 1920 gives 480, a quarter of the way down the screen.
     */
    private int getLastPosY(){
        int lastY = appPref.getFlashOverlayY(getBaseContext());
        if (lastY == -1) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            lastY = size.y / 4;
            appPref.setFlashOverlayY(getBaseContext(), lastY);
        }
        return lastY;
    }

    /**
     * A null intent throws in getIntExtra, and the catch turns that into -1, the same as a missing
     * extra.
     */
    private int getTypeFlash(Intent intent){
        int id;
        try {
            id = intent.getIntExtra("type", -1);
        } catch (Exception e) {
            id = -1;
        }
        return id;
    }

    /**
     * Any failure, including a null camera or null parameters, makes this request a stop of the
     * service.
     */
    private void setFlashMode(boolean isFlash){
        try {
            mParams.setFlashMode(isFlash ? PARAMS_TORCH : PARAMS_OFF);
            mCamera.setParameters(mParams);
        } catch (Exception e){
            stopSelf();
        }
    }

// Исчезает окно
    @Override
    public void onDestroy() {

        // stopFlash runs before super.onDestroy, so the torch is off and the camera released
        // whenever the service ends, including through stopSelf.
        stopFlash();
        super.onDestroy();
    }

// Остановить вспышку, не разрушая сервис
    public void stopFlash(){
        isFlash = false;
        // Pending posts and the timer are removed first, also when no camera is held, so that no
        // queued toggle touches a released camera or reopens one.
        hand.removeCallbacksAndMessages(null);
        handlerTimer.removeCallbacksAndMessages(null);
        // The torch goes off before stopPreview and release, and each step is guarded so that one
        // failure does not skip the next.
        if (mCamera != null) {
            if (mParams != null) {
                try {
                    mParams.setFlashMode(PARAMS_OFF);
                    mCamera.setParameters(mParams);
                } catch (Exception ignored) { }
            }
            try { mCamera.stopPreview(); } catch (Exception ignored) { }
            try {
                mCamera.release();
                mCamera = null;
            } catch (Exception ignored) {}
        }
        if (windowManager != null && mView != null) {
            try {
                if (mView.getWindowToken() != null) {
                    windowManager.removeView(mView);
                }
            } catch (Exception ignored){

            }
            // The next start builds the overlay and its surface again.
            windowManager = null;
        }
        // Setting the count to its limit makes both count runnables take their ending branch if
        // run again; the count start paths reset it to zero.
        nowCountFlash = flickerCount * 2;
    }

    /**
     * API 26 and later reject the older system window types for app overlays and require
     * TYPE_APPLICATION_OVERLAY; below 26 the given type is used.
     */
    private int getFlagOverlayByVersion(int flag){
        if (Build.VERSION.SDK_INT < 26) {
            return flag;
        } else {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
    }

    Runnable runFlashOneCameraByTime = new Runnable() {
        public void run() {
            // The null check ends the pattern when openSettingCamera found no camera with that
            // facing.
            if (nowFlashingTime < maxTimeFlash && mCamera != null){
                isFlash = !isFlash;
                setFlashMode(isFlash);
                if (!isFlash)
                    hand.postDelayed(this, timeBetweenFlicker);
                else
                    hand.postDelayed(this, flickerTime);
            } else {
                // The torch is set off before stopSelf so it is not left lit while the service
                // winds down.
                isFlash = false;
                setFlashMode(false);
                stopSelf();
            }
        }
    };

    Runnable runFlashOneCameraByCountFlash = new Runnable() {
        public void run() {
            // Each toggle counts, both on and off.
            if (nowCountFlash < flickerCount * 2) {
                isFlash = !isFlash;
                setFlashMode(isFlash);
                nowCountFlash++;
                if (!isFlash)
                    hand.postDelayed(this, timeBetweenFlicker);
                else
                    hand.postDelayed(this, flickerTime);
            } else {
                isFlash = false;
                setFlashMode(false);
                stopSelf();
            }
        }
    };

    /**
     * Each flash opens the other camera, which releases the previous one in openSettingCamera.
     * lastCamera is kept across starts, so back comes first only when the last camera used was not
     * back, as with the initial 0.
     */
    Runnable runFlashTwoCameraByCountFlash = new Runnable() {
        public void run() {
            if (nowCountFlash < flickerCount * 2){
                if (lastCamera != CAMERA_BACK){
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_BACK;
                } else {
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_FRONT;
                }

                setFlashMode(true);

                // Here the count grows once per flash, not per toggle, so flickerCount 3 gives six
                // flashes, three on each camera.
                nowCountFlash ++;

                // Each step is 100 ms on and 400 ms off, a fixed 500 ms plus the time taken to
                // open the camera.
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setFlashMode(false);
                        hand.postDelayed(runFlashTwoCameraByCountFlash, 400);
                    }
                }, 100);

            } else {
                isFlash = false;
                setFlashMode(false);
                stopSelf();
            }
        }
    };

    /**
     * Alternates cameras on the template's times: on for flickerTime, then off, then
     * timeBetweenFlicker before the next camera is opened. A missing camera ends the run through
     * setFlashMode's failure path.
     */
    Runnable runFlashTwoCameraByTime = new Runnable() {
        public void run() {
            if (nowFlashingTime < maxTimeFlash){
                if (lastCamera != CAMERA_BACK){
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_BACK;
                }
                else {
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_FRONT;
                }

                setFlashMode(true);

                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setFlashMode(false);
                        hand.postDelayed(runFlashTwoCameraByTime, timeBetweenFlicker);
                    }
                }, flickerTime);

            } else {
                isFlash = false;
                setFlashMode(false);
                stopSelf();
            }
        }
    };

    /**
     * Reschedules itself every second and stops only when stopFlash clears handlerTimer.
     */
    Runnable timerWorkFlash = new Runnable() {
        @Override
        public void run() {
            nowFlashingTime += 1000;
            handlerTimer.postDelayed(this, 1000);
        }
    };
}
