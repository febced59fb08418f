/*
 * Shows today's totals and swaps between its own layout and a pager that holds one other screen at
 * a time. Settings load once per process into static fields, and other screens read them. The
 * daily maps are rebuilt from the step counts stored under "dd.MM.yyyy" keys on each refresh, and
 * other screens read those too. Toggling counting flips the "isCountingOn" flag and starts
 * SensorListerService_2, which acts on that flag, and an "update-wave" broadcast triggers a
 * refresh. The day screen opens for a result whose command moves to a neighbouring day, refreshes,
 * or opens a calorie counter.
 */
package pritedor.herzberg.com.pedometer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pritedor.herzberg.com.stepcounter.R;

/**
 * The launcher screen: today's steps, calories, distance, active time and goal, the control that
 * starts and stops counting, and the entries to every other screen, which it shows one at a time
 * in a pager over the main screen. It also holds the settings and the daily values that the other
 * screens read.
 */
public class MainActivity_Pedometer extends AppCompatActivity implements View.OnClickListener {

    /**
     * One preferences file holds the values this activity saves, the counting flag and each day's
     * step count as an int under its date key.
     */
    private static final String PREFS = "mainActivityPreffs";
    /**
     * Date keys use this pattern and are formatted with Locale.US, so the digits match stored keys
     * whatever the device locale.
     */
    private static final String DATE_PATTERN = "dd.MM.yyyy";
    private static final String DATA_FILE = "PedometerData.txt";
    /** Walking cadence that turns steps into active time. */
    private static final float STEPS_PER_MINUTE = 100f;
    /** Energy that walking burns, in kcal per kilogram of body weight and kilometre. */
    private static final float KCAL_PER_KG_KM = 0.5f;
    /**
     * Kilometres to miles, so 10 km shows as "6.21".
     */
    private static final float KM_TO_MILES = 0.621371f;
    /** Step thresholds of the sensitivity spinner's positions. */
    private static final int[] SENSITIVITIES = {125, 75, 50, 25, 15};
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    private static final long REMINDER_DELAY_MS = 3 * 24 * 60 * 60 * 1000L;
    /**
     * onActivityResult checks this code, so only results from the day screen are handled.
     */
    private static final int DAY_REQUEST = 1;
    /**
     * Passed with the storage permission request so its answer can be told apart.
     */
    private static final int STORAGE_REQUEST = 2;

    /** Daily values keyed by "dd.MM.yyyy": whole steps and kcal, km, and hours as a decimal. */
    static HashMap<String, String> dailySteps = new HashMap<>();
    /**
     * Same keys and value form as dailySteps; loadDailyValues replaces all four maps rather than
     * editing them.
     */
    static HashMap<String, String> dailyCalories = new HashMap<>();
    static HashMap<String, String> dailyDistance = new HashMap<>();
    static HashMap<String, String> dailyTime = new HashMap<>();
    /**
     * Today's count as loadDailyValues last read it from storage.
     */
    static int todaySteps;

    /** Null until the settings are loaded, once per process. */
    static String chosenSystem;
    static String sex;
    /**
     * Stride in centimetres: loadDailyValues divides steps × stride by 100000 to get kilometres.
     */
    static float strideLength = 76f;
    static float weightKG = 80f;
    /**
     * One of the SENSITIVITIES values, picked by the saved spinner position.
     */
    static int sensitivity = 50;
    static int goalSteps = 10000;
    static boolean isPowerSaveMode;
    static String themeName = "AppTheme";
    static String currentLanguageCode;
    static String appPackage;
    static boolean ratingDone;
    static int[] indicatorColors = {0xFF26C6DA, 0xFFAB47BC, 0xFFFFCA28, 0xFF66BB6A, 0xFFEF5350};

    private View mainLayout;
    private ViewPagerCusomSwipe pager;
    private Fragment shownFragment;
    private TextView stepsView, caloriesView, distanceView, distanceUnitView, timeView, goalView;
    private Button countingButton;

