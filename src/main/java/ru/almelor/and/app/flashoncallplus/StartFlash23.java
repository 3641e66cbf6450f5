/*
 * Plays a stored flash pattern on the torch when an event of a given type arrives. onStartCommand
 * reads the type and an optional idApp from the intent and loads the pattern and start permission
 * from AppPreferences. It picks the torches from the facing preference and starts flashing; a
 * missing type, a denied permission or a null pattern stops the service. Incoming calls and tests
 * blink until a time budget, measured by a one-second counter, runs out; the other listed types
 * blink a fixed number of times. Both loops end in stopSelf, and onDestroy's stopFlashing turns
 * both torches off and clears both handlers.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;

/**
 * Service that plays a FlashTemplate chosen by flash type and idApp on the first, the second or
 * both torches.
 */
@TargetApi(23)
public class StartFlash23 extends Service {
    private CameraManager cameraManager;
    private String firstCameraId;
    private String secondCameraId;

    AppPreferences prefs;

    Handler handler;
    boolean torchOn = false;

    /**
     * The event type from the intent's "type" extra; -1 means none, and onStartCommand then stops
     * the service.
     */
    int flashType = -1;

    Handler timerHandler;
    /**
     * Grows in 1000 ms steps from timerRunnable; mainRunnable compares it with totalMillis.
     */
    int elapsedMillis = 0;
    int totalMillis = 0;

    /**
     * Filled from the pattern in startPattern: repeatCount flashes, with onDuration and
     * offDuration in ms. pulseCount counts torch toggles in the counted mode.
     */
    int pulseCount, repeatCount, onDuration, offDuration;

    FlashTemplate pattern;

    private int cameraMode = 0; //0 = first, 1 = second, 2 - both

    public StartFlash23(){
        // Handler() binds to the looper of the thread that creates the service, the main thread,
        // so the runnables and onDestroy share fields on one thread.
        handler = new Handler();
        prefs = AppPreferences.getInstance();
        timerHandler = new Handler();
    }

    private int readFlashType(Intent intent){
        int type = -1;

        try {
            // A null intent throws here and yields -1, so onStartCommand stops before it reads
            // idApp.
            type = intent.getIntExtra("type", -1);
        }
        catch (Exception exception) { }
        return type;
    }

    private void startPattern(int mode){

        repeatCount = pattern.getFlickerCount();
        offDuration = pattern.getTimeBetweenFlicker();
        onDuration = pattern.getFlickerTime();

        switch (mode){
            case 1 :
                elapsedMillis = 0;
                // The counter runs at once, so elapsedMillis is already 1000 when blinking begins.
                timerRunnable.run();
                // Example: on 100 ms, off 400 ms and 5 flashes give 2500 ms. The counter reads
                // 1000, then 2000, then 3000 after two seconds, so blinking ends at the first step
                // after about two seconds.
                totalMillis = (onDuration + offDuration) * repeatCount;
                try {
                    this.handler.postDelayed(this.mainRunnable, 100);
                }
                catch (Exception ex) {
                    this.stopSelf();
                }
                break;
            case 2 :
                pulseCount = 0;
                try {
                    this.handler.postDelayed(this.pulseRunnable, 200);
                }
                catch (Exception ex) {
                    this.stopSelf();
                }
                break;
        }
    }

