package ru.almelor.and.app.flashoncallplus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetAllSwitch extends AppWidgetProvider {


    AppPreferences pref = AppPreferences.getInstance();


    /**
     * A broadcast with extra "switch" true, sent by the widget tap, toggles the global flash
     * switch. It is then handed to super, which dispatches standard widget actions such as
     * onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            boolean switchB = intent.getBooleanExtra("switch", false);
            if (switchB) {
                pref.setStateSwitchFlashAll(context, !pref.isStateSwitchFlashAll(context));


            }
        }
        super.onReceive(context, intent);


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        Intent intent1 = new Intent(context, WidgetAllSwitch.class);
        intent1.putExtra("switch", true);
        // Request code 0 gives one shared PendingIntent for every instance of this widget.
        remoteViews.setOnClickPendingIntent(R.id.switchWidgetOnOff, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));

        // The icon reflects the stored state. A tap redraws it, because AppPreferences sends a
        // widget update whenever this switch changes.
        if (pref.isStateSwitchFlashAll(context)) {
            remoteViews.setImageViewResource(R.id.switchWidgetOnOff, R.drawable.widget_btn_on);

        } else {
            remoteViews.setImageViewResource(R.id.switchWidgetOnOff, R.drawable.widget_btn_off);
        }

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

    }




}
