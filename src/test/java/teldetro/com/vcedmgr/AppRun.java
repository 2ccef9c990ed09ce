package teldetro.com.vcedmgr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.GsonBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helpers: stored items, the app's photo folder, waiting for background work, pickers and menus. */
class AppRun {

    static Account item(String desc, String location, double days_left, int notify_days, String... photos) {
        return new Account(desc, location, Arrays.asList(photos), new Date(),
                new Date(System.currentTimeMillis() + (long) (days_left * 24 * 3600 * 1000)), notify_days);
    }

    /** Stores the items as PrefMgr.saveAccounts writes them. */
    static void store(Account... items) {
        String json = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().toJson(Arrays.asList(items));
        RuntimeEnvironment.getApplication().getSharedPreferences("vcedmgr", Context.MODE_PRIVATE).edit()
                .putString("account_list", "v1.00" + json).commit();
    }

    static File imageFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "vcedmgr/image/" + name);
    }

    static void writeJpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    static MainActivity start() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own data folder.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The user grants storage access when the app first asks; a denial ends the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Glide and the list filter work on other threads and post back; this waits for them. */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickDate(TextView field, int year, int month, int day) {
        field.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The context menu that a long press on the view builds. */
    static ContextMenuBuilder contextMenu(View v) {
        ContextMenuBuilder menu = new ContextMenuBuilder(v.getContext());
        v.createContextMenu(menu);
        return menu;
    }

    /** Position in the shown list of the item with this description. */
    static int rowIndex(MainActivity activity, String desc) {
        ListView list = activity.findViewById(R.id.account_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Account) list.getAdapter().getItem(i)).getDesc().equals(desc)) return i;
        }
        throw new AssertionError("no row " + desc);
    }

    /** Touches the row of the item with this description and returns the list's context menu. */
    static ContextMenuBuilder rowMenu(MainActivity activity, String desc) {
        ListView list = activity.findViewById(R.id.account_list);
        int i = rowIndex(activity, desc);
        list.performItemClick(null, i, i);
        return contextMenu(list);
    }

    static void rowAction(MainActivity activity, String desc, int action) {
        activity.onContextItemSelected(rowMenu(activity, desc).findItem(action));
        idle();
    }
}