    Runnable mainRunnable = new Runnable() {
        @Override
        public void run() {

            if (elapsedMillis < totalMillis){
                // Flipped before the switch, so the first step lights the torch and then waits
                // onDuration. A failed switch stops the service, and onDestroy removes the next
                // post.
                torchOn = !torchOn;
                setTorch(torchOn);

                if (!torchOn){

                    handler.postDelayed(this, offDuration);
                }
                else {

                    handler.postDelayed(this, onDuration);
                }
            } else {
                torchOn = false;
                setTorch(false);
                stopSelf();
            }
        }
    };


     Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {

            // Each flash takes two toggles, so repeatCount 3 allows 6 toggles (on and off three
            // times), and the seventh run switches off and stops.
            if (pulseCount < (repeatCount * 2)){
                torchOn = !torchOn;
                setTorch(torchOn);
                pulseCount += 1;
                if (!torchOn){

                    handler.postDelayed(this, offDuration);
                }
                else {
                  handler.postDelayed(this, onDuration);
                }
            }
            else {
                torchOn = false;
                setTorch(false);
                stopSelf();
            }
        }
    };



    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Posts itself again every second until stopFlashing removes it; it does not stop on
            // its own.
            elapsedMillis += 1000;
            timerHandler.postDelayed(this, 1000);
        }
    };


    private void setTorch(boolean turnedOn){
        try
        {
            // cameraMode must be set before flashing starts; a value other than 0, 1 or 2 switches
            // nothing.
            switch (this.cameraMode){
                case 0: //first
                    this.cameraManager.setTorchMode(this.firstCameraId, turnedOn);
                    break;
                case 1: //second
                    this.cameraManager.setTorchMode(this.secondCameraId, turnedOn);
                    break;
                case 2: //both
                    this.cameraManager.setTorchMode(this.firstCameraId, turnedOn);
                    this.cameraManager.setTorchMode(this.secondCameraId, turnedOn);
                    break;
            }

        }
        catch (Exception ex) {
            this.stopSelf();
        }
    }

    private boolean isFlashAvailable(String cameraId){
        boolean isFlashAvailable = false;
        try
        {
            isFlashAvailable = this.cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        catch (Exception ignored) { }
        return isFlashAvailable;
    }

    private void startFlashing(){
        torchOn = false;
        // The torch is switched off before any pattern, so the toggles start from a known off
        // state.
        this.setTorch(torchOn);

        switch (flashType){

            // Incoming calls and tests use the time-limited blink, the listed others the counted
            // pulses, and any other type leaves the torch off.
            case AppPreferences.TYPE_INCOMING_CALL:
            case AppPreferences.TYPE_TEST:
                this.startPattern(1);
                break;
            case AppPreferences.TYPE_OUTGOING_CALL:
            case AppPreferences.TYPE_INCOMING_SMS:
            case AppPreferences.TYPE_OTHER_APP:
            case AppPreferences.TYPE_REMINDER_MISSING_CALL:
            case AppPreferences.TYPE_REMINDER_UNREAD_SMS:
                this.startPattern(2);
                break;
        }
    }

    private boolean selectCameras(int cameraMode){
        boolean selectCamerasSuccess;

        this.cameraManager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);

        switch (cameraMode){
            case 0:
                this.firstCameraId =  this.getCameraId(0);
                selectCamerasSuccess = (this.firstCameraId != null && isFlashAvailable(this.firstCameraId));
                break;
            case 1:
                this.secondCameraId = this.getCameraId(1);
                selectCamerasSuccess = this.secondCameraId != null && isFlashAvailable(this.secondCameraId);
                break;
            case 2:
                this.secondCameraId = this.getCameraId(1);
                // The second id is fetched first. The first id is assigned inside the condition
                // only when the second exists, and both must report a flash.
                selectCamerasSuccess = this.secondCameraId != null && (this.firstCameraId = this.getCameraId(0)) != null && isFlashAvailable(this.firstCameraId) && isFlashAvailable(this.secondCameraId);
                break;
            default:
                selectCamerasSuccess = false;
        }
        return selectCamerasSuccess;

    }

    private String getCameraId(int number){
        String cameraId = null;

        try {
            // Only an empty list is checked. Index 1 on a device with one camera throws, is caught
            // and gives null, so modes 1 and 2 fail there.
            if(this.cameraManager.getCameraIdList().length > 0) {
                cameraId = this.cameraManager.getCameraIdList()[number];
            }
        }
        catch (Exception ignored){}
        return  cameraId;
    }

    public void stopFlashing(){

        this.torchOn = false;
        if (cameraManager != null){
            // Each torch has its own try: an id left null by the camera mode throws and must not
            // keep the other torch on.
            try {
                this.cameraManager.setTorchMode(this.firstCameraId, false);
            } catch (Exception ex){}
            try {
                this.cameraManager.setTorchMode(this.secondCameraId, false);
            } catch (Exception ex){}
        }
        try {
            this.handler.removeCallbacksAndMessages(null);
            this.timerHandler.removeCallbacksAndMessages(null);
            this.cameraManager = null;
        }
        catch (Exception ignored){}

        // Sets the pulse counter to its limit, so a pulse step that still runs goes straight to
        // switching off and stopping.
        pulseCount = repeatCount * 2;
    }

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

    @Override
    public void onDestroy() {
        this.stopFlashing();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.flashType = this.readFlashType(intent);
        if (this.flashType != -1){
            // Stops a running pattern first, so a new event replaces it instead of adding a second
            // loop on the same handler.
            this.stopFlashing();

            String idApp = intent.getStringExtra("idApp");

            this.pattern = prefs.getFlashTemplate(this.getBaseContext(), this.flashType, idApp);

            if (this.prefs.getStartPermission(this.flashType, this.getBaseContext())  && this.pattern != null) {
                // Back uses camera 0 and front uses camera 1. Both tries the pair first and falls
                // back to camera 0 alone when the two cannot both be used.
                switch (this.prefs.getFlashFacing(this.getBaseContext()).getIdSide()){
                    case AppPreferences.FLASH_SIDE_BACK:
                        if (this.selectCameras(0)){
                            // cameraMode is set only after selection succeeds and before
                            // startFlashing, because setTorch switches on it.
                            this.cameraMode = 0;
                            this.startFlashing();
                        } else {
                            this.stopSelf();
                        }
                        break;

                    case AppPreferences.FLASH_SIDE_FRONT:
                        if (this.selectCameras(1)){
                            this.cameraMode = 1;
                            this.startFlashing();
                        }
                        break;

                    case AppPreferences.FLASH_SIDE_BOTH:
                        if (this.selectCameras(2)){
                            this.cameraMode = 2;
                            this.startFlashing();
                        } else if (this.selectCameras(0)){
                            this.cameraMode = 0;
                            this.startFlashing();
                        } else {
                            this.stopSelf();
                        }
                        break;
                }
            }
            else  {
                this.stopSelf(); //отключена;
            }
        }
        else {
            this.stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

}
