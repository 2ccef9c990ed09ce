/*
 * Runs the daily check started by Alarm: it refreshes the account states, posts up to two
 * notifications with the counts of expired and soon-to-expire items, and exports a backup named
 * for the day. On Android O and later, onCreate creates the notification channel and calls
 * startForeground, which startForegroundService requires. onHandleIntent first fills in PrefMgr's
 * folder paths so that loading and export have base paths even when nothing else has set them.
 */
package teldetro.com.vcedmgr;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlarmIntentService extends IntentService {

    public static final int NOTIFICATION_TO_BE_EXPIRY=200;
    public static final int NOTIFICATION_EXPIRY=201;
    private static final String NOTIFICATION_CHANNEL_ID = "vcedmgr_notification_channel";

    public AlarmIntentService() {
        super("AlarmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later a service started with startForegroundService must call startForeground
        // soon, or the system stops it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelName = "Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            // run in the foreground with an empty notification
            Notification notification = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).build();
            // The foreground notification id 1 differs from 200 and 201, so it does not replace
            // the expiry notifications.
            startForeground(1,notification);
        }

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The system path is only filled in when empty; the user path is always set to external
        // storage.
        if (PrefMgr.system_app_folder_path==null || PrefMgr.system_app_folder_path.isEmpty()) {
            PrefMgr.system_app_folder_path=getApplicationContext().getFilesDir().getPath();
        }
        PrefMgr.user_app_folder_path=Environment.getExternalStorageDirectory().getPath();
        // Loads the list if needed and recomputes every state before the two counts are taken.
        AccountMgr.updateAccountStatus(getApplicationContext());
        List<Account> expired_list= AccountMgr.getExpired();
        List<Account> tobe_expired_list= AccountMgr.getToBeExpired();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // The user-visible name of the channel.
        CharSequence name = "Notifications";

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            name = "Notifications";
            String description = " VC Expiry Date Manager";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is configured with a description, red lights and vibration under the
            // same ID used in onCreate.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Nothing is posted when no item has expired.
        if (expired_list.size()>0) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(notificationIntent);
            // Both notifications use request code 0 with the same intent, so they share one
            // PendingIntent. It opens MainActivity with its parent stack.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            String msg="You have "+ expired_list.size() + " item(s) expired.";

            Notification n = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setVibrate(new long[]{0, 100,100,100,100,100})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.nicon)
                    .setContentTitle("Item(s) Expired")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            // A fixed id means each run replaces the previous expired notification instead of
            // adding another.
            notificationManager.notify(NOTIFICATION_EXPIRY, n);

        }


        if (tobe_expired_list.size()>0) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(notificationIntent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            String msg="You have " + tobe_expired_list.size() +
                    " item(s) to be expired.";

            Notification n = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setVibrate(new long[]{0, 100,100,100,100,100})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.nicon)
                    .setContentTitle("Item(s) to be expired ")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            // A different id from the expired notice, so both can show at once.
            notificationManager.notify(NOTIFICATION_TO_BE_EXPIRY, n);
        }

        //auto backup everyday

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The name holds only the day, so a second run on the same day uses the same backup name.
        String curr_dtg_str=sdf.format(new Date());
        PrefMgr.exportAccounts(getApplicationContext(),"auto_backup_"+curr_dtg_str);

    }

}
