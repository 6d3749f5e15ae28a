package com.melvenia.developers.datausageminimiserlite;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Data Usage Minimiser
 * This service runs in background, closes MainActivity when started from the widget
 * and kills the blocked apps while a network connection is available
 */

public class Background extends Service {

    private ProgressBar pb = null;
    String data;
    private Location currentBestLocation = null;
    private Boolean flag = false;
    Handler mHandler = new Handler();
    private static final String TAG = "Debug";
    boolean bool = false;
    double lat;
    double lon;
    long time = 20000;
    int mutex = 0;
    String from="0";
    Timer myTimer = new Timer();

    /** Called when the service is created. */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // The service is being created
        DatabaseHandler db = new DatabaseHandler(this);
        Toast.makeText(this, "Data Usage Minimiser Started!"+ "\nBlocked Apps : " + db.noofBlocked(), Toast.LENGTH_LONG).show();
    }


    @Override
    public void onDestroy() {
        Toast.makeText(this, "Thanks You! Data Usage Minimiser Stopped!", Toast.LENGTH_LONG).show();
        Log.d(TAG, "onDestroy");
        // No more kills once the service has stopped
        myTimer.cancel();
        OnOff.updateWidget(this,4);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid){

        // Callers must supply a "from" extra: the widget sends "2", and any other value takes the
        // non-widget branch.
        Bundle data=intent.getExtras();
        from=(String)data.get("from");
        String close=(String)data.get("close");

        // "2" marks a start from the widget, which closes MainActivity if a task of this app is
        // open.
        if(from.equalsIgnoreCase("2"))
        {
            if(isRunning(getApplicationContext()))
            {
                MainActivity.main.finish();
            }

            // The widget's OFF action adds "close"; stopSelf ends the service without scheduling
            // more kills, and onDestroy then sets the widget to state 4 (OFF).
            if(close!=null)
            {
                stopSelf();
                return START_REDELIVER_INTENT;
            }
            OnOff.updateWidget(this,3);
        }
        else
        {
            // not started from the widget
            OnOff.updateWidget(this,3);
        }



        // Runs gennot at once and then every 1000 ms on the service's Timer thread; each start
        // command schedules one more task on it.
        MyTimerTask myTask = new MyTimerTask();
        myTimer.scheduleAtFixedRate(myTask, 0, 1000);

        // START_REDELIVER_INTENT: a restart after the system kills the service receives
        // the last intent and its extras again.
        return START_REDELIVER_INTENT;
    }
    class MyTimerTask extends TimerTask {
        public void run() {
            gennot();
        }
    }



    /**
     * True when any running task's base activity belongs to this package.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

    /** Kills the blocked apps while the network is connected. */
    public void gennot() {

        {
            // Nothing is killed while offline; the check repeats on every tick.
            if (isNetworkAvailable()) {
                DatabaseHandler db = new DatabaseHandler(this);

// Reading all apps to block
                List<Contact> contacts = db.getKillApps();
                if (!contacts.isEmpty()){
           for (Contact cn : contacts) {

                {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // Both kill calls are made for every blocked package on each tick.
                    android.os.Process.killProcess( android.os.Process.getUidForName( cn.getPkgname() ) );
                    am.killBackgroundProcesses(cn.getPkgname());
                }
                }}

            }
        }
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // There is no active network info when no network is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
