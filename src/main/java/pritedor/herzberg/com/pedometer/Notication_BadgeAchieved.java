/*
 * Posts a notification when the badge alarm fires, with the "numOfSteps" extra in its message.
 * Tapping it opens the main screen and dismisses the notification. The number 790 serves as both
 * the PendingIntent request code and the notification ID.
 */
package pritedor.herzberg.com.pedometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import pritedor.herzberg.com.stepcounter.R;

/**
 * Posts the notification for a step badge that SensorListerService_2 schedules; its "numOfSteps"
 * extra names the count reached. Tapping it opens MainActivity_Pedometer.
 */
public class Notication_BadgeAchieved extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      String numOfSteps = intent.getStringExtra("numOfSteps");
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      // FLAG_IMMUTABLE exists from Android 6.0, and it keeps the intent that opens the screen from
      // being changed by the app that sends it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 790,
              new Intent(context, MainActivity_Pedometer.class), flags);

      NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      String channelID = "Badge achieved_ID";
      // From Android 8.0 a notification posts only to an existing channel; creating one that
      // already exists changes nothing. The ID is also the channel's visible name.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotifyMgr != null) {
         mNotifyMgr.createNotificationChannel(new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_HIGH));
      }

      // A missing extra is null, which the format shows as "null".
      String message = context.getString(R.string.badgeAchieved_msg, numOfSteps);
      Notification n = new NotificationCompat.Builder(context, channelID)
              .setAutoCancel(true)
              .setContentTitle(context.getString(R.string.badgeAchieved))
              .setContentText(message)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
              .setSmallIcon(R.drawable.actionicon_steps)
              .setContentIntent(pendingIntent)
              .setDefaults(Notification.DEFAULT_ALL)
              .build();
      if (mNotifyMgr != null) {
         // One ID for every badge, so a newer badge replaces the older notification.
         mNotifyMgr.notify(790, n);
      }
   }
}
