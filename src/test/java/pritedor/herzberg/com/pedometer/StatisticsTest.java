/*
 * Robolectric tests of the statistics charts. Each test stores six days of step data through the
 * inherited helpers, starts the main screen and opens the step chart. It then moves between charts
 * with the floating buttons or changes the period spinner, and compares the bars with the static
 * maps the main screen filled. clickIn, period and settle run the main looper after each action,
 * so every assertion sees the fragment and chart that result from that action. The chart and map
 * helpers are index-aligned with FABS and CHARTS.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Spinner;

import com.github.clans.fab.FloatingActionMenu;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pritedor.herzberg.com.stepcounter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritedor.herzberg.com.pedometer.MainActivityTest.shownScreen;

public class StatisticsTest extends PedometerTest {

    /**
     * Parallel to CHARTS and to the list from maps(): the button at index i is expected to show
     * the chart class at index i, which reads the map at index i.
     */
    private static final int[] FABS = {R.id.fab_steps, R.id.fab_calories, R.id.fab_distance, R.id.fab_time};
    private static final Class<?>[] CHARTS = {StepStatisticsFragment.class, CaloriesFragment.class,
            DistanceStatisticsFragment.class, StatisticsTimeFragment.class};
    /** Stored out of order (the charts use every stored day, so fixed dates do). */
    private static final String[] DAYS = {"02.01.2018", "01.01.2023", "31.12.2022", "30.12.2017", "31.12.2017", "24.12.2017"};
    /**
     * Index-aligned with DAYS: 4500 steps are stored for 02.01.2018, 7000 for 01.01.2023, and so
     * on.
     */
    private static final int[] STEPS = {4500, 7000, 9000, 1200, 6000, 3000};
    /**
     * The daily x labels in date order: 24.12.2017, 30.12.2017, 31.12.2017, 02.01.2018,
     * 31.12.2022, 01.01.2023.
     */
    private static final List<String> IN_ORDER = Arrays.asList(DAYS[5], DAYS[3], DAYS[4], DAYS[0], DAYS[2], DAYS[1]);

    /**
     * Preferences and stored days are written before startMain, so the main screen already finds
     * them when it builds the daily maps.
     */
    private MainActivity_Pedometer startWithDays() {
        // so that no rating dialog joins the shown chart among the fragments
        app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE).edit().putBoolean("ratingDone", true).commit();
        for (int i = 0; i < DAYS.length; i++) {
            storeSteps(DAYS[i], STEPS[i]);
        }
        return startMain();
    }

    /** The map that each chart of FABS/CHARTS reads, as the main screen built it. */
    private static List<Map<String, String>> maps() {
        // The maps are static fields, so they hold whatever the most recently started main screen
        // built; each test starts its own screen first.
        return Arrays.<Map<String, String>>asList(MainActivity_Pedometer.dailySteps,
                MainActivity_Pedometer.dailyCalories, MainActivity_Pedometer.dailyDistance, MainActivity_Pedometer.dailyTime);
    }

    /** Clicks a control of the shown chart and returns the screen shown then. */
    private static Fragment clickIn(MainActivity_Pedometer activity, int id) {
        // The control is looked up in the chart shown now, so a button id is found only if the
        // current fragment's layout has it.
        shownScreen(activity).getView().findViewById(id).performClick();
        // Runs the posted fragment transaction; without it, shownScreen would still return the old
        // chart.
        idle();
        // Exactly one fragment must remain: the new chart replaces the old one, and no dialog or
        // leftover screen stays beside it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        return shownScreen(activity);
    }

    /** The menu opens and closes its buttons one after another, on the main looper's clock. */
    private static void settle() {
        // Advancing the looper clock by 400 ms lets the menu's staggered open and close steps run,
        // so isOpened() reflects the final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static BarChart chart(Fragment screen) {
        return screen.getView().findViewById(R.id.myBarchart);
    }

    private static BarData period(Fragment screen, int position) {
        ((Spinner) screen.getView().findViewById(R.id.spnr_period)).setSelection(position);
        idle();
        // The chart is expected to be rebuilt by the spinner's selection listener, which runs
        // during idle().
        return chart(screen).getData();
    }

    private static float sum(Map<String, String> map, float factor, String... days) {
        float sum = 0;
        for (String day : days) {
            // Map values are stored as strings. A day missing from the map makes parseFloat(null)
            // throw, so any mismatch between the expected days and the stored days fails loudly.
            sum += Float.parseFloat(map.get(day)) * factor;
        }
        return sum;
    }

    private static void assertBars(BarData data, List<String> labels, float... values) {
        assertEquals(labels, data.getXVals());
        List<BarEntry> bars = data.getDataSet().getYVals();
        assertEquals(values.length, bars.size());
        for (int i = 0; i < values.length; i++) {
            // Each bar's x index must equal its position, so bar i lines up with label i.
            assertEquals(i, bars.get(i).getXIndex());
            // The tolerance scales with the expected value (1e-5 of it), so a value of 0 must
            // match exactly; the label is the failure message.
            assertEquals(labels.get(i), values[i], bars.get(i).getVal(), values[i] * 1e-5f);
        }
    }

    /** The shown chart opens on one bar per stored day, in date order, valued from the map. */
    private static void assertDaily(Fragment screen, Map<String, String> map, float factor) {
        // One value per day in IN_ORDER, each scaled by factor. For example, with factor 0.621371,
        // 10 stored km give a 6.21371 bar.
        float[] values = new float[IN_ORDER.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = sum(map, factor, IN_ORDER.get(i));
        }
        assertBars(chart(screen).getData(), IN_ORDER, values);
    }

    /** The goal lines on the chart's left axis. */
    private static List<Float> goalLines(Fragment screen) {
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : chart(screen).getAxisLeft().getLimitLines()) {
            limits.add(line.getLimit());
        }
        return limits;
    }

    @Test
    public void stepChartOpensFromTheMainScreenOnDailySteps() {
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        assertTrue(shownScreen(activity) instanceof StepStatisticsFragment);
        assertDaily(shownScreen(activity), MainActivity_Pedometer.dailySteps, 1f);
    }

    @Test
    public void caloriesChartOpensOnDailyCalories() {
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        assertDaily(clickIn(activity, R.id.fab_calories), MainActivity_Pedometer.dailyCalories, 1f);
    }

    @Test
    public void distanceChartOpensOnDailyDistanceInMiles() {
        // System position 1 is expected to switch distances to miles, which is why the test scales
        // by 0.621371 (kilometres to miles).
        app.getSharedPreferences("Settings_PreffFile", Context.MODE_PRIVATE).edit().putInt("system_spnr_pos", 1).commit();
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        assertDaily(clickIn(activity, R.id.fab_distance), MainActivity_Pedometer.dailyDistance, 0.621371f);
    }

    @Test
    public void timeChartOpensOnDailyActiveTime() {
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        assertDaily(clickIn(activity, R.id.fab_time), MainActivity_Pedometer.dailyTime, 1f);
    }

    @Test
    public void everyChartsMenuClosesAndShowsEachChart() {
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        // 4 × 4 = 16 transitions, including each chart to itself; even then a new fragment is
        // expected (assertNotSame).
        for (int from : FABS) {
            for (int to = 0; to < FABS.length; to++) {
                // Shows the "from" chart first, so that the menu opened below belongs to it.
                Fragment before = clickIn(activity, from);
                FloatingActionMenu menu = before.getView().findViewById(R.id.menu_CalorieChartOptions);
                // Opens without animation, but settle() still runs so that any delayed steps
                // finish before the check.
                menu.open(false);
                settle();
                assertTrue(menu.isOpened());

                Fragment after = clickIn(activity, FABS[to]);
                settle();
                // This is still the menu of the replaced chart: switching must leave it closed.
                assertFalse(menu.isOpened());
                assertTrue(after.getClass().getName(), CHARTS[to].isInstance(after));
                assertNotSame(before, after);
                assertNotNull(chart(after).getData());
                // Whichever chart was shown before, the new one opens on the daily period with all
                // six days.
                assertEquals(IN_ORDER, chart(after).getData().getXVals());
            }
        }
    }

    /** In en-US weeks, Sunday 31.12.2017 lies in week 1 of 2018, 31.12.2022 in week 53 of 2022. */
    @Test
    public void weeklyBarsSumEachWeekAcrossYearEnds() {
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        // Distances keep factor 1 here because no unit setting is stored. 24.12 and 30.12.2017
        // fall in week 52 of 2017; 31.12.2017 and 02.01.2018 fall in week 1 of 2018.
        List<String> weeks = Arrays.asList("52 cw 2017", "1 cw 2018", "53 cw 2022", "1 cw 2023");
        for (int i = 0; i < FABS.length; i++) {
            Map<String, String> map = maps().get(i);
            assertBars(period(clickIn(activity, FABS[i]), 1), weeks,
                    sum(map, 1f, "24.12.2017", "30.12.2017"), sum(map, 1f, "31.12.2017", "02.01.2018"),
                    sum(map, 1f, "31.12.2022"), sum(map, 1f, "01.01.2023"));
        }
    }

    @Test
    public void monthlyBarsSumEachMonthWithDecemberInItsYear() {
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        // All three December 2017 days sum into one bar, 02.01.2018 stands alone, and each 2022/23
        // day has its own month.
        List<String> months = Arrays.asList("December 2017", "January 2018", "December 2022", "January 2023");
        for (int i = 0; i < FABS.length; i++) {
            Map<String, String> map = maps().get(i);
            assertBars(period(clickIn(activity, FABS[i]), 2), months,
                    sum(map, 1f, "24.12.2017", "30.12.2017", "31.12.2017"), sum(map, 1f, "02.01.2018"),
                    sum(map, 1f, "31.12.2022"), sum(map, 1f, "01.01.2023"));
        }
    }

    @Test
    public void stepGoalLinesFollowThePeriod() {
        // The goal of 8000 steps is scaled per period. Weekly 8000 × 7 = 56000; monthly 8000 ×
        // 30.4 = 243200.
        app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE).edit().putInt("goalSteps", 8000).commit();
        MainActivity_Pedometer activity = startWithDays();
        click(activity, R.id.btn_statistics);
        Fragment steps = shownScreen(activity);
        // each chart shows only its own period's goal, also after another period was shown
        assertEquals(Arrays.asList(8000f), goalLines(steps));
        period(steps, 1);
        // List equality compares Float values exactly, so the chart must compute the same float
        // product as the test.
        assertEquals(Arrays.asList(56000f), goalLines(steps));
        period(steps, 2);
        assertEquals(Arrays.asList(8000 * 30.4f), goalLines(steps));
        // Returning to daily must replace the longer-period goal lines, not add to them.
        period(steps, 0);
        assertEquals(Arrays.asList(8000f), goalLines(steps));
    }
}
