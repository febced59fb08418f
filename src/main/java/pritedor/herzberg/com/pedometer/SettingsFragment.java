/*
 * Runs the pedometer's settings screen inside MainActivity_Pedometer, the only host it accepts, as
 * onAttach shows. On each resume, LoadSettingsTask reads the saved values from a private
 * preferences file into static fields on a worker thread and then fills the widgets on the UI
 * thread. Pressing Save calls applyInputs, which copies the widgets into the activity's static
 * settings and into this class's statics. SaveSettingsTask then writes those statics back to the
 * file, and the activity either restarts or closes the fragment. The colour, confirmation and
 * privacy pages are overlay layouts shown and hidden through visibility, and one onClick handles
 * every tappable view by its ID.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import pritedor.herzberg.com.stepcounter.R;

/**
 * Acts as the single click listener for all its buttons, links and colour swatches, so each new
 * clickable view needs a matching case in onClick.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * These four overlays are looked up at the end of onViewCreated; the click handlers null-check
     * them, while updateBackground relies on its try block instead.
     */
    private RelativeLayout settingPageLayout;
    private RelativeLayout colorsLayout;
    private RelativeLayout sureSettingsLayout;
    private RelativeLayout privacyPolicyLayout;

    private CheckBox powerSaveCheckBox;
    private EditText strideLengthInput;
    private EditText weightInput;
    private EditText dailyGoalEdit;
    private Spinner systemSpinner;
    private Spinner genderSpinner;
    private Spinner sensitivitySpinner;

    private MainActivity_Pedometer activity;

    /**
     * Set by applyInputs and read right after it by the Save case, where it causes an activity
     * restart; onResume clears it.
     */
    private boolean sensitivityChanged;
    /**
     * These statics hold the spinner positions and body values shared by applyInputs, both tasks
     * and the system spinner listener; being static, they outlive a single fragment instance.
     */
    private static int genderPosition;
    private static int systemPosition;
    private static int sensitivityPosition;
    /**
     * Raised by any colour swatch and read only by the Save case, where it picks
     * closeFragment(true).
     */
    private boolean colorChanged;
    /**
     * Always kept in centimetres and kilograms whatever system is selected; conversion happens
     * only when text is read from or written to the fields.
     */
    private static float strideLength;
    private static float weightKg;


    /**
     * Hides the colour page only when it is visible, then reapplies the theme background, so
     * repeated calls do nothing.
     */
    private void closeColorsPage(){

        if(colorsLayout != null && colorsLayout.getVisibility() == View.VISIBLE){
            colorsLayout.setVisibility(View.GONE);
            updateBackground();
        }

    }

    /**
     * Must run before SaveSettingsTask, because that task persists the statics this method fills
     * rather than reading the widgets itself.
     */
    private void applyInputs(){

        MainActivity_Pedometer.isPowerSaveMode = powerSaveCheckBox.isChecked();

        // Position 0 maps to the metric string and any other position to imperial; the same test
        // decides the stride and weight conversions further down.
        systemPosition = systemSpinner.getSelectedItemPosition();

        if(systemPosition == 0){
            MainActivity_Pedometer.chosenSystem = activity.getString(R.string.metric);
        }else{
            MainActivity_Pedometer.chosenSystem = activity.getString(R.string.imperial);
        }

        // Called after chosenSystem is set so the activity's label reflects the new system.
        activity.updateDistanceUnitLabel();

        genderPosition = genderSpinner.getSelectedItemPosition();

        if(genderPosition == 0){
            MainActivity_Pedometer.sex = activity.getString(R.string.male);
        }else{
            MainActivity_Pedometer.sex = activity.getString(R.string.female);
        }

        // The comparison has to read the previous position before the next line overwrites it;
        // swapping the two lines would make the flag always false.
        sensitivityChanged = sensitivityPosition != sensitivitySpinner.getSelectedItemPosition();
        sensitivityPosition = sensitivitySpinner.getSelectedItemPosition();

        // Positions 0 to 4 map to 125, 75, 50, 25 and 15, so a later spinner entry yields a
        // smaller value; any other position leaves the activity's sensitivity as it was.
        if(sensitivityPosition == 0){
            MainActivity_Pedometer.sensitivity = 125;
        }else if(sensitivityPosition == 1){
            MainActivity_Pedometer.sensitivity = 75;
        }else if(sensitivityPosition == 2){
            MainActivity_Pedometer.sensitivity = 50;
        }else if(sensitivityPosition == 3){
            MainActivity_Pedometer.sensitivity = 25;
        }else if(sensitivityPosition == 4){
            MainActivity_Pedometer.sensitivity = 15;
        }

        String strideLengthTxt = strideLengthInput.getText().toString();

        // This is written before parsing, so an empty or unparsable field keeps the stored
        // stride, which is already in centimetres.
        MainActivity_Pedometer.strideLength = strideLength;

        try{
            // Float.valueOf throws on empty or non-numeric text, which is caught below and leaves
            // the value restored just above.
            float newStrideLength = Float.valueOf(strideLengthTxt);

            // Imperial input is taken as inches and multiplied by 2.54: 30 becomes 76.2
            // centimetres, while a metric 76 stays 76.
            MainActivity_Pedometer.strideLength = (systemPosition == 0) ? newStrideLength :  newStrideLength * 2.54f ;

            // The static copy is what SaveSettingsTask writes, so it must get the same converted
            // value as the activity field.
            strideLength = (systemPosition == 0) ? newStrideLength :  newStrideLength * 2.54f ;

        }catch(Exception e){
            e.printStackTrace();
        }

        String weightTxt = weightInput.getText().toString();

        // This is written before parsing, so an empty or unparsable field keeps the stored
        // weight, which is already in kilograms.
        MainActivity_Pedometer.weightKG = weightKg;

        try{
            float newWeight = Float.valueOf(weightTxt);

            // Imperial input is taken as pounds and divided by 2.20462, so 176.37 becomes about 80
            // kilograms.
            MainActivity_Pedometer.weightKG = (systemPosition == 0) ? newWeight :  newWeight / 2.20462f ;

            weightKg = (systemPosition == 0) ? newWeight :  newWeight / 2.20462f ;

        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            // A goal below 1000 is raised to 1000, so 500 becomes 1000 while 8000 is kept; text
            // that does not parse leaves the previous goal.
            int goalSteps = Integer.valueOf(dailyGoalEdit.getText().toString());
            MainActivity_Pedometer.goalSteps = (goalSteps < 1000) ? 1000 : goalSteps;
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Shows the confirmation overlay with a drop-in animation of 750; any exception from the
     * layout or animation is printed and ignored.
     */
    public void showSureSettings(){

        try{
            if(sureSettingsLayout != null){
                sureSettingsLayout.setVisibility(View.VISIBLE);
                ViewAnimations.animateDropIn(sureSettingsLayout, 750);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Hides the privacy overlay only when it is visible and then restores the themed background.
     */
    private void closePrivacyPage(){

        if(privacyPolicyLayout != null && privacyPolicyLayout.getVisibility() == View.VISIBLE){
            privacyPolicyLayout.setVisibility(View.GONE);
            updateBackground();
        }

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.settings, container, false);
    }

    /**
     * The cast throws ClassCastException for any other host; every click handler and both tasks
     * depend on this activity reference.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        activity = (MainActivity_Pedometer) context;

    }

    /**
     * Wires each widget to its resource and registers this fragment as the click listener; the
     * overlays are fetched last, and the handlers null-check them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        powerSaveCheckBox = (CheckBox)view.findViewById(R.id.cb_PowerSave);

        systemSpinner = (Spinner)view.findViewById(R.id.spnr_system);
        // Each spinner is filled from a string-array resource, and the entry order must match the
        // position numbers used in applyInputs and stored in preferences.
        ArrayAdapter<CharSequence> sysAdapter = ArrayAdapter.createFromResource(getContext(), R.array.measurementSystem, R.layout.spinner_item_settings);
        sysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        systemSpinner.setAdapter(sysAdapter);

        genderSpinner = (Spinner)view.findViewById(R.id.spnr_gender);
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(getContext(), R.array.genders, R.layout.spinner_item_settings);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);


        sensitivitySpinner = (Spinner)view.findViewById(R.id.spnr_sensitivity);
        ArrayAdapter<CharSequence> sensitivityAdapter = ArrayAdapter.createFromResource(getContext(), R.array.sensitivityList, R.layout.spinner_item_settings);
        sensitivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sensitivitySpinner.setAdapter(sensitivityAdapter);

        strideLengthInput = (EditText)view.findViewById(R.id.et_strideLength);
        weightInput = (EditText)view.findViewById(R.id.et_weight);
        dailyGoalEdit = (EditText)view.findViewById(R.id.et_dailyGoal);

        Button saveBtn = (Button)view.findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(this);

        Button closeBtn = (Button)view.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        TextView goProText = (TextView)view.findViewById(R.id.tv_buyPro);
        goProText.setOnClickListener(this);

        TextView expTxt = (TextView)view.findViewById(R.id.tv_exportPro);
        expTxt.setOnClickListener(this);

        TextView contact = (TextView)view.findViewById(R.id.tv_contactFeedback);
        contact.setOnClickListener(this);

        Button closePPBtn = (Button)view.findViewById(R.id.btn_close2);
        closePPBtn.setOnClickListener(this);

        Button btnMoPubPolicy = (Button)view.findViewById(R.id.btn_moPubPolicy);
        btnMoPubPolicy.setOnClickListener(this);

        Button btnMyPolicy = (Button)view.findViewById(R.id.btn_MyPolicy);
        btnMyPolicy.setOnClickListener(this);

        TextView exportSd = (TextView)view.findViewById(R.id.tv_exportSD);
        exportSd.setOnClickListener(this);
        
        TextView importSd = (TextView)view.findViewById(R.id.tv_importSD);
        importSd.setOnClickListener(this);

        TextView otherAppsText = (TextView)view.findViewById(R.id.tv_otherAppsClickable);
        otherAppsText.setOnClickListener(this);

        Button btnNo = (Button)view.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(this);

        Button btnYes = (Button)view.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(this);

        // Rewrites the stride and weight fields from the stored metric statics whenever the system
        // changes, so text typed but not yet saved is replaced.
        systemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Metric shows the stored values as they are; otherwise a stride of 76 cm shows as
                // about 29.92 inches and a weight of 80 kg as about 176.37 pounds.
                if(i == 0){
                    strideLengthInput.setText(String.valueOf(strideLength));
                    weightInput.setText(String.valueOf(weightKg));
                }else{
                    strideLengthInput.setText(String.valueOf(strideLength / 2.54f));
                    weightInput.setText(String.valueOf(weightKg * 2.20462));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        TextView showColorsBtn = (TextView)view.findViewById(R.id.tv_currentColorClickable);
        showColorsBtn.setOnClickListener(this);

        TextView ppTxt = (TextView)view.findViewById(R.id.tv_privacyPolicy);
        ppTxt.setOnClickListener(this);

        // Registers the swatches before the overlays are looked up; the order does not matter,
        // since no click can arrive before this method returns.
        bindColorListeners(view);

        settingPageLayout = (RelativeLayout)view.findViewById(R.id.rl_settingPage);
        colorsLayout = (RelativeLayout)view.findViewById(R.id.rl_colors);
        sureSettingsLayout = (RelativeLayout)view.findViewById(R.id.rl_sureSettings);
        privacyPolicyLayout = (RelativeLayout)view.findViewById(R.id.rl_pp);
    }


    /**
     * Registers this fragment on every colour swatch; each swatch ID needs its own case in
     * onClick, or tapping it does nothing.
     */
    protected void bindColorListeners(View view) {
        TextView cyan = (TextView)view.findViewById(R.id.tv_cyan);
        cyan.setOnClickListener(this);
        TextView purple = (TextView)view.findViewById(R.id.tv_purple);
        purple.setOnClickListener(this);
        TextView yellow = (TextView)view.findViewById(R.id.tv_yellow);
        yellow.setOnClickListener(this);
        TextView pink = (TextView)view.findViewById(R.id.tv_pink);
        pink.setOnClickListener(this);

        TextView indigo = (TextView)view.findViewById(R.id.tv_indigo);
        indigo.setOnClickListener(this);
        TextView orange = (TextView)view.findViewById(R.id.tv_orange);
        orange.setOnClickListener(this);
        TextView green = (TextView)view.findViewById(R.id.tv_green);
        green.setOnClickListener(this);
        TextView red = (TextView)view.findViewById(R.id.tv_red);
        red.setOnClickListener(this);

        TextView teal = (TextView)view.findViewById(R.id.tv_teal);
        teal.setOnClickListener(this);
        TextView blue = (TextView)view.findViewById(R.id.tv_blue);
        blue.setOnClickListener(this);

        TextView cyanDark = (TextView)view.findViewById(R.id.tv_cyan_d);
        cyanDark.setOnClickListener(this);
        TextView purpleDark = (TextView)view.findViewById(R.id.tv_purple_d);
        purpleDark.setOnClickListener(this);
        TextView yellowDark = (TextView)view.findViewById(R.id.tv_yellow_d);
        yellowDark.setOnClickListener(this);
        TextView pinkDark = (TextView)view.findViewById(R.id.tv_pink_d);
        pinkDark.setOnClickListener(this);

        TextView indigoDark = (TextView)view.findViewById(R.id.tv_indigo_d);
        indigoDark.setOnClickListener(this);
        TextView orangeDark = (TextView)view.findViewById(R.id.tv_orange_d);
        orangeDark.setOnClickListener(this);
        TextView greenDark = (TextView)view.findViewById(R.id.tv_green_d);
        greenDark.setOnClickListener(this);
        TextView redDark = (TextView)view.findViewById(R.id.tv_red_d);
        redDark.setOnClickListener(this);

        TextView tealDark = (TextView)view.findViewById(R.id.tv_teal_d);
        tealDark.setOnClickListener(this);
        TextView blueDark = (TextView)view.findViewById(R.id.tv_blue_d);
        blueDark.setOnClickListener(this);


        TextView blueGradient = (TextView)view.findViewById(R.id.tv_blue_gradient);
        blueGradient.setOnClickListener(this);
        TextView pinkGradient = (TextView)view.findViewById(R.id.tv_pink_gradient);
        pinkGradient.setOnClickListener(this);
        TextView greyGradient = (TextView)view.findViewById(R.id.tv_grey_gradient);
        greyGradient.setOnClickListener(this);
        TextView orangeGradient = (TextView)view.findViewById(R.id.tv_orange_gradient);
        orangeGradient.setOnClickListener(this);
        TextView tealGradient = (TextView)view.findViewById(R.id.tv_teal_gradient);
        tealGradient.setOnClickListener(this);
        TextView purpleGradient = (TextView)view.findViewById(R.id.tv_purple_gradient);
        purpleGradient.setOnClickListener(this);

        TextView pinkOrangeGradient = (TextView)view.findViewById(R.id.tv_pinkOrange_gradient);
        pinkOrangeGradient.setOnClickListener(this);


        TextView pinkBlueGradient = (TextView)view.findViewById(R.id.tv_pinkBlue_gradient);
        pinkBlueGradient.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            // Applies the widgets first so that SaveSettingsTask, running on a worker thread,
            // reads the new statics.
            case R.id.btn_save:

                applyInputs();

                new SaveSettingsTask(activity).execute();

                // A sensitivity change takes priority and restarts the activity even if a colour
                // was also chosen; otherwise the colour flag picks which closeFragment argument is
                // passed.
                if(sensitivityChanged){
                    activity.restartActivity();
                }else if(colorChanged){
                    activity.closeFragment(true);
                }else{
                    activity.closeFragment(false);
                }

                break;
            // Closes only the colour overlay; the settings page itself stays open.
            case R.id.btn_close:

                closeColorsPage();

                break;
            case R.id.btn_close2:

                closePrivacyPage();

                break;
            // Dismisses the confirmation overlay and keeps the settings page open with its edits
            // intact.
            case R.id.btn_no:

                if(sureSettingsLayout != null){
                    sureSettingsLayout.setVisibility(View.GONE);
                    updateBackground();
                }

                break;

            // Closes without calling applyInputs, so values edited in the fields are not applied;
            // a theme name chosen earlier, though, was already stored when its swatch was tapped.
            case R.id.btn_yes:

                activity.closeFragment(false);

                break;

            // Opens the policy page in any app that handles web links; without one, startActivity
            // throws and the catch only prints it.
            case R.id.btn_MyPolicy:

                Uri myPolicy = Uri.parse("http://privacy.example/privacypolicy.html");
                Intent openMyPrivacyPolicy = new Intent(Intent.ACTION_VIEW, myPolicy);

                try{
                    startActivity(openMyPrivacyPolicy);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;

            // Opens an external opt-out web page the same way, and a missing handler is likewise
            // only printed.
            case R.id.btn_moPubPolicy:

                Uri moPub = Uri.parse("http://www.mopub.com/optout");
                Intent openMoPubPrivacyPolicy = new Intent(Intent.ACTION_VIEW, moPub);

                try{
                    startActivity(openMoPubPrivacyPolicy);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;

            // Shows the privacy overlay only while it is gone, so taps on a page already shown do
            // not restart the slide-in.
            case R.id.tv_privacyPolicy:

                if(privacyPolicyLayout != null && privacyPolicyLayout.getVisibility() == View.GONE){
                    privacyPolicyLayout.setVisibility(View.VISIBLE);
                    ViewAnimations.animateSlideInFromRight(privacyPolicyLayout, 500);
                }
                break;

            // Opens a store search through a market URI; on devices with no app for that scheme
            // the exception is caught and nothing opens.
            case R.id.tv_otherAppsClickable:

                String activitiesApps = "market://search?q=pub:\"Sample Studio\"";
                Uri otherAppsUri = Uri.parse(activitiesApps);
                Intent otherFitnessApps = new Intent(Intent.ACTION_VIEW, otherAppsUri);

                try{
                    startActivity(otherFitnessApps);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;

            // Shows the import dialog only when the activity reports storage permission; this case
            // does nothing further when the check returns false.
            case R.id.tv_importSD:

                if(activity.checkStoragePermission()){

                    ImportDialogFragment importDialogFragment = new ImportDialogFragment();
                    importDialogFragment.show(activity.getSupportFragmentManager(), "MyDialog_Import");

                }

                break;

            case R.id.tv_exportSD:

                activity.exportData();

                break;


            // The message/rfc822 type narrows the chooser to apps that send email, with the
            // address and subject already filled in.
            case R.id.tv_contactFeedback:

                String to = "support@mail.example";
                String subject = "Question about Easy Pedometer";

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.setType("message/rfc822");

                startActivity(Intent.createChooser(emailIntent, "Select an Email Client:"));
                break;

            // Export runs only when this app's own package name matches the expected free package,
            // compared without case; any other build shows a toast.
            case R.id.tv_exportPro:

                try{

                    if(!activity.getPackageName().equalsIgnoreCase("pritedor.sample.com.stepcounter")){

                        Toast.makeText(activity, activity.getString(R.string.exportFromFreeToProOnly), Toast.LENGTH_SHORT).show();

                    }else{

                        String proPack = "pritedor.sample.com.stepcounterpro";

                        // When the target package is installed, its launch intent carries the step
                        // data; a null launch intent would throw inside startExportIntent and be
                        // caught below.
                        if(activity.isPackageInstalled(proPack)){

                            // We find the 'launch' intent for that package
                            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(proPack);
                            startExportIntent(intent);

                        }else{
                            Toast.makeText(activity, activity.getString(R.string.proVersionNotInstalled), Toast.LENGTH_SHORT).show();
                        }

                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            // Opens the store listing for the pro package through a market URI, and a missing
            // store app is caught.
            case R.id.tv_buyPro:

                String address = "market://details?id=pritedor.sample.com.stepcounterpro";
                Uri uri = Uri.parse(address);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                try{
                    startActivity(goToMarket);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;

            // Shows the colour overlay only while it is gone, so taps on an overlay already shown
            // are ignored.
            case R.id.tv_currentColorClickable:

                if(colorsLayout != null && colorsLayout.getVisibility() == View.GONE){
                    colorsLayout.setVisibility(View.VISIBLE);
                    ViewAnimations.animateSlideInFromRight(colorsLayout, 500);
                }

                break;

            case R.id.tv_cyan:

                // The theme name is set at once. colorChanged only tells Save to close with true,
                // and onResume() clears it. The cases below follow the same pattern, and the order of
                // closeColorsPage and the flag does not matter.
                MainActivity_Pedometer.themeName = "AppTheme_Cyan";

                colorChanged = true;
                closeColorsPage();

                break;

            case R.id.tv_purple:

                MainActivity_Pedometer.themeName = "AppTheme_Purple";

                colorChanged = true;
                closeColorsPage();

                break;

            case R.id.tv_yellow:

                MainActivity_Pedometer.themeName = "AppTheme_Yellow";

                colorChanged = true;
                closeColorsPage();

                break;

            case R.id.tv_pink:

                MainActivity_Pedometer.themeName = "AppTheme_Pink";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_indigo:

                MainActivity_Pedometer.themeName = "AppTheme_Indigo";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_orange:

                MainActivity_Pedometer.themeName = "AppTheme_Orange";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_green:

                MainActivity_Pedometer.themeName = "AppTheme_Green";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_red:

                MainActivity_Pedometer.themeName = "AppTheme_Red";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_teal:

                MainActivity_Pedometer.themeName = "AppTheme_Teal";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_blue:

                MainActivity_Pedometer.themeName = "AppTheme_Blue";

                closeColorsPage();
                colorChanged = true;

                break;

            // The darker swatches store names with a _900 suffix; as with the cases above, this
            // fragment only records the name and raises the flag.
            case R.id.tv_cyan_d:

                MainActivity_Pedometer.themeName = "AppTheme_Cyan_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_purple_d:

                MainActivity_Pedometer.themeName = "AppTheme_Purple_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_yellow_d:

                MainActivity_Pedometer.themeName = "AppTheme_Yellow_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_pink_d:

                MainActivity_Pedometer.themeName = "AppTheme_Pink_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_indigo_d:

                MainActivity_Pedometer.themeName = "AppTheme_Indigo_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_orange_d:

                MainActivity_Pedometer.themeName = "AppTheme_Orange_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_green_d:

                MainActivity_Pedometer.themeName = "AppTheme_Green_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_red_d:

                MainActivity_Pedometer.themeName = "AppTheme_Red_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_teal_d:

                MainActivity_Pedometer.themeName = "AppTheme_Teal_900";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_blue_d:

                MainActivity_Pedometer.themeName = "AppTheme_Blue_900";

                closeColorsPage();
                colorChanged = true;

                break;

            // Gradient swatches follow the same pattern with _Gradient names, each closing the
            // colour page after storing the name.
            case R.id.tv_blue_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_Blue_Gradient";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_pink_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_Pink_Gradient";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_grey_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_Grey_Gradient";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_orange_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_Orange_Gradient";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_teal_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_Teal_Gradient";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_purple_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_Purple_Gradient";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_pinkOrange_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_PinkOrange_Gradient";

                closeColorsPage();
                colorChanged = true;

                break;

            case R.id.tv_pinkBlue_gradient:

                MainActivity_Pedometer.themeName = "AppTheme_PinkBlue_gradient";

                closeColorsPage();
                colorChanged = true;

                break;
        }

    }

    /**
     * Applies the activity's theme background drawable to the main page and all three overlays so
     * that they match after any overlay closes.
     */
    private void updateBackground(){
        try{

            // Any exception, such as one from a layout not yet looked up or a missing drawable, is
            // printed and leaves the backgrounds as they were.
            int resId = activity.themeBackgroundRes();

            // -666 means no theme background is set
            if(resId != -666){
                Drawable d = ContextCompat.getDrawable(activity, resId);
                settingPageLayout.setBackground(d);
                colorsLayout.setBackground(d);
                sureSettingsLayout.setBackground(d);
                privacyPolicyLayout.setBackground(d);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The load task runs asynchronously, so the widgets are filled only after this method returns;
     * the flags are cleared so that choices from an earlier visit cannot trigger a restart.
     */
    @Override
    public void onResume() {

        LoadSettingsTask loadSettingsTask = new LoadSettingsTask(activity);
        loadSettingsTask.execute();

        colorChanged = false;
        sensitivityChanged = false;

        updateBackground();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * An inner class, so it can write the fragment's statics in the background and then reach the
     * fragment's widgets in onPostExecute.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void , Void> {

        MainActivity_Pedometer activity;

        LoadSettingsTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        /**
         * Runs on a worker thread and only reads preferences into statics; widgets are not touched
         * here.
         */
        Void loadSettings(Void... params){

            SharedPreferences settingsPref = activity.getSharedPreferences("Settings_PreffFile", Context.MODE_PRIVATE);

            if(settingsPref != null){

                // Missing keys fall back to metric and the first gender, and to sensitivity
                // position 2, which applyInputs maps to 50.
                systemPosition = settingsPref.getInt("system_spnr_pos", 0);
                genderPosition = settingsPref.getInt("gender_spnr_pos", 0);

                sensitivityPosition = settingsPref.getInt("sensitivity_spnr_pos", 2);

                // The stride and weight defaults depend on the gender just read: position 0 gives
                // 76 cm and 80 kg, any other gives 70 cm and 60 kg, used only when nothing is
                // stored.
                float defaultStrideLength = (genderPosition == 0) ? 76.0f : 70.0f;
                float defaultWeight = (genderPosition == 0) ? 80.0f : 60.0f;

                strideLength = settingsPref.getFloat("strideLength", defaultStrideLength);
                weightKg = settingsPref.getFloat("weightKG", defaultWeight);

            }

            return null;

        }

        /**
         * Runs on the UI thread through onPostExecute, and converts the metric statics for display
         * just as the system spinner listener does, so both produce the same text.
         */
        void applySettings(Void param){

            systemSpinner.setSelection(systemPosition);
            genderSpinner.setSelection(genderPosition);
            sensitivitySpinner.setSelection(sensitivityPosition);

            if(systemPosition == 0){
                strideLengthInput.setText(String.valueOf(strideLength));
                weightInput.setText(String.valueOf(weightKg));
            }else {
                strideLengthInput.setText(String.valueOf(strideLength / 2.54f));
                weightInput.setText(String.valueOf(weightKg * 2.20462));
            }

            // Power-save mode and the daily goal come from the activity's statics, not from this
            // preferences file.
            powerSaveCheckBox.setChecked(MainActivity_Pedometer.isPowerSaveMode);

            dailyGoalEdit.setText(String.valueOf(MainActivity_Pedometer.goalSteps));

        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadSettings(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            applySettings(aVoid);
        }
    }

    /**
     * Persists the five values applyInputs prepared; it has no onPostExecute because nothing on
     * screen depends on the write finishing.
     */
    private class SaveSettingsTask extends AsyncTask<Void, Void , Void> {

        MainActivity_Pedometer activity;

        SaveSettingsTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        Void saveSettings(Void... params){

            SharedPreferences.Editor editor = activity.getSharedPreferences("Settings_PreffFile", Context.MODE_PRIVATE).edit();

            editor.putInt("system_spnr_pos", systemPosition);
            editor.putInt("gender_spnr_pos", genderPosition);
            editor.putFloat("strideLength", strideLength);
            editor.putFloat("weightKG", weightKg);
            editor.putInt("sensitivity_spnr_pos", sensitivityPosition);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a LoadSettingsTask started afterwards reads the new values.
            editor.apply();

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveSettings(params);
        }

    }

    /**
     * Flattens the activity's daily step map into key_value strings and launches the given intent
     * with them and this app's package name.
     */
    private void startExportIntent(Intent intent) {

        HashMap<String, String> data = MainActivity_Pedometer.dailySteps;

        ArrayList<String> dailyValues = new ArrayList<>();

        // A null or empty map still sends an empty list rather than skipping the export.
        if(data != null && data.size() > 0){

            // HashMap iteration order is unspecified, so the receiver gets the entries in no
            // particular order; a key K mapped to 4200 becomes K_4200.
            for(String key: data.keySet()){
                String date_steps = key + "_" + data.get(key);
                dailyValues.add(date_steps);
            }

        }

        intent.putExtra("EASYFITPEDOMETERDATA_PACKAGE", activity.getPackageName());
        intent.putExtra("EASYFITPEDOMETERDATA_DATES_STEPS", dailyValues);
        // Adds the launcher category to the launch intent before it is started from the activity's
        // context.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        activity.startActivity(intent);

    }

}
