/*
 * Shows the recorded steps as a bar chart per day, per calendar week or per month, picked with a
 * spinner, with a goal line scaled from the daily goal. onViewCreated binds the views, copies the
 * keys of the activity's static dailySteps map into dates in date order, and starts a DailyTask;
 * later spinner picks start a daily, weekly or monthly task. Each task builds bar entries and
 * matching labels off the UI thread, then in onPostExecute styles barChart, swaps the left-axis
 * goal line, sets the data and calls applyBackground. The floating menu replaces this fragment
 * with another statistics fragment through the activity.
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
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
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

public class StepStatisticsFragment extends Fragment {

    /**
     * Host activity, set in onAttach before any view exists; the menu listener, every task and
     * applyBackground reach it through this field.
     */
    private MainActivity_Pedometer activity;
    /**
     * Each instance keeps its own view's chart, menu and dates, so a task still running from an
     * earlier instance draws only into that instance's chart.
     */
    private BarChart barChart;
    private FloatingActionMenu optionsMenu;
    /**
     * Date keys of dailySteps in ascending date order, parsed as dd.MM.yyyy by compareDates; stays
     * null when dailySteps was null in onViewCreated, and the tasks read it from background
     * threads.
     */
    private List<String> dates;
    /**
     * Layout behind the chart that receives the theme background in applyBackground.
     */
    private RelativeLayout chartLayout;


    /**
     * Handles all four floating buttons, telling them apart by view id.
     */
    private class ChartMenuClickListener implements View.OnClickListener {

        MainActivity_Pedometer activity;

        ChartMenuClickListener(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {

            // Each case closes the menu without animation before the activity shows the new
            // fragment.
            switch (v.getId()) {
                case R.id.fab_time:
                    optionsMenu.close(false);
                    StepStatisticsFragment.this.activity.showFragment(new StatisticsTimeFragment(), false);
                    break;
                case R.id.fab_calories:
                    optionsMenu.close(false);
                    StepStatisticsFragment.this.activity.showFragment(new CaloriesFragment(), false);
                    break;
                case R.id.fab_distance:
                    optionsMenu.close(false);
                    StepStatisticsFragment.this.activity.showFragment(new DistanceStatisticsFragment(), false);
                    break;
                case R.id.fab_steps:
                    optionsMenu.close(false);
                    // The steps button shows a fresh instance of this same fragment, which
                    // rebuilds dates and the chart from the current dailySteps.
                    StepStatisticsFragment.this.activity.showFragment(new StepStatisticsFragment(), false);
                    break;
                default:
                    //Unknown button
                    break;
            }
        }
    }

    /**
     * Sums daily steps into months keyed as month + 12 * (year - 2017), so March 2018 becomes key
     * 15, then emits one bar per month in key order.
     */
    private class MonthlyTask extends AsyncTask<Void, Void, Void> {

        MainActivity_Pedometer activity;
        BarData data;

        MonthlyTask(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            ArrayList<String> labels = new ArrayList<String>();
            Map<Integer, Double> monthlySteps = new HashMap<Integer, Double>();

            if (MainActivity_Pedometer.dailySteps != null && dates!=null) {

                // Running month key; reset to 0 later and reused as the bar position.
                int monthNR = 0;
                double summedSteps = 0.0f;

                for (String date : dates) {

                    // The dot is escaped because split takes a regex, where a bare dot matches any
                    // character.
                    String[] datePart = date.split("\\.");
                    int month = 1, year = 1;

                    // A date without a dot keeps month 1 and year offset 1, which lands it under
                    // key 13.
                    if (datePart.length > 1) {
                        try {
                            month = Integer.valueOf(datePart[1]);

                            year = Integer.valueOf(datePart[2])-2017;

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // Example: 15.03.2018 gives month 3, offset 2018 - 2017 = 1, key 3 + 1 * 12 =
                    // 15.
                    monthNR = month + year * 12;

                    // The first day of a month starts its sum, each later day adds to it.
                    if (monthlySteps.containsKey(monthNR)) {
                        summedSteps = monthlySteps.get(monthNR) +
                                Double.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                        monthlySteps.put(monthNR, summedSteps);
                    } else {
                        monthlySteps.put(monthNR,
                                Double.valueOf(MainActivity_Pedometer.dailySteps.get(date)));
                    }
                }//end of for loop

                List<String> monthlySumList = new ArrayList<String>();
                // Packs each month key and sum into one key:sum string so they can be sorted
                // together and split apart again.
                for(Integer monthOfYear : monthlySteps.keySet()){
                    monthlySumList.add(monthOfYear +":"+monthlySteps.get(monthOfYear));
                }

                // sorting the list by month number
                Collections.sort(monthlySumList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // Compares numerically because string order would put "13:..." before
                        // "3:...".
                        return compareMonthKeys((String)o1, (String)o2);

                    }
                });

                // bar positions start at 0
                monthNR = 0;
                // Entries and labels are appended in the same pass, so label i always names bar i.
                for(String monthCycle : monthlySumList){

                        String[] cycleData = monthCycle.split(":");
                        int cycle = 1;
                        float steps = 0.0f;

                        // A string that does not split into exactly two parts falls back to key 1
                        // with 0 steps.
                        if(cycleData.length == 2){

                            try {
                                cycle = Integer.valueOf(cycleData[0]);
                                // The sum was written by Double's toString, which may use exponent
                                // form such as 1.2E7; Float.valueOf reads that form too.
                                steps = Float.valueOf(cycleData[1]);

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // The second argument is the bar's x index, counting from 0 in sorted key
                        // order.
                        entries.add(new BarEntry(steps, monthNR));
                        // Turns the running month key back into a year: key 17 gives (17 - 1) / 12
                        // + 2017 = 2018, and key 12 (December) stays in 2017.
                        String year = String.valueOf((cycle-1)/12+2017);
                        labels.add(activity.monthName(cycle)+" "+year);
                        monthNR++;
                }
            }

            // Built even when entries is empty, so a missing step map still yields an empty chart
            // that carries the goal line.
            BarDataSet dataSet = new BarDataSet(entries, activity.getString(R.string.chartname_MonthlySteps)); // add entries to dataset
            dataSet.setHighLightColor(Color.WHITE);
            dataSet.setColors(MainActivity_Pedometer.indicatorColors);

            data = new BarData(labels, dataSet);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(10f);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the UI thread after doInBackground; the chart styling is the same for all
            // three periods.
            barChart.setDrawGridBackground(false);
            barChart.setPinchZoom(false);
            barChart.getLegend().setEnabled(false);


            XAxis xAxis = barChart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10f);


            YAxis yAxisLeft = barChart.getAxisLeft();
            yAxisLeft.setTextColor(Color.WHITE);
            // Scales the daily goal by 30.4 days per month, so a goal of 10000 puts the line at
            // 304000.
            LimitLine monthlyGoalLine = new LimitLine(MainActivity_Pedometer.goalSteps * 30.4f);
            // One goal line per chart: drop the line of the period shown before.
            yAxisLeft.getLimitLines().clear();
            yAxisLeft.addLimitLine(monthlyGoalLine);

            YAxis yAxisRight = barChart.getAxisRight();
            yAxisRight.setDrawLabels(false);


            // Data is set before animateXY so the animation plays on the new bars.
            barChart.setData(data);
            barChart.setDescription("");
            barChart.setDescriptionColor(Color.WHITE);

            barChart.animateXY(1000, 1000);
            applyBackground();
        }
    } //End of the class MonthlyTask that extends AsyncTask

    /**
     * Sums daily steps per key from WeekCalculator.weekNumber and emits one bar per key in
     * ascending order, labelled with week and year.
     */
    private class WeeklyTask extends AsyncTask<Void, Void, Void> {

        BarData data;
        MainActivity_Pedometer activity;

        WeeklyTask(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            ArrayList<String> labels = new ArrayList<String>();


            Map<Integer, Double> weeklySteps = new HashMap<Integer, Double>();


            if (MainActivity_Pedometer.dailySteps != null && dates!=null) {

                int weekNR = 0;
                double summedSteps = 0.0f;

                //Summing up the number of steps of each day that belongs to one calendar week
                //and put them into weeklySteps
                for (String date : dates) {

                    // Days sharing a key are added into one weekly bar.
                    weekNR = WeekCalculator.weekNumber(date);
                    if (weeklySteps.containsKey(weekNR)) {
                        summedSteps = weeklySteps.get(weekNR) +
                                Double.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                        weeklySteps.put(weekNR, summedSteps);
                    } else {
                        weeklySteps.put(weekNR,
                                Double.valueOf(MainActivity_Pedometer.dailySteps.get(date)));
                    }
                }// end of for loop

                List<String> weeklySumList = new ArrayList<String>();
                // Same key:sum packing as the monthly task, so the bars can be sorted by key.
                for(Integer weekOfYear : weeklySteps.keySet()){
                    weeklySumList.add(weekOfYear +":"+weeklySteps.get(weekOfYear));
                }

                // sorting the list by week number
                Collections.sort(weeklySumList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // Numeric order, as in the monthly task, so key 10 sorts after key 9.
                        return compareWeekKeys((String)o1, (String)o2);

                    }
                });

                // bar positions start at 0
                weekNR = 0;
                for(String weekCycle:weeklySumList){

                    String[] cycleData = weekCycle.split(":");
                    int cycle = 1;
                    float steps = 0.0f;

                    if(cycleData.length == 2){

                        try {
                            cycle = Integer.valueOf(cycleData[0]);
                            steps = Float.valueOf(cycleData[1]);

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // Bar position counts from 0 and follows the sorted keys, not the key values.
                    entries.add(new BarEntry(steps, weekNR));

                    // Keys are read as running weeks in blocks of 53, starting in 2017: key 60
                    // moves circle to 106 and year to 2018, then becomes week (60 - 1) % 53 + 1 =
                    // 7.
                    int year = 2017;
                    int circle = 53;

                    while(circle < cycle){
                        circle += 53;
                        year++;
                    }
                    // Keys up to 53 keep their value; key 106 maps to week 53 of 2018.
                    if(cycle > 53){
                        cycle = (cycle - 1) % 53 + 1;
                    }

                    // Label is the week number, a string resource, a space and the year.
                    labels.add(cycle+activity.getString(R.string.xlableCalorieChart_cw)+" "+String.valueOf(year));

                    weekNR++;
                }
            }

            BarDataSet dataSet = new BarDataSet(entries, activity.getString(R.string.chartname_weeklysteps)); // add entries to dataset
            dataSet.setHighLightColor(Color.WHITE);
            dataSet.setColors(MainActivity_Pedometer.indicatorColors);

            data = new BarData(labels, dataSet);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(10f);

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            barChart.setDrawGridBackground(false);
            barChart.setPinchZoom(false);
            barChart.getLegend().setEnabled(false);


            XAxis xAxis = barChart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10f);


            YAxis yAxisLeft = barChart.getAxisLeft();
            yAxisLeft.setTextColor(Color.WHITE);
            // Weekly goal is seven daily goals, so 10000 gives a line at 70000.
            LimitLine weeklyGoalLine = new LimitLine(MainActivity_Pedometer.goalSteps * 7);
            // One goal line per chart: drop the line of the period shown before.
            yAxisLeft.getLimitLines().clear();
            yAxisLeft.addLimitLine(weeklyGoalLine);

            YAxis yAxisRight = barChart.getAxisRight();
            yAxisRight.setDrawLabels(false);

            barChart.setData(data);
            barChart.setDescription("");
            barChart.setDescriptionColor(Color.WHITE);

            barChart.animateXY(1000, 1000);
            applyBackground();
        }

    } //End of the class WeeklyTask which extends AsyncTask

    /**
     * Draws one bar per stored date in ascending order, labelled with the date string itself.
     */
    private class DailyTask extends AsyncTask<Void, Void, Void> {

        MainActivity_Pedometer activity;
        BarData data;

        DailyTask(MainActivity_Pedometer activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            ArrayList<String> labels = new ArrayList<String>();
            if (MainActivity_Pedometer.dailySteps != null && dates!=null) {

                int dayNR = 1;
                for (String date : dates) {
                    // The x index is dayNR - 1, so the first date sits at position 0.
                    entries.add(new BarEntry(Float.valueOf(MainActivity_Pedometer.dailySteps.get(date))
                            , dayNR - 1));
                    labels.add(date);
                    dayNR++;
                }
            }

            BarDataSet dataSet = new BarDataSet(entries, activity.getString(R.string.chartname_dailySteps)); // add entries to dataset
            dataSet.setHighLightColor(Color.WHITE);
            dataSet.setColors(MainActivity_Pedometer.indicatorColors);

            data = new BarData(labels, dataSet);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(10f);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            barChart.setDrawGridBackground(false);
            barChart.setPinchZoom(false);
            barChart.getLegend().setEnabled(false);


            XAxis xAxis = barChart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10f);


            YAxis yAxisLeft = barChart.getAxisLeft();
            yAxisLeft.setTextColor(Color.WHITE);
            // The daily chart uses the goal unscaled.
            LimitLine dailyGoalLine = new LimitLine(MainActivity_Pedometer.goalSteps);
            // One goal line per chart: drop the line of the period shown before.
            yAxisLeft.getLimitLines().clear();
            yAxisLeft.addLimitLine(dailyGoalLine);

            YAxis yAxisRight = barChart.getAxisRight();
            yAxisRight.setDrawLabels(false);


            barChart.setData(data);
            barChart.setDescription("");
            barChart.setDescriptionColor(Color.WHITE);

            barChart.animateXY(1000, 1000);
            // Background is applied last, after the chart has its data.
            applyBackground();
        }
    } //End of the class DailyTask that extends AsyncTask



    public StepStatisticsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.statistics_steps, container, false);
    }

    /**
     * The cast means the fragment works only inside MainActivity_Pedometer; another host throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity_Pedometer) context;
    }

    /**
     * Binds chart, menu and spinner, builds the sorted date list and starts the first chart.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // chartLayout and barChart are assigned before any task starts, since every onPostExecute
        // and applyBackground use them.
        chartLayout = (RelativeLayout) view.findViewById(R.id.rl_charts_steps);

        ChartMenuClickListener clickListener = new ChartMenuClickListener(activity);

        barChart = (BarChart) view.findViewById(R.id.myBarchart);

        optionsMenu = (FloatingActionMenu) view.findViewById(R.id.menu_CalorieChartOptions);
        // A touch outside the open menu closes it.
        optionsMenu.setClosedOnTouchOutside(true);
        FloatingActionButton buttonTime = (FloatingActionButton) view.findViewById(R.id.fab_time);
        FloatingActionButton buttonCalories = (FloatingActionButton) view.findViewById(R.id.fab_calories);
        FloatingActionButton buttonDistance = (FloatingActionButton) view.findViewById(R.id.fab_distance);
        FloatingActionButton buttonSteps = (FloatingActionButton) view.findViewById(R.id.fab_steps);

        // All four buttons share one listener, which dispatches on the clicked view's id.
        buttonTime.setOnClickListener(clickListener);
        buttonCalories.setOnClickListener(clickListener);
        buttonDistance.setOnClickListener(clickListener);
        buttonSteps.setOnClickListener(clickListener);

        Spinner spnrTimePeriod = (Spinner) view.findViewById(R.id.spnr_period); // get the spinner from the XML layout

        // Spinner entries come from R.array.stepPeriods; their order fixes the position mapping in
        // onItemSelected.
        ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.stepPeriods, R.layout.spinner_item);

        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnrTimePeriod.setAdapter(periodAdapter);

        // Without a step map dates stays null and no chart is started here; tasks started later by
        // the spinner then draw an empty chart.
        if (MainActivity_Pedometer.dailySteps!= null) {
            dates = new ArrayList<String>(MainActivity_Pedometer.dailySteps.keySet());

            Collections.sort(dates, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    // Sorting through compareDates gives calendar order, e.g. 31.12.2017 before
                    // 02.01.2018, where plain string order would reverse them.
                    return compareDates((String)o1, (String)o2);

                }
            });

            // Shows the daily chart as soon as the view is ready.
            new DailyTask(activity).execute();
        }

        spnrTimePeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // Position 0 is daily, 1 is weekly, any other position monthly; each pick starts a
                // new task that redraws the whole chart.
                if (position == 0) {
                    new DailyTask(activity).execute();
                } else if (position == 1) {
                    new WeeklyTask(activity).execute();
                } else {
                    new MonthlyTask(activity).execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    // Method to compare two dates in format dd.MM.yyyy
    private int compareDates(String date1, String date2){

        // Returns 1, -1 or 0 as date1 is after, before or equal to date2.
        int compValue = 0;
        // A new formatter is made on each call, so no formatter instance is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date dt1;
        Date dt2;

        try{
            dt1 = dateFormat.parse(date1);
            dt2 = dateFormat.parse(date2);
            // Example: 02.01.2018 against 31.12.2017 is after, giving 1.
            if(dt1.after(dt2)){
                compValue = 1;
            }else if(dt1.before(dt2)){
                compValue = -1;
            }

        } catch (ParseException e) {
            // unparsable dates are treated as equal
        }

        // Stays 0 when parsing fails, so unparsable keys keep no defined place in the sort.
        return compValue;
    }

    // Method to compare two entries in format monthNumber:steps by their month number
    private int compareMonthKeys(String key1, String key2){


        // Orders key:sum strings by the integer before the colon, ignoring the step sum.
        int compValue = 0;
        // The prefix always parses because it was written from an Integer map key.
        int keyMonth1 = Integer.valueOf(key1.split(":")[0]);
        int keyMonth2 = Integer.valueOf(key2.split(":")[0]);

        if(keyMonth1 > keyMonth2){
            compValue = 1;
        }else if(keyMonth1 < keyMonth2){
            compValue = -1;
        }

        return compValue;
    }

    // Method to compare two entries in format weekNumber:steps by their week number
    private int compareWeekKeys(String key1, String key2){


        // Same ordering as compareMonthKeys, applied to week keys.
        int compValue = 0;
        int keyWeek1 = Integer.valueOf(key1.split(":")[0]);
        int keyWeek2 = Integer.valueOf(key2.split(":")[0]);

        // Equal week numbers give 0, though each key occurs once since it came from a map.
        if(keyWeek1 > keyWeek2){
            compValue = 1;
        }else if(keyWeek1 < keyWeek2){
            compValue = -1;
        }

        return compValue;
    }

    /**
     * Sets the theme background drawable on chartLayout; any failure is printed and the chart
     * stays without it.
     */
    private void applyBackground(){

        try {

            // Resource id of the current theme background, as reported by the activity.
            int backgroundID = activity.themeBackgroundRes();

            // -666 means the theme has no background image
            if (backgroundID != -666) {
                // The drawable is resolved through the activity context, so the theme resources of
                // the host apply.
                Drawable drawable = ContextCompat.getDrawable(activity,
                        backgroundID);
                chartLayout.setBackground(drawable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
