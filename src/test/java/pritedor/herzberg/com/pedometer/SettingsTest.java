/*
 * Checks the settings screen and what saving it does to the main screen: stored values in both
 * unit systems, restart of counting after a sensitivity change, theme recreation, links, export
 * and import of the day counts, badge progress, the rating dialog and the data-file reader. Each
 * test seeds the two preference files, builds the main screen through an ActivityController and
 * opens settings with its button. The controller is kept because a save may recreate the activity,
 * and get() then returns the new one. Restart checks destroy the activity, reset the static state
 * that loads once and build a new one from the same files.
 */
package pritedor.herzberg.com.pedometer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;

import pritedor.herzberg.com.stepcounter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends PedometerTest {

    @Test
    public void settingsShowStoredValuesAndSaveAppliesStoresAndOutlastsARestart() {
        // Position 1 is miles; the metric values 76.2 cm and 68.0389 kg should appear as 30.0
        // inches and 150 pounds.
        settingsFile().edit().putInt("system_spnr_pos", 1).putInt("gender_spnr_pos", 1)
                .putFloat("strideLength", 76.2f).putFloat("weightKG", 68.0389f).commit();
        mainPrefs().edit().putInt("goalSteps", 8000).putBoolean("isPowerSaveMode", true).commit();
        storeSteps(date(0), 10000);
        ActivityController<MainActivity_Pedometer> main = main();
        MainActivity_Pedometer activity = openSettings(main);

        assertEquals(1, spinner(activity, R.id.spnr_system).getSelectedItemPosition());
        assertEquals(1, spinner(activity, R.id.spnr_gender).getSelectedItemPosition());
        // No sensitivity is stored, so the spinner shows position 2, whose threshold is 50.
        assertEquals(2, spinner(activity, R.id.spnr_sensitivity).getSelectedItemPosition());
        assertEquals("30.0", text(activity, R.id.et_strideLength));
        assertEquals(150.0, Double.parseDouble(text(activity, R.id.et_weight)), 0.01);
        assertEquals("8000", text(activity, R.id.et_dailyGoal));
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_PowerSave)).isChecked());
        // a change of units shows the stored metric values again
        select(activity, R.id.spnr_system, 0);
        assertEquals("76.2", text(activity, R.id.et_strideLength));

        // 32 inches are 81.28 cm and 176.37 pounds are 80 kg; the typed goal of 500 comes back as
        // 1000 after saving.
        select(activity, R.id.spnr_system, 1);
        type(activity, R.id.et_strideLength, "32");
        type(activity, R.id.et_weight, "176.37");
        type(activity, R.id.et_dailyGoal, "500");
        ((CheckBox) activity.findViewById(R.id.cb_PowerSave)).setChecked(false);
        // Save stores the values, removes the settings fragment and redraws the main screen.
        click(activity, R.id.btn_save);

        assertEquals(Collections.emptyList(), activity.getSupportFragmentManager().getFragments());
        assertEquals(81.28f, settingsFile().getFloat("strideLength", 0), 0.001f);
        assertEquals(80f, settingsFile().getFloat("weightKG", 0), 0.001f);
        // 10000 steps of 81.28 cm: 8.13 km are 5.05 mi; 8.128 km x 80 kg x 0.5 kcal
        assertEquals("mi", text(activity, R.id.tv_distanceUnit));
        assertEquals("5.05", text(activity, R.id.tv_todayDistance));
        assertEquals("325", text(activity, R.id.tv_todayCalories));
        assertEquals("Goal: 1000 steps", text(activity, R.id.tv_goal));

        // The static unit system and power-save flag are reset so the new activity must read them
        // from the files; power save is set to true to prove the stored false is loaded.
        main.pause().stop().destroy();
        MainActivity_Pedometer.chosenSystem = null;
        MainActivity_Pedometer.isPowerSaveMode = true;
        activity = main().get();
        assertEquals("Goal: 1000 steps", text(activity, R.id.tv_goal));
        assertEquals("325", text(activity, R.id.tv_todayCalories));
        assertEquals("mi", text(activity, R.id.tv_distanceUnit));
        assertFalse(MainActivity_Pedometer.isPowerSaveMode);
    }

    @Test
    public void emptyStrideAndWeightFieldsKeepTheStoredOnesInImperial() {
        // 78.74 cm and 74.84 kg, in miles; saving with empty fields must keep both.
        settingsFile().edit().putInt("system_spnr_pos", 1)
                .putFloat("strideLength", 78.74f).putFloat("weightKG", 74.84f).commit();
        storeSteps(date(0), 3500);
        MainActivity_Pedometer activity = openSettings(main());
        type(activity, R.id.et_strideLength, "");
        type(activity, R.id.et_weight, "");
        click(activity, R.id.btn_save);

        assertEquals(78.74f, settingsFile().getFloat("strideLength", 0), 0.001f);
        assertEquals(74.84f, settingsFile().getFloat("weightKG", 0), 0.001f);
        // 3500 x 0.7874 m = 2.756 km = 1.71 mi, and 2.756 x 74.84 x 0.5 = 103 kcal.
        assertEquals("1.71", text(activity, R.id.tv_todayDistance));
        assertEquals("103", text(activity, R.id.tv_todayCalories));
    }

    @Test
    public void onlyAChangedSensitivityRestartsCountingAndEachPositionMapsToItsThreshold() {
        mainPrefs().edit().putBoolean("isCountingOn", true).commit();
        ActivityController<MainActivity_Pedometer> main = main();
        MainActivity_Pedometer first = main.get();
        // Drops the services started during startup so only those from saving are seen.
        shadowOf(app).clearStartedServices();

        // Saving with the sensitivity unchanged keeps the same activity and neither stops nor
        // starts the counting service.
        click(openSettings(main), R.id.btn_save);
        assertSame(first, main.get());
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(50, MainActivity_Pedometer.sensitivity);

        // Threshold for each spinner position, from 0 to 4.
        int[] thresholds = {125, 75, 50, 25, 15};
        for (int position = 0; position < thresholds.length; position++) {
            MainActivity_Pedometer before = main.get();
            MainActivity_Pedometer activity = openSettings(main);
            select(activity, R.id.spnr_sensitivity, position);
            click(activity, R.id.btn_save);

            assertEquals(thresholds[position], MainActivity_Pedometer.sensitivity);
            assertEquals(position, settingsFile().getInt("sensitivity_spnr_pos", -1));
            // A changed sensitivity is stored as its position, recreates the main screen and stops
            // then starts the counting service.
            assertNotSame(before, main.get());
            assertEquals(SensorListerService_2.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(SensorListerService_2.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void aChosenColourRecreatesTheMainScreenInItsTheme() {
        ActivityController<MainActivity_Pedometer> main = main();
        MainActivity_Pedometer activity = openSettings(main);
        View colors = activity.findViewById(R.id.rl_colors);
        click(activity, R.id.tv_currentColorClickable);
        assertEquals(View.VISIBLE, colors.getVisibility());
        click(activity, R.id.tv_teal);
        assertEquals(View.GONE, colors.getVisibility());
        // The theme name changes as soon as a colour is picked, before save.
        assertEquals("AppTheme_Teal", MainActivity_Pedometer.themeName);

        // Save recreates the activity, and the new one resolves colorPrimary to the teal colour.
        click(activity, R.id.btn_save);
        MainActivity_Pedometer recreated = main.get();
        assertNotSame(activity, recreated);
        TypedValue primary = new TypedValue();
        assertTrue(recreated.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true));
        assertEquals(recreated.getResources().getColor(R.color.teal_primary, null), primary.data);
    }

    @Test
    public void settingsPagesAndLinksOpenAndExportToProSendsTheDaysToTheInstalledProApp() {
        storeSteps(date(-1), 4000);
        MainActivity_Pedometer activity = openSettings(main());
        View privacy = activity.findViewById(R.id.rl_pp);
        click(activity, R.id.tv_privacyPolicy);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        click(activity, R.id.btn_close2);
        assertEquals(View.GONE, privacy.getVisibility());

        click(activity, R.id.tv_contactFeedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // Feedback opens a chooser around a mail intent.
        assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        int[] links = {R.id.tv_buyPro, R.id.btn_MyPolicy, R.id.tv_otherAppsClickable};
        // Expected link prefixes, in the order of the ids above.
        String[] starts = {"market://details?id=", "http://", "market://search?q="};
        for (int i = 0; i < links.length; i++) {
            click(activity, links[i]);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getDataString().startsWith(starts[i]));
        }
        // no app for a link: the tap is only logged
        shadowOf(app).checkActivities(true);
        // With activity checking on, a link no app can open makes startActivity throw; after every
        // tap the settings screen must still be shown.
        for (int link : links) {
            click(activity, link);
        }
        assertTrue(MainActivityTest.shownScreen(activity) instanceof SettingsFragment);

        // Without the pro app installed, export only shows a toast.
        click(activity, R.id.tv_exportPro);
        assertEquals(activity.getString(R.string.proVersionNotInstalled), ShadowToast.getTextOfLatestToast());

        install("pritedor.sample.com.stepcounterpro");
        click(activity, R.id.tv_exportPro);
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals("pritedor.sample.com.stepcounterpro", export.getComponent().getPackageName());
        // the pro app knows the extras by the names that end so
        String idKey = null, daysKey = null;
        for (String key : export.getExtras().keySet()) {
            if (key.endsWith("DATA_PACKAGE")) idKey = key;
            if (key.endsWith("DATA_DATES_STEPS")) daysKey = key;
        }
        // The pro app gets the id "pritedor.sample.com.stepcounter" and each day as "date_steps";
        // only yesterday is stored, so the list has one entry.
        assertEquals("pritedor.sample.com.stepcounter", export.getStringExtra(idKey));
        assertEquals(Arrays.asList(date(-1) + "_4000"), export.getStringArrayListExtra(daysKey));
    }

    @Test
    public void importAsksForStorageThenReadsBackTheExportedCounts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storeSteps(date(0), 4000);
        storeSteps(date(-1), 6000);
        MainActivity_Pedometer activity = openSettings(main());

        // Without the storage permission, import asks for it and opens no dialog.
        click(activity, R.id.tv_importSD);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(dialog(activity, "Import"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Export writes both stored days and reports the count.
        click(activity, R.id.tv_exportSD);
        assertEquals("2 items exported", ShadowToast.getTextOfLatestToast());
        // Clears the counts so that only the import can bring them back.
        mainPrefs().edit().clear().commit();

        click(activity, R.id.tv_importSD);
        View page = dialog(activity, "Import").getView();
        // The import dialog shows the external storage folder the file is read from.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(page, R.id.tv_location));
        // Cancel closes the dialog and restores nothing.
        page.findViewById(R.id.btn_cancel_4).performClick();
        idle();
        assertNull(dialog(activity, "Import"));
        assertEquals(-1, storedSteps(date(0)));

        click(activity, R.id.tv_importSD);
        // Import restores both days, and the main screen shows today's count at once.
        dialog(activity, "Import").getView().findViewById(R.id.btn_import).performClick();
        idle();
        assertNull(dialog(activity, "Import"));
        assertEquals("2 items imported", ShadowToast.getTextOfLatestToast());
        assertEquals(4000, storedSteps(date(0)));
        assertEquals(6000, storedSteps(date(-1)));
        assertEquals("4000", text(activity, R.id.tv_todaySteps));
    }

    @Test
    public void badgeCardsShowProgressAndOnlyEarnedBadgesShare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 2500 x 0.76 m = 1.9 km and 1.9 x 40 = 76 kcal.
        storeSteps(date(0), 2500); // 1.9 km, 76 kcal
        MainActivity_Pedometer activity = main().get();
        click(activity, R.id.btn_badges);
        View panel = activity.findViewById(R.id.card_badgeInfo);

        click(activity, R.id.card_3000steps);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.badge3ksteps_info), text(activity, R.id.tv_badgeInfo2));
        assertEquals(R.drawable.trophy_2, shadowOf(activity.findViewById(R.id.btn_badgeImage).getBackground()).getCreatedFromResId());
        // 2500 of 3000 steps is 83.3 %, shown without decimals.
        assertEquals("83 %", text(activity, R.id.tv_congrats));
        click(activity, R.id.btn_share);
        // A badge not yet earned shares nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.card_250kcal);
        // 76 of 250 kcal is 30.4 %, shown as "30 %".
        assertEquals("30 %", text(activity, R.id.tv_congrats));
        click(activity, R.id.card_30000steps); // 8.33 %
        assertEquals("8 %", text(activity, R.id.tv_congrats));

        // 2500 steps pass 1000, so this badge is earned, shows the congratulation and shares a PNG
        // through a chooser.
        click(activity, R.id.card_1000steps);
        assertEquals(activity.getString(R.string.congratulations), text(activity, R.id.tv_congrats));
        click(activity, R.id.btn_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        click(activity, R.id.btn_close);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void infoClosesToTheMainScreen() {
        MainActivity_Pedometer activity = main().get();
        click(activity, R.id.btn_info);
        click(activity, R.id.btn_close);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main).getVisibility());
        assertEquals(Collections.emptyList(), activity.getSupportFragmentManager().getFragments());
    }

    @Test
    public void ratingShowsAfterThreeDaysLaterKeepsItAndNeverOrFiveStarsEndIt() {
        // Three days with counts are enough for the rating dialog to open on start.
        for (int day = 0; day < 3; day++) {
            storeSteps(date(-day), 1000);
        }
        int[] answers = {R.id.btn_later, R.id.btn_never, R.id.btn_5Stars};
        // Expected started action for each answer: "later" starts nothing, "never" opens a chooser
        // and five stars opens a view intent.
        String[] actions = {null, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW};
        for (int i = 0; i < answers.length; i++) {
            ActivityController<MainActivity_Pedometer> main = main();
            DialogFragment rating = dialog(main.get(), "Rating");
            rating.getView().findViewById(answers[i]).performClick();
            idle();
            assertNull(dialog(main.get(), "Rating"));
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(actions[i], started == null ? null : started.getAction());
            // Only "later" leaves ratingDone false.
            assertEquals(i > 0, MainActivity_Pedometer.ratingDone);

            main.pause().stop().destroy();
            // Statics are reset so the new activity reads ratingDone from the file; only after
            // "later" does the dialog open again.
            MainActivity_Pedometer.chosenSystem = null;
            MainActivity_Pedometer.ratingDone = false;
            boolean shownAgain = dialog(main().get(), "Rating") != null;
            assertEquals(i == 0, shownAgain);
            // Removes the stored answer so the next pass starts as if the user had never answered.
            mainPrefs().edit().remove("ratingDone").commit();
            MainActivity_Pedometer.chosenSystem = null;
        }
    }

    @Test
    public void dataFileReadsNothingWhenMissingAndSortsEntriesByDate() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataFileHelper helper = new DataFileHelper(app);
        // A missing file gives an empty list.
        assertEquals(Collections.emptyList(), helper.readSortedDates("missing.txt"));

        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "data.txt"))) {
            // Entries end with ';' and may be split over lines; the expected order is by date,
            // while a plain string sort would put 02.01.2020 before 31.12.2019.
            writer.write("02.01.2020_1;01.03.2019_2;\n31.12.2019_3;");
        }
        assertEquals(Arrays.asList("01.03.2019_2", "31.12.2019_3", "02.01.2020_1"), helper.readSortedDates("data.txt"));
    }

    private SharedPreferences settingsFile() {
        return app.getSharedPreferences("Settings_PreffFile", Context.MODE_PRIVATE);
    }

    private SharedPreferences mainPrefs() {
        return app.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE);
    }

    /**
     * Builds the main screen and runs pending main-looper work, so startup tasks and dialogs are
     * done before checks.
     */
    private static ActivityController<MainActivity_Pedometer> main() {
        ActivityController<MainActivity_Pedometer> main = Robolectric.buildActivity(MainActivity_Pedometer.class).setup();
        idle();
        return main;
    }

    /**
     * Returns main.get() after the tap, so callers get the current activity even if an earlier
     * save recreated it.
     */
    private static MainActivity_Pedometer openSettings(ActivityController<MainActivity_Pedometer> main) {
        click(main.get(), R.id.btn_settings);
        return main.get();
    }

    /**
     * Dialog fragments are found by the tag "MyDialog_" plus their name; null means the dialog is
     * not shown.
     */
    private static DialogFragment dialog(MainActivity_Pedometer activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MyDialog_" + tag);
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    /**
     * Idling after the selection lets the spinner's listener run, which refreshes the fields shown
     * for the units.
     */
    private static void select(Activity activity, int id, int position) {
        spinner(activity, id).setSelection(position);
        idle();
    }

    /**
     * Sets the text only, without idling; the value is read when save is tapped.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Overload for views outside the activity, such as a dialog's layout.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
