/*
 * Schedules a daily wake-up broadcast at 9:00, and each time it fires, starts AlarmIntentService
 * as a foreground service while holding a partial wake lock. setAlarm and cancelAlarm build the
 * same intent, with the same action and request code NOTIFICATION_EXPIRY, so both refer to the
 * same pending broadcast. setAlarm only schedules when no such broadcast exists yet.
 */
package teldetro.com.vcedmgr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;

import java.util.Calendar;

public class Alarm extends BroadcastReceiver {

    public static final int NOTIFICATION_EXPIRY=101;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock keeps the CPU awake only while the service start is requested.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "");
        wakeLock.acquire();
        Intent intentService = new Intent(context, AlarmIntentService.class);
        ContextCompat.startForegroundService(context, intentService);
        wakeLock.release();
    }

    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Alarm.class);
        intent.setAction("teldetro.com.vcedmgr.START_ALARM");
        // FLAG_NO_CREATE returns null instead of creating one, which makes this call a test for an
        // alarm that is already scheduled.
        PendingIntent existingAlarmIntent = PendingIntent.getBroadcast(context, NOTIFICATION_EXPIRY, intent, PendingIntent.FLAG_NO_CREATE);

        // Set the alarm to start at 9:00 AM
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The time is today at 9:00; if that has already passed, AlarmManager delivers the first
        // broadcast right away.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        if (existingAlarmIntent==null) {
        // Only schedule a daily alarm if none is pending yet
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, NOTIFICATION_EXPIRY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device, and INTERVAL_DAY repeats the broadcast every day from the
        // first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        intent.setAction("teldetro.com.vcedmgr.START_ALARM");
        // Cancelling matches on action, request code and flags, so these must stay the same as in
        // setAlarm. The pending broadcast is cancelled too, so that setAlarm schedules again.
        PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFICATION_EXPIRY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
    }

}
