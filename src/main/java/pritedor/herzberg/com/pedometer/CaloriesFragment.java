/*
 * Shows the user's calories as a bar chart, per day, per calendar week or per month, with a
 * floating menu that switches to the other statistics screens. Once the view exists, onViewCreated
 * copies the date keys of the activity's shared static dailyCalories map into dates, sorts them by
 * date and starts the daily task; the period spinner then starts the daily task for position 0,
 * the weekly task for 1 and the monthly task for any other position. Each task builds its BarData
 * from dailyCalories and dates in doInBackground and hands it to the chart in onPostExecute. When
 * dailyCalories is null at view creation, no task runs and the spinner gets no listener.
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

public class CaloriesFragment extends Fragment {

    /**
     * Host activity, set in onAttach; it supplies strings, month names and the theme background,
     * switches fragments and is passed to every task.
     */
    private MainActivity_Pedometer activity;
    /**
     * Each instance keeps its own view's chart, menu and dates, so a task that finishes later
     * draws only into the chart of the instance that started it.
     */
    private BarChart chart;
    /**
     * Container whose background applyBackground replaces after each chart is drawn.
     */
    private RelativeLayout chartLayout;
    private FloatingActionMenu optionsMenu;
    /**
     * Keys of dailyCalories in ascending date order. It stays null when dailyCalories was null at
     * view creation, and the tasks then build a chart with no bars.
     */
    private List<String> dates;

    /**
     * Runs at the end of every showChart. A result of -666 from themeBackgroundRes leaves the
     * current background in place, and any exception while loading the drawable is printed so the
     * chart itself is still shown.
     */
    private void applyBackground(){
        try {
            int resId = activity.themeBackgroundRes();
            if (resId != -666) {
                Drawable d = ContextCompat.getDrawable(activity, resId);
                chartLayout.setBackground(d);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.statistics_calories, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the hosting activity is a
        // MainActivity_Pedometer.
        activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chartLayout = (RelativeLayout) view.findViewById(R.id.rl_charts_calories);
        // A single listener serves all four buttons and tells them apart by view id in onClick.
        OptionClickListener optionListener = new OptionClickListener(activity);
        chart = (BarChart) view.findViewById(R.id.myBarchart);
        optionsMenu = (FloatingActionMenu)view.findViewById(R.id.menu_CalorieChartOptions);
        optionsMenu.setClosedOnTouchOutside(true);
        FloatingActionButton timeOption = (FloatingActionButton) view.findViewById(R.id.fab_time);
        FloatingActionButton caloriesOption = (FloatingActionButton) view.findViewById(R.id.fab_calories);
        FloatingActionButton distanceOption = (FloatingActionButton) view.findViewById(R.id.fab_distance);
        FloatingActionButton stepsOption = (FloatingActionButton) view.findViewById(R.id.fab_steps);
        timeOption.setOnClickListener(optionListener);
        caloriesOption.setOnClickListener(optionListener);
        distanceOption.setOnClickListener(optionListener);
        stepsOption.setOnClickListener(optionListener);

        Spinner spinner = (Spinner) view.findViewById(R.id.spnr_period);
        // The entries come from the caloriePeriods array, and their positions decide which task
        // the listener below starts.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.caloriePeriods, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // Only the keys are copied; the tasks read each day's value from the static map later, so
        // the map must still hold every key in dates when a task runs.
        if(MainActivity_Pedometer.dailyCalories!= null){
            dates = new ArrayList<String>(MainActivity_Pedometer.dailyCalories.keySet());
            // Orders by parsed calendar date rather than by text, so that "31.12.2017" comes
            // before "02.01.2018" although its text sorts after it.
            Collections.sort(dates, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareDates((String)o1,(String)o2);
                }

                public int compareDates(String date1, String date2) {
                    int sequence = 0;
                    // The pattern is day, month and year separated by dots, the same layout
                    // MonthlyCaloriesTask splits on.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    Date d1 = null;
                    Date d2 = null;
                    try{
                        d1 = sdf.parse(date1);
                        d2 = sdf.parse(date2);
                        // For "02.01.2018" against "31.12.2017", d1 is after d2, so 1 is returned
                        // and the January date sorts later.
                        if(d1.after(d2)) sequence = 1;
                        else if(d1.before(d2)) sequence = -1;
                    }catch(ParseException e){
                    }
                    // When either string fails to parse, sequence stays 0 and the pair counts as
                    // equal.
                    return sequence;
                }
            });
            // Draws the daily chart at once, before the user touches the spinner.
            new DailyCaloriesTask(activity).execute();
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each selection starts a fresh task, since an AsyncTask instance can be
                    // executed only once.
                    if(i == 0){
                        new DailyCaloriesTask(activity).execute();
                    }else if(i == 1){
                        new WeeklyCaloriesTask(activity).execute();
                    }else{
                        new MonthlyCaloriesTask(activity).execute();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Closes the options menu and replaces this screen with the statistics fragment for the tapped
     * button.
     */
    private class OptionClickListener implements View.OnClickListener{

        MainActivity_Pedometer activity;

        OptionClickListener(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fab_time: {
                    // Passing false closes the menu without its animation before the fragment
                    // switch.
                    optionsMenu.close(false);
                    CaloriesFragment.this.activity.showFragment(new StatisticsTimeFragment(), false);
                    break;
                }
                case R.id.fab_calories: {
                    optionsMenu.close(false);
                    CaloriesFragment.this.activity.showFragment(new CaloriesFragment(), false);
                    break;
                }
                case R.id.fab_distance: {
                    optionsMenu.close(false);
                    CaloriesFragment.this.activity.showFragment(new DistanceStatisticsFragment(), false);
                    break;
                }
                case R.id.fab_steps: {
                    optionsMenu.close(false);
                    CaloriesFragment.this.activity.showFragment(new StepStatisticsFragment(), false);
                    break;
                }
            }
        }
    }

    /**
     * Charts one bar per stored day, in the order of dates, labelled with the date string itself.
     */
    private class DailyCaloriesTask extends AsyncTask<Void,Void,Void>{

        /**
         * Built on the background thread in buildData and read by showChart on the UI thread;
         * AsyncTask runs onPostExecute only after doInBackground returns.
         */
        BarData data;
        MainActivity_Pedometer activity;

        DailyCaloriesTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        /**
         * With dates ["30.12.2017", "31.12.2017"] this yields bars at x positions 0 and 1 with
         * labels in the same order, since entries and x grow together.
         */
        protected Void buildData(Void... voids){
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> x = new ArrayList<>();
            if (MainActivity_Pedometer.dailyCalories != null && dates != null) {
                int index = 1;
                for(String date : dates){
                    // index starts at 1 and the bar uses index-1, so x positions run from 0 and
                    // match the position of the label added next.
                    entries.add(new BarEntry(Float.valueOf(MainActivity_Pedometer.dailyCalories.get(date)), index-1));
                    x.add(date);
                    index++;
                }
            }
            // When dailyCalories or dates is null, the data set is built from empty lists and the
            // chart shows no bars.
            BarDataSet barDataSet = new BarDataSet(entries, activity.getString(R.string.chartname_dailyCalories));
            barDataSet.setHighLightColor(Color.WHITE);
            barDataSet.setColors(MainActivity_Pedometer.indicatorColors);
            data = new BarData(x,barDataSet);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(10);
            return null;
        }

        /**
         * Runs on the UI thread, where the chart's views may be touched, and applies the same
         * styling in all three tasks.
         */
        protected void showChart(Void aVoid){
            chart.setDrawGridBackground(false);
            chart.setPinchZoom(false);
            chart.getLegend().setEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10);

            chart.getAxisLeft().setTextColor(Color.WHITE);
            chart.getAxisRight().setDrawLabels(false);
            // Replaces whatever period was charted before with the data this task built.
            chart.setData(data);
            chart.setDescription("");
            chart.setDescriptionColor(Color.WHITE);
            // Animates both axes for 1000 milliseconds each.
            chart.animateXY(1000,1000);
            applyBackground();
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            return buildData(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showChart(aVoid);
        }
    }

    /**
     * Charts one bar per week number returned by WeekCalculator.weekNumber, summing the calories
     * of every date in that week.
     */
    private class WeeklyCaloriesTask extends AsyncTask<Void,Void,Void>{

        BarData data;
        MainActivity_Pedometer activity;

        WeeklyCaloriesTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        protected Void buildData(Void... voids){
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> x = new ArrayList<>();
            // Keyed by week number, so days of the same week add up regardless of where they fall
            // in dates.
            Map<Integer, Double> weekly = new HashMap<>();
            if (MainActivity_Pedometer.dailyCalories != null && dates != null) {
                for (String date : dates) {
                    int week = WeekCalculator.weekNumber(date);
                    if (weekly.containsKey(week)) {
                        double value = weekly.get(week);
                        value += Double.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                        weekly.put(week, value);
                    } else {
                        weekly.put(week, Double.valueOf(MainActivity_Pedometer.dailyCalories.get(date)));
                    }
                }
                // Each week is turned into text "week:sum", for example "5:1234.5", sorted, then
                // split back apart below.
                List<String> sortList = new ArrayList<>();
                for (Integer k : weekly.keySet()){
                    sortList.add(k + ":" + weekly.get(k));
                }
                // Compares the week part as an integer; plain string order would place "10:…"
                // before "9:…".
                Collections.sort(sortList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareWeekKeys((String) o1, (String) o2);
                    }

                    public int compareWeekKeys(String key1, String key2) {
                        int sequence = 0;
                        if (Integer.valueOf(key1.split(":")[0]) > Integer.valueOf(key2.split(":")[0]))
                            sequence = 1;
                        else if (Integer.valueOf(key1.split(":")[0]) < Integer.valueOf(key2.split(":")[0]))
                            sequence = -1;
                        return sequence;
                    }
                });
                int index = 1;
                for(String entry : sortList) {
                    String[] keyPairs = entry.split(":");
                    int week = 1;
                    float calories = 0f;
                    // A piece that fails to parse leaves the defaults, giving week 1 with 0
                    // calories for that bar.
                    if (keyPairs.length == 2) {
                        try{
                            week = Integer.valueOf(keyPairs[0]);
                            calories = Float.valueOf(keyPairs[1]);
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                    entries.add(new BarEntry(calories, index-1));
                    // every 53 weeks past 2017 count as one more year
                    int year = 2017;
                    int step = 53;
                    while (step < week) {
                        year++;
                        step += 53;
                    }
                    if (week > 53) {
                        // Week 60 becomes (59 % 53) + 1 = 7, so the label shows the week within
                        // its year.
                        week = (week - 1) % 53 + 1;
                    }
                    // Labels read as the week number, the cw string from resources, a space and
                    // the year.
                    x.add(week
                            + activity.getString(R.string.xlableCalorieChart_cw)
                            + " " + String.valueOf(year));
                    index++;
                }
            }
            BarDataSet barDataSet = new BarDataSet(entries, activity.getString(R.string.chartname_weeklyCalories));
            barDataSet.setHighLightColor(Color.WHITE);
            barDataSet.setColors(MainActivity_Pedometer.indicatorColors);
            data = new BarData(x,barDataSet);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(10);
            return null;
        }

        protected void showChart(Void aVoid){
            chart.setDrawGridBackground(false);
            chart.setPinchZoom(false);
            chart.getLegend().setEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10);

            chart.getAxisLeft().setTextColor(Color.WHITE);
            chart.getAxisRight().setDrawLabels(false);
            chart.setData(data);
            chart.setDescription("");
            chart.setDescriptionColor(Color.WHITE);
            chart.animateXY(1000,1000);
            applyBackground();
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            return buildData(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showChart(aVoid);
        }
    }

    /**
     * Charts one bar per calendar month, summing the calories of every date in that month.
     */
    private class MonthlyCaloriesTask extends AsyncTask<Void,Void,Void>{

        BarData data;
        MainActivity_Pedometer activity;

        MonthlyCaloriesTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        protected Void buildData(Void... voids){
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> x = new ArrayList<>();
            Map<Integer, Double> monthly = new HashMap<>();
            if (MainActivity_Pedometer.dailyCalories != null && dates != null) {
                for (String date : dates) {
                    // split takes a regular expression, so the dot is escaped; an unescaped "."
                    // would match every character.
                    String[] split = date.split("\\.");
                    int monthInt = 1;
                    int yearInt = 1;
                    if(split.length > 1){
                        try {
                            monthInt = Integer.valueOf(split[1]);
                            // The year becomes an offset from 2017, so "15.03.2018" gives month 3
                            // and offset 1.
                            yearInt = Integer.valueOf(split[2]) - 2017;
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                    // months counted from January 2017 (key 1)
                    int key_month = monthInt + (12 * yearInt);
                    // With that example the key is 3 + 12 × 1 = 15, and all March 2018 dates add
                    // into key 15.
                    if (monthly.containsKey(key_month)) {
                        double value = monthly.get(key_month);
                        value += Double.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                        monthly.put(key_month, value);
                    } else {
                        monthly.put(key_month, Double.valueOf(MainActivity_Pedometer.dailyCalories.get(date)));
                    }
                }
                // Same "key:sum" round trip as the weekly task, sorted by the integer month key.
                List<String> sortList = new ArrayList<>();
                for (Integer k : monthly.keySet()){
                    sortList.add(k + ":" + monthly.get(k));
                }
                Collections.sort(sortList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareMonthKeys((String) o1, (String) o2);
                    }

                    public int compareMonthKeys(String key1, String key2) {
                        int sequence = 0;
                        if (Integer.valueOf(key1.split(":")[0]) > Integer.valueOf(key2.split(":")[0]))
                            sequence = 1;
                        else if (Integer.valueOf(key1.split(":")[0]) < Integer.valueOf(key2.split(":")[0]))
                            sequence = -1;
                        return sequence;
                    }
                });
                int index = 1;
                for(String entry : sortList) {
                    String[] keyPairs = entry.split(":");
                    int month = 1;
                    float calories = 0f;
                    // A failed parse gives month key 1 with 0 calories for that bar.
                    if (keyPairs.length == 2) {
                        try{
                            month = Integer.valueOf(keyPairs[0]);
                            calories = Float.valueOf(keyPairs[1]);
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                    entries.add(new BarEntry(calories, index-1));
                    // Key 15 gives (15 - 1) / 12 = 1, so the year shown is 2018; keys 1 to 12 stay
                    // in 2017.
                    int y = (month - 1) / 12;
                    String year = String.valueOf(2017 + y);
                    // monthName receives the whole key, such as 15, not the month within the year.
                    x.add(activity.monthName(month) + " " + year);
                    index++;
                }
            }
            BarDataSet barDataSet = new BarDataSet(entries, activity.getString(R.string.chartname_MonthlyCalories));
            barDataSet.setHighLightColor(Color.WHITE);
            barDataSet.setColors(MainActivity_Pedometer.indicatorColors);
            data = new BarData(x,barDataSet);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(10);
            return null;
        }

        protected void showChart(Void aVoid){
            chart.setDrawGridBackground(false);
            chart.setPinchZoom(false);
            chart.getLegend().setEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10);

            chart.getAxisLeft().setTextColor(Color.WHITE);
            chart.getAxisRight().setDrawLabels(false);
            chart.setData(data);
            chart.setDescription("");
            chart.setDescriptionColor(Color.WHITE);
            chart.animateXY(1000,1000);
            applyBackground();
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            return buildData(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showChart(aVoid);
        }
    }
}
