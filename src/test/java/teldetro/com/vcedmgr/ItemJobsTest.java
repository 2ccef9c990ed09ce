/*
 * Robolectric tests for the item list and item dialogs of MainActivity. They check how each row
 * shows status text, colour, dates and photo, and how the state, location and search filters
 * narrow the list. They also drive add, quick add, modify, archive, unarchive, delete and
 * view-all-photos. Each test seeds items with AppRun.store and builds the activity with start,
 * then works views and dialogs. Afterwards it checks the screen and what PrefMgr or AccountMgr
 * read back. Filtering and photo loading finish off the main thread, so checks on list contents or
 * drawables go through waitFor.
 */
package teldetro.com.vcedmgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static teldetro.com.vcedmgr.AppRun.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

    /**
     * Builds a fresh row view from the adapter at the item's current position, so it reflects
     * whichever filter is active.
     */
    private static View rowOf(MainActivity activity, String desc) {
        ListView list = activity.findViewById(R.id.account_list);
        return list.getAdapter().getView(rowIndex(activity, desc), null, list);
    }

    /**
     * Returns the status text and passes the status background colour out through the one-element
     * array; the background must be a ColorDrawable or the cast throws.
     */
    private static String statusOf(MainActivity activity, String desc, int[] colour) {
        TextView status = rowOf(activity, desc).findViewById(R.id.tv_status);
        colour[0] = ((ColorDrawable) status.getBackground()).getColor();
        return status.getText().toString();
    }

    /**
     * The activity must already have launched the image-capture intent. A JPEG is written to the
     * temp path the camera would fill, and OK is returned with no data, so the photo has to be
     * picked up from that path.
     */
    private static void cameraReturnsPhoto(MainActivity activity) throws Exception {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeJpeg(new File(CommFunc.getTempImagePath()));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void rowsShowDatesLocationDescriptionPhotoAndStatus() throws Exception {
        writeJpeg(imageFile("p.jpg"));
        // Blank description and location with zero notify days exercise the placeholder texts; the
        // archived item stays out of the default list.
        Account no_notice = item("", "", 20, 7);
        no_notice.setNotify_days(0);
        Account archived = item("Old", "", 10, 3);
        archived.setState(Account.STATE_ARCHIVED);
        // Fractional days left pair with the expected texts below: 5.3 gives 5 days left, 2.3
        // gives 2 days left, 0.5 gives 1 day left, -0.5 gives Expired today, -1.5 gives 1 day past
        // and -3.3 gives 3 days past.
        store(item("Milk", "Fridge", 5.3, 3, "p.jpg"), item("Soon", "", 2.3, 7), item("Tomorrow", "", 0.5, 7),
                item("Today", "", -0.5, 7), item("Yesterday", "", -1.5, 7), item("Past", "", -3.3, 7),
                no_notice, archived);
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.account_list);
        int[] colour = new int[1];

        // Milk, with 5 days left and 3 days of notice, is outside its window and gets one colour.
        assertEquals("5 days left", statusOf(activity, "Milk", colour));
        assertEquals(Color.rgb(88, 214, 141), colour[0]);
        assertEquals("2 days left", statusOf(activity, "Soon", colour));
        // Soon, with 2 days left and 7 days of notice, is inside its window and gets a second
        // colour.
        assertEquals(Color.rgb(244, 208, 63), colour[0]);
        assertEquals("1 day left", statusOf(activity, "Tomorrow", colour));
        assertEquals("Expired today", statusOf(activity, "Today", colour));
        // Expired items get a third colour.
        assertEquals(Color.rgb(241, 148, 138), colour[0]);
        assertEquals("1 day past", statusOf(activity, "Yesterday", colour));
        assertEquals("3 days past", statusOf(activity, "Past", colour));

        View milk = rowOf(activity, "Milk");
        assertEquals("Fridge", ((TextView) milk.findViewById(R.id.tv_location)).getText().toString());
        assertEquals("Milk", ((TextView) milk.findViewById(R.id.tv_desc)).getText().toString());
        // item() sets the purchase date to now, so today's date is shown.
        assertEquals(CommFunc.date2Str(new java.util.Date()), ((TextView) milk.findViewById(R.id.tv_purchase_date)).getText().toString());
        ImageView photo = milk.findViewById(R.id.iv_photo);
        // The photo loads asynchronously and must end up as the stored image, not the no_image
        // placeholder.
        waitFor(() -> photo.getDrawable() != null);
        assertNotEquals(R.drawable.no_image, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // The notice field shows the date notice begins, expiry minus notify days: 5.3 − 3 = 2.3
        // days from now, shown as a date.
        assertEquals(CommFunc.date2Str(new java.util.Date(System.currentTimeMillis() + (long) (2.3 * 24 * 3600 * 1000))),
                ((TextView) milk.findViewById(R.id.tv_notify_days)).getText().toString());

        View blank = rowOf(activity, "");
        assertEquals("No location", ((TextView) blank.findViewById(R.id.tv_location)).getText().toString());
        assertEquals("No description", ((TextView) blank.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(R.drawable.no_image, shadowOf(((ImageView) blank.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());
        // N/A is shown when notify days is zero.
        assertEquals("N/A", ((TextView) blank.findViewById(R.id.tv_notify_days)).getText().toString());

        ((Spinner) activity.findViewById(R.id.spinner_state)).setSelection(3);
        // State position 3 leaves only the archived item, which gets its own colour.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Archived", statusOf(activity, "Old", colour));
        assertEquals(Color.rgb(170, 183, 184), colour[0]);
    }

    @Test
    public void stateLocationAndSearchFiltersNarrowTheList() throws Exception {
        Account old = item("Old milk", "Shelf", 10, 3);
        old.setState(Account.STATE_ARCHIVED);
        // An item stored with no description is kept in the list and by the filters.
        store(item("Milk", "Fridge", 30, 3), item("Cheese", "Fridge", 2, 7), item("Rice", "", -2, 7), old, item(null, "Shelf", 30, 3));
        MainActivity activity = start();
        ListAdapter list = ((ListView) activity.findViewById(R.id.account_list)).getAdapter();
        Spinner state = activity.findViewById(R.id.spinner_state);
        Spinner location = activity.findViewById(R.id.spinner_location);
        // Four rows: the default state hides the archived item but keeps the null-description one.
        assertEquals(4, list.getCount());

        // State position 1 keeps items inside their notice window, 2 keeps expired items, 3 keeps
        // archived items and 0 returns to the default four.
        state.setSelection(1);
        waitFor(() -> list.getCount() == 1 && ((Account) list.getItem(0)).getDesc().equals("Cheese"));
        state.setSelection(2);
        waitFor(() -> list.getCount() == 1 && ((Account) list.getItem(0)).getDesc().equals("Rice"));
        state.setSelection(3);
        waitFor(() -> list.getCount() == 1 && ((Account) list.getItem(0)).getDesc().equals("Old milk"));
        state.setSelection(0);
        waitFor(() -> list.getCount() == 4);

        // Location position 1 keeps Rice, the only item with an empty location.
        location.setSelection(1);
        waitFor(() -> list.getCount() == 1 && ((Account) list.getItem(0)).getDesc().equals("Rice"));
        // The index of Fridge depends on how the locations are ordered, so it is found by value.
        for (int i = 0; i < location.getCount(); i++) if (location.getItemAtPosition(i).equals("Fridge")) location.setSelection(i);
        // Milk and Cheese are in the Fridge; Old milk is on the Shelf and archived.
        waitFor(() -> list.getCount() == 2);

        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("MILK", false);
        waitFor(() -> list.getCount() == 1 && ((Account) list.getItem(0)).getDesc().equals("Milk"));
    }

    @Test
    public void addItemWithCameraPhotoIsSavedAndKept() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_addnew);
        AlertDialog dialog = latestDialog();
        // The purchase date defaults to today.
        assertEquals(CommFunc.date2Str(new java.util.Date()), ((TextView) dialog.findViewById(R.id.tv_purchase_date_value)).getText().toString());

        dialog.findViewById(R.id.ib_camera).performClick();
        cameraReturnsPhoto(activity);
        LinearLayout strip = dialog.findViewById(R.id.ll_sv_photo);
        // One thumbnail is added to the photo strip for the captured photo.
        assertEquals(1, strip.getChildCount());
        waitFor(() -> ((ImageView) strip.getChildAt(0)).getDrawable() != null);
        // The month argument is zero-based: 0 means January, hence 2099-01-31 below.
        pickDate(dialog.findViewById(R.id.tv_expiry_date_value), 2099, 0, 31);
        ((EditText) dialog.findViewById(R.id.et_desc)).setText("Milk");
        clickOk(dialog);

        // Restarting reloads from storage, which proves the OK click saved the item.
        start();
        List<Account> stored = AccountMgr.getAccountList();
        assertEquals(1, stored.size());
        assertEquals("Milk", stored.get(0).getDesc());
        assertEquals("2099-01-31", CommFunc.date2Str(stored.get(0).getExpiry_date()));
        // 30 is the notify-days value the dialog gives when the field is left untouched.
        assertEquals(30, stored.get(0).getNotify_days());
        // The photo is kept under the app's image folder by the stored name.
        assertTrue(imageFile(stored.get(0).getPhoto_paths().get(0)).exists());
    }

    @Test
    public void addDialogOkNeedsExpiryAndDescriptionOrPhoto() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_addnew);
        AlertDialog dialog = latestDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText desc = dialog.findViewById(R.id.et_desc);
        // OK needs an expiry date plus either a description or a photo.
        assertFalse(ok.isEnabled());
        desc.setText("Milk");
        assertFalse(ok.isEnabled());
        pickDate(dialog.findViewById(R.id.tv_expiry_date_value), 2099, 5, 1);
        assertTrue(ok.isEnabled());
        desc.setText("");
        assertFalse(ok.isEnabled());

        // The gallery result is a content Uri, so the resolver is taught to serve the test JPEG
        // for that Uri.
        writeJpeg(new File(activity.getCacheDir(), "g.jpg"));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try { return new FileInputStream(new File(activity.getCacheDir(), "g.jpg")); } catch (Exception e) { throw new RuntimeException(e); }
        });
        dialog.findViewById(R.id.ib_gallery).performClick();
        // Returns the picked Uri as the result of the launched gallery request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // A photo is enough with the description empty.
        assertTrue(ok.isEnabled());

        android.widget.CheckBox notify = dialog.findViewById(R.id.cb_expire_day);
        EditText days = dialog.findViewById(R.id.et_notify_days);
        // Unchecking disables and clears the days field; picking another expiry does not refill
        // it, and checking the box again restores 30.
        notify.setChecked(false);
        assertFalse(days.isEnabled());
        assertEquals("", days.getText().toString());
        pickDate(dialog.findViewById(R.id.tv_expiry_date_value), 2099, 6, 1);
        assertEquals("", days.getText().toString());
        notify.setChecked(true);
        assertEquals("30", days.getText().toString());
    }

    @Test
    public void newLocationMustBeNewNonEmptyAndShort() throws Exception {
        store(item("Milk", "Fridge", 30, 3));
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_addnew);
        AlertDialog add = latestDialog();
        add.findViewById(R.id.btn_add_location).performClick();
        AlertDialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.et_new_location);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        // A name that differs from the existing Fridge only by case is refused.
        name.setText("fridge");
        assertFalse(ok.isEnabled());
        // 31 characters are refused and 30 are accepted, so 30 is the longest allowed name.
        name.setText("0123456789012345678901234567890");
        assertFalse(ok.isEnabled());
        name.setText("012345678901234567890123456789");
        assertTrue(ok.isEnabled());
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Garage");
        clickOk(dialog);
        // The accepted new location becomes the selection in the add dialog.
        assertEquals("Garage", ((Spinner) add.findViewById(R.id.spinner_location)).getSelectedItem());
    }

    @Test
    public void quickAddTakesPhotoAndDateIntoTheAddDialog() throws Exception {
        MainActivity activity = start();
        // The floating button goes straight to the camera before any dialog is shown.
        activity.findViewById(R.id.fb_new_item).performClick();
        cameraReturnsPhoto(activity);
        AlertDialog quick = latestDialog();
        assertTrue(quick.isShowing());
        ImageView photo = quick.findViewById(R.id.iv_photo);
        waitFor(() -> photo.getDrawable() != null);
        idle();
        // The photo must be laid out with a real height, not just loaded.
        assertTrue("photo laid out with no height", photo.getHeight() > 0);
        // The quick dialog's OK needs an expiry date.
        assertFalse(quick.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        pickDate(quick.findViewById(R.id.tv_expiry_date_value), 2099, 2, 3);
        assertTrue(quick.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // OK opens the full add dialog, carrying over the date (month 2 is March) and the photo,
        // which is enough to enable OK there.
        clickOk(quick);

        AlertDialog add = latestDialog();
        assertNotSame(quick, add);
        assertEquals("2099-03-03", ((TextView) add.findViewById(R.id.tv_expiry_date_value)).getText().toString());
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.ll_sv_photo)).getChildCount());
        assertTrue(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void cancelledQuickAddCameraDropsTheDialogOnly() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.fb_new_item).performClick();
        // Cancelling the camera for quick add must leave no dialog showing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(latestDialog() != null && latestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_addnew);
        AlertDialog add = latestDialog();
        add.findViewById(R.id.ib_camera).performClick();
        // A photo taken from the add dialog goes back into that same dialog, not into a quick-add
        // dialog.
        cameraReturnsPhoto(activity);
        assertSame(add, latestDialog());
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.ll_sv_photo)).getChildCount());
    }

    @Test
    public void modifyReordersAndRemovesPhotosAndSaves() throws Exception {
        writeJpeg(imageFile("a.jpg"));
        writeJpeg(imageFile("b.jpg"));
        store(item("Milk", "Fridge", 30, 3, "a.jpg", "b.jpg"));
        MainActivity activity = start();
        rowAction(activity, "Milk", R.id.action_modify_item);
        AlertDialog dialog = latestDialog();
        LinearLayout strip = dialog.findViewById(R.id.ll_sv_photo);
        assertEquals(2, strip.getChildCount());
        View a = strip.getChildAt(0), b = strip.getChildAt(1);

        // Set as title photo moves b to the front of the strip.
        contextMenu(b).performIdentifierAction(R.id.action_set_title_photo, 0);
        assertSame(b, strip.getChildAt(0));
        contextMenu(a).performIdentifierAction(R.id.action_remove_photo, 0);
        dialog.findViewById(R.id.ib_camera).performClick();
        cameraReturnsPhoto(activity);
        // After a is removed and a camera photo is added behind b, the new photo at index 1 is
        // removed, leaving only b.
        contextMenu(strip.getChildAt(1)).performIdentifierAction(R.id.action_remove_photo, 0);
        assertEquals(1, strip.getChildCount());
        ((EditText) dialog.findViewById(R.id.et_desc)).setText("Skim milk");
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_expire_day)).setChecked(false);
        pickDate(dialog.findViewById(R.id.tv_expiry_date_value), 2099, 6, 1);
        clickOk(dialog);

        // PrefMgr.getAccounts reads the saved list, so the checks below see what was persisted.
        Account stored = PrefMgr.getAccounts(activity).get(0);
        assertEquals("Skim milk", stored.getDesc());
        assertEquals("Fridge", stored.getLocation());
        assertEquals(java.util.Arrays.asList("b.jpg"), stored.getPhoto_paths());
        assertEquals(0, stored.getNotify_days());
        // Saving deletes the file of the removed photo from disk and keeps b.jpg.
        assertFalse(imageFile("a.jpg").exists());
        assertTrue(imageFile("b.jpg").exists());
    }

    @Test
    public void archiveUnarchiveAndDeleteAfterConfirmation() throws Exception {
        writeJpeg(imageFile("a.jpg"));
        store(item("Milk", "Fridge", 30, 3, "a.jpg"));
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.account_list);
        // Archive is offered only for a normal item.
        assertTrue(rowMenu(activity, "Milk").findItem(R.id.action_archive_item).isVisible());

        rowAction(activity, "Milk", R.id.action_archive_item);
        // Each action waits for a confirmation dialog; nothing changes until its OK is clicked.
        clickOk(latestDialog());
        assertEquals(Account.STATE_ARCHIVED, PrefMgr.getAccounts(activity).get(0).getState());
        // The archived item leaves the default list.
        waitFor(() -> list.getAdapter().getCount() == 0);

        ((Spinner) activity.findViewById(R.id.spinner_state)).setSelection(3);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // For an archived item the menu swaps Archive for Unarchive.
        assertFalse(rowMenu(activity, "Milk").findItem(R.id.action_archive_item).isVisible());
        assertTrue(rowMenu(activity, "Milk").findItem(R.id.action_unarchive_item).isVisible());
        rowAction(activity, "Milk", R.id.action_unarchive_item);
        clickOk(latestDialog());
        assertEquals(Account.STATE_NORMAL, PrefMgr.getAccounts(activity).get(0).getState());

        ((Spinner) activity.findViewById(R.id.spinner_state)).setSelection(0);
        waitFor(() -> list.getAdapter().getCount() == 1);
        rowAction(activity, "Milk", R.id.action_delete_item);
        clickOk(latestDialog());
        assertTrue(PrefMgr.getAccounts(activity).isEmpty());
        // Deleting the item also deletes its photo file.
        assertFalse(imageFile("a.jpg").exists());
    }

    @Test
    public void viewAllPhotosShowsTheItemsStoredPhotos() throws Exception {
        writeJpeg(imageFile("a.jpg"));
        writeJpeg(imageFile("b.jpg"));
        store(item("Milk", "Fridge", 30, 3, "a.jpg", "gone.jpg", "b.jpg"));
        MainActivity activity = start();
        rowAction(activity, "Milk", R.id.active_view_all_photo);
        LinearLayout photos = latestDialog().findViewById(R.id.ll_photos);
        // gone.jpg has no file, so only two photo views are built; the wait ensures the second one
        // loads.
        assertEquals(2, photos.getChildCount());
        waitFor(() -> ((ImageView) photos.getChildAt(1)).getDrawable() != null);
    }
}
