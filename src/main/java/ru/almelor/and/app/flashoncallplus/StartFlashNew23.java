/*
 * Plays the same event flash patterns as the camera-based service, but leaves camera setup and
 * torch switching to the inherited initializeCamera, setCameraSide and setFlashMode of
 * BaseFlash23Service. onStartCommand cancels pending steps, loads the template and permission for
 * the intent's type, initializes the chosen side and starts one Handler-driven runnable. That
 * runnable toggles the torch either against a one-second time counter or for a number of toggles.
 * The counters, isFlash and the two handlers are shared fields, and stopFlash, run from onDestroy,
 * ends both loops.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

@TargetApi(23)
public class StartFlashNew23 extends BaseFlash23Service {


    static final private int BY_MAX_TIME = 1;
    static final private int BY_COUNT_FLASH = 2;

    private FlashTemplate flashTemplate;

// Обьект, через который буду проще получать сохраненные настройки
    AppPreferences appPref = AppPreferences.getInstance();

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
     * Toggles done in count mode; flickerCount * 2 toggles make flickerCount flashes.
     */
    int nowCountFlash;

// Обработчик постов для управления вспышкой
    Handler hand = new Handler();
// Нужно для обработчика, который обсчитавает время вспышки
    Handler handlerTimer = new Handler();
    int nowFlashingTime = 0;
    int maxTimeFlash = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        typeFlash = getTypeFlash(intent);
        if (typeFlash != -1){
            // An earlier pattern still flashing is cancelled before the new one starts. The torch
            // callback must stay registered, so stopFlash(), whose delayed part unregisters it, is
            // not used here.
            hand.removeCallbacksAndMessages(null);
            handlerTimer.removeCallbacksAndMessages(null);
            isFlash = false;
            String idApp = intent.getStringExtra("idApp");
            flashTemplate = appPref.getFlashTemplate(getBaseContext(), typeFlash, idApp);
            // Missing permission or a missing template stops the service before any camera is
            // initialized.
            if (!appPref.getStartPermission(typeFlash, getBaseContext()) || flashTemplate == null)
                stopSelf();
            else {
                int sideFlashCamera = appPref.getFlashFacing(getBaseContext()).getIdSide();
                switch (sideFlashCamera){
                    // setCameraSide is called only after initializeCamera succeeds for the same
                    // side, and startFlash comes last.
                    case AppPreferences.FLASH_SIDE_BACK: { if (initializeCamera(AppPreferences.FLASH_SIDE_BACK)){
                        setCameraSide(AppPreferences.FLASH_SIDE_BACK);
                        startFlash();
                    }
                    else stopSelf();
                        break;
                    }
                    case AppPreferences.FLASH_SIDE_FRONT: { if (initializeCamera(AppPreferences.FLASH_SIDE_FRONT)){
                        setCameraSide(AppPreferences.FLASH_SIDE_FRONT);
                        startFlash();
                    }
                    else stopSelf();
                        break;
                    }
                    // Both sides are passed through to the base class as one choice. If it
                    // cannot be initialized, the back camera is used instead.
                    case AppPreferences.FLASH_SIDE_BOTH: { if (initializeCamera(AppPreferences.FLASH_SIDE_BOTH)){
                        setCameraSide(AppPreferences.FLASH_SIDE_BOTH);
                        startFlash();
                    } else  if (initializeCamera(AppPreferences.FLASH_SIDE_BACK)){
                        setCameraSide(AppPreferences.FLASH_SIDE_BACK);
                        startFlash();
                    }
                    else stopSelf();
                    }
                        break;
                }
            }
        }
        else stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Types outside both groups start no runnable, and the service keeps running until it is
     * stopped.
     */
    private void startFlash(){
        switch (typeFlash){
// Типы, мигающие заданное время
            case AppPreferences.TYPE_INCOMING_CALL:
            case AppPreferences.TYPE_ALARM:
            case AppPreferences.TYPE_TEST:
                startFlashByType(BY_MAX_TIME); break;

// Типы, мигающие заданное число раз
            case AppPreferences.TYPE_OUTGOING_CALL:
            case AppPreferences.TYPE_INCOMING_SMS:
            case AppPreferences.TYPE_OTHER_APP:
            case AppPreferences.TYPE_REMINDER_MISSING_CALL:
            case AppPreferences.TYPE_REMINDER_UNREAD_SMS:
                startFlashByType(BY_COUNT_FLASH); break;
        }
    }

    private void startFlashByType(int method){
// Устанавливаем начальные настройки, в случае необходимости запускаем таймер
        flickerCount = flashTemplate.getFlickerCount();
        timeBetweenFlicker = flashTemplate.getTimeBetweenFlicker();
        flickerTime = flashTemplate.getFlickerTime();

        switch (method){
            case BY_MAX_TIME:
                nowFlashingTime = 0;
                // The first 1000 ms is added at once, so with (300 + 200) * 10 = 5000 ms the time
                // check fails about 4000 ms after the start.
                timerWorkFlash.run();
                maxTimeFlash = (flickerTime + timeBetweenFlicker) * flickerCount;
                try {
                    hand.postDelayed(runFlashByTime, 100);
                } catch (Exception e) {
                    stopSelf();
                }
                break;
            case BY_COUNT_FLASH:
                nowCountFlash = 0;
                try {
                    hand.postDelayed(runFlashByCount, 200);
                } catch (Exception e) {
                    stopSelf();
                }
                break;
        }
    }

    /**
     * A null intent throws in getIntExtra, and the catch gives -1, the same as a missing extra.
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


// Исчезает окно
    @Override
    public void onDestroy() {
        stopFlash();
        super.onDestroy();
    }

    @Override
    public void stopFlash(){
        isFlash = false;
        // With the count at its limit, runFlashByCount takes its ending branch if it runs again;
        // the handler posts are removed after the base teardown.
        nowCountFlash = flickerCount * 2;
        super.stopFlash();
        try {
            hand.removeCallbacksAndMessages(null);
            handlerTimer.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {}
    }

    /**
     * Toggles the torch and waits flickerTime while on and timeBetweenFlicker while off, until
     * timerWorkFlash pushes nowFlashingTime up to maxTimeFlash.
     */
    Runnable runFlashByTime = new Runnable() {
        public void run() {
            if (nowFlashingTime < maxTimeFlash){
                isFlash = !isFlash;
                setFlashMode(isFlash);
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
     * Example: flickerCount 2 runs on, off, on, off, and the fifth run switches the torch off and
     * stops the service.
     */
    Runnable runFlashByCount = new Runnable() {
        public void run() {
            if (nowCountFlash < flickerCount * 2){
                isFlash = !isFlash;
                setFlashMode(isFlash);
                nowCountFlash ++;
                if (!isFlash )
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
     * Reschedules itself every second until stopFlash clears handlerTimer.
     */
    Runnable timerWorkFlash = new Runnable() {
        @Override
        public void run() {
            nowFlashingTime += 1000;
            handlerTimer.postDelayed(this, 1000);
        }
    };
}
