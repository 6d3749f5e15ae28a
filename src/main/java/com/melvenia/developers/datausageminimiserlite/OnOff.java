/*
 * Shows an ON/OFF power toggle on every placed home-screen widget and starts or stops the
 * Background service when it is tapped. updateAppWidget draws each widget from whether Background
 * is among the running services, and attaches a click that broadcasts YOUR_AWESOME_ACTION1 back to
 * this provider. onReceive answers that broadcast by choosing state 2 (stop) when the service runs
 * and state 1 (start) otherwise. updateWidget redraws all widgets for a given state. Background
 * calls it itself with 3 after a start and 4 on destroy, so the shown state follows the service.
 */
package com.melvenia.developers.datausageminimiserlite;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

/**
 * Data Usage Minimiser
 * This class displays the app in home screen as a widget
 */

public class OnOff extends AppWidgetProvider {
    AppWidgetManager widgetManager;
    int appWidgetId;
    /**
     * Action of the click broadcast. onReceive compares it with equals, so the string must stay
     * the same where the intent is built and where it is checked.
     */
    public static String YOUR_AWESOME_ACTION1 = "YourAwesomeAction1";
    public static String YOUR_AWESOME_ACTION2 = "YourAwesomeAction2";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Tell the AppWidgetManager to perform an update on the current app widget
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts, such as updates to
        // onUpdate, before the custom action is checked.
        super.onReceive(context, intent);
        if (intent.getAction().equals(YOUR_AWESOME_ACTION1)) {
            int running = 0;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans every running service by class name. running ends as 1 if Background is found
            // and stays 0 otherwise.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (Background.class.getName().equals(service.service.getClassName())) {
                    running = 1;
                }
            }
            if (running == 1) {
                updateWidget(context, 2);
            } else if (running == 0) {
                updateWidget(context, 1);
            }

        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * hide selects the state. 1 shows ON and starts Background, 2 shows OFF and sends it the close
     * extra, and 3 and 4 only redraw ON or OFF. Any other value pushes the layout with its default
     * views.
     */
    public static void updateWidget(Context c, int hide) {
        AppWidgetManager am = AppWidgetManager.getInstance(c);
        ComponentName thisWidget = new ComponentName(c, OnOff.class);
        RemoteViews views;
        int[] allWidgetIds = am.getAppWidgetIds(thisWidget);
        // The startService calls sit inside this loop, so states 1 and 2 send one start per placed
        // widget, and none when no widget is placed.
        for (int widgetId : allWidgetIds) {
            views = new RemoteViews(c.getPackageName(), R.layout.on_off);
            if (hide == 1) {
                views.setImageViewResource(R.id.imageView, R.mipmap.green_power);
                views.setTextViewText(R.id.textView6, "ON");
                views.setTextColor(R.id.textView6, Color.RED);
                // from "2" marks a widget start, so Background finishes a running MainActivity and
                // then sets state 3.
                c.startService(new Intent(c, Background.class).putExtra("from", "2"));
            } else if (hide == 2) {
                views.setImageViewResource(R.id.imageView, R.mipmap.red_power);
                views.setTextViewText(R.id.textView6, "OFF");
                views.setTextColor(R.id.textView6, Color.rgb(16, 122, 8));
                Intent i = new Intent(c, Background.class);
                // With close present, Background stops itself, and its onDestroy redraws the
                // widgets with state 4.
                i.putExtra("close", "1");
                i.putExtra("from", "2");
                c.startService(i);
            } else if (hide == 3) {
                views.setImageViewResource(R.id.imageView, R.mipmap.green_power);
                views.setTextViewText(R.id.textView6, "ON");
                views.setTextColor(R.id.textView6, Color.RED);
            } else if (hide == 4) {
                views.setImageViewResource(R.id.imageView, R.mipmap.red_power);
                views.setTextViewText(R.id.textView6, "OFF");
                views.setTextColor(R.id.textView6, Color.rgb(16, 122, 8));

            }
            am.updateAppWidget(widgetId, views);
        }
    }


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        context.getString(R.string.appwidget_text);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.on_off);
        // Starts as OFF and switches to ON only when Background appears among the running services
        // below.
        views.setImageViewResource(R.id.imageView, R.mipmap.red_power);
        views.setTextViewText(R.id.textView6, "OFF");
        views.setTextColor(R.id.textView6, Color.rgb(16, 122, 8));

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Background.class.getName().equals(service.service.getClassName())) {
                views.setImageViewResource(R.id.imageView, R.mipmap.green_power);
                views.setTextViewText(R.id.textView6, "ON");
                views.setTextColor(R.id.textView6, Color.RED);

            }
        }
        Intent active = new Intent(context, OnOff.class);
        active.setAction(YOUR_AWESOME_ACTION1);
        // Every widget gets this same broadcast with no widget id, since onReceive acts on all
        // widgets at once.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);

        //---attach an on-click listener to the image---
        views.setOnClickPendingIntent(R.id.imageView, actionPendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