    /**
     * Refreshes the screen on each local "update-wave" broadcast; onCreate registers it and
     * onDestroy unregisters it, so it lives as long as the activity.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static settings outlive recreation, so they load only the first time in a process; the
        // theme name used next comes from them.
        if (chosenSystem == null) {
            loadSettings();
        }
        // The theme must be set before super.onCreate and setContentView, so the inflated views
        // take its style.
        setTheme(getResources().getIdentifier(themeName, "style", getPackageName()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.ll_main);
        pager = findViewById(R.id.vp_screens);
        stepsView = findViewById(R.id.tv_todaySteps);
        caloriesView = findViewById(R.id.tv_todayCalories);
        distanceView = findViewById(R.id.tv_todayDistance);
        distanceUnitView = findViewById(R.id.tv_distanceUnit);
        timeView = findViewById(R.id.tv_todayTime);
        goalView = findViewById(R.id.tv_goal);
        countingButton = findViewById(R.id.btn_counting);
        // Each of these routes its clicks to onClick, which tells them apart by id.
        int[] clickable = {R.id.tv_todaySteps, R.id.btn_counting, R.id.btn_history, R.id.btn_statistics,
                R.id.btn_badges, R.id.btn_settings, R.id.btn_info};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        // Activity_HistoryItem maps the theme name to a drawable; on -666 the layout keeps the
        // background it already has.
        int background = themeBackgroundRes();
        if (background != -666) {
            mainLayout.setBackgroundResource(background);
        }

        refresh();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("update-wave"));
        // Each start pushes the reminder three days ahead again.
        scheduleReminder();

        // The rating dialog shows only on a fresh start, not after recreation with saved state,
        // while rating is not done and at least three days have stored counts.
        if (savedInstanceState == null && !ratingDone && dailySteps.size() >= 3) {
            new RatingDialogFragment().show(getSupportFragmentManager(), "MyDialog_Rating");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These four values go to the same file that loadSettings reads them from, so they outlast
        // the process.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt("goalSteps", goalSteps)
                .putBoolean("isPowerSaveMode", isPowerSaveMode)
                .putString("themeName", themeName)
                .putBoolean("ratingDone", ratingDone)
                .apply();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_todaySteps:
                // Tapping today's count opens the day screen for today.
                openDay(todayDate());
                break;
            case R.id.btn_counting:
                // The service reads the flag: with it off, the start command stops the service.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("isCountingOn", !isCountingOn()).apply();
                // The service starts on both presses so it sees the new flag; refresh then labels
                // the button from that same flag.
                startService(new Intent(this, SensorListerService_2.class));
                refresh();
                break;
            case R.id.btn_history:
                showFragment(new HistoryFragment(), false);
                break;
            case R.id.btn_statistics:
                showFragment(new StepStatisticsFragment(), false);
                break;
            case R.id.btn_badges:
                showFragment(new BadgeFragment(), false);
                break;
            case R.id.btn_settings:
                showFragment(new SettingsFragment(), false);
                break;
            case R.id.btn_info:
                showFragment(new InfoFragment(), false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving settings goes through its confirmation, any other shown screen closes back to
        // the main layout, and only the main layout lets Back leave the activity.
        if (shownFragment instanceof SettingsFragment) {
            ((SettingsFragment) shownFragment).showSureSettings();
        } else if (shownFragment != null) {
            closeFragment(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the day screen that carries data goes further.
        if (requestCode != DAY_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            String date = data.getStringExtra("DATE");
            // String.valueOf turns a missing command into "null", which matches no case; a switch
            // on a null String would throw NullPointerException.
            switch (String.valueOf(data.getStringExtra("COMMAND"))) {
                case "LEFT_ARROW_CLICKED":
                    // The arrows open the previous or next day as a new day screen; a malformed
                    // DATE makes shiftedDate throw, which is caught below.
                    openDay(shiftedDate(date, -1));
                    break;
                case "RIGHT_ARROW_CLICKED":
                    openDay(shiftedDate(date, 1));
                    break;
                case "STEPS_EDITED_BUTTON_CLICKED":
                    refresh();
                    break;
                case "EXPORT_BUTTON_CLICKED":
                    openCalorieCounter();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // Screens
    //

    void showFragment(Fragment fragment, boolean swiping) {
        // Each screen gets a fresh adapter holding just that fragment, and shownFragment tells
        // onBackPressed what is showing.
        shownFragment = fragment;
        pager.setAdapter(new HistoryPagerAdapter(getSupportFragmentManager(), fragment));
        pager.setSwipingPages(swiping);
        // The pager and the main layout are swapped, never shown together.
        mainLayout.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * With colorChanged the activity is recreated, so the new theme shows.
     */
    void closeFragment(boolean colorChanged) {
        // Dropping the adapter takes the shown fragment out of the pager.
        shownFragment = null;
        pager.setAdapter(null);
        pager.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        if (colorChanged) {
            recreate();
        } else {
            // Without recreation the totals are redrawn, since the closed screen may have changed
            // counts or settings.
            refresh();
        }
    }

