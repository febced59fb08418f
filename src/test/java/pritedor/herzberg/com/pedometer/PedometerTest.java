package pritedor.herzberg.com.pedometer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh start of the app's settings, the step counts as the app stores
 * them, and the main screen started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PedometerTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() throws Exception {
        // The app's settings are static and load once per process; each test is a new process.
        MainActivity_Pedometer.chosenSystem = null;
        HistoryFragment.timePeriodIndex = 0;
        // AsyncTasks run at once; their onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The local broadcasts' singleton would keep earlier tests' main screens registered,
        // and FileProvider would keep the folders of an earlier test's app.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /** The key of the day that lies the given number of days from today. */
    static String date(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return format(calendar);
    }

    static String format(Calendar calendar) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
    }

    void storeSteps(String date, int steps) {
        app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE).edit().putInt(date, steps).commit();
    }

    int storedSteps(String date) {
        return app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE).getInt(date, -1);
    }

    MainActivity_Pedometer startMain() {
        MainActivity_Pedometer activity = Robolectric.buildActivity(MainActivity_Pedometer.class).setup().get();
        idle();
        return activity;
    }

    /** Installs an app with a launcher activity. */
    void install(String packageName) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher); // installs the package too
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
