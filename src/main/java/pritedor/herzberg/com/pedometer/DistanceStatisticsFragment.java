/*
 * Shows stored per-day distances as a bar chart by day, week or month, with a floating menu that
 * switches to other statistics screens. Once the view exists, onViewCreated copies the keys of the
 * activity's static dailyDistance map, sorts them as dd.MM.yyyy dates and starts the daily task;
 * the period spinner then starts the daily, weekly or monthly task. Each task builds bars and
 * labels in doInBackground, grouping and summing when needed, and onPostExecute hands them to the
 * shared chart and reapplies the theme background. The tasks read the sorted dates and the static
 * map but do not write them.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritedor.herzberg.com.stepcounter.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class DistanceStatisticsFragment extends Fragment {

    /**
     * Host activity, cast in onAttach, so a host of any other type makes that cast throw. The
     * tasks and the click listener reach the activity through this field for the unit check and
     * screen switching.
     */
    private MainActivity_Pedometer activity;
    /**
     * Each instance keeps its own view's chart, sorted dates and menu, which onViewCreated sets
     * and its tasks read.
     */
    private BarChart barChart;
    private List<String> dates;
    private FloatingActionMenu optionsMenu;
    /**
     * Layout behind the chart, whose background applyBackground replaces.
     */
    private RelativeLayout chartContainer;

    /**
     * Asks the activity for a theme background resource and sets it on the chart container; the
     * value -666 leaves the current background as it is. Any exception is printed and ignored, so
     * a failed background never stops the chart from drawing.
     */
    private void applyBackground() {
        try {
            int themeId =  activity.themeBackgroundRes();
            if (themeId != -666) {
                Drawable background = ContextCompat.getDrawable(activity, themeId);
                chartContainer.setBackground(background);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public DistanceStatisticsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // manager.
        return inflater.inflate(R.layout.statistics_distance, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView and onViewCreated, so this field is set by the time
        // the listeners and tasks are built there.
        activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chartContainer = (RelativeLayout) view.findViewById(R.id.rl_rl_charts_distance);

        // One listener serves all four menu buttons and tells them apart by view id.
        FabClickListener fabClickListener = new FabClickListener(activity);

        barChart = (BarChart) view.findViewById(R.id.myBarchart);

        optionsMenu = (FloatingActionMenu) view.findViewById(R.id.menu_CalorieChartOptions);
        // Touching outside the open menu closes it.
        optionsMenu.setClosedOnTouchOutside(true);
        FloatingActionButton fabTime = (FloatingActionButton) view.findViewById(R.id.fab_time);
        FloatingActionButton fabCalories = (FloatingActionButton) view.findViewById(R.id.fab_calories);
        FloatingActionButton fabDistance = (FloatingActionButton) view.findViewById(R.id.fab_distance);
        FloatingActionButton fabSteps = (FloatingActionButton) view.findViewById(R.id.fab_steps);

        fabTime.setOnClickListener(fabClickListener);
        fabCalories.setOnClickListener(fabClickListener);
        fabDistance.setOnClickListener(fabClickListener);
        fabSteps.setOnClickListener(fabClickListener);

        final Spinner periodSpinner = (Spinner) view.findViewById(R.id.spnr_period);

        // The spinner's entries come from the distancePeriods array; their order must match the
        // positions checked in onItemSelected: 0 daily, 1 weekly, anything else monthly.
        ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(getContext(), R.array.distancePeriods, R.layout.spinner_item);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        periodSpinner.setAdapter(dataAdapter);

        // Without a daily map, dates stays null, no task runs and the spinner gets no listener, so
        // the chart has no data and changing the period does nothing.
        if (MainActivity_Pedometer.dailyDistance != null) {

            // Sorting this copy leaves the shared map untouched.
            dates = new ArrayList<>(MainActivity_Pedometer.dailyDistance.keySet());

            // Dates are ordered by calendar value, not as text; for example 02.01.2018 sorts after
            // 31.12.2017 although its text is smaller. A pair where either string fails to parse
            // compares as equal.
            Collections.sort(dates, new Comparator() {
                public int compare(Object object1, Object object2) {
                    return compareDates((String) object1, (String) object2);
                }

                public int compareDates(String date1, String date2) {
                    int sortValue = 0;

                    // SimpleDateFormat is lenient by default, so an out-of-range day such as
                    // 32.01.2017 rolls into the next month instead of failing.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

                    try {
                        Date d1 = dateFormat.parse(date1);
                        Date d2 = dateFormat.parse(date2);

                        if (d1.after(d2)) {
                            sortValue = 1;
                        } else if (d1.before(d2)) {
                            sortValue = -1;
                        } else {
                            sortValue = 0;
                        }
                    } catch (ParseException e) {
                    }

                    return sortValue;
                }
            });

            // The daily chart is drawn at once; dates must already be sorted here, because every
            // task walks it in order.
            new DailyDistanceTask(activity).execute();

            periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Each selection starts a new task that rebuilds the whole chart; tasks do not
                    // cancel one another, so the last one to finish decides what is shown.
                    if (pos == 0) {
                        // daily distance
                        new DailyDistanceTask(activity).execute();
                    } else if (pos == 1) {
                        // weekly distance
                        new WeeklyDistanceTask(activity).execute();
                    } else {
                        // monthly distance
                        new MonthlyDistanceTask(activity).execute();
                    }
                }
            });
        }
    }

    /**
     * Builds one bar per readable date, in sorted order, on a background thread, then draws it on
     * the UI thread.
     */
    private class DailyDistanceTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        BarData chartData;
        MainActivity_Pedometer activity;

        DailyDistanceTask(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<String>();

            // Bars take x positions 0, 1, 2 and so on, and the label at the same list position
            // names that bar, which is how BarData pairs them.
            int index = 1;

            if(MainActivity_Pedometer.dailyDistance != null && dates != null) {
                for (String date : dates) {
                    // Any exception for a date, such as a value that cannot be read as a number,
                    // skips that date. The index advances only with a bar and its label, so later
                    // bars keep their own dates.
                    try {
                        float distance = Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));

                        if(MainActivity_Pedometer.chosenSystem.equalsIgnoreCase(DistanceStatisticsFragment.this.activity.getString(R.string.imperial))) {
                            // In the imperial system each value is multiplied by 0.621371; for
                            // example 10 becomes about 6.21.
                            distance = distance * 0.621371f;
                        }
                        entries.add(new BarEntry(distance, index - 1));
                        labels.add(date);
                        index++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // This runs even when no date was read, giving an empty data set and an empty chart.
            BarDataSet dataSet = new BarDataSet(entries, activity.getString(R.string.chartname_dailyDistances));
            dataSet.setHighLightColor(Color.WHITE);
            dataSet.setColors(MainActivity_Pedometer.indicatorColors);

            chartData = new BarData(labels, dataSet);
            chartData.setValueTextColor(Color.WHITE);
            chartData.setValueTextSize(10.0f);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the UI thread, where the chart may be changed: styling first, then the data,
            // then a 1000 ms animation on both axes.
            barChart.setDrawGridBackground(false);
            barChart.setPinchZoom(false);

            barChart.getLegend().setEnabled(false);

            // configure x axis
            XAxis xAxis = barChart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10.0f);
            barChart.getAxisLeft().setTextColor(Color.WHITE);
            barChart.getAxisRight().setDrawLabels(false);

            barChart.setData(chartData);
            // An empty string clears the chart's description text.
            barChart.setDescription("");
            barChart.setDescriptionColor(Color.WHITE);
            barChart.animateXY(1000, 1000);

            applyBackground();
        }
    }

    /**
     * Sums the daily values per week number from WeekCalculator and draws one bar per week in
     * ascending week order.
     */
    private class WeeklyDistanceTask extends AsyncTask<Void, Void, Void> {

        BarData chartData;
        MainActivity_Pedometer activity;

        WeeklyDistanceTask(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<String>();
            // HashMap keys come back in no fixed order, so the totals are sorted below before any
            // bar is made.
            Map<Integer, Float> weeklyDistance = new HashMap<>();

            int index = 1;

            if(MainActivity_Pedometer.dailyDistance != null && dates != null) {
                for (String date : dates) {
                    try {
                        int weekNumber = WeekCalculator.weekNumber(date);
                        float distance = Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                        if(MainActivity_Pedometer.chosenSystem.equalsIgnoreCase(DistanceStatisticsFragment.this.activity.getString(R.string.imperial))) {
                            distance = distance * 0.621371f;
                        }
                        // Dates in the same week add up; a date whose week or value cannot be read
                        // is skipped by the catch below.
                        if (weeklyDistance.containsKey(weekNumber)) {
                            float tempDistance = weeklyDistance.get(weekNumber);
                            weeklyDistance.put(weekNumber, tempDistance + distance);
                        } else {
                            weeklyDistance.put(weekNumber, distance);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Each total is encoded as "week:distance" so the list can be sorted by the week
                // part and split back apart afterwards.
                List<String> weekDistancePairs = new ArrayList<>();
                for (Integer week : weeklyDistance.keySet()) {
                    weekDistancePairs.add(week + ":" + weeklyDistance.get(week));
                }

                // Week numbers are compared as integers, so 10 sorts after 9 rather than before
                // it, as it would as text.
                Collections.sort(weekDistancePairs, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareKeys((String) o1, (String) o2);
                    }

                    public int compareKeys(String pair1, String pair2) {
                        int sortValue = 0;
                        if (Integer.valueOf(pair1.split(":")[0]) > Integer.valueOf(pair2.split(":")[0])) {
                            sortValue = 1;
                        } else if (Integer.valueOf(pair1.split(":")[0]) < Integer.valueOf(pair2.split(":")[0])) {
                            sortValue = -1;
                        }
                        return sortValue;
                    }
                });

                for (String weekDistancePair : weekDistancePairs) {
                    String[] splits = weekDistancePair.split(":");

                    float distance = 0f;
                    int weekNumber = 1;

                    // A pair that does not split into two parts, or whose parts fail to parse,
                    // still gets a bar, with any unread part keeping week 1 or distance 0.
                    if (splits.length == 2) {
                        try {
                            weekNumber = Integer.valueOf(splits[0]);
                            distance = Float.valueOf(splits[1]);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }

                    }
                    // Positions are consecutive even when week numbers skip, so a week with no
                    // data has no bar rather than an empty slot.
                    entries.add(new BarEntry(distance, index - 1));
                    // Labels treat week numbers as consecutive 53-week blocks starting in 2017:
                    // week 60 gives year 2018 and, after the wrap below, week 7 (59 % 53 + 1);
                    // week 106 stays week 53 of 2018, and 107 becomes week 1 of 2019.
                    int year = 2017;

                    for (int weekLimit = 53; weekLimit < weekNumber; weekLimit += 53) {
                        year++;
                    }
                    if (weekNumber > 53) {
                        weekNumber = (weekNumber - 1) % 53 + 1;
                    }
                    // The label is the wrapped week, the calendar-week text resource, a space and
                    // the year.
                    labels.add(weekNumber + activity.getString(R.string.xlableCalorieChart_cw) + " " + String.valueOf(year));
                    index++;
                }
            }
            BarDataSet dataSet = new BarDataSet(entries, activity.getString(R.string.chartname_weeklydistance));
            dataSet.setHighLightColor(Color.WHITE);
            dataSet.setColors(MainActivity_Pedometer.indicatorColors);

            chartData = new BarData(labels, dataSet);
            chartData.setValueTextColor(Color.WHITE);
            chartData.setValueTextSize(10.0f);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            barChart.setDrawGridBackground(false);
            barChart.setPinchZoom(false);

            barChart.getLegend().setEnabled(false);

            // configure x axis
            XAxis xAxis = barChart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10.0f);
            barChart.getAxisLeft().setTextColor(Color.WHITE);
            barChart.getAxisRight().setDrawLabels(false);

            barChart.setData(chartData);
            barChart.setDescription("");
            barChart.setDescriptionColor(Color.WHITE);
            barChart.animateXY(1000, 1000);

            applyBackground();
        }
    }

    /**
     * Sums the daily values per month, counted from January 2017, and draws one bar per month in
     * ascending order.
     */
    private class MonthlyDistanceTask extends AsyncTask<Void, Void, Void> {

        BarData chartData;
        MainActivity_Pedometer activity;

        MonthlyDistanceTask(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            Map<Integer, Float> monthlyDistance = new HashMap<>();

            int index = 1;

            if(MainActivity_Pedometer.dailyDistance != null && dates != null) {
                for (String date : dates) {
                    try {
                        // The date is split on literal dots; the regex needs the escape because a
                        // bare dot matches any character.
                        String[] splits = date.split("\\.");
                        int month = 1;
                        int year = 1;
                        if (splits.length > 1) {
                            try {
                                month = Integer.valueOf(splits[1]);
                                // The year is kept as an offset from 2017, so each later year adds
                                // 12 to the month number.
                                year = Integer.valueOf(splits[2]) - 2017;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }
                        // For example 15.03.2018 gives month 3, offset 1 and month number 15,
                        // while 31.12.2017 gives 12.
                        int monthNumber = month + year * 12;
                        float distance = Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                        if(MainActivity_Pedometer.chosenSystem.equalsIgnoreCase(DistanceStatisticsFragment.this.activity.getString(R.string.imperial))) {
                            distance = distance * 0.621371f;
                        }
                        if (monthlyDistance.containsKey(monthNumber)) {
                            float tempDistance = monthlyDistance.get(monthNumber);
                            monthlyDistance.put(monthNumber, tempDistance + distance);
                        } else {
                            monthlyDistance.put(monthNumber, distance);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The same "key:distance" encoding and numeric sort as in the weekly task, here
                // keyed by month number.
                List<String> monthDistancePairs = new ArrayList<>();
                for (Integer month : monthlyDistance.keySet()) {
                    monthDistancePairs.add(month + ":" + monthlyDistance.get(month));
                }

                Collections.sort(monthDistancePairs, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareKeys((String) o1, (String) o2);
                    }

                    public int compareKeys(String pair1, String pair2) {
                        int sortValue = 0;
                        if (Integer.valueOf(pair1.split(":")[0]) > Integer.valueOf(pair2.split(":")[0])) {
                            sortValue = 1;
                        } else if (Integer.valueOf(pair1.split(":")[0]) < Integer.valueOf(pair2.split(":")[0])) {
                            sortValue = -1;
                        }
                        return sortValue;
                    }
                });

                for (String monthDistancePair : monthDistancePairs) {
                    String[] splits = monthDistancePair.split(":");

                    float distance = 0f;
                    int monthNumber = 1;

                    // Unread parts keep month number 1 and distance 0, so a bad pair still yields
                    // a bar.
                    if (splits.length == 2) {
                        try {
                            monthNumber = Integer.valueOf(splits[0]);
                            distance = Float.valueOf(splits[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // Bars again take consecutive positions in sorted order, so a month with no
                    // data gets no bar and no gap.
                    entries.add(new BarEntry(distance, index - 1));
                    int year = 2017;
                    // month numbers run 1..12 per year, so December must not roll over
                    year += (monthNumber - 1) / 12;
                    // monthName receives the running month number, such as 15, not a value from 1
                    // to 12, and the year is derived from that same number.
                    labels.add(activity.monthName(monthNumber) + " " + String.valueOf(year));
                    index++;
                }
            }
            // As in the other tasks, no readable dates give an empty data set.
            BarDataSet dataSet = new BarDataSet(entries, activity.getString(R.string.chartname_MonthlyDistance));
            dataSet.setHighLightColor(Color.WHITE);
            dataSet.setColors(MainActivity_Pedometer.indicatorColors);

            chartData = new BarData(labels, dataSet);
            chartData.setValueTextColor(Color.WHITE);
            chartData.setValueTextSize(10.0f);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            barChart.setDrawGridBackground(false);
            barChart.setPinchZoom(false);

            barChart.getLegend().setEnabled(false);

            // configure x axis
            XAxis xAxis = barChart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10.0f);
            barChart.getAxisLeft().setTextColor(Color.WHITE);
            barChart.getAxisRight().setDrawLabels(false);

            barChart.setData(chartData);
            barChart.setDescription("");
            barChart.setDescriptionColor(Color.WHITE);
            barChart.animateXY(1000, 1000);

            applyBackground();
        }
    }

    /**
     * Switches the activity to another statistics screen for each of the four menu buttons; a
     * click from any other view matches no case and does nothing.
     */
    private class FabClickListener implements View.OnClickListener {

        MainActivity_Pedometer activity;

        FabClickListener(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Every button replaces the current screen. The distance button shows a fresh instance
            // of this fragment, with its own fields above.
            switch (v.getId()) {
                case R.id.fab_time:
                    // The menu closes without animation, since false turns the animation off,
                    // before the screen changes.
                    optionsMenu.close(false);
                    DistanceStatisticsFragment.this.activity.showFragment(new StatisticsTimeFragment(), false);
                    break;
                case R.id.fab_calories:
                    optionsMenu.close(false);
                    DistanceStatisticsFragment.this.activity.showFragment(new CaloriesFragment(), false);
                    break;
                case R.id.fab_distance:
                    optionsMenu.close(false);
                    DistanceStatisticsFragment.this.activity.showFragment(new DistanceStatisticsFragment(), false);
                    break;
                case R.id.fab_steps:
                    optionsMenu.close(false);
                    DistanceStatisticsFragment.this.activity.showFragment(new StepStatisticsFragment(), false);
                    break;
            }
        }
    }
}
