/*
 * Starts background setup from a broadcast. The receiver starts BootUpService, which builds one
 * AsyncTask in onCreate and runs it on its first start command. The task calls initialize, which
 * starts location services only when location-update callbacks are registered, and then checks
 * reminders.
 */
package com.webapp.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

public class BootUp {

    public static class BootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's context is handed to WebAppActivity first, because no activity may
            // exist when this runs.
            WebAppActivity.setBackupContext(context);
            context.startService(new Intent(context, BootUpService.class));
        }
    }

    public static class BootUpService extends Service {
        private AsyncTask<Void, Integer, Integer> asyncTask;

        @Override
        public void onCreate() {
            asyncTask = new AsyncTask<Void, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Void... v) {
                    try {
                        // Any exception is caught and printed, so a failed initialization cannot
                        // crash the worker thread.
                        initialize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // An AsyncTask executes only once: a second start command to the same service
            // instance leaves the task that this instance started.
            if (asyncTask.getStatus() == AsyncTask.Status.PENDING) asyncTask.execute();
            // The service never calls stopSelf. If the process is killed, the system restarts it
            // and redelivers the intent, which runs onCreate and a fresh task again.
            return START_REDELIVER_INTENT;
        }

        @Override
        public void onDestroy() {
        }

        public class BootUpBinder extends Binder {
            BootUpBinder getService() {
                // Returns the binder itself, not the service.
                return this;
            }
        }


        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }

        private final IBinder mBinder = new BootUpBinder();
    }

    public static void initialize() {
        if (WebAppActivity.getLocationUpdateCallbacks().length > 0) {
            WebAppActivity.startLocationServices();
        }

        Reminders.checkReminders();
    }
}
