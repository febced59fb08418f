/*
 * Shows the history page: a card of total steps, calories and distance, a spinner that picks a
 * time period, and a list of entries in a RecyclerView, all over the theme background. The host
 * must be MainActivity_Pedometer, captured in onAttach and used for resources, theming and the
 * list adapter. onViewCreated binds the views and builds the list and spinner, and updateStats can
 * only fill in totals after that. Each spinner choice stores its position in timePeriodIndex and
 * then rebuilds the list.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import pritedor.herzberg.com.stepcounter.R;

public class HistoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so the last chosen spinner position is one value shared by every instance and
     * outlives this fragment's views; it is written only by the spinner listener here and starts
     * at 0.
     */
    protected static int timePeriodIndex;

    private RelativeLayout historyPage;
    private MainActivity_Pedometer activity;
    private TextView totalStepsView;
    private TextView totalCaloriesView;
    private TextView totalDistanceView;
    private TextView totalDistanceUnitView;
    private TextView spinnerValueView;
    private RecyclerView recyclerView;
    private Spinner timePeriodSpinner;

    //App Theme
    private void applyBackground() {
        try {
            // On -666 the background is left as laid out; any other result is loaded as a drawable
            // resource id. Any exception, such as an unknown id, is printed and swallowed, leaving
            // the layout's own background.
            int resId = activity.themeBackgroundRes();
            if ( resId != -666 ) {
                Drawable wallpaper = ContextCompat.getDrawable(activity, resId);

                historyPage.setBackground(wallpaper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupRecyclerView() {
        // A fresh adapter is built on each call, so calling this again after timePeriodIndex
        // changes replaces the whole list rather than updating it.
        HistoryAdapter historyAdapter = new HistoryAdapter( activity, this );
        recyclerView.setAdapter(historyAdapter);
        StaggeredGridLayoutManager sglm;
        // Masks the screen size class out of screenLayout. Large and extra-large screens get two
        // columns, so entries sit side by side, while normal or small screens get one.
        int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ( screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
            sglm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            sglm = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        }
        sglm.setReverseLayout(false);
        recyclerView.setLayoutManager(sglm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up in onViewCreated, so updateStats must not
        // be called before that.
        return inflater.inflate(R.layout.history, container, false);
    }

    /**
     * Takes the distance in kilometres and converts it only for display. With the imperial system,
     * 10 km becomes 6.21371 and shows as "6.21" with the mi unit, and 152.6 calories show as
     * "153". chosenSystem must be non-null, since it is the receiver of equalsIgnoreCase.
     */
    public void updateStats( int totalSteps, float totalCalories, float totalDistance ) {
        String totalStepsString = String.valueOf(totalSteps);
        // Whole kcal, and below the distance with two decimals, as the main screen shows them.
        String totalCaloriesString = String.valueOf(Math.round(totalCalories));

        String distanceSystem = MainActivity_Pedometer.chosenSystem;
        String distanceUnit;
        if( distanceSystem.equalsIgnoreCase(activity.getString(R.string.imperial)) ) {
            //in miles
            totalDistance = totalDistance * 0.621371f;
            distanceUnit = activity.getString(R.string.mi);
        } else {
            //in kilometers
            distanceUnit = activity.getString(R.string.km);
        }
        totalDistanceUnitView.setText(distanceUnit);

        // Formats with the default locale, so the decimal separator may be a comma on some
        // devices.
        String totalDistanceString = String.format("%.2f", totalDistance);
        totalStepsView.setText(totalStepsString);
        totalCaloriesView.setText(totalCaloriesString);
        totalDistanceView.setText(totalDistanceString);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity; the background, list and
        // stats code all rely on this field.
        activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

        //OnClick Listeners
        CardView cv_totalStats = (CardView) view.findViewById(R.id.card_totalStats);
        // Tapping the totals card opens the period spinner; see onClick.
        cv_totalStats.setOnClickListener(this);

        // recyclerView must be found before setupRecyclerView runs below, because that method sets
        // its adapter and layout manager.
        recyclerView = (RecyclerView) view.findViewById(R.id.recylerViewFood);
        totalStepsView = (TextView) view.findViewById(R.id.tv_totalSteps);
        totalCaloriesView = (TextView) view.findViewById(R.id.tv_totalCalories);
        totalDistanceView = (TextView) view.findViewById(R.id.tv_totalDistance);
        totalDistanceUnitView = (TextView) view.findViewById(R.id.tv_totalXPName);
        spinnerValueView = (TextView) view.findViewById(R.id.tv_spinnerValue);
        timePeriodSpinner = (Spinner) view.findViewById(R.id.spnr_timePeriod);
        //RecyclerView
        setupRecyclerView();
        //Spinner
        ArrayAdapter<CharSequence> timePeriodAdapter = ArrayAdapter.createFromResource(getContext(), R.array.timePeriod, R.layout.spinner_item_2);
        timePeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timePeriodSpinner.setAdapter(timePeriodAdapter);
        // Read from the same array resource as the spinner adapter, so a selected position indexes
        // the matching label. The label shows the first period until a selection arrives.
        final String[] periods = activity.getResources().getStringArray(R.array.timePeriod);
        spinnerValueView.setText(periods[0]);
        timePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The index is stored before the list is rebuilt, so anything reading
                    // timePeriodIndex during the rebuild sees the new choice. If an exception is
                    // thrown, it is printed and the previous label may remain.
                    timePeriodIndex = i;
                    spinnerValueView.setText(periods[timePeriodIndex]);
                    setupRecyclerView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Looked up here, just before applyBackground, which needs it set.
        historyPage = (RelativeLayout) view.findViewById(R.id.rl_historyPage);
        applyBackground();
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
            case R.id.card_totalStats:
                // Opens the spinner's dropdown as if the spinner itself had been tapped.
                timePeriodSpinner.performClick();
                break;
        }
    }
}
