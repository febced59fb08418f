/*
 * Shows one day from the step history. The caller passes the date, step count, calories, distance,
 * time, theme and goal as intent extras, and onCreate fills the views and picks a badge from the
 * step count. onClick handles the buttons in two ways. Previous day, next day, export and a saved
 * edit put a COMMAND plus the DATE into the result and finish, while sharing and starting or
 * cancelling an edit change this screen in place. The static date, steps, theme and goal are set
 * in onCreate and read later by onClick, onResume and the background lookup, and attachBaseContext
 * applies the language before any of that runs.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.jinatonic.confetti.CommonConfetti;

import java.util.Calendar;
import java.util.Locale;

import pritedor.herzberg.com.stepcounter.R;

public class Activity_HistoryItem extends AppCompatActivity implements View.OnClickListener {
    //
    // Visuals
    //
    private RelativeLayout historyLayout;
    /**
     * Area that is captured as the shared image; it also receives the theme background.
     */
    private RelativeLayout badgeInfoLayout;
    private TextView appNameView;
    /**
     * Shows the day's step count; it is emptied while the edit field is open and refilled on
     * cancel.
     */
    private TextView currentStepsView;
    private EditText stepsEditText;


    /**
     * The background of this button is the badge drawable chosen by updateBadgeImage; it is
     * cleared while editing.
     */
    private Button badgeImageButton;
    private Button shareButton;
    private FloatingActionButton saveChangesButton;
    private FloatingActionButton cancelEditButton;

    //
    // Logic
    //
    private static String themeName;
    /**
     * Preferences key for an edited step count, and the DATE extra of every result intent.
     */
    private static String date;
    /**
     * Step count as received in the intent, parsed by updateBadgeImage and onResume; a saved edit
     * does not change it because the activity finishes.
     */
    private static String steps;
    /**
     * Falls back to 0 when the caller sends no goal, which makes any parseable step count reach
     * the goal.
     */
    private static int goalSteps;
    /**
     * Written by wrapWithLocale and then overwritten in onCreate; only the value chosen in
     * wrapWithLocale affects the locale.
     */
    private static String languageCode;

    /**
     * Main-thread handler used to delay the confetti until after the screen is shown.
     */
    protected final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The calorie counter apps that a day is exported to. */
    static final String CALORIE_COUNTER_PRO = "com.marioherzberg.easyfitcaloriecounterpro";
    /**
     * The installed state of either package only changes the export button text; the click result
     * is the same.
     */
    static final String CALORIE_COUNTER = "com.marioherzberg.swipeviews_tutorial1";


    /**
     * Every handled case either finishes with a result or changes this screen; any exception is
     * printed and swallowed, leaving the screen as it was.
     */
    @Override
    public void onClick(View v) {
        try {
            Intent resIntent = new Intent();
            switch (v.getId()) {
                case R.id.btn_leftArrow:
                    resIntent.putExtra("COMMAND", "LEFT_ARROW_CLICKED");
                    resIntent.putExtra("DATE", date);
                    setResult(RESULT_OK, resIntent);
                    finish();
                    break;

                case R.id.btn_rightArrow:
                    resIntent.putExtra("COMMAND", "RIGHT_ARROW_CLICKED");
                    resIntent.putExtra("DATE", date);
                    setResult(RESULT_OK, resIntent);
                    finish();
                    break;

                case R.id.btn_share:
                    // The app name is visible only while the layout is captured, so it appears in
                    // the image but not on screen; the capture must stay between the two
                    // visibility calls.
                    appNameView.setVisibility(View.VISIBLE);

                    //*********************************************************************************
                    // Create a filename
                    //*********************************************************************************
                    Calendar c = Calendar.getInstance();
                    int hour=c.get(Calendar.HOUR_OF_DAY);
                    int minute=c.get(Calendar.MINUTE);
                    // Minutes are not zero-padded: at 14:05 the name ends in "Badge14_5.png".
                    String fileName = "EasyFitPedometer_Badge"+hour+"_"+minute+".png";
                    new ViewImageSharer(this).shareAsImage(badgeInfoLayout, fileName);

                    appNameView.setVisibility(View.INVISIBLE);
                    break;

                case R.id.btn_editSteps:
                    stepsEditText.setVisibility(View.VISIBLE);
                    // The field starts empty and shows the current count only as a hint.
                    stepsEditText.setHint(steps);
                    currentStepsView.setText("");
                    cancelEditButton.setVisibility(View.VISIBLE);
                    saveChangesButton.setVisibility(View.VISIBLE);

                    // Clears the badge while editing; cancel restores it through updateBadgeImage.
                    badgeImageButton.setBackground(null);
                    stepsEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(stepsEditText, InputMethodManager.SHOW_IMPLICIT);
                    break;

                case R.id.fab_cancelEdit:
                    stepsEditText.setVisibility(View.GONE);
                    currentStepsView.setText(steps);
                    cancelEditButton.setVisibility(View.GONE);
                    saveChangesButton.setVisibility(View.GONE);
                    // Redraws the badge from the unchanged count; for counts under 3000 this also
                    // disables the share button again.
                    updateBadgeImage(steps);

                    InputMethodManager hidingImm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    hidingImm.hideSoftInputFromWindow(stepsEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    break;

                case R.id.fab_SaveChanges:
                    String newStepsStr = stepsEditText.getText().toString();
                    // Empty input is marked with an error and the screen stays in edit mode.
                    if (newStepsStr.equals("") || newStepsStr.length()< 1) {
                        stepsEditText.setError("!!");
                        break;
                    } else {
                        // Non-numeric or out-of-int-range input is marked like empty input and
                        // nothing is saved. Negative values are stored as 0.
                        int newSteps;
                        try { newSteps = Integer.parseInt(newStepsStr); }
                        catch (NumberFormatException e) { stepsEditText.setError("!!"); break; }
                        if (newSteps < 0) newSteps = 0;

                        SharedPreferences sharedPreferences = getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE);
                        if (sharedPreferences != null) {
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, so the caller can read the new value after the
                            // result arrives.
                            sharedPreferences.edit().putInt(date, newSteps).apply();
                        }

                        // The result carries only the command and the date; the caller must read
                        // the edited count from the preferences under that date.
                        resIntent.putExtra("COMMAND", "STEPS_EDITED_BUTTON_CLICKED");
                        resIntent.putExtra("DATE", date);
                        setResult(RESULT_OK, resIntent);
                        finish();
                    }
                    break;

                case R.id.btn_exportEasyFit:
                        // Export is left to the caller, which receives just the command and the
                        // date.
                        resIntent.putExtra("COMMAND", "EXPORT_BUTTON_CLICKED");
                        resIntent.putExtra("DATE", date);
                        setResult(RESULT_OK, resIntent);
                        finish();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) //language
    {
        // Runs before onCreate, so the language code comes from MainActivity_Pedometer's static
        // field, not from this activity's intent.
        super.attachBaseContext(wrapWithLocale(newBase)); //language
    }

    /**
     * Falls back to the device language when the shared code is null or empty. Locale.setDefault
     * also changes the default locale for the whole process, not only for this screen.
     */
    private Context wrapWithLocale(Context context) {
        // Read preferred language from the main activity
        languageCode = MainActivity_Pedometer.currentLanguageCode;
        if(languageCode==null||languageCode.equals("")){
            languageCode=Locale.getDefault().getLanguage();
        }
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        return createLocaleContext(context, locale);
    }

    private Context createLocaleContext(Context context, Locale locale) {
        // The configuration is changed in place and then turned into a new context whose resources
        // resolve strings in the chosen language.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            //
            // Get parameters from intent
            //
            Intent intent = getIntent();
            // An absent extra yields null, which skips setTheme below.
            themeName = intent.getStringExtra("THEME_NAME");
            date = intent.getStringExtra("DATE");
            steps = intent.getStringExtra("STEPS");
            String calories = intent.getStringExtra("CALORIES");
            String timeStr = intent.getStringExtra("TIME_FORMATED");
            String distanceStr = intent.getStringExtra("DISTANCE_VALUE");
            String distanceUnit = intent.getStringExtra("DISTANCE_UNIT");
            languageCode = intent.getStringExtra("currentLanguageCode");
            goalSteps = intent.getIntExtra("goalSteps",0);


            if (themeName != null && themeName.length() > 0) {
                // Must come before setContentView so the layout inflates with the theme's
                // attributes; getIdentifier returns 0 for an unknown style name.
                setTheme(getResources().getIdentifier(themeName, "style", getPackageName()));
            }

            setContentView(R.layout.activity_history_item);

            appNameView = findViewById(R.id.tv_appName);
            historyLayout = findViewById(R.id.rl_HistoryItem);
            badgeInfoLayout = findViewById(R.id.rl_badgeInfo);

            stepsEditText = findViewById(R.id.et_editSteps);

            Button leftArrowButton = findViewById(R.id.btn_leftArrow);
            leftArrowButton.setOnClickListener(this);

            Button rightArrowButton = findViewById(R.id.btn_rightArrow);
            rightArrowButton.setOnClickListener(this);

            saveChangesButton = findViewById(R.id.fab_SaveChanges);
            saveChangesButton.setOnClickListener(this);

            cancelEditButton = findViewById(R.id.fab_cancelEdit);
            cancelEditButton.setOnClickListener(this);

            TextView currentDateView = findViewById(R.id.tv_currentDate);
            currentStepsView = findViewById(R.id.tv_CurrentSteps);
            TextView burnedCaloriesView = findViewById(R.id.tv_burnedCalories);
            TextView walkedDistanceTitleView = findViewById(R.id.tv_walkedDistanceTitle);
            TextView walkedDistanceView = findViewById(R.id.tv_walkedDistance);
            TextView openTimeView = findViewById(R.id.tv_time);
            badgeImageButton = findViewById(R.id.btn_badgeImage);
            shareButton = findViewById(R.id.btn_share);
            shareButton.setOnClickListener(this);
            Button editStepsButton = findViewById(R.id.btn_editSteps);
            editStepsButton.setOnClickListener(this);
            Button exportEasyFitButton = findViewById(R.id.btn_exportEasyFit);
            exportEasyFitButton.setOnClickListener(this);

            //
            // Set values to visuals
            //
            currentDateView.setText(date);
            currentStepsView.setText(steps);

            burnedCaloriesView.setText(calories);
            walkedDistanceTitleView.setText(distanceUnit);
            walkedDistanceView.setText(distanceStr);
            openTimeView.setText(timeStr);

            // A null or non-numeric step string throws NumberFormatException here. It is caught
            // below, the export text is never set, and the activity finishes without setting a
            // result.
            updateBadgeImage(steps);

            if(isPackageInstalled(CALORIE_COUNTER_PRO)
                    || isPackageInstalled(CALORIE_COUNTER)){
                exportEasyFitButton.setText(getString(R.string.export_to_easyfit)+", "
                        +getString(R.string.OurCalorieCounterApp));
            } else {
                exportEasyFitButton.setText(getString(R.string.install)+" "+getString(R.string.OurCalorieCounterApp));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Ends the screen if any setup step fails, so a half-built screen is never shown.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //
        // Set theme background
        //
        applyThemeBackground();

        // The -1 and 0 defaults decide the case when the steps cannot be parsed: goalStepsInt
        // stays 0 and -1 >= 0 is false, so no confetti is shown.
        int stepsInt = -1;
        int goalStepsInt = 0;
        try {
            stepsInt = Integer.parseInt(steps);
            goalStepsInt = goalSteps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: 12000 steps against a goal of 10000 shows confetti, and 8000 does not. onResume
        // runs on every return to the foreground, so the confetti plays again each time.
        if (stepsInt >= goalStepsInt ) {
            final Activity_HistoryItem activity = this;

            // The 300 ms delay lets the layout appear first; the runnable keeps a reference to
            // this activity until it runs.
            mainHandler.postDelayed(new Runnable() {
                @Override public void run () {
                    try {
                        int[] cols = new int[] {ContextCompat.getColor(activity, R.color.color_confetti_1),
                                ContextCompat.getColor(activity, R.color.color_confetti_2),
                                ContextCompat.getColor(activity, R.color.color_confetti_3),
                                ContextCompat.getColor(activity, R.color.color_confetti_4),
                                ContextCompat.getColor(activity, R.color.color_confetti_5)};

                        // Confetti rains over the whole history layout for 2000 ms, each piece
                        // lives 1500 ms, at 75 pieces per second.
                        CommonConfetti.rainingConfetti(historyLayout, cols)
                                .stream(2000L)
                                .setTTL(1500L)
                                .setEmissionRate(75.0F)
                                .animate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        }
    }

    /**
     * getPackageInfo throws when the package is not found; any exception counts as not installed.
     */
    protected boolean isPackageInstalled(String packageName) {
        boolean found = true;

        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            found = false;
        }

        return found;
    }

    private void applyThemeBackground() {
        try {
            // A null theme name makes the string switch throw NullPointerException, which is
            // caught below and leaves the default background.
            int resId = getThemeDrawableRes(themeName);
            // -666 means the theme has no drawable, so the theme's own background stays.
            if (resId != -666) {
                Drawable background = ContextCompat.getDrawable(this, resId);

                historyLayout.setBackground(background);
                badgeInfoLayout.setBackground(background);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also serves MainActivity_Pedometer.themeBackgroundRes for every other screen.
     */
    static int getThemeDrawableRes(String themeName) {
        // Matching is exact and case-sensitive, and names differ in case (for example
        // "AppTheme_Pic_green" and the lower-case "_gradient" suffixes); unknown names return -666
        // and null throws.
        switch (themeName) {
            // Gradient
            case "AppTheme_Grey_Gradient":
                return R.drawable.grey_gradient;
            case "AppTheme_Orange_Gradient":
                return R.drawable.orange_gradient;
            case "AppTheme_Pink_Gradient":
                return R.drawable.pink_gradient;
            case "AppTheme_Purple_Gradient":
                return R.drawable.purple_gradient;
            case "AppTheme_Blue_Gradient":
                return R.drawable.blue_gradient;
            case "AppTheme_Teal_Gradient":
                return R.drawable.teal_gradient;

            case "AppTheme_PinkPastel_gradient":
                return R.drawable.pastel_pink_gradient;
            case "AppTheme_PinkBlue_gradient":
                return R.drawable.pink_blue_gradient;
            case "AppTheme_BluePurple_gradient":
                return R.drawable.blue_purple_gradient;
            case "AppTheme_BlueLightPink_gradient":
                return R.drawable.blue_lightpink_gradient;
            case "AppTheme_PinkOrange_Gradient":
                return R.drawable.pink_orange_gradient;

            //
            // Picture
            //
            case "AppTheme_Pic_Blue":
                return R.drawable.pic_blue;
            case "AppTheme_Pic_Grey":
                return R.drawable.pic_grey;
            case "AppTheme_Pic_Pink":
                return R.drawable.pic_pink;
            case "AppTheme_Pic_Orange":
                return R.drawable.pic_orange;
            case "AppTheme_Pic_Red":
                return R.drawable.pic_red;
            case "AppTheme_Pic_Yellow":
                return R.drawable.pic_yellow;
            case "AppTheme_Pic_Lava":
                return R.drawable.pic_lava;
            case "AppTheme_Pic_Purple":
                return R.drawable.pic_purple;
            case "AppTheme_Pic_green":
                return R.drawable.pic_green;
            case "AppTheme_Pic_Pastel":
                return R.drawable.pic_pastel;
            default:
                return -666;
        }
    }

    /**
     * Lower bounds are inclusive: 12000 steps is at least 10000 and below 15000, so it gets
     * trophy_2. A null or non-numeric string throws NumberFormatException to the caller.
     */
    private void updateBadgeImage(String steps) throws Exception {

        int stepsInt = Integer.parseInt(steps);

        int resId = -1;
        if (stepsInt >= 30000) {
            resId = R.drawable.crown_1;
        } else if (stepsInt >= 25000) {
            resId = R.drawable.dimond_1;
        } else if (stepsInt >= 20000) {
            resId = R.drawable.trophy_4;
        } else if (stepsInt >= 15000) {
            resId = R.drawable.trophy_3;
        } else if (stepsInt >= 10000) {
            resId = R.drawable.trophy_2;
        } else if (stepsInt >= 5000) {
            resId = R.drawable.medal_2;
        } else if (stepsInt >= 3000) {
            resId = R.drawable.medal_1;
        } else {
            // Under 3000 steps the share button is greyed and its listener removed; the higher
            // tiers do not reattach it.
            shareButton.setTextColor(ContextCompat.getColor(this, R.color.color_ghost2));
            shareButton.setBackground(ContextCompat.getDrawable(this, R.drawable.et_shape));
            shareButton.setOnClickListener(null);
            resId = R.drawable.medal_1_white;
        }

        // This sets the badge through the button background, which the edit mode clears.
        badgeImageButton.setBackgroundResource(resId);
    }

}
