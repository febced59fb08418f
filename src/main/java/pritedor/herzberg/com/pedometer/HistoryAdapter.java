/*
 * Feeds a RecyclerView with one card per day of recorded activity, read from the shared static day
 * maps on MainActivity_Pedometer that are keyed by "dd.MM.yyyy" date strings. At construction,
 * loadDates keeps the days that fall in the period chosen by HistoryFragment.timePeriodIndex and
 * have calories above zero. It sums their steps, calories and distance into totals handed to the
 * fragment through updateStats, then sorts the days newest first. Binding a row looks each value
 * up in the same maps by date, so the maps must hold an entry for every listed date. Tapping a
 * card expands its options panel, and the export button there passes that day's figures to another
 * installed app.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import pritedor.herzberg.com.stepcounter.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The context must be a MainActivity_Pedometer. The day list and totals are built once, in the
 * constructor, and nothing in this class rebuilds them afterwards.
 */
class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private LayoutInflater inflater;
    private List<String> dates;
    private MainActivity_Pedometer activity;
    /**
     * Adapter position of the one row whose options panel is shown; -1 means no row has been
     * selected yet.
     */
    private int selectedPosition = -1;
    private HistoryFragment listener;
    /**
     * Running totals for the chosen period; they start at zero, loadDates adds each kept day to
     * them, and they are sent to the fragment after the loop.
     */
    private int totalSteps;
    private float totalCalories, totalDistance;

    HistoryAdapter(Context context, HistoryFragment listener){
        inflater = LayoutInflater.from(context);
        // Any other context type throws ClassCastException here, outside the try below, so
        // construction itself fails.
        activity = (MainActivity_Pedometer) context;
        this.listener = listener;
        // A parse or lookup failure while loading is only printed, which can leave dates partly
        // filled, unsorted and without an updateStats call.
        try {
            loadDates();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Input is a decimal number of hours, rounded to whole minutes. For example, "1.5" gives 90
     * minutes, 90 % 60 = 30, so the result is "1:30", and "0.25" gives "0:15". Minutes are not
     * zero-padded. Text that is not a number is returned unchanged.
     */
    static String formatTime(String timeString){
        try {
            int minutes = Math.round(Float.valueOf(timeString) * 60);
            timeString = String.valueOf(minutes / 60) + ":" + String.valueOf(minutes % 60);
        } catch (NumberFormatException e) {
        }
        return timeString;
    }
    /**
     * Looks up the day at this list index in the shared maps and, if its values clear the
     * thresholds, starts the given launch intent with them as string extras.
     */
    private void launchDetails(Intent intent, int index){
        String calories = MainActivity_Pedometer.dailyCalories.get(dates.get(index));
        String steps =  MainActivity_Pedometer.dailySteps.get(dates.get(index));
        // The raw hours are parsed for the threshold test, while the copy formatted by formatTime
        // below is what gets exported.
        float timeWorkingHours = Float.valueOf(MainActivity_Pedometer.dailyTime.get(dates.get(index)));
        String time = MainActivity_Pedometer.dailyTime.get(dates.get(index));
        time = formatTime(time);
        String dayName = MainActivity_Pedometer.dayOfWeek(dates.get(index));
        // Rejects a day with under 100 steps, under 0.1 hours (6 minutes) of activity or under 10
        // calories; for example, 2500 steps, 0.05 hours and 120 calories is rejected on time
        // alone.
        if( Float.valueOf(steps) < 100 || timeWorkingHours < 0.1f || Float.valueOf(calories) < 10) {
            // values too low to be exported
            Toast.makeText(activity, activity.getString(R.string.valuesTooLow), Toast.LENGTH_SHORT).show();
        }
        else{
            intent.putExtra("EASYFITPEDOMETERDATA_CALORIES", calories);
            intent.putExtra("EASYFITPEDOMETERDATA_STEPS", steps);
            intent.putExtra("EASYFITPEDOMETERDATA_TIME", time);
            intent.putExtra("EASYFITPEDOMETERDATA_DAYNAME", dayName);
            intent.putExtra("EASYFITPEDOMETERDATA_PACKAGE", MainActivity_Pedometer.appPackage);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.startActivity(intent);
        }
    }

    /**
     * Does nothing when the steps map is null, which leaves dates null and the list empty. Each
     * case tests every key of dailySteps against one period, keeps only keys whose calorie string
     * parses to a positive integer, and adds their steps, calories and distance to the totals.
     */
    private void loadDates(){
        if(MainActivity_Pedometer.dailySteps != null) {
            dates = new ArrayList<>();
            // Any index other than 1 to 5, including 0, falls through to default, which matches
            // the current week.
            switch(HistoryFragment.timePeriodIndex){
                case 1: // last week
                    // only put the dates into the list where calories are > 0
                    for (String date: MainActivity_Pedometer.dailySteps.keySet()) {
                        String currentWeekInfo = MainActivity_Pedometer.weekAgoDate();
                        // WeekCalculator's numbers differ from year to year, so a week that spans
                        // a year's end keeps one number.
                        currentWeekInfo = String.valueOf(WeekCalculator.weekNumber(currentWeekInfo));
                        String actualWeekInfo = String.valueOf(WeekCalculator.weekNumber(date));
                        if(actualWeekInfo.equals(currentWeekInfo)) {
                            // The calorie string must parse as an integer; a decimal value throws
                            // here and ends loading through the constructor's catch.
                            if(Integer.valueOf(MainActivity_Pedometer.dailyCalories.get(date)) > 0){
                                dates.add(date);
                                totalSteps+=Integer.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                                totalCalories+=Float.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                                totalDistance+=Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                            }
                        }
                    }
                    listener.updateStats(totalSteps, totalCalories,totalDistance);
                    break;
                case 2: // this month
                    // only put the dates into the list where calories are > 0
                    for (String date: MainActivity_Pedometer.dailySteps.keySet()) {
                        String currentMonthInfo = MainActivity_Pedometer.todayDate();
                        // For a key of the form dd.MM.yyyy, fields 1 and 2 give "MM_yyyy", so any
                        // day of the same month and year matches.
                        currentMonthInfo = currentMonthInfo.split("\\.")[1] + "_" + currentMonthInfo.split("\\.")[2];
                        String actualMonthInfo = date.split("\\.")[1] + "_" + date.split("\\.")[2];
                        if(actualMonthInfo.equals(currentMonthInfo)) {
                            if(Integer.valueOf(MainActivity_Pedometer.dailyCalories.get(date)) > 0){
                                dates.add(date);
                                totalSteps+=Integer.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                                totalCalories+=Float.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                                totalDistance+=Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                            }
                        }
                    }
                    listener.updateStats(totalSteps, totalCalories,totalDistance);
                    break;
                case 3: // last month
                    // only put the dates into the list where calories are > 0
                    for (String date: MainActivity_Pedometer.dailySteps.keySet()) {
                        // The same month-and-year key as above, built from the date one month
                        // back.
                        String currentMonthInfo = MainActivity_Pedometer.monthAgoDate();
                        currentMonthInfo = currentMonthInfo.split("\\.")[1] + "_" + currentMonthInfo.split("\\.")[2];
                        String actualMonthInfo = date.split("\\.")[1] + "_" + date.split("\\.")[2];
                        if(actualMonthInfo.equals(currentMonthInfo)) {
                            if(Integer.valueOf(MainActivity_Pedometer.dailyCalories.get(date)) > 0){
                                dates.add(date);
                                totalSteps+=Integer.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                                totalCalories+=Float.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                                totalDistance+=Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                            }
                        }
                    }
                    listener.updateStats(totalSteps, totalCalories,totalDistance);
                    break;
                case 4: // this year
                    // only put the dates into the list where calories are > 0
                    for (String date: MainActivity_Pedometer.dailySteps.keySet()) {
                        // Only the year field, at index 2, is compared.
                        String currentYearInfo = MainActivity_Pedometer.todayDate().split("\\.")[2];
                        String actualYearInfo = date.split("\\.")[2];
                        if(actualYearInfo.equals(currentYearInfo)) {
                            if(Integer.valueOf(MainActivity_Pedometer.dailyCalories.get(date)) > 0){
                                dates.add(date);
                                totalSteps+=Integer.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                                totalCalories+=Float.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                                totalDistance+=Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                            }
                        }
                    }
                    listener.updateStats(totalSteps, totalCalories,totalDistance);
                    break;
                case 5: // last year
                    // only put the dates into the list where calories are > 0
                    for (String date: MainActivity_Pedometer.dailySteps.keySet()) {
                        String lastYearInfo = MainActivity_Pedometer.yearAgoDate().split("\\.")[2];
                        String actualYearInfo = date.split("\\.")[2];
                        if(actualYearInfo.equals(lastYearInfo)) {
                            if(Integer.valueOf(MainActivity_Pedometer.dailyCalories.get(date)) > 0){
                                dates.add(date);
                                totalSteps+=Integer.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                                totalCalories+=Float.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                                totalDistance+=Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                            }
                        }
                    }
                    listener.updateStats(totalSteps, totalCalories,totalDistance);
                    break;
                default:
                    // only put the dates into the list where calories are > 0
                    for (String date: MainActivity_Pedometer.dailySteps.keySet()) {
                        // Matches keys whose week number equals today's week number.
                        String currentWeekInfo = MainActivity_Pedometer.todayDate();
                        currentWeekInfo = String.valueOf(WeekCalculator.weekNumber(currentWeekInfo));
                        String actualWeekInfo = String.valueOf(WeekCalculator.weekNumber(date));
                        if(actualWeekInfo.equals(currentWeekInfo)) {
                            if(Integer.valueOf(MainActivity_Pedometer.dailyCalories.get(date)) > 0){
                                dates.add(date);
                                totalSteps+=Integer.valueOf(MainActivity_Pedometer.dailySteps.get(date));
                                totalCalories+=Float.valueOf(MainActivity_Pedometer.dailyCalories.get(date));
                                totalDistance+=Float.valueOf(MainActivity_Pedometer.dailyDistance.get(date));
                            }
                        }
                    }
                    listener.updateStats(totalSteps, totalCalories,totalDistance);
                    break;
            }

            // Sorts newest first, because the comparator returns -1 when the first date is later.
            // A pair that fails to parse compares as equal, so malformed keys get no defined place
            // in the order.
            Collections.sort(dates, new Comparator<String>() {
                @Override
                public int compare(String obj1, String obj2) {
                    SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
                    int isAfter = 0;
                    try {
                        Date d1 = f.parse(obj1);
                        Date d2 = f.parse(obj2);
                        if(d1.after(d2))
                            isAfter = -1;
                        else if(d1.before(d2))
                            isAfter = 1;
                    } catch (Exception e) {
                    }
                    return isAfter;
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        // Zero when dates was never built because dailySteps was null.
        return dates != null && dates.size() > 0 ? dates.size() : 0;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }
    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        bindRow(holder, position);
    }

    /**
     * Shows the options panel only on the selected row, then fills the text views from the shared
     * maps using the date at this position.
     */
    public void bindRow(HistoryViewHolder holder, int position) {
        if(position == selectedPosition)
            holder.optionsLayout.setVisibility(View.VISIBLE);
        else
            holder.optionsLayout.setVisibility(View.GONE);
        if(MainActivity_Pedometer.dailySteps!=null && MainActivity_Pedometer.dailySteps.size() > position) {
            // An exception while filling the views is only printed, and the views not yet set keep
            // whatever text the recycled row held before.
            try {
                holder.dateView.setText(dates.get(position));
                holder.dayNameView.setText(MainActivity_Pedometer.dayOfWeek(dates.get(position)));
                holder.stepsView.setText(MainActivity_Pedometer.dailySteps.get(dates.get(position)));
                holder.caloriesView.setText(MainActivity_Pedometer.dailyCalories.get(dates.get(position)));
                String timeText = MainActivity_Pedometer.dailyTime.get(dates.get(position));
                timeText = formatTime(timeText);
                holder.timeView.setText(timeText);
                String distanceText = MainActivity_Pedometer.dailyDistance.get(dates.get(position));
                float distanceNumber = Float.valueOf(distanceText);
                // For the imperial system, the distance is multiplied by the kilometre-to-mile
                // factor and cut to four characters by %.4s; 5.0 gives 3.106855, shown as "3.10".
                // Otherwise the stored string is shown unchanged.
                if(MainActivity_Pedometer.chosenSystem.equalsIgnoreCase(activity.getString(R.string.imperial)))
                    distanceText = String.format("%.4s", distanceNumber * 0.621371f);
                holder.distanceView.setText(distanceText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates one history row without attaching it to parent; RecyclerView attaches it itself
     * later.
     */
    public HistoryViewHolder inflateRow(ViewGroup parent, int viewType){
        View view = inflater.inflate(R.layout.recycler_row_history, parent, false);
        return new HistoryViewHolder(view);
    }

    // ViewHolder for one row
    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CardView cardView;
        RelativeLayout optionsLayout;
        TextView dateView, stepsView, caloriesView, dayNameView, timeView, distanceView;
        Button exportButton;


        /**
         * The card and its export button both use this holder as their click listener, so either
         * tap selects the row.
         */
        HistoryViewHolder(View view){
            super(view);
            optionsLayout = (RelativeLayout)view.findViewById(R.id.rl_options);
            cardView = (CardView)view.findViewById(R.id.card_history);
            cardView.setOnClickListener(this);
            dayNameView = (TextView)view.findViewById(R.id.tv_dayName);
            dateView = (TextView)view.findViewById(R.id.tv_date);
            stepsView = (TextView)view.findViewById(R.id.tv_steps);
            caloriesView = (TextView)view.findViewById(R.id.tv_calories);
            distanceView = (TextView)view.findViewById(R.id.tv_distance);
            timeView = (TextView)view.findViewById(R.id.tv_time);
            exportButton = (Button)view.findViewById(R.id.btn_export);
            exportButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) { // refresh the list
            // Rebinds the previously selected row so its panel collapses, then records and rebinds
            // the tapped row so its panel opens. Tapping the same row again leaves it open.
            if(selectedPosition>=0)
                HistoryAdapter.this.notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            HistoryAdapter.this.notifyItemChanged(selectedPosition);
            switch(v.getId()){
                // Only the export button has extra work; a plain card tap just changes the
                // selection.
                case R.id.btn_export:
                    // export data to an installed app, otherwise open its store page
                    try {
                        // Tries the first package, then the second, and opens the store page for
                        // the second if neither is installed. If starting an activity throws, for
                        // example when nothing handles the market link, the exception is only
                        // printed.
                        if (activity.isPackageInstalled("com.example.easyfitcaloriecounterpro")) {
                            Intent caloCount = activity.getPackageManager().getLaunchIntentForPackage("com.example.easyfitcaloriecounterpro");
                            launchDetails(caloCount, getAdapterPosition());
                        }
                        else if (activity.isPackageInstalled("com.example.swipeviews_tutorial1")) {
                            Intent caloCount = activity.getPackageManager().getLaunchIntentForPackage("com.example.swipeviews_tutorial1");
                            launchDetails(caloCount, getAdapterPosition());
                        }
                        else{
                            Uri uri = Uri.parse("market://details?id=com.example.swipeviews_tutorial1");
                            Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(gotoMarket);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }
}
