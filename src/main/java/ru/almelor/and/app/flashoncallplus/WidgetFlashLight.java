/*
 * A home-screen widget that toggles a stored flashlight flag and starts or stops a light service
 * to match it. onUpdate draws the icon from the flag and attaches a tap broadcast back to this
 * class that carries "switch" set to true. onReceive flips the flag only for that broadcast and
 * passes every broadcast on to the base class.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetFlashLight extends AppWidgetProvider {
    AppPreferences pref = AppPreferences.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            boolean switchB = intent.getBooleanExtra("switch", false);

            if (switchB) {
                // The flag is flipped first, so the check below reads the new state: on starts a
                // service, and off stops both.
                pref.setFlashLightState(context, !pref.isFlashLightState(context));

                Intent flash;

                // MODE_CAMERA2_MODULE selects FlashLightServicesNew23. Any other mode uses
                // FlashLightServices. The stop goes to both classes, so a mode switched while the
                // light is on still stops the service that was started.
                if (pref.getFlashMode(context) == AppPreferences.MODE_CAMERA2_MODULE){
                    flash = new Intent(context, FlashLightServicesNew23.class);
                } else {
                    flash = new Intent(context, FlashLightServices.class);
                }


                if (pref.isFlashLightState(context)) {
                    context.startService(flash);
                } else {
                    context.stopService(new Intent(context, FlashLightServices.class));
                    context.stopService(new Intent(context, FlashLightServicesNew23.class));
                }
            }
        }
        // Runs after the toggle for every broadcast, so widget update actions still reach
        // onUpdate.
        super.onReceive(context, intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_flashlight);
        Intent intent1 = new Intent(context, WidgetFlashLight.class);
        intent1.putExtra("switch", true);

        // Request code 0 with the same intent yields one shared PendingIntent for every instance
        // of this widget.
        remoteViews.setOnClickPendingIntent(R.id.switchWidgetOnOff, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));

        if (pref.isFlashLightState(context)) {
            remoteViews.setImageViewResource(R.id.switchWidgetOnOff, R.drawable.widget_flash_on);
        } else {
            remoteViews.setImageViewResource(R.id.switchWidgetOnOff, R.drawable.widget_flash_off);
        }

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

    }

}
