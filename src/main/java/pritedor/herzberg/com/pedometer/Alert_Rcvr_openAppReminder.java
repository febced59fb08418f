/*
 * Posts a reminder notification when its broadcast arrives, and tapping it opens
 * MainActivity_Pedometer. onReceive calls buildReminderNotification, which also creates the
 * notification channel on API 26 and higher, and then posts the result under the fixed id 789.
 * Because the id is fixed, a repeated broadcast replaces the earlier reminder instead of adding a
 * second one.
 */
package pritedor.herzberg.com.pedometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import android.support.v4.app.NotificationCompat;

import pritedor.herzberg.com.stepcounter.R;

public class Alert_Rcvr_openAppReminder extends BroadcastReceiver {
   @Override
   public void onReceive(final Context context, final Intent intent) {
      NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Building first also creates the channel, which must exist before notify on API 26 and
      // higher.
      Notification n = buildReminderNotification(context).build();
      if (mNotifyMgr != null) {
         mNotifyMgr.notify(789, n);
      }
   }

   //**********************************************************************************
   //
   //                        private
   //
   //**********************************************************************************
   private NotificationCompat.Builder buildReminderNotification(Context context) {
      PendingIntent pendingIntent;
      // FLAG_IMMUTABLE exists from API 23, and newer platforms require an explicit mutability
      // flag. FLAG_UPDATE_CURRENT reuses the pending intent with request code 789.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
         pendingIntent = PendingIntent.getActivity(
                 context,
                 789, // id
                 new Intent(context, MainActivity_Pedometer.class), // intent
                 PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
         pendingIntent = PendingIntent.getActivity(
                 context,
                 789, // id
                 new Intent(context, MainActivity_Pedometer.class), // intent
                 PendingIntent.FLAG_UPDATE_CURRENT);
      }

      // The id also serves as the user-visible channel name; the _PRO suffix is added only when
      // isProVersion returns true.
      String channelID = "Missed steps tracking_ID";
      if(isProVersion()) channelID += "_PRO";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //needs Api Level 26 and higher
         NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         NotificationChannel notificationChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_HIGH);
         notificationChannel.enableLights(true);
         notificationChannel.setLightColor(Color.GREEN);
         notificationChannel.enableVibration(true);
         notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

         // Creating a channel whose id already exists does not reset settings the user has
         // changed.
         if(mNotificationManager!=null) mNotificationManager.createNotificationChannel(notificationChannel);
      }

      // Auto-cancel removes the notification on tap, and BigTextStyle shows the full message when
      // it is expanded. DEFAULT_ALL applies the default sound, vibration and lights on versions
      // without channels.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
              .setAutoCancel(true)
              .setContentTitle(context.getString(R.string.wemissedyou))
              .setContentText(context.getString(R.string.wemissedyou_msg))
              .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.wemissedyou_msg)))
              .setSmallIcon(R.drawable.actionicon_steps)
              .setContentIntent(pendingIntent)
              .setChannelId(channelID)
              .setDefaults(Notification.DEFAULT_ALL);
      return builder;
   }

   private boolean isProVersion() {
      // With false the channel id stays the base id.
      return false;
   }
}
