/*
 * Checks the main screen: today's values worked out from the stored counts and settings, the
 * buttons that swap in each screen, the confirmation on leaving settings, and the arrows that move
 * the day screen. Counts are stored in the shared preferences before the activity starts, because
 * it reads them as it starts. The day-screen check answers the started intent with a result
 * holding COMMAND and DATE, and reads the next intent the activity starts.
 */
package pritedor.herzberg.com.pedometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;

import java.util.Collections;

import pritedor.herzberg.com.stepcounter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PedometerTest {

    @Test
    public void startShowsTodaysValuesFromTheStoredCount() {
        // Yesterday's count is stored only to show that today's values ignore it.
        storeSteps(date(0), 10000);
        storeSteps(date(-1), 5000);
        MainActivity_Pedometer activity = startMain();

        assertEquals("10000", text(activity, R.id.tv_todaySteps));
        // 10000 steps of 76 cm are 7.6 km; 7.6 km x 80 kg x 0.5 kcal; 100 minutes
        assertEquals("7.60", text(activity, R.id.tv_todayDistance));
        assertEquals("km", text(activity, R.id.tv_distanceUnit));
        assertEquals("304", text(activity, R.id.tv_todayCalories));
        assertEquals("1:40", text(activity, R.id.tv_todayTime));
        // With no stored goal the main screen shows 10000 steps.
        assertEquals("Goal: 10000 steps", text(activity, R.id.tv_goal));
    }

    @Test
    public void eachControlOpensItsScreenAndBackReturns() {
        MainActivity_Pedometer activity = startMain();
        // Each button in the first array opens the screen at the same position in the second.
        int[] controls = {R.id.btn_history, R.id.btn_statistics, R.id.btn_badges, R.id.btn_info};
        Class<?>[] screens = {HistoryFragment.class, StepStatisticsFragment.class, BadgeFragment.class, InfoFragment.class};
        for (int i = 0; i < controls.length; i++) {
            click(activity, controls[i]);
            // The opened screen is a fragment, and the main panel is hidden while it shows.
            assertTrue(shownScreen(activity).getClass().getName(), screens[i].isInstance(shownScreen(activity)));
            assertEquals(View.GONE, activity.findViewById(R.id.ll_main).getVisibility());

            // Back hides the screen pager again, shows the main panel and removes every fragment.
            activity.onBackPressed();
            idle();
            assertEquals(View.GONE, activity.findViewById(R.id.vp_screens).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main).getVisibility());
            assertEquals(Collections.emptyList(), activity.getSupportFragmentManager().getFragments());
        }
    }

    @Test
    public void backFromSettingsAsksBeforeLeaving() {
        MainActivity_Pedometer activity = startMain();
        click(activity, R.id.btn_settings);
        assertTrue(shownScreen(activity) instanceof SettingsFragment);

        activity.onBackPressed();
        View sure = activity.findViewById(R.id.rl_sureSettings);
        assertEquals(View.VISIBLE, sure.getVisibility());
        click(activity, R.id.btn_no);
        assertEquals(View.GONE, sure.getVisibility());
        assertTrue(shownScreen(activity) instanceof SettingsFragment);

        activity.onBackPressed();
        click(activity, R.id.btn_yes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main).getVisibility());
        assertEquals(Collections.emptyList(), activity.getSupportFragmentManager().getFragments());
    }

    @Test
    public void dailyValuesSkipOtherKeysAndFollowStrideAndWeight() {
        // A 100 cm stride and 50 kg: 1000 steps are 1.0 km, and 1.0 x 50 x 0.5 = 25 kcal.
        app.getSharedPreferences("Settings_PreffFile", Context.MODE_PRIVATE).edit()
                .putFloat("strideLength", 100f).putFloat("weightKG", 50f).commit();
        app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE).edit()
                .putInt("goalSteps", 12000).putBoolean("isCountingOn", true).putInt("notADate", 7).commit();
        storeSteps(date(0), 1000);
        MainActivity_Pedometer activity = startMain();

        assertEquals(Collections.singleton(date(0)), MainActivity_Pedometer.dailySteps.keySet());
        assertEquals("1.0", MainActivity_Pedometer.dailyDistance.get(date(0)));
        assertEquals("25", MainActivity_Pedometer.dailyCalories.get(date(0)));
        // The daily time map holds hours as a fraction: 1000 steps at 100 a minute are 10 / 60 h.
        assertEquals(10f / 60f, Float.parseFloat(MainActivity_Pedometer.dailyTime.get(date(0))), 1e-6f);
        assertEquals("Goal: 12000 steps", text(activity, R.id.tv_goal));
    }

    @Test
    public void monthKeysRunFromJanuary2017() {
        MainActivity_Pedometer activity = startMain();
        // 13 gives January again, as 1 does.
        assertEquals("January", activity.monthName(1));
        assertEquals("December", activity.monthName(12));
        assertEquals("January", activity.monthName(13));
    }

    @Test
    public void stepCountOpensTheDayScreenAndItsArrowsMoveADay() {
        storeSteps(date(0), 4000);
        MainActivity_Pedometer activity = startMain();
        click(activity, R.id.tv_todaySteps);
        Intent day = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_HistoryItem.class.getName(), day.getComponent().getClassName());
        assertEquals(date(0), day.getStringExtra("DATE"));
        assertEquals("4000", day.getStringExtra("STEPS"));
        // 4000 steps give 3.04 x 40 = 121.6, passed as "122".
        assertEquals("122", day.getStringExtra("CALORIES"));

        // The arrows move across a year end: left from 01.01.2020 opens 31.12.2019 and right goes
        // back.
        assertEquals("31.12.2019", dayOpenedBy(activity, day, "LEFT_ARROW_CLICKED", "01.01.2020"));
        assertEquals("01.01.2020", dayOpenedBy(activity, day, "RIGHT_ARROW_CLICKED", "31.12.2019"));
    }

    /**
     * Answers the day screen with a command and a date, then returns the date of the screen
     * started next; no count is stored for these days, so its steps read "0".
     */
    private static String dayOpenedBy(Activity activity, Intent day, String command, String date) {
        shadowOf(activity).receiveResult(day, Activity.RESULT_OK,
                new Intent().putExtra("COMMAND", command).putExtra("DATE", date));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("0", next.getStringExtra("STEPS"));
        return next.getStringExtra("DATE");
    }

    /**
     * The first fragment of the manager, which is the screen shown while only one is open.
     */
    static Fragment shownScreen(MainActivity_Pedometer activity) {
        return activity.getSupportFragmentManager().getFragments().get(0);
    }
}
