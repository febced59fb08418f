/*
 * Shows the user's daily active time as a bar chart that can be grouped by day, week or month,
 * with a floating menu that switches to other statistics screens. onViewCreated wires up the
 * views, sorts the keys of MainActivity_Pedometer.dailyTime by their dd.MM.yyyy date into the
 * dates field, and starts the daily task. The spinner then chooses which of three AsyncTasks
 * rebuilds the chart. Each task reads dailyTime and dates on a background thread to build a
 * BarData. Its onPostExecute then styles the shared chart on the UI thread, sets the data,
 * animates it and applies the theme background.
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

/**
 * This fragment is basic statistics layout for time with historical values and time chart,
 * displayed at MainActivity
 */
public class StatisticsTimeFragment extends Fragment {

    /**
     * Host activity, set in onAttach. It supplies strings, month names, the theme background and
     * fragment switching.
     */
    private MainActivity_Pedometer activity;
    /**
     * Each instance keeps its own chart, FAB menu and sorted dates, so its chart tasks draw into
     * its own views.
     */
    private BarChart chart;
    private FloatingActionMenu fabMenu;
    private List<String> dates;
    /**
     * Container behind the chart; applyBackground replaces its background after every chart is
     * drawn.
     */
    private RelativeLayout chartLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.statistics_time, container, false);//расширяем layout
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other host, so this fragment can only live in
        // MainActivity_Pedometer.
        activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chartLayout = (RelativeLayout) view.findViewById(R.id.rl_charts_time);
        // One listener serves all four buttons and tells them apart by view id in onClick.
        FabClickListener listener = new FabClickListener(activity);
        chart = (BarChart) view.findViewById(R.id.myBarchart);
        fabMenu = (FloatingActionMenu) view.findViewById(R.id.menu_CalorieChartOptions);
        // A tap outside the open menu closes it.
        fabMenu.setClosedOnTouchOutside(true);
        FloatingActionButton fabTime = (FloatingActionButton) view.findViewById(R.id.fab_time);
        FloatingActionButton fabCalories = (FloatingActionButton) view.findViewById(R.id.fab_calories);
        FloatingActionButton fabDistance = (FloatingActionButton) view.findViewById(R.id.fab_distance);
        FloatingActionButton fabSteps = (FloatingActionButton) view.findViewById(R.id.fab_steps);

        fabTime.setOnClickListener(listener);
        fabCalories.setOnClickListener(listener);
        fabDistance.setOnClickListener(listener);
        fabSteps.setOnClickListener(listener);

        Spinner spinner = (Spinner) view.findViewById(R.id.spnr_period);
        // The order of the R.array.timePeriods entries must match onItemSelected: position 0 is
        // daily, 1 is weekly, and any other position is monthly.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.timePeriods, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Without daily time data, dates stays null and no spinner listener is set, so no chart is
        // drawn and picking a period does nothing.
        if (MainActivity_Pedometer.dailyTime != null) {
            // The keys are copied into a new list, so sorting them leaves the map untouched.
            dates = new ArrayList<>(MainActivity_Pedometer.dailyTime.keySet());
            Collections.sort(dates, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String s1 = (String) o1;
                    String s2 = (String) o2;
                    return compareDates(s1, s2);

                }
                // Parses both keys as dd.MM.yyyy and orders them by date. For example, 02.01.2018
                // sorts after 31.12.2017, while a plain string sort would put it first. If either
                // key fails to parse, the exception is swallowed and the pair compares as equal.
                private int compareDates(String s1, String s2) {
                    int result = 0;
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    try {
                        Date date1 = sdf.parse(s1);
                        Date date2 = sdf.parse(s2);
                        if (date1.after(date2))
                            result = 1;
                        else if (date1.before(date2))
                            result = -1;
                    } catch (ParseException e) {

                    }
                    return result;
                }
            });
            // Draws the daily chart right away, so the screen shows data before the user picks
            // anything.
            new DailyChartTask(activity).execute();
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        new DailyChartTask(activity).execute();
                    }else
                    if(position == 1){
                        new WeeklyChartTask(activity).execute();
                    }
                    else  new MonthlyChartTask(activity).execute();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }

    //First task for composing daily data
    private class DailyChartTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled in doInBackground and read in onPostExecute. AsyncTask runs the second after the
         * first, so the UI thread sees the finished data.
         */
        BarData data;
        MainActivity_Pedometer activity;

        private DailyChartTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
            ArrayList<String> xVals = new ArrayList<String>();
            // If either is null, both lists stay empty and an empty chart is drawn.
            if (MainActivity_Pedometer.dailyTime != null && dates != null) {
                int count = 1;
                for (String date : dates) {
                    // The bar index count - 1 is zero-based and matches the label's position in
                    // xVals, so bar i is drawn above dates.get(i).
                    yVals.add(new BarEntry(Float.valueOf(MainActivity_Pedometer.dailyTime.get(date)), count - 1));
                    xVals.add(date);
                    count++;
                }
            }
            BarDataSet set = new BarDataSet(yVals, activity.getString(R.string.chartname_dailyActiveTIme));
            set.setHighLightColor(Color.WHITE);//цвет подсветки при выборе
            // Bar colors come from the shared indicatorColors array.
            set.setColors(MainActivity_Pedometer.indicatorColors);
            data = new BarData(xVals, set);
            data.setValueTextColor(Color.WHITE);

            data.setValueTextSize(10f);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the UI thread, the only place where the chart views are touched.
            chart.setDrawGridBackground(false);
            chart.setPinchZoom(false);
            chart.getLegend().setEnabled(false);
            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(Color.WHITE);//цвет лейблов данных
            xAxis.setTextSize(10f);//размер лейблов данных Х
            YAxis axis = chart.getAxisLeft();
            axis.setTextColor(Color.WHITE);
            YAxis rightAxis = chart.getAxisRight();
            // The right axis stays, but without labels, so values are read only from the left
            // axis.
            rightAxis.setDrawLabels(false);
            chart.setData(data);
            // An empty description hides the chart's default description text.
            chart.setDescription("");//удаляем информацию по графику
            chart.setDescriptionColor(Color.WHITE);
            chart.animateXY(1000, 1000);
            // The background is applied again after every redraw.
            applyBackground();
        }
    }

    //Second task for chart data for weeks
    private class WeeklyChartTask extends AsyncTask<Void, Void, Void> {
        BarData data;
        MainActivity_Pedometer activity;

        private WeeklyChartTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
            ArrayList<String> xVals = new ArrayList<String>();

            // Totals are keyed by the week number from WeekCalculator. For example, two dates in
            // week 5 with 1.5 and 2.0 give 5 -> 3.5.
            Map<Integer, Double> weekTimeMap = new HashMap<Integer, Double>();
            if (MainActivity_Pedometer.dailyTime != null && dates != null) {
                for (String date : dates) {
                    int weekNumber = WeekCalculator.weekNumber(date);
                    if (weekTimeMap.containsKey(weekNumber)) {
                        double hours = weekTimeMap.get(weekNumber);
                        hours += Double.valueOf(MainActivity_Pedometer.dailyTime.get(date));
                        weekTimeMap.put(weekNumber, hours);
                    } else {
                        double number = Double.valueOf(MainActivity_Pedometer.dailyTime.get(date));
                        weekTimeMap.put(weekNumber, number);
                    }
                }
                // A HashMap has no order, so each entry is flattened to "week:total" and sorted by
                // its numeric key. Comparing the keys as numbers keeps week 10 after week 9, which
                // a string sort would not.
                List<String> compareList = new ArrayList<>();
                for (Integer key : weekTimeMap.keySet()) {
                    String s = key + ":" + weekTimeMap.get(key);
                    compareList.add(s);
                }
                Collections.sort(compareList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        String s1 = (String) o1;
                        String s2 = (String) o2;
                        return compareKeys(s1, s2);
                    }

                    // Only the part before the first ':' is compared, parsed as an integer.
                    private int compareKeys(String o1, String o2) {
                        int result = 0;
                        String a1 = o1.split(":")[0];
                        String a2 = o2.split(":")[0];

                        if (Integer.valueOf(a1) > Integer.valueOf(a2)) {
                            result = 1;
                        } else if (Integer.valueOf(a1) < Integer.valueOf(a2)) {
                            result = -1;
                        }
                        return result;
                    }


                });
                int count = 1;
                for (String entry : compareList) {
                    String[] split = entry.split(":");
                    float value = 0;
                    // If an entry can't be split or parsed, it still adds a bar, with week 1 and
                    // value 0.
                    int fullWeek = 1;
                    if (split.length == 2) {
                        try {
                            fullWeek = Integer.valueOf(split[0]);
                            value = Float.valueOf(split[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    yVals.add(new BarEntry(value, count - 1));
                    // The year counts from 2017 and goes up once for each whole 53 that fullWeek
                    // exceeds. For example, 60 passes 53, giving 2018, and 106 also gives 2018,
                    // since the loop stops when weeks equals 106.
                    int year = 2017;
                    for (int weeks = 53; weeks < fullWeek; weeks += 53) {
                        year++;
                    }
                    // Folds the running week into the range 1..53. For example, 60 becomes (59 %
                    // 53) + 1 = 7, and 106 becomes 53.
                    if (fullWeek > 53) {
                        fullWeek = (fullWeek - 1) % 53 + 1;
                    }
                    String labelPart2 = activity.getString(R.string.xlableCalorieChart_cw) + " " + String.valueOf(year);
                    // The label is the week number followed directly by the calendar-week string
                    // and the year.
                    xVals.add(fullWeek + labelPart2);
                    count++;
                }
            }
            BarDataSet set = new BarDataSet(yVals, activity.getString(R.string.chartname_weeklyActiveTime));
            set.setHighLightColor(Color.WHITE);//цвет подсветки при выборе
            set.setColors(MainActivity_Pedometer.indicatorColors);
            data = new BarData(xVals, set);
            data.setValueTextColor(Color.WHITE);
           data.setValueTextSize(10f);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            chart.setDrawGridBackground(false);
            chart.setPinchZoom(false);

            chart.getLegend().setEnabled(false);
            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(Color.WHITE);//цвет настроек данных
            xAxis.setTextSize(10f);//размер текста данных
            YAxis axis = chart.getAxisLeft();
            axis.setTextColor(Color.WHITE);
            YAxis rightAxis = chart.getAxisRight();
             rightAxis.setDrawLabels(false);
            chart.setData(data);
            chart.setDescription("");//удаляем информацию по графику
            chart.setDescriptionColor(Color.WHITE);
            chart.animateXY(1000, 1000);
            applyBackground();
        }
    }

    //Third task for building chart data for month
    private class MonthlyChartTask extends AsyncTask<Void, Void, Void> {
        BarData data;
        MainActivity_Pedometer activity;

        private MonthlyChartTask(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<BarEntry> yVals = new ArrayList<>();
            ArrayList<String> xVals = new ArrayList<>();
            Map<Integer, Double> monthTimeMap = new HashMap<>();
            if (MainActivity_Pedometer.dailyTime != null && dates != null) {
                for (String date : dates) {
                    // The dot is escaped because split takes a regex; dd.MM.yyyy gives day, month
                    // and year.
                    String[] dateSplit = date.split("\\.");
                    int month = 1;
                    int yearNumber = 1;
                    if (dateSplit.length > 1) {
                        try {
                            month = Integer.valueOf(dateSplit[1]);
                            yearNumber = Integer.valueOf(dateSplit[2]) - 2017;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Builds a running month count from 2017. For example, 05.03.2018 gives 3 + 1
                    // * 12 = 15, and 31.12.2017 gives 12, so months of different years stay apart
                    // and sort in time order.
                    int monthNumber = month + (yearNumber * 12);
                    if (monthTimeMap.containsKey(monthNumber)) {
                        double hours = monthTimeMap.get(monthNumber);
                        hours += Double.valueOf(MainActivity_Pedometer.dailyTime.get(date));
                        monthTimeMap.put(monthNumber, hours);
                    } else {
                        double hours = Double.valueOf(MainActivity_Pedometer.dailyTime.get(date));
                        monthTimeMap.put(monthNumber, hours);
                    }
                }
                // Same flattening and numeric sort as the weekly task, here keyed by the running
                // month.
                List<String> compareList = new ArrayList<>();
                for (Integer key : monthTimeMap.keySet()) {
                    String s = key + ":" + monthTimeMap.get(key);
                    compareList.add(s);
                }
                Collections.sort(compareList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        String s1 = (String) o1;
                        String s2 = (String) o2;
                        return compareKeys(s1, s2);
                    }

                    private int compareKeys(String o1, String o2) {
                        int result = 0;
                        String a1 = o1.split(":")[0];
                        String a2 = o2.split(":")[0];

                        if (Integer.valueOf(a1) > Integer.valueOf(a2)) {
                            result = 1;
                        } else if (Integer.valueOf(a1) < Integer.valueOf(a2)) {
                            result = -1;
                        }
                        return result;
                    }
                });
                int count = 1;
                for (String entry : compareList) {
                    String[] split = entry.split(":");
                    float value = 0;
                    // Entries that fail to parse fall back to month 1 with value 0.
                    int month = 1;
                    if (split.length == 2) {
                        try {
                            month = Integer.valueOf(split[0]);
                            value = Float.valueOf(split[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    yVals.add(new BarEntry(value, count - 1));
                    // This turns the month number back into a year label. For example, (15 - 1) / 12
                    // = 1 gives 2018, and December 2017 (12) stays in 2017. The month part is taken
                    // from activity.monthName(15).
                    String year = String.valueOf(((month - 1) / 12) + 2017);
                    xVals.add(activity.monthName(month) + " " + year);
                    count++;
                }
            }
            BarDataSet set = new BarDataSet(yVals, activity.getString(R.string.chartname_MonthlyActiveTime));
            set.setHighLightColor(Color.WHITE);//цвет подсветки при выборе
            set.setColors(MainActivity_Pedometer.indicatorColors);//цвет гистограммы
            data = new BarData(xVals, set);
            data.setValueTextColor(Color.WHITE);//цвет настроек данных
            data.setValueTextSize(10f);//размер текста данных
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Styling matches the daily and weekly tasks, so switching periods changes only the
            // data and labels.
            chart.setDrawGridBackground(false);

            chart.setPinchZoom(false);

            chart.getLegend().setEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(10f);
            YAxis axis = chart.getAxisLeft();
            axis.setTextColor(Color.WHITE);
            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawLabels(false);
            chart.setData(data);
            chart.setDescription("");//удаляем информацию по графику
            chart.setDescriptionColor(Color.WHITE);
            chart.animateXY(1000, 1000);
            applyBackground();
        }

    }

    //switches to the selected statistics fragment on FAB clicks
    private class FabClickListener implements View.OnClickListener{
        /**
         * Stored but unused: onClick goes through the enclosing fragment's activity instead.
         */
        MainActivity_Pedometer activity;

        FabClickListener(MainActivity_Pedometer activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Each branch closes the menu without animation before asking the activity to show the
            // chosen screen.
            switch (v.getId()){
                case R.id.fab_time:
                    fabMenu.close(false);
                    // The time button shows a fresh instance of this fragment, which starts over
                    // with the daily chart.
                    StatisticsTimeFragment.this.activity.showFragment(new StatisticsTimeFragment(), false);
                    break;
                case R.id.fab_calories:
                    fabMenu.close(false);
                    StatisticsTimeFragment.this.activity.showFragment(new CaloriesFragment(),false);
                    break;
                case R.id.fab_distance:
                    fabMenu.close(false);
                    StatisticsTimeFragment.this.activity.showFragment(new DistanceStatisticsFragment(), false);
                    break;
                case R.id.fab_steps:
                    fabMenu.close(false);
                    StatisticsTimeFragment.this.activity.showFragment(new StepStatisticsFragment(),false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Swaps in the theme's background drawable. A resource id of -666 leaves the current
     * background unchanged, and any exception is printed while the chart stays as drawn.
     */
    private void applyBackground(){
        try{
            int resourceId = activity.themeBackgroundRes();
            if (resourceId != -666){
                Drawable background = ContextCompat.getDrawable(activity, resourceId);
                chartLayout.setBackground(background);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
