/*
 * Home screen widget that shows today's step count from mainActivityPreffs and a trophy for the
 * highest step level reached; tapping the number opens MainActivity_Pedometer. An update
 * broadcast, such as the one the step service sends, first resets every widget of this provider to
 * the plain layout and then lets the AppWidgetProvider base class call onUpdate to fill them in.
 */
package pritedor.herzberg.com.pedometer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import pritedor.herzberg.com.stepcounter.R;

public class Widget_Steps extends AppWidgetProvider {

    /**
     * Static, so when the preferences can't be read, the value from the previous update is shown.
     */
    private static int currentSteps;

    public Widget_Steps() {super();}

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh RemoteViews replaces the whole view of every widget of this provider before
        // super.onReceive dispatches the update to onUpdate.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_steps);
            ComponentName widget = new ComponentName(context, Widget_Steps.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(widget, views);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
         // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity_Pedometer.class), 0);

            SharedPreferences sharedPrefs = context.getSharedPreferences("mainActivityPreffs", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // Read under the same todayDate key that the step service writes to.
                currentSteps = sharedPrefs.getInt(MainActivity_Pedometer.todayDate(), 0);
            }

            // Get the layout for the App Widget and attach an on-click listener to the steps text
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_steps);
            // At 0 the text is left as the layout defines it.
            if (currentSteps > 0) {
                views.setTextViewText(R.id.tv_steps, String.valueOf(currentSteps));
            }

            // These are the same step levels as the step cards in BadgeFragment; for example,
            // 12000 steps shows the lungs image, and below 1000 the grey trophy is shown.
            if(currentSteps >= 30000)
                 views.setInt(R.id.btn_step, "setBackgroundResource", R.drawable.trophy_4);
            else if(currentSteps >= 20000 && currentSteps < 30000)
                views.setInt(R.id.btn_step, "setBackgroundResource", R.drawable.heart);
            else if(currentSteps >= 10000 && currentSteps < 20000)
                views.setInt(R.id.btn_step, "setBackgroundResource", R.drawable.lungs);
            else if(currentSteps >= 5000 && currentSteps < 10000)
                views.setInt(R.id.btn_step, "setBackgroundResource",  R.drawable.trophy_3);
            else if(currentSteps >= 3000 && currentSteps < 5000)
                views.setInt(R.id.btn_step, "setBackgroundResource",  R.drawable.trophy_2);
            else if(currentSteps >= 1000 && currentSteps < 3000)
                views.setInt(R.id.btn_step, "setBackgroundResource",  R.drawable.trophy_1);
            else
                views.setInt(R.id.btn_step, "setBackgroundResource",  R.drawable.trophy_1_grey);

            // Only the step text opens the app on tap; the trophy button gets no click intent.
            views.setOnClickPendingIntent(R.id.tv_steps, pendingIntent);

             // Instruct the widget manager to updateAppWidget the current widget
             appWidgetManager.updateAppWidget(appWidgetId, views);
             }
    }

}
