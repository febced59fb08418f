/*
 * Drives SensorListerService_2 under Robolectric with a fake accelerometer, and in one test a step
 * counter. The tests follow the path from the main screen's counting control to stored counts,
 * badge and reminder alarms, their notifications and the home-screen widget. Counts are seeded and
 * read through the PedometerTest helpers. Each test builds its own service, which the @After
 * method destroys. Sensor events share one nanosecond clock that walk advances.
 */
package pritedor.herzberg.com.pedometer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowService;

import pritedor.herzberg.com.stepcounter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CountingTest extends PedometerTest {

    /**
     * Shadowed through the Robolectric application to add sensors, send their events and inspect
     * scheduled alarms.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private Sensor accelerometer;
    private ServiceController<SensorListerService_2> service;
    /**
     * Sensor timestamp in nanoseconds, starting at one second; walk advances it, so later events
     * never go back in time.
     */
    private long time = 1_000_000_000L;

    @Before
    public void addAccelerometer() {
        // Added before each test, so the service has an accelerometer to listen to when it is
        // created.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void destroyService() {
        // The service's wake lock is static: release it for the next test.
        if (service != null) service.destroy();
    }

    @Test
    public void countingButtonStartsTheServiceWhoseStepsReachTheMainScreen() {
        storeSteps(date(0), 100);
        MainActivity_Pedometer activity = startMain();
        // The intent sent by the press builds the service, and startCommand delivers it as the
        // platform would after startService.
        service = Robolectric.buildService(SensorListerService_2.class, press(activity)).create().startCommand(0, 1);
        assertTrue(prefs().getBoolean("isCountingOn", false));
        assertEquals("Stop counting", text(activity, R.id.btn_counting));
        ShadowService shadow = shadowOf(service.get());
        // 777 is the ID of the service's foreground notification.
        assertEquals(777, shadow.getLastForegroundNotificationId());
        assertEquals("Step counting started", textOf(shadow.getLastForegroundNotification()));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // 20 strides at two a second; detection may miss or add a step or two at the edges, hence
        // the margin of 2.
        walk(20);
        int steps = storedSteps(date(0)) - 100;
        assertTrue("steps: " + steps, Math.abs(steps - 20) <= 2);
        // The screen shows the stored count, so it must have been refreshed after the walk.
        assertEquals(String.valueOf(100 + steps), text(activity, R.id.tv_todaySteps));
        // Well below 5000, so no badge alarm.
        assertNull(alarmFor(Notication_BadgeAchieved.class));
    }

    @Test
    public void secondPressStopsTheServiceAndLaterSamplesAddNothing() {
        storeSteps(date(0), 100);
        // Counting is on before the screen starts, so the first press turns it off.
        prefs().edit().putBoolean("isCountingOn", true).commit();
        MainActivity_Pedometer activity = startMain();
        service = Robolectric.buildService(SensorListerService_2.class).create().startCommand(0, 1);

        // The press's intent reaches the running service with the flag already off.
        service.withIntent(press(activity)).startCommand(0, 2);
        assertFalse(prefs().getBoolean("isCountingOn", true));
        assertEquals("Start counting", text(activity, R.id.btn_counting));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Stopping itself leaves the listener attached until destroy, yet the walk below must
        // store nothing.
        assertTrue(shadowOf(sensors).hasListener(service.get(), accelerometer));
        walk(10);
        assertEquals(100, storedSteps(date(0)));
        assertEquals("100", text(activity, R.id.tv_todaySteps));

        service.destroy();
        // Destroy detaches the service from every sensor and releases the wake lock.
        assertFalse(shadowOf(sensors).hasListener(service.get()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stepFrom5000SchedulesTheBadgeNotificationThatOpensTheMainScreen() {
        storeSteps(date(0), 5000);
        prefs().edit().putBoolean("isCountingOn", true).commit();
        service = Robolectric.buildService(SensorListerService_2.class).create();
        // onStep is called directly, skipping detection, to cross 5000 with a single step.
        service.get().onStep(time);
        idle();
        assertEquals(5001, storedSteps(date(0)));

        ScheduledAlarm alarm = alarmFor(Notication_BadgeAchieved.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The badge names the threshold passed, 5000, not the count 5001.
        assertEquals("5000", shadowOf(alarm.operation).getSavedIntent().getStringExtra("numOfSteps"));
        // Firing the alarm runs Notication_BadgeAchieved, which posts under ID 790.
        Notification badge = deliver(alarm, 790);
        assertEquals("Badge achieved!", badge.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You walked 5000 steps today.", textOf(badge));
    }

    @Test
    public void stepCounterAddsTheRiseAfterItsFirstEventAndPassesTheBadge() {
        // With the step counter feature and sensor present, the service counts from that sensor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        storeSteps(date(0), 4998);
        prefs().edit().putBoolean("isCountingOn", true).commit();
        service = Robolectric.buildService(SensorListerService_2.class).create();
        // The first reading, 1000 steps since boot, is only a baseline; the second adds 1003 -
        // 1000 = 3, so 4998 becomes 5001 and passes 5000.
        for (float stepsSinceBoot : new float[]{1000f, 1003f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(counter).setTimestamp(time).setValues(new float[]{stepsSinceBoot}).build());
        }
        idle();
        assertEquals(5001, storedSteps(date(0)));
        assertEquals("5000", shadowOf(alarmFor(Notication_BadgeAchieved.class).operation).getSavedIntent().getStringExtra("numOfSteps"));
    }

    @Test
    public void mainScreenSchedulesTheReminderThreeDaysAheadThatOpensIt() {
        // 259,200,000 ms, bounded on both sides by the clock read before and after the screen
        // starts.
        long threeDays = 3 * 24 * 60 * 60 * 1000L;
        long before = System.currentTimeMillis();
        startMain();
        ScheduledAlarm alarm = alarmFor(Alert_Rcvr_openAppReminder.class);
        assertTrue(alarm.triggerAtTime >= before + threeDays);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + threeDays);
        Notification reminder = deliver(alarm, 789);
        assertEquals("We missed you!", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void widgetShowsTodaysCountAndItsBadgeAfterEachStep() {
        storeSteps(date(0), 4999);
        prefs().edit().putBoolean("isCountingOn", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Widget_Steps.class, R.layout.widget_steps);
        // At 4999 the widget shows trophy_2; the step to 5000 switches it to trophy_3.
        assertWidget(widgets.getViewFor(id), "4999", R.drawable.trophy_2);

        service = Robolectric.buildService(SensorListerService_2.class).create();
        service.get().onStep(time);
        idle();
        assertWidget(widgets.getViewFor(id), "5000", R.drawable.trophy_3);
    }

    private static void assertWidget(View widget, String steps, int badge) {
        assertEquals(steps, ((TextView) widget.findViewById(R.id.tv_steps)).getText().toString());
        assertEquals(badge, shadowOf(widget.findViewById(R.id.btn_step).getBackground()).getCreatedFromResId());
    }

    /** Presses the counting control and returns the service intent that it sent. */
    private Intent press(MainActivity_Pedometer activity) {
        click(activity, R.id.btn_counting);
        // Takes the next startService intent that the shadow application recorded and checks that
        // it targets the counting service.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(SensorListerService_2.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /** Walking for the given strides: 2 strides a second, sampled at 50 Hz. */
    private void walk(int strides) {
        // 25 samples 20 ms apart make half a second, one stride, so walk(20) sends 500 samples
        // over 10 s.
        for (int i = 0; i < strides * 25; i++, time += 20_000_000L) {
            // Vertical acceleration swings by 10 m/s² around gravity at 2 Hz, one peak per stride.
            float z = (float) (9.81 + 10 * Math.sin(2 * Math.PI * 2 * time / 1e9));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(time).setValues(new float[]{0f, 0f, z}).build());
        }
        idle();
    }

    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms without an explicit component are passed over; the result is null when no
            // alarm targets the receiver.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm and returns the notification that it posted, checking that it opens the main screen. */
    private Notification deliver(ScheduledAlarm alarm, int notificationId) {
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(notificationId);
        // Each delivered notification must open MainActivity_Pedometer as an activity.
        assertTrue(shadowOf(posted.contentIntent).isActivity());
        assertEquals(MainActivity_Pedometer.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        return posted;
    }

    private static String textOf(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private SharedPreferences prefs() {
        // The same file as MainActivity_Pedometer's PREFS, where the counts and the counting flag
        // live.
        return app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE);
    }
}