    /**
     * Restarts the counting service, whose StepDetector reads the sensitivity when it is made,
     * then recreates the activity.
     */
    void restartActivity() {
        // Only a running counter is restarted; starting the service with the flag off would stop
        // it instead.
        if (isCountingOn()) {
            Intent service = new Intent(this, SensorListerService_2.class);
            stopService(service);
            startService(service);
        }
        closeFragment(true);
    }

    int themeBackgroundRes() {
        return Activity_HistoryItem.getThemeDrawableRes(themeName);
    }

    void updateDistanceUnitLabel() {
        // Called after a unit change, so the label and today's distance switch together.
        distanceUnitView.setText(isImperial() ? R.string.mi : R.string.km);
        distanceView.setText(distanceText(todayDate()));
    }

    private void openDay(String date) {
        // The day screen gets every value already formatted, so it needs no access to the maps; a
        // day with no count sends "0".
        Intent intent = new Intent(this, Activity_HistoryItem.class)
                .putExtra("THEME_NAME", themeName)
                .putExtra("DATE", date)
                .putExtra("STEPS", dayValue(dailySteps, date))
                .putExtra("CALORIES", dayValue(dailyCalories, date))
                .putExtra("TIME_FORMATED", HistoryAdapter.formatTime(dayValue(dailyTime, date)))
                .putExtra("DISTANCE_VALUE", distanceText(date))
                .putExtra("DISTANCE_UNIT", getString(isImperial() ? R.string.mi : R.string.km))
                .putExtra("currentLanguageCode", currentLanguageCode)
                .putExtra("goalSteps", goalSteps);
        startActivityForResult(intent, DAY_REQUEST);
    }

