/*
 * Robolectric tests for the toolbar menu jobs. Export writes an .edlz zip archive to the vcedmgr
 * folder in external storage, and import reads such archives back. Import is gated behind a
 * premium page, and the about page has a close item. The language setting and the rate button are
 * tested too. Export and import run through the dialogs and also by calling PrefMgr.exportAccounts
 * and importAccounts directly. The failure cases check that current items and photo bytes are left
 * as they were.
 */
package teldetro.com.vcedmgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static teldetro.com.vcedmgr.AppRun.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private static File userFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "vcedmgr/" + name);
    }

    @Test
    public void exportWritesArchiveOfDataAndPhotos() throws Exception {
        writeJpeg(imageFile("a.jpg"));
        store(item("Milk", "Fridge", 30, 3, "a.jpg"));
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_export);
        AlertDialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.et_filename);
        // The suggested name is an eight-digit stamp, an underscore and a six-digit stamp.
        assertTrue(name.getText().toString().matches("\\d{8}_\\d{6}"));
        name.setText("backup");
        clickOk(dialog);
        assertEquals("Items exported", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(userFile("backup.edlz"))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) entries.add(e.getName());
        }
        // Photos are stored under /image/, and the data file is named after the chosen name with
        // .edl.
        assertTrue(entries.contains("/image/a.jpg"));
        assertTrue(entries.contains("backup.edl"));
        // The temporary data file in the app folder is removed once the archive is written.
        assertFalse(new File(PrefMgr.system_app_folder_path, "vcedmgr/backup.edl").exists());
    }

    @Test
    public void exportNameMustBeNonEmptyAndNew() throws Exception {
        store(item("Milk", "Fridge", 30, 3));
        MainActivity activity = start();
        // An existing old.edlz makes "old" a taken name.
        userFile("old.edlz").createNewFile();
        shadowOf(activity).clickMenuItem(R.id.action_export);
        AlertDialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.et_filename);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("old");
        assertFalse(ok.isEnabled());
        // A taken name turns the text red and disables OK; a free name restores black text.
        assertEquals(Color.RED, name.getCurrentTextColor());
        name.setText("new");
        assertTrue(ok.isEnabled());
        assertEquals(Color.BLACK, name.getCurrentTextColor());
    }

    @Test
    public void exportWithoutItemsWritesNothing() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_export);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_filename)).setText("empty");
        clickOk(dialog);
        // With no items, export writes no archive.
        assertFalse(userFile("empty.edlz").exists());
    }

    @Test
    public void importIsPremiumAndShowsThePremiumPage() throws Exception {
        MainActivity activity = start();
        // With isPremium false, the import item shows the premium page instead.
        shadowOf(activity).clickMenuItem(R.id.action_import);
        WebView page = activity.findViewById(R.id.webview_main);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("file:///android_asset/premium.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(PrefMgr.isPremium);
    }

    @Test
    public void importBringsBackExportedItemsAndPhotos() throws Exception {
        writeJpeg(imageFile("a.jpg"));
        byte[] photo = Files.readAllBytes(imageFile("a.jpg").toPath());
        store(item("Milk", "Fridge", 30, 3, "a.jpg"), item("Rice", "", 60, 7));
        start();
        assertTrue(PrefMgr.exportAccounts(RuntimeEnvironment.getApplication(), "backup"));
        // Deleting both items through AccountMgr also removes a.jpg, so the import must recreate
        // it.
        AccountMgr.deleteItem(AccountMgr.getAccountList().get(0));
        AccountMgr.deleteItem(AccountMgr.getAccountList().get(0));
        assertFalse(imageFile("a.jpg").exists());

        // Import restores the items in their stored order and writes a photo byte-for-byte equal
        // to the original.
        assertTrue(PrefMgr.importAccounts(userFile("backup.edlz")));
        List<Account> items = AccountMgr.getAccountList();
        assertEquals(2, items.size());
        assertEquals("Milk", items.get(0).getDesc());
        assertEquals("Fridge", items.get(0).getLocation());
        assertEquals("a.jpg", items.get(0).getPhoto_paths().get(0));
        assertArrayEquals(photo, Files.readAllBytes(imageFile("a.jpg").toPath()));
        assertEquals("Rice", items.get(1).getDesc());
    }

    @Test
    public void badImportFileFailsAndKeepsCurrentPhotos() throws Exception {
        writeJpeg(imageFile("a.jpg"));
        byte[] photo = Files.readAllBytes(imageFile("a.jpg").toPath());
        store(item("Milk", "Fridge", 30, 3, "a.jpg"));
        start();
        assertTrue(PrefMgr.exportAccounts(RuntimeEnvironment.getApplication(), "good"));
        byte[] archive = Files.readAllBytes(userFile("good.edlz").toPath());
        // Only the first 60 bytes are copied, giving a truncated archive.
        try (FileOutputStream out = new FileOutputStream(userFile("cut.edlz"))) {
            out.write(archive, 0, 60);
        }
        assertFalse(PrefMgr.importAccounts(userFile("cut.edlz")));
        assertArrayEquals(photo, Files.readAllBytes(imageFile("a.jpg").toPath()));
        // A file that does not exist also fails, with the photo untouched.
        assertFalse(PrefMgr.importAccounts(userFile("missing.edlz")));
        assertArrayEquals(photo, Files.readAllBytes(imageFile("a.jpg").toPath()));
        // An archive that unzips but holds no data file leaves the current photos in place.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(userFile("nodata.edlz")))) {
            zip.putNextEntry(new ZipEntry("/image/x.jpg"));
            zip.write(photo);
        }
        assertFalse(PrefMgr.importAccounts(userFile("nodata.edlz")));
        assertArrayEquals(photo, Files.readAllBytes(imageFile("a.jpg").toPath()));
        // The stray photo in that archive is not extracted, and the list keeps its one item.
        assertFalse(imageFile("x.jpg").exists());
        assertEquals(1, AccountMgr.getAccountList().size());
    }

    @Test
    public void aboutShowsPageAndCloseRestoresMenu() throws Exception {
        MainActivity activity = start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        WebView page = activity.findViewById(R.id.webview_main);
        // At start the page is hidden and the close item is not shown.
        assertEquals(View.GONE, page.getVisibility());
        assertFalse(menu.findItem(R.id.action_close).isVisible());

        // About shows the page, shows close and hides export and search.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(menu.findItem(R.id.action_close).isVisible());
        assertFalse(menu.findItem(R.id.action_export).isVisible());
        assertFalse(menu.findItem(R.id.menu_search).isVisible());

        // Close hides the page and brings the normal items back.
        shadowOf(activity).clickMenuItem(R.id.action_close);
        assertEquals(View.GONE, page.getVisibility());
        assertFalse(menu.findItem(R.id.action_close).isVisible());
        assertTrue(menu.findItem(R.id.action_export).isVisible());
    }

    @Test
    public void settingsSwitchLanguageAndReload() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = latestDialog();
        Spinner language = dialog.findViewById(R.id.spinner_language);
        assertEquals("English", language.getItemAtPosition(0));
        assertEquals("繁體中文", language.getItemAtPosition(1));
        // Position 1 selects the second language; OK stores zh and destroys the activity.
        language.setSelection(1);
        clickOk(dialog);

        assertTrue(activity.isDestroyed());
        assertEquals("zh", RuntimeEnvironment.getApplication().getSharedPreferences("vcedmgr", 0).getString("setting_language", null));
        // A new start takes its texts from the zh resources.
        MainActivity reloaded = start();
        assertEquals("所有物品", ((Spinner) reloaded.findViewById(R.id.spinner_state)).getItemAtPosition(0));
        assertEquals("沒有物品", ((TextView) reloaded.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void rateOpensStoreOnlyWhereSomeActivityHandlesIt() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        View rate = latestDialog().findViewById(R.id.btn_rate);
        // No activity handles the store Uri yet, so the click starts nothing.
        rate.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=teldetro.com.vcedmgr"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        // Registers a handler for the store Uri; the second click must then start a view intent
        // with the same Uri.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        rate.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
    }
}
