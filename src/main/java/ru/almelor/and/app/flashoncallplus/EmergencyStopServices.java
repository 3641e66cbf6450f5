package ru.almelor.and.app.flashoncallplus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

/**
 * Stops StartFlash and the emergency flash services only when started with emergency_key equal to
 * INTENT_EMERGENCY_STOP. Any other value or a missing value does nothing. Either way the service
 * then stops itself.
 */
public class EmergencyStopServices extends Service {
    public static final String INTENT_EMERGENCY_KEY="emergency_key";
    public static final int INTENT_EMERGENCY_STOP = 1001;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            int intentVal = intent.getIntExtra(INTENT_EMERGENCY_KEY,0);
            if( intentVal == INTENT_EMERGENCY_STOP){
                Intent finishService = new Intent(this,StartFlash.class);
                getBaseContext().stopService(finishService);
                getBaseContext().stopService(new Intent(this, StartEmergencyFlash.class));
                getBaseContext().stopService(new Intent(this, StartEmergencyFlashNew23.class));

            }

        }
        stopSelf();
        return START_NOT_STICKY;
    }
}