    private void openCalorieCounter() {
        // The pro app is tried first, then the regular one; if neither is installed, the store
        // page of the regular one opens.
        for (String app : new String[]{Activity_HistoryItem.CALORIE_COUNTER_PRO, Activity_HistoryItem.CALORIE_COUNTER}) {
            if (isPackageInstalled(app)) {
                startActivity(getPackageManager().getLaunchIntentForPackage(app));
                return;
            }
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Activity_HistoryItem.CALORIE_COUNTER)));
    }

    //
    // Data
    //

    /**
     * Rebuilds the daily values from the stored step counts and shows today's.
     */
    private void refresh() {
        // Reloading first keeps the views in step with counts that the service or an import wrote
        // since the last refresh.
        loadDailyValues();
        stepsView.setText(String.valueOf(todaySteps));
        caloriesView.setText(dayValue(dailyCalories, todayDate()));
        timeView.setText(HistoryAdapter.formatTime(dayValue(dailyTime, todayDate())));
        goalView.setText(getString(R.string.goal, goalSteps));
        // The label follows the stored flag, so it is right straight after onClick flips it.
        countingButton.setText(isCountingOn() ? R.string.stop_counting : R.string.start_counting);
        updateDistanceUnitLabel();
    }

    private void loadDailyValues() {
        // New maps are filled and then assigned, so a date removed from storage also drops out of
        // the maps.
        HashMap<String, String> steps = new HashMap<>(), calories = new HashMap<>(),
                distance = new HashMap<>(), time = new HashMap<>();
        for (Map.Entry<String, ?> entry : getSharedPreferences(PREFS, MODE_PRIVATE).getAll().entrySet()) {
            String date = entry.getKey();
            // Only int entries under a dd.MM.yyyy key are days: "goalSteps" is an int but fails
            // the key pattern, and the boolean and string values fail the type check.
            if (!(entry.getValue() instanceof Integer) || !date.matches("\\d\\d\\.\\d\\d\\.\\d{4}")) {
                continue;
            }
            int daySteps = (Integer) entry.getValue();
            // Worked example: 10000 steps with a 76 cm stride give 10000 × 76 / 100000 = 7.6 km.
            float km = daySteps * strideLength / 100000f;
            steps.put(date, String.valueOf(daySteps));
            // Kept to two decimals: 1234 steps × 76 cm = 0.93784 km, stored as "0.94".
            distance.put(date, String.valueOf(Math.round(km * 100) / 100f));
            // 7.6 km × 80 kg × 0.5 = 304 kcal, rounded to a whole number.
            calories.put(date, String.valueOf(Math.round(km * weightKG * KCAL_PER_KG_KM)));
            // Hours as a decimal: 10000 steps / 100 per minute / 60 = 1.6666666.
            time.put(date, String.valueOf(daySteps / STEPS_PER_MINUTE / 60f));
        }
        dailySteps = steps;
        dailyCalories = calories;
        dailyDistance = distance;
        dailyTime = time;
        // A day with no stored count yields "0", so the parse never sees null.
        todaySteps = Integer.parseInt(dayValue(steps, todayDate()));
    }

    private static String dayValue(Map<String, String> values, String date) {
        String value = values.get(date);
        // "0" for a missing date lets callers parse or show the value without a null check.
        return value == null ? "0" : value;
    }

    private String distanceText(String date) {
        float km = Float.parseFloat(dayValue(dailyDistance, date));
        // Imperial is converted from the stored kilometres, so 7.6 km shows as "4.72".
        return String.format(Locale.getDefault(), "%.2f", isImperial() ? km * KM_TO_MILES : km);
    }

    private boolean isImperial() {
        // Compared with the localized string that loadSettings stored, so both come from the same
        // string resources.
        return chosenSystem.equals(getString(R.string.imperial));
    }

    private boolean isCountingOn() {
        // False until the counting control is first pressed.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("isCountingOn", false);
    }

    /**
     * Reads SettingsFragment's file, and the values that this activity keeps itself.
     */
    private void loadSettings() {
        SharedPreferences settings = getSharedPreferences("Settings_PreffFile", MODE_PRIVATE);
        // Spinner position 0 means male and metric; the sex also picks the default stride (76 or
        // 70 cm) and weight (80 or 60 kg) when none was saved.
        boolean male = settings.getInt("gender_spnr_pos", 0) == 0;
        chosenSystem = getString(settings.getInt("system_spnr_pos", 0) == 0 ? R.string.metric : R.string.imperial);
        sex = getString(male ? R.string.male : R.string.female);
        strideLength = settings.getFloat("strideLength", male ? 76f : 70f);
        weightKG = settings.getFloat("weightKG", male ? 80f : 60f);
        // The saved position indexes SENSITIVITIES, and the default position 2 gives 50.
        sensitivity = SENSITIVITIES[settings.getInt("sensitivity_spnr_pos", 2)];

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        goalSteps = prefs.getInt("goalSteps", 10000);
        isPowerSaveMode = prefs.getBoolean("isPowerSaveMode", false);
        themeName = prefs.getString("themeName", "AppTheme");
        ratingDone = prefs.getBoolean("ratingDone", false);
        // The language is taken once, with the settings, and passed on to the day screen.
        currentLanguageCode = Locale.getDefault().getLanguage();
        appPackage = getPackageName();
    }

    /**
     * Sets the reminder three days ahead; the same PendingIntent replaces the previous alarm.
     */
    private void scheduleReminder() {
        PendingIntent reminder = PendingIntent.getBroadcast(this, 789,
                new Intent(this, Alert_Rcvr_openAppReminder.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Wall-clock trigger three days from now, waking the device if it sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REMINDER_DELAY_MS, reminder);
    }

    //
    // Storage
    //

    /**
     * True when storage may be written; otherwise asks for the permission and returns false.
     */
    boolean checkStoragePermission() {
        // With the permission granted it returns at once, without a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer comes later in the permission callback under code 2; by then this call has
        // already returned false.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        return false;
    }

    /**
     * Without the permission the request is shown and the toast asks for it.
     */
    void exportData() {
        checkStoragePermission();
        // The toast shows whatever message exportToFile returns, written from dailySteps as last
        // loaded.
        Toast.makeText(this, new DataFileHelper(this).exportToFile(DATA_FILE, dailySteps), Toast.LENGTH_LONG).show();
    }

    void importData() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        int count = 0;
        // Each entry holds "dd.MM.yyyy_steps": the key is the part before the underscore and the
        // count the part after it.
        for (String entry : new DataFileHelper(this).readSortedDates(DATA_FILE)) {
            String[] dateSteps = entry.split("_");
            try {
                // Strict parsing rejects malformed dates, so no bad key is stored; such an entry,
                // or one with a missing or non-numeric count, is skipped and not counted.
                parseDate(dateSteps[0]);
                editor.putInt(dateSteps[0], Integer.parseInt(dateSteps[1]));
                count++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // One apply writes all entries together, overwriting counts for dates that exist already,
        // and refresh then rebuilds the maps from them.
        editor.apply();
        refresh();
        Toast.makeText(this, count + " " + getString(R.string.items_imported), Toast.LENGTH_LONG).show();
    }

    boolean isPackageInstalled(String packageName) {
        try {
            // NameNotFoundException means the package is not installed.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //
    // Dates, as "dd.MM.yyyy"
    //

    static String todayDate() {
        // Today as a key: shifting by zero only formats the current time.
        return dateFromToday(Calendar.DAY_OF_YEAR, 0);
    }

    static String weekAgoDate() {
        return dateFromToday(Calendar.DAY_OF_YEAR, -7);
    }

    static String monthAgoDate() {
        // Calendar.add clamps the day, so a month back from the 31st lands on the last day of a
        // shorter month.
        return dateFromToday(Calendar.MONTH, -1);
    }

    static String yearAgoDate() {
        return dateFromToday(Calendar.YEAR, -1);
    }

    static String dayOfWeek(String date) {
        try {
            // Weekday name in the device language; a date that fails to parse gives "".
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(parseDate(date));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Name of a running month key: 1 is January 2017, 12 December 2017, 13 January 2018.
     */
    String monthName(int key) {
        // Worked example: key 13 gives ((12 % 12) + 12) % 12 = 0, January; key 0 gives ((-1 % 12)
        // + 12) % 12 = 11, December, because Java's % keeps the sign.
        return new DateFormatSymbols().getMonths()[((key - 1) % 12 + 12) % 12];
    }

    static String shiftedDate(String date, int days) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(date));
        // Day arithmetic rolls over months and years, so the last day of a year plus one is the
        // first day of the next.
        return shifted(calendar, Calendar.DAY_OF_YEAR, days);
    }

    private static String dateFromToday(int field, int amount) {
        return shifted(Calendar.getInstance(), field, amount);
    }

    private static String shifted(Calendar calendar, int field, int amount) {
        // Changes the calendar passed in before formatting it.
        calendar.add(field, amount);
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime());
    }

    private static java.util.Date parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        // Non-lenient, so a day of 32 throws instead of rolling into the next month.
        format.setLenient(false);
        return format.parse(date);
    }
}
