/*
 * Runs as a background service that counts steps and adds them to today's total in the shared
 * preferences file mainActivityPreffs. Steps come from the hardware step counter or step detector
 * when the device has one, or else from accelerometer samples fed to a StepDetector, which reports
 * back through onStep. Each step batch is posted to a static handler and then added by addSteps,
 * which writes the total, schedules a badge notification when a threshold is crossed and notifies
 * the widgets and in-app listeners. onStartCommand keeps the service going with a restart alarm, a
 * wake lock and, on newer versions, a foreground notification, or stops it when counting is off.
 */
package pritedor.herzberg.com.pedometer;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import pritedor.herzberg.com.stepcounter.R;

/**
 * Background service that counts steps from the step sensors or the accelerometer.
 */

public class SensorListerService_2 extends Service implements SensorEventListener, StepListener {

    private StepDetector stepCalculator;
    /**
     * Static, so a lock acquired by one service instance can be checked and released by a later
     * one.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Static count of accelerometer samples; onStep sets it back to 0 when a timestamp is below
     * 100.
     */
    private static int sensorEventCount=0;
    /**
     * Last raw step counter value; -1 until the first counter event arrives.
     */
    private float lastStepCounterValue = -1;
    /**
     * Created when the class loads, so posted work runs on that thread's looper and not inside the
     * sensor callback.
     */
    private static Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) { return null;}

    public SensorListerService_2()  {

        // Sensitivity is read once here, so a later change to MainActivity_Pedometer.sensitivity
        // only applies to a new service instance.
        this.stepCalculator = new StepDetector();
        this.stepCalculator.configure(this,MainActivity_Pedometer.sensitivity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerSensors();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        try
        {
            // Both clauses need KitKat or later, since above JELLY_BEAN_MR2 is the same level. On
            // such devices accelerometer events also enter this branch, but they fail the type
            // check below and are dropped.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER))
                    || (Build.VERSION.SDK_INT> Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)))
            {
                // A detector event is one step; the counter reports the steps since boot, so its
                // first event sets the base and later ones add the rise.
                if (sensor.getType() == Sensor.TYPE_STEP_COUNTER  ||  sensor.getType()==Sensor.TYPE_STEP_DETECTOR)
                {
                    // Example: a first counter value of 1200 gives 0 steps and stores 1200; a next
                    // value of 1207 gives 7.
                    final int numOfSteps = sensor.getType() == Sensor.TYPE_STEP_DETECTOR ? 1 : lastStepCounterValue < 0 ? 0 : (int) (event.values[0] - lastStepCounterValue);
                    if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) lastStepCounterValue = event.values[0];
                    handler.post(new Runnable() {
                        @Override
                        public void run() {  addSteps(numOfSteps); }
                    });
                }
            }
            else{
                sensorEventCount++;                                         // skip the first accelerometer samples
                if (sensorEventCount>5) {
                    this.stepCalculator.processSample(event.timestamp, event.values[0], event.values[1], event.values[2]);
                }
            }
        }
        catch (Exception e) { e.printStackTrace();   }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    @Override
    public void onStep(long timestamp) {
        // A timestamp below 100 resets the sample count, so the next accelerometer samples are
        // skipped again before processing resumes.
        if(timestamp<100) {
            sensorEventCount=0;
        }

        handler.post(new Runnable() {
            @Override
            public void run() { addSteps(1);  }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The alarm is set before the counting flag is read, so with counting off the service is
        // still started again in 30 minutes and then stops itself again.
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // 1800000 ms is 30 minutes. Request code 2 is shared with onTaskRemoved, so each set
        // replaces the other's pending restart.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1800000L, PendingIntent.getService(getApplicationContext(), 2, new Intent(this, SensorListerService_2.class), PendingIntent.FLAG_UPDATE_CURRENT));

        acquireWakeLock();

        SharedPreferences sharedPrefs = getSharedPreferences("mainActivityPreffs", MODE_PRIVATE);
        boolean firstActivation = false;

        if (sharedPrefs != null) {
            // firstActivation holds the isCountingOn flag. When it is true on versions above
            // N_MR1, the service moves to the foreground with notification id 777; when it is
            // false, the service removes any such notification and stops.
            firstActivation = sharedPrefs.getBoolean("isCountingOn", false);

            try {
                if(firstActivation){
                    if(Build.VERSION.SDK_INT> Build.VERSION_CODES.N_MR1) {
                        Intent notificationIntent = new Intent(this, MainActivity_Pedometer.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                        Notification notification = new Notification.Builder(this).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.countingStarted)).setSmallIcon(R.drawable.step_128).setContentIntent(pendingIntent).setTicker(this.getString(R.string.app_name)).build();
                        int NOTIFICATION_ID = 777;
                        startForeground(NOTIFICATION_ID, notification);
                    }
                }
                else {
                    if(Build.VERSION.SDK_INT> Build.VERSION_CODES.N_MR1) {
                        stopForeground(true);
                        stopSelf();
                    }
                    else{
                        stopSelf();
                    }
                }
            }
            catch (Exception e) { e.printStackTrace();  }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;

    }


    /**
     * Synchronized so two calls cannot interleave their read and write of the day's total. Steps
     * are dropped when isCountingOn is false, and the widgets and in-app listeners are only told
     * when steps were added.
     */
    private synchronized void addSteps(int numOfSteps) {

            try {
                SharedPreferences sharedPrefs = getSharedPreferences("mainActivityPreffs", MODE_PRIVATE);

                if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                String date = MainActivity_Pedometer.todayDate();

                if (sharedPrefs.getBoolean("isCountingOn", false)) {
                    int steps = sharedPrefs.getInt(date, 0);
                    // apply writes to disk asynchronously, while the in-memory preferences already
                    // return the new total to the next getInt.
                    editor.putInt(date, steps + numOfSteps).apply();

                    // badge notification when the count passes one of these values
                    int badge = steps <= 5000 ? 5000 : steps <= 10000 ? 10000 : steps <= 15000 ? 15000 : 25000;
                    // The threshold is picked from the total before this addition: up to 5000
                    // gives 5000, then 10000, then 15000, and 25000 above that. Example: 4998 plus
                    // 3 picks 5000 and crosses it, so the alarm carries "5000"; once the total is
                    // above 25000 nothing is sent.
                    if (steps <= badge && steps + numOfSteps > badge) {
                         Context context = getApplicationContext();
                         AlarmManager badgeAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                         Intent badgeIntent = new Intent(context, Notication_BadgeAchieved.class);
                         badgeIntent.putExtra("numOfSteps", String.valueOf(badge));
                         // FLAG_ONE_SHOT lets the pending intent be used once; the alarm fires one
                         // second later with RTC_WAKEUP, which wakes the device.
                         PendingIntent badgePendingIntent = PendingIntent.getBroadcast(context, 34, badgeIntent, PendingIntent.FLAG_ONE_SHOT);
                         long time = System.currentTimeMillis() + 1000;
                         badgeAlarmManager.set(AlarmManager.RTC_WAKEUP, time, badgePendingIntent);
                         }

                    updateWidgets();
                    broadcastUpdate();
                  }
                }
            }
            catch (Exception e) {  e.printStackTrace();  }

    }

    private void updateWidgets() {

        try {
            // An explicit ACTION_APPWIDGET_UPDATE carrying the ids of all of this provider's
            // widgets, which AppWidgetProvider passes on to Widget_Steps.onUpdate.
            Intent intent = new Intent(this, Widget_Steps.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), Widget_Steps.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);

            sendBroadcast(intent);
        }
        catch (Exception e) {e.printStackTrace(); }
    }

    private void broadcastUpdate(){
        // Only receivers registered with LocalBroadcastManager in this process receive
        // update-wave.
        Intent i = new Intent("update-wave");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }


    private void registerSensors() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The accelerometer is registered on every device, but onSensorChanged only uses its
        // samples when neither step sensor feature is present. The counter is preferred over the
        // detector, and at most one of them is registered.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

        // maxReportLatencyUs = 0 means no batching
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_FASTEST, 0);
                    }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)){
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_FASTEST, 0);

        }
    }

    /**
     * Uses the same conditions as registerSensors, so it removes the same step sensor that was
     * registered.
     */
    private void unregisterSensors() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER));
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)){
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel WakeLock
        if(wakeLock!=null)
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        unregisterSensors();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Half a second after the app's task is removed, the service is started again.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent.getService(this, 2, new Intent(this, SensorListerService_2.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void acquireWakeLock() {
        try {

            // No wake lock is taken in power save mode. Otherwise a new partial lock, which keeps
            // the CPU running with the screen off, is created only when none is held, and it stays
            // held until onDestroy releases it.
            if (!MainActivity_Pedometer.isPowerSaveMode) {
                if (wakeLock == null || !wakeLock.isHeld()) {
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
                    wakeLock.acquire();
                }
            }

        }catch (Exception e){e.printStackTrace();}
    }
}
