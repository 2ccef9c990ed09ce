/*
 * Robolectric tests for the daily alarm. They cover how start schedules it, how firing Alarm's
 * receiver starts AlarmIntentService, the expiry notices that service posts and the automatic
 * backup archive it writes. They also check that stored items reload from shared preferences.
 * Items are seeded with AppRun.store before start, because start builds MainActivity, after which
 * AccountMgr holds the stored list. fireAlarm drives the whole receiver-to-service chain and
 * blocks until the backup is finished, so notices and the archive are inspected only after it
 * returns.
 */
package teldetro.com.vcedmgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static teldetro.com.vcedmgr.AppRun.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    /**
     * Looks up the application's NotificationManager on every call, so the shadow reflects
     * whatever the service has posted by then.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the alarm as AlarmManager would, runs the service that it starts and waits for its backup. */
    private static File fireAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Delivers the alarm broadcast straight to a new receiver instance instead of waiting for
        // the scheduled trigger time.
        new Alarm().onReceive(app, new Intent("teldetro.com.vcedmgr.START_ALARM"));
        // The receiver is expected to hand the work to a service; the next started service must be
        // AlarmIntentService or the assertion fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmIntentService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the exact intent the receiver sent and runs one start command
        // with flags 0 and start id 1.
        AlarmIntentService service = Robolectric.buildService(AlarmIntentService.class, started).create().startCommand(0, 1).get();
        // The service must have gone to the foreground before the backup is checked.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The name is auto_backup_, then today's year, month and day as eight digits, then .edlz.
        String name = "auto_backup_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".edlz";
        File backup = new File(Environment.getExternalStorageDirectory(), "vcedmgr/" + name);
        // The data file is deleted once the archive is closed.
        File data = new File(PrefMgr.system_app_folder_path, "vcedmgr/" + name.replace(".edlz", ".edl"));
        // Both conditions are needed: the archive can exist while the service is still writing,
        // and only the removal of the data file shows the archive was closed.
        waitFor(() -> backup.exists() && !data.exists());
        return backup;
    }

    @Test
    public void startSetsOneDailyAlarmAtNine() throws Exception {
        // start runs twice to check that repeated startup does not add a second alarm; the count
        // below must still be one.
        start();
        start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        // The trigger time is read in the default time zone and must fall exactly on 9:00.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // After cancelAlarm nothing is scheduled, and one more start re-arms exactly one alarm.
        new Alarm().cancelAlarm(RuntimeEnvironment.getApplication());
        assertEquals(0, alarms.getScheduledAlarms().size());
        start();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmNotifiesExpiredAndSoonExpiringItemsAndBacksUp() throws Exception {
        // Milk and Bread are one and two days past expiry; Cheese expires in two days, inside its
        // 7-day notice window. Rice has 90 days left, far outside its 7-day window. That gives the
        // expected counts of 2 expired and 1 to be expired.
        store(item("Milk", "Fridge", -1, 3), item("Bread", "", -2, 3), item("Cheese", "", 2, 7), item("Rice", "", 90, 7));
        start();
        File backup = fireAlarm();
        // The archive must hold the data file, named like the archive but ending in .edl.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(backup)) {
            assertNotNull(zip.getEntry(backup.getName().replace(".edlz", ".edl")));
        }

        // The two notices use separate ids, so each is read on its own.
        Notification expired = notifications().getNotification(AlarmIntentService.NOTIFICATION_EXPIRY);
        assertEquals("You have 2 item(s) expired.", expired.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.nicon, expired.getSmallIcon().getResId());
        // A content intent can hold a stack of intents; the last one must open MainActivity.
        Intent[] opens = shadowOf(expired.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        Notification soon = notifications().getNotification(AlarmIntentService.NOTIFICATION_TO_BE_EXPIRY);
        assertEquals("You have 1 item(s) to be expired.", soon.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.nicon, soon.getSmallIcon().getResId());
        opens = shadowOf(soon.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void alarmWithNothingDuePostsNoNotice() throws Exception {
        // Rice alone is outside its notice window, so neither notice may appear, yet fireAlarm
        // still requires the backup to be written.
        store(item("Rice", "", 90, 7));
        start();
        fireAlarm();
        assertNull(notifications().getNotification(AlarmIntentService.NOTIFICATION_EXPIRY));
        assertNull(notifications().getNotification(AlarmIntentService.NOTIFICATION_TO_BE_EXPIRY));
    }

    @Test
    public void savedItemsLoadBackAfterRestart() throws Exception {
        // Only photo names are stored; the files need not exist for this reload check.
        store(item("Milk", "Fridge", 30, 3, "a.jpg", "b.jpg"));
        start();
        Account before = AccountMgr.getAccountList().get(0);
        // Zero notify days is an edge value and must survive the save and reload unchanged.
        before.setNotify_days(0);
        assertTrue(PrefMgr.saveAccounts(RuntimeEnvironment.getApplication()));

        // A second start reloads the list from shared preferences.
        start();
        Account after = AccountMgr.getAccountList().get(0);
        assertEquals("Milk", after.getDesc());
        assertEquals("Fridge", after.getLocation());
        assertEquals(before.getPhoto_paths(), after.getPhoto_paths());
        // Compared in whole seconds because the stored date format has no milliseconds.
        assertEquals(before.getPurchase_date().getTime() / 1000, after.getPurchase_date().getTime() / 1000);
        assertEquals(before.getExpiry_date().getTime() / 1000, after.getExpiry_date().getTime() / 1000);
        assertEquals(0, after.getNotify_days());
    }

    @Test
    public void storedTextWithOtherDateFormatLoadsThroughFallback() throws Exception {
        // Stored text is written by hand with month-name dates and AM/PM instead of the form store
        // uses, and with two spaces before PM in the expiry; loading must still succeed.
        RuntimeEnvironment.getApplication().getSharedPreferences("vcedmgr", Context.MODE_PRIVATE).edit()
                .putString("account_list", "v1.00[{\"desc\":\"Milk\",\"location\":\"Fridge\",\"photo_paths\":[],"
                        + "\"purchase_date\":\"Jan 05, 2026 9:30:00 AM\",\"expiry_date\":\"Mar 01, 2099 5:00:00  PM\",\"notify_days\":7,\"state\":0}]")
                .commit();
        start();
        Account milk = AccountMgr.getAccountList().get(0);
        assertEquals("Milk", milk.getDesc());
        assertEquals("2026-01-05", CommFunc.date2Str(milk.getPurchase_date()));
        assertEquals("2099-03-01", CommFunc.date2Str(milk.getExpiry_date()));
        // 5:00 PM must load as hour 17 in local time.
        assertEquals(17, milk.getExpiry_date().getHours());
        assertEquals(7, milk.getNotify_days());
    }
}
