/*
 * Checks the history list and the single-day screen by storing daily step counts under dd.MM.yyyy
 * keys, starting the main screen and driving it the way a user taps it. History tests open the
 * list with its button, pick a period from the popup on the totals card, and read each row's texts
 * back through the RecyclerView's view holders. Day-screen tests build the day activity from the
 * intent that today's step count starts, then hand its result intent back to the main screen with
 * receiveResult. Fixed days use last year, so they fall into the "Last year" period whatever today
 * is.
 */
package pritedor.herzberg.com.pedometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import com.github.jinatonic.confetti.ConfettiView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pritedor.herzberg.com.stepcounter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tall enough for three history rows with one row's options open. */
@Config(qualifiers = "h1000dp")
public class HistoryTest extends PedometerTest {

    /**
     * Year suffix such as ".2023" when run in 2024; appended to "dd.MM" it gives keys that only
     * the "Last year" period (position 5) contains.
     */
    private static final String LAST_YEAR = "." + (Calendar.getInstance().get(Calendar.YEAR) - 1);

    /**
     * Several tests store three or more days, which the rating test shows is enough for the rating
     * dialog; storing ratingDone keeps that dialog from opening over these screens.
     */
    @Before
    public void noRatingDialog() {
        app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE).edit().putBoolean("ratingDone", true).commit();
    }

    /**
     * With the defaults seen on the main screen (76 cm stride, 80 kg, 100 steps a minute), 35000
     * steps give 26.6 km and 26.6 x 80 x 0.5 = 1064 kcal.
     */
    @Test
    public void historyListsThePeriodsActiveDaysNewestFirstWithTotals() {
        storeSteps("30.12" + LAST_YEAR, 10000);
        storeSteps("31.12" + LAST_YEAR, 20000);
        storeSteps("01.01" + LAST_YEAR, 5000);
        // 10 steps are 0.0076 km, and 0.0076 x 40 = 0.3 kcal rounds to 0, so the day gets no row
        // and adds nothing to the totals.
        storeSteps("15.06" + LAST_YEAR, 10); // 0 kcal: left out
        // Today's count is outside last year and must not reach the list or the totals.
        storeSteps(date(0), 3000);
        MainActivity_Pedometer main = openHistory();
        choosePeriod(main, 5);

        assertEquals("Last year", text(main, R.id.tv_spinnerValue));
        assertEquals("35000", text(main, R.id.tv_totalSteps));
        assertEquals("1064", text(main, R.id.tv_totalCalories));
        assertEquals("26.60", text(main, R.id.tv_totalDistance)); // rounded, not cut to "26.5"
        assertEquals("km", text(main, R.id.tv_totalXPName));
        // Rows come newest first by date, not in the order they were stored.
        assertEquals(Arrays.asList("31.12" + LAST_YEAR, "30.12" + LAST_YEAR, "01.01" + LAST_YEAR), rows(main, R.id.tv_date));
        assertEquals(Arrays.asList("20000", "10000", "5000"), rows(main, R.id.tv_steps));
        // Per row: 15.2 km x 40 = 608, 7.6 x 40 = 304 and 3.8 x 40 = 152.
        assertEquals(Arrays.asList("608", "304", "152"), rows(main, R.id.tv_calories));
        // Hours and minutes at 100 steps a minute: 20000 steps are 200 minutes, shown as "3:20".
        assertEquals(Arrays.asList("3:20", "1:40", "0:50"), rows(main, R.id.tv_time));
        // Row distances in km keep one decimal, while the total above keeps two.
        assertEquals(Arrays.asList("15.2", "7.6", "3.8"), rows(main, R.id.tv_distance));
        assertEquals(dayName("31.12" + LAST_YEAR), rows(main, R.id.tv_dayName).get(0));
    }

    /**
     * The minute part has no leading zero, so 63 minutes read "1:3" on the main screen, in the day
     * intent's TIME_FORMATED extra and in the history row alike.
     */
    @Test
    public void activeTimeShowsWholeMinutesOnTheMainScreenTheDayScreenAndInRows() {
        storeSteps(date(0), 6300); // 63 minutes, stored as 1.05 hours
        MainActivity_Pedometer main = startMain();
        assertEquals("1:3", text(main, R.id.tv_todayTime));
        assertEquals("1:3", openDay(main).getStringExtra("TIME_FORMATED"));
        click(main, R.id.btn_history);
        assertEquals(Arrays.asList("1:3"), rows(main, R.id.tv_time));
    }

    @Test
    public void eachPeriodKeepsItsDaysAcrossWeekMonthAndYearEnds() {
        // Each triple holds the spinner position of the current period, that of the previous one,
        // and the Calendar field whose first day starts the period.
        int[][] periods = {{0, 1, Calendar.DAY_OF_WEEK}, {2, 3, Calendar.DAY_OF_MONTH}, {4, 5, Calendar.DAY_OF_YEAR}};
        for (int[] period : periods) {
            Calendar start = Calendar.getInstance();
            // Weeks start on the locale's first weekday, so the loop steps back to it; months and
            // years start on day 1 of their field.
            if (period[2] == Calendar.DAY_OF_WEEK) {
                while (start.get(Calendar.DAY_OF_WEEK) != start.getFirstDayOfWeek()) start.add(Calendar.DAY_OF_YEAR, -1);
            } else {
                start.set(period[2], 1);
            }
            // Start of the previous period: seven days back for a week, one month or one year back
            // otherwise.
            Calendar previous = (Calendar) start.clone();
            if (period[2] == Calendar.DAY_OF_WEEK) previous.add(Calendar.DAY_OF_YEAR, -7);
            else previous.add(period[2] == Calendar.DAY_OF_MONTH ? Calendar.MONTH : Calendar.YEAR, -1);

            // Clears the counts of the previous pass so that only this pass's days exist.
            app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE).edit().clear().commit();
            // Today and the period's first day, newest first; when today is the first day, both
            // entries are the same key.
            String[] current = {date(0), format(start)}; // newest first, maybe one day
            // The previous period's last day (the day before start) and its first day, again
            // newest first.
            String[] last = {shifted(start, -1), format(previous)};
            for (String day : current) storeSteps(day, 1000);
            for (String day : last) storeSteps(day, 2000);
            // The day before the previous period belongs to neither period and must show up in
            // neither list.
            storeSteps(shifted(previous, -1), 4000);
            MainActivity_Pedometer main = openHistory();

            choosePeriod(main, period[0]);
            // The LinkedHashSet drops the duplicate key when today starts the period, because both
            // writes went to one stored count and so give one row.
            assertEquals(new ArrayList<>(new LinkedHashSet<>(Arrays.asList(current))), rows(main, R.id.tv_date));
            choosePeriod(main, period[1]);
            assertEquals(Arrays.asList(last), rows(main, R.id.tv_date));
        }
    }

    @Test
    public void exportSendsTheDayToTheCalorieCounterOrOpensItsStorePage() {
        // 600 steps take 6 minutes, that is 0.1 h, and 0.456 km x 40 gives 18 kcal.
        storeSteps("31.12" + LAST_YEAR, 600); // 0.1 h, 18 kcal: enough
        // 599 steps still give 18 kcal, so this row is refused for its time alone.
        storeSteps("30.12" + LAST_YEAR, 599); // under 0.1 h
        MainActivity_Pedometer main = openHistory();
        choosePeriod(main, 5);
        RecyclerView list = main.findViewById(R.id.recylerViewFood);
        // Tapping a card opens only that row's options; the other row keeps them hidden.
        row(list, 0).findViewById(R.id.card_history).performClick();
        idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rl_options).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_options).getVisibility());

        // While the calorie counter is not installed, export opens its store page instead.
        Intent store = export(main, 0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
        // The package id taken from the store link is installed with a launcher activity, so the
        // next export finds the app.
        String calorieCounter = store.getData().getQueryParameter("id");
        install(calorieCounter);
        Intent sent = export(main, 0);
        assertEquals(calorieCounter, sent.getComponent().getPackageName());
        assertTrue(sent.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The extra keys carry a prefix, so they are matched by the part after the last
        // underscore.
        Map<String, String> values = new HashMap<>(); // keyed by the extras' last word
        for (String key : sent.getExtras().keySet()) {
            values.put(key.substring(key.lastIndexOf('_') + 1), sent.getStringExtra(key));
        }
        assertEquals("600", values.get("STEPS"));
        assertEquals("18", values.get("CALORIES"));
        // 6 minutes, written as "0:6" under the same format as the rows.
        assertEquals("0:6", values.get("TIME"));
        assertEquals(dayName("31.12" + LAST_YEAR), values.get("DAYNAME"));
        assertEquals(app.getPackageName(), values.get("PACKAGE"));

        // Null means no activity was started; the refusal only shows a toast.
        assertNull(export(main, 1));
        assertEquals(app.getString(R.string.valuesTooLow), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsGiveMilesAndAnExportNeedsTenCalories() {
        // Position 1 of the system spinner is miles; the 30 kg weight halves the calories against
        // the default 80 kg.
        app.getSharedPreferences("Settings_PreffFile", Context.MODE_PRIVATE).edit()
                .putInt("system_spnr_pos", 1).putFloat("weightKG", 30f).commit();
        // 850 x 0.76 m = 0.646 km, and 0.646 x 30 x 0.5 = 9.69, which rounds to 10 kcal.
        storeSteps("31.12" + LAST_YEAR, 850); // 0.65 km, 9.7 kcal, rounded to 10
        // 0.494 km x 15 = 7.4, rounded to 7 kcal, so the row is refused though 650 steps last
        // longer than 0.1 h.
        storeSteps("30.12" + LAST_YEAR, 650); // 0.49 km, 7 kcal, though over 0.1 h
        MainActivity_Pedometer main = openHistory();
        choosePeriod(main, 5);

        assertEquals("mi", text(main, R.id.tv_totalXPName));
        // 0.646 + 0.494 = 1.14 km, and 1.14 / 1.609 = 0.708 mi, shown as "0.71".
        assertEquals("0.71", text(main, R.id.tv_totalDistance)); // 1.14 km
        // Row distances in miles keep two decimals: 0.401 mi and 0.307 mi.
        assertEquals(Arrays.asList("0.40", "0.30"), rows(main, R.id.tv_distance));
        // The first export returns the store page; its package id is installed before the real
        // export.
        install(export(main, 0).getData().getQueryParameter("id"));
        assertNotNull(export(main, 0));
        assertNull(export(main, 1));
        assertEquals(app.getString(R.string.valuesTooLow), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dayScreenShowsTheDayAndSavesAnEditedCount() {
        // 4000 steps: 3.04 km, 3.04 x 40 = 121.6, shown as 122 kcal, and 40 minutes.
        storeSteps(date(0), 4000);
        MainActivity_Pedometer main = startMain();
        Intent opened = openDay(main);
        Activity_HistoryItem day = Robolectric.buildActivity(Activity_HistoryItem.class, opened).setup().get();

        assertEquals(date(0), text(day, R.id.tv_currentDate));
        assertEquals("4000", text(day, R.id.tv_CurrentSteps));
        assertEquals("122", text(day, R.id.tv_burnedCalories));
        assertEquals("3.04", text(day, R.id.tv_walkedDistance));
        assertEquals("km", text(day, R.id.tv_walkedDistanceTitle));
        assertEquals("0:40", text(day, R.id.tv_time));
        assertEquals(R.drawable.medal_1, shadowOf(day.findViewById(R.id.btn_badgeImage).getBackground()).getCreatedFromResId());

        click(day, R.id.btn_editSteps);
        EditText edit = day.findViewById(R.id.et_editSteps);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("4000", edit.getHint().toString());
        // Saving with the field left empty sets an error on it and leaves the screen open.
        click(day, R.id.fab_SaveChanges);
        assertNotNull(edit.getError());
        assertFalse(day.isFinishing());

        edit.setText("6000");
        click(day, R.id.fab_SaveChanges);
        // The typed count replaces the stored one under today's key.
        assertEquals(6000, storedSteps(date(0)));
        Intent result = shadowOf(day).getResultIntent();
        assertEquals("STEPS_EDITED_BUTTON_CLICKED", result.getStringExtra("COMMAND"));
        assertEquals(date(0), result.getStringExtra("DATE"));
        assertTrue(day.isFinishing());

        // The main screen reads the returned DATE and COMMAND and shows the saved count at once.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
        assertEquals("6000", text(main, R.id.tv_todaySteps));
    }

    @Test
    public void cancelRestoresTheCountAndArrowsAndExportReturnTheirCommand() {
        storeSteps(date(0), 4000);
        Activity_HistoryItem day = Robolectric.buildActivity(Activity_HistoryItem.class, openDay(startMain())).setup().get();
        click(day, R.id.btn_editSteps);
        ((EditText) day.findViewById(R.id.et_editSteps)).setText("5");
        // Cancel puts back the shown count, hides the field and the save button, and leaves the
        // stored count untouched.
        click(day, R.id.fab_cancelEdit);
        assertEquals("4000", text(day, R.id.tv_CurrentSteps));
        assertEquals(View.GONE, day.findViewById(R.id.et_editSteps).getVisibility());
        assertEquals(View.GONE, day.findViewById(R.id.fab_SaveChanges).getVisibility());
        assertEquals(4000, storedSteps(date(0)));

        // Each button finishes with its own COMMAND and the shown day's DATE; the arrows and
        // export are carried out by the main screen.
        int[] buttons = {R.id.btn_leftArrow, R.id.btn_rightArrow, R.id.btn_exportEasyFit};
        String[] commands = {"LEFT_ARROW_CLICKED", "RIGHT_ARROW_CLICKED", "EXPORT_BUTTON_CLICKED"};
        for (int i = 0; i < buttons.length; i++) {
            click(day, buttons[i]);
            assertEquals(commands[i], shadowOf(day).getResultIntent().getStringExtra("COMMAND"));
            assertEquals(date(0), shadowOf(day).getResultIntent().getStringExtra("DATE"));
        }
    }

    @Test
    public void shareSendsTheBadgeAsPngAndAGoalDayRainsConfetti() throws Exception {
        // 10000 steps meet the default 10000-step goal; yesterday's 2999 steps are used for the
        // share check at the end.
        storeSteps(date(0), 10000);
        storeSteps(date(-1), 2999);
        MainActivity_Pedometer main = startMain();
        Intent opened = openDay(main);
        Activity_HistoryItem day = Robolectric.buildActivity(Activity_HistoryItem.class, opened).setup().get();
        // The confetti view is removed again once it ends, so the test records additions instead
        // of looking for the child afterwards.
        List<View> added = new ArrayList<>(); // the confetti view leaves again when it ends
        ((ViewGroup) day.findViewById(R.id.rl_HistoryItem)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { added.add(child); }
            @Override public void onChildViewRemoved(View parent, View child) { }
        });
        // The confetti is added only after a delay; 300 ms on the main looper are enough for it to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(added.toString(), added.size() == 1 && added.get(0) instanceof ConfettiView);

        click(day, R.id.btn_share);
        Intent chooser = shadowOf(day).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The picture is shared as a content URI from the app's FileProvider; its last path
        // segment names the file in the cache folder.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        File png = new File(app.getCacheDir(), uri.getLastPathSegment());
        byte[] bytes = Files.readAllBytes(png.toPath());
        // Decoding proves the file is a real PNG, and its width matches the badge panel it was
        // drawn from.
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(png.getPath(), picture);
        assertEquals(day.findViewById(R.id.rl_badgeInfo).getWidth(), picture.getWidth());
        assertEquals(View.INVISIBLE, day.findViewById(R.id.tv_appName).getVisibility());

        // A left-arrow result makes the main screen start the previous day's screen, which is
        // built from that intent.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK,
                new Intent().putExtra("COMMAND", "LEFT_ARROW_CLICKED").putExtra("DATE", date(0)));
        Activity_HistoryItem before = Robolectric.buildActivity(Activity_HistoryItem.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        click(before, R.id.btn_share);
        // Sharing from the 2999-step day starts no activity.
        assertNull(shadowOf(before).getNextStartedActivity());
    }

    //
    // Helpers
    //

    private MainActivity_Pedometer openHistory() {
        // Opens the main screen and switches to the history list with its button.
        MainActivity_Pedometer main = startMain();
        click(main, R.id.btn_history);
        return main;
    }

    /** Taps the totals card, which opens the period spinner, and picks the period. */
    private static void choosePeriod(MainActivity_Pedometer main, int index) {
        click(main, R.id.card_totalStats);
        // The period spinner shows its choices in a ListPopupWindow, and the shadow keeps the
        // latest one shown.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        popup.performItemClick(index);
        // Idling lets the list and totals redraw for the new period before they are read.
        idle();
    }

    /** Taps the row's export button; returns the started activity's intent, if any. */
    private static Intent export(MainActivity_Pedometer main, int position) {
        row(main.findViewById(R.id.recylerViewFood), position).findViewById(R.id.btn_export).performClick();
        idle();
        // Each call takes the started intent off the shadow's queue, so a later call sees only the
        // activity its own tap started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that are laid out have a view holder; the tall screen set in @Config keeps the
        // rows these tests read on screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * Collects the given text view from each row in adapter order, which is newest first.
     */
    private static List<String> rows(MainActivity_Pedometer main, int id) {
        RecyclerView list = main.findViewById(R.id.recylerViewFood);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Tapping today's step count starts the day screen; its intent is returned so it can be built
     * or answered.
     */
    private static Intent openDay(MainActivity_Pedometer main) {
        click(main, R.id.tv_todaySteps);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Works on a copy so the caller's calendar is not moved.
     */
    private static String shifted(Calendar day, int days) {
        Calendar copy = (Calendar) day.clone();
        copy.add(Calendar.DAY_OF_YEAR, days);
        return format(copy);
    }

    /**
     * Parses the key with Locale.US and names the weekday in the default locale, as the rows show
     * it; a key that does not parse fails the test.
     */
    private static String dayName(String date) {
        try {
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(date));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }
}
