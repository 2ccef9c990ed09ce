/*
 * Runs the main screen of an item tracker: a filterable list of items with purchase and expiry
 * dates, a location, reminder days and photos, kept in AccountMgr and saved through PrefMgr.
 * Dialogs add, quick-add, modify, archive, unarchive, delete, import and export items. Camera,
 * gallery and date-picker results arrive later, in onActivityResult or DatePickerFragment, so the
 * open dialog leaves its targets in static fields (active_photo_iv, active_dialog,
 * active_photos_ll, active_date_tv and three photo lists) before starting them. Its OK and Cancel
 * handlers then reset those fields. Changes to items go through populateAccountList(true), which
 * refreshes the list and saves it.
 */
package teldetro.com.vcedmgr;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements android.support.v7.widget.SearchView.OnQueryTextListener {

    /**
     * Adapter position of the last tapped or long-pressed row, and -1 until then. The context menu
     * and every action_* method read the item at this position, so it indexes the filtered view,
     * not AccountMgr's full list.
     */
    private int account_list_selected_index = -1;
    /**
     * Last text typed into the search box. Archive and unarchive reapply it so that an item whose
     * state changed is shown or hidden by the current search.
     */
    private static String active_search_str = "";
    /**
     * Kept so each data change can cancel the previous count toast before showing a new one;
     * otherwise the toasts would queue up.
     */
    private Toast item_count_toast;
    /**
     * Set in onCreateOptionsMenu. enableCloseBtn uses it, so it may only be called once the
     * options menu exists.
     */
    private Menu option_menu;
    ListView listview_account;
    AccountListAdapter listAdapter;
    Alarm alarm = new Alarm();
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to pick out
     * this request's result.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    // Active local view
    private static TextView active_date_tv;
    /**
     * Photo target of the quick-add dialog. While it is non-null, a camera result is loaded into
     * it instead of being added as a new frame to active_photos_ll.
     */
    private static ImageView active_photo_iv;
    /**
     * Quick-add dialog, built but not shown until the camera returns a photo; onActivityResult
     * shows it, or cancels it when the camera is backed out of.
     */
    private static AlertDialog active_dialog;

    /**
     * Photo strip of the add or modify dialog that is open. Camera and gallery results are added
     * to it, and the dialog's OK and Cancel handlers set it back to null.
     */
    private static LinearLayout active_photos_ll;

    /**
     * Frames added during the current add or modify session, from the camera, the gallery or the
     * quick-add photo.
     */
    private static List<ImageView> newItems = new ArrayList<ImageView>();
    /**
     * Frames built from an item's stored photo files when the modify dialog opens, in the order of
     * its photo paths; action_remove_photo looks removed frames up here.
     */
    private static List<ImageView> orgItems = new ArrayList<ImageView>();
    /**
     * Positions in orgItems of stored photos the user removed; the modify dialog passes them to
     * AccountMgr.updateItem. All three lists are cleared when an add or modify dialog opens and
     * when it closes.
     */
    private static List<Integer> deletedItems = new ArrayList<Integer>();

    /**
     * Full-screen page shown over the list for the about and premium pages; it starts hidden and
     * the close menu item hides it again.
     */
    WebView webview_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order: folder paths and settings, language, layout, item list, spinners,
        // permissions, folders, temp-image cleanup, then the alarm.
        super.onCreate(savedInstanceState);

        // Load preference
        PrefMgr.system_app_folder_path = getApplicationContext().getFilesDir().getPath(); // System app folder path
        // Both folder paths are set before any other call here; the photo paths and the import and
        // export paths built in this activity start from them.
        PrefMgr.user_app_folder_path = Environment.getExternalStorageDirectory().getPath(); // User app folder path
        // The settings are loaded before setLanguage runs, and the language chosen in the settings
        // dialog is kept in PrefMgr.language.
        PrefMgr.loadSetting(this);

        // Set language
        CommFunc.setLanguage(getBaseContext(), this);

        // The layout is inflated after the language is set, so its text is resolved with the
        // chosen language.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Blank title, so the toolbar room goes to the search view and menu items.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        webview_main = findViewById(R.id.webview_main);

        // Set java script for help page webview
        WebSettings webSettings = webview_main.getSettings();
        // The about and premium pages are loaded from the app's assets into this view; script is
        // enabled for them.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);

        webview_main.setVisibility(View.GONE);

        // Init account list
        if (AccountMgr.loadList(getApplicationContext()) == false) {
            Toast.makeText(this, R.string.fail_load_items,
                    Toast.LENGTH_SHORT).show();
        }
        initAccountList();
        // false here because the data has just been read; every other call saves after refreshing.
        populateAccountList(false);

        // Init location spinner
        final Spinner spinner_location = findViewById(R.id.spinner_location);
        spinner_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected location is sent to the adapter's filter with a leading "|" and the
                // state choice below with a leading "^"; search text goes through with no prefix.
                // The prefix tags which kind of query it is.
                String item = spinner_location.getItemAtPosition(position).toString().replaceAll("|","");
                listAdapter.getFilter().filter("|"+item);
                // The ListView's filter text is kept in step with the adapter's filter.
                listview_account.setFilterText(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the filter falls back to the all-locations entry and the
                // list's filter text is cleared.
                listAdapter.getFilter().filter("|"+getResources().getString(R.string.all_locations));
                listview_account.clearTextFilter();
            }
        });

        // Init state spinner
        final Spinner spinner_state = findViewById(R.id.spinner_state);
        spinner_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = spinner_state.getItemAtPosition(position).toString().replaceAll("^","");
                // "^" marks a state choice, one of the four entries built in initStateSpinner.
                listAdapter.getFilter().filter("^"+item);
                listview_account.setFilterText(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing selected in the state spinner resets the list to the all-locations
                // filter, the same as the location spinner does.
                listAdapter.getFilter().filter("|"+getResources().getString(R.string.all_locations));
                listview_account.clearTextFilter();
            }
        });

        FloatingActionButton fb = findViewById(R.id.fb_new_item);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button starts the photo-first quick-add flow instead of the full
                // form.
                showQuickAddItemDialog();
            }
        });

        // Init spinner
        initStateSpinner();
        // The adapters are attached after the listeners above, so the spinners' first selection
        // also goes through those listeners and sets an initial filter.
        reloadLocationSpinner();

        // Request external storage permission
        requestPermission();

        // Create app folder
        CommFunc.createAppFolder();

        // Remove temp images left behind if the app was terminated abnormally
        CommFunc.deleteTempImages();

        // Set Alarm
        alarm.setAlarm(this);
    }

    /**
     * true shows only the close item (used while the page view covers the list); false brings back
     * the normal menu group. option_menu must already be set.
     */
    private void enableCloseBtn(boolean enable){
        option_menu.findItem(R.id.action_close).setVisible(enable);
        option_menu.setGroupVisible(R.id.menu_group_normal, !enable);
    }

    private void initAccountList(){
        listview_account = findViewById(R.id.account_list);
        listview_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A plain tap only records the row; nothing else happens until a context action
                // uses it.
                account_list_selected_index = position;
            }
        });
        TextView emptySetView = findViewById(R.id.empty);
        // The empty-list text is shown in place of the list whenever the adapter has no rows,
        // including when a filter matches nothing.
        listview_account.setEmptyView(emptySetView);


        listview_account.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                // The position must be stored before showContextMenu, because onCreateContextMenu
                // reads it to pick between the archive and unarchive items.
                account_list_selected_index = position;
                listview_account.showContextMenu();
                return true;
            }
        });

        // The adapter shows AccountMgr's item list; populateAccountList refreshes it after
        // AccountMgr calls change the items.
        listAdapter = new AccountListAdapter(this, R.layout.account_row, AccountMgr.getAccountList());
        listview_account.setAdapter(listAdapter);

        // Runs on every change the adapter reports, including filter results, and shows the count
        // of rows now visible.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (item_count_toast != null) {
                    item_count_toast.cancel();
                }
                item_count_toast = Toast.makeText(getApplicationContext(), "Total: "+listAdapter.getCount()+" item(s)", Toast.LENGTH_SHORT);
                item_count_toast.show();
            }
        });


        // The list's long-press menu is built in onCreateContextMenu, which tells it apart from
        // photo frames by view id.
        registerForContextMenu(listview_account);
    }

    /**
     * Refreshes the list and, when need_to_save is true, writes the items through
     * PrefMgr.saveAccounts. A failed save only shows a toast; the changes stay in memory.
     */
    private void populateAccountList(boolean need_to_save){
        listAdapter.notifyDataSetChanged();
        if (need_to_save) {
            if (PrefMgr.saveAccounts(getApplicationContext()) == false) {
                Toast.makeText(this, R.string.fail_save_items,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the camera's temp photo files when the activity is destroyed.
        CommFunc.deleteTempImages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        option_menu = menu;

        // option_menu is stored above before inflating, and the items looked up below come from
        // menu_main.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Store instance of the menu item containing the SearchView
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem search = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) search.getActionView();

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The search box is always expanded, with a submit button, and typing calls
        // onQueryTextChange on this activity.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);


        // Width cap in pixels for the expanded search field.
        searchView.setMaxWidth(900);

        // The close item only appears while a page is shown; enableCloseBtn switches it.
        menu.findItem(R.id.action_close).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            showSettingDialog();
            return true;
        }

        if (id == R.id.action_addnew) {
            // Both arguments null opens an empty form; the quick-add flow passes a date and photo
            // instead.
            showNewAccDialog(null, null);
            return true;
        }

        if (id == R.id.action_export) {
            showExportAccDialog(this);
            return true;
        }

        if (id == R.id.action_import) {
            if (PrefMgr.isPremium) {
                showImportFileDialog();
                return true;
            }
            enableCloseBtn(true);
            showPremiumFeatureView();
            return true;
        }

        if (id == R.id.action_about) {
            enableCloseBtn(true);
            showAboutView();
            return true;
        }

        if (id == R.id.action_close) {
            enableCloseBtn(false);
            // Closing hides the page view and restores the normal menu; the page is not unloaded.
            webview_main.setVisibility(View.GONE);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Quick add takes the photo first: the camera starts right away and this dialog is only built
     * here. onActivityResult shows it once a photo arrives, with OK disabled until the expiry date
     * text changes. OK then opens the full add form with the date and photo.
     */
    private void showQuickAddItemDialog() {
        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the custom layout
        final View customLayout = LayoutInflater.from(this).inflate(R.layout.quick_new_item, null);
        builder.setView(customLayout);

        final TextView tv_expiry_date_value = customLayout.findViewById(R.id.tv_expiry_date_value);

        final ImageView iv_photo = customLayout.findViewById(R.id.iv_photo);
        // Marks the quick-add flow, so the camera result lands in this ImageView instead of a
        // photo strip.
        active_photo_iv = iv_photo;

        // Initiate Camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a temp file whose path onActivityResult reads back through
        // CommFunc.getTempImage and getTempImagePath.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, CommFunc.getTempImageUri(getApplicationContext()));
        // Request code 0 is the camera case in onActivityResult; 1 is the gallery.
        startActivityForResult(takePictureIntent, 0);

        // Positive button
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The date text may be empty if OK could be pressed without the date having
                // changed.
                String expiry_date = tv_expiry_date_value.getText().toString();

                // The same ImageView is handed over; showNewAccDialog detaches it from this layout
                // and puts it into its photo strip.
                showNewAccDialog(expiry_date, iv_photo);

                active_date_tv = null;
                active_photo_iv = null;
            }
        });

        // Negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                active_photo_iv = null;
                active_date_tv = null;
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.add_item));
        // Kept for onActivityResult, which shows this dialog after the photo has loaded or cancels
        // it if the camera was cancelled.
        active_dialog = alertDialog;

        // Check if expire date is filled
        // Create and register text watcher
        // expiry date text change listener
        tv_expiry_date_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the expiry text enables OK; nothing here disables it again.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

    }

    /**
     * Add form, empty or pre-filled by quick add. OK stays enabled only while an expiry date is
     * set and either a description or at least one photo is given; four listeners below recheck
     * this on each change.
     */
    private void showNewAccDialog(String expiry_date, ImageView iv_title_image){
        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the custom layout
        final View v = LayoutInflater.from(this).inflate(R.layout.add_new_account, null);
        builder.setView(v);

        // Clear the array list
        newItems.clear();
        orgItems.clear();
        deletedItems.clear();

        // Get UI components
        final TextView tv_expiry_date_value = v.findViewById(R.id.tv_expiry_date_value);
        final EditText et_desc = v.findViewById(R.id.et_desc);
        final TextView tv_purchase_date_value = v.findViewById(R.id.tv_purchase_date_value);
        final EditText et_notify_days = v.findViewById(R.id.et_notify_days);
        final Spinner spinner_location = v.findViewById(R.id.spinner_location);
        final Button btn_add_location = v.findViewById(R.id.btn_add_location);
        final ImageButton ib_camera = v.findViewById(R.id.ib_camera);
        final ImageButton ib_gallery = v.findViewById(R.id.ib_gallery);
        final HorizontalScrollView sv_photo = v.findViewById(R.id.sv_photo);
        final CheckBox cb_expire_day = v.findViewById(R.id.cb_expire_day);

        // Set data to spinner
        List<String> location_list = new ArrayList<String>(LocationMgr.getLocationList());
        location_list.remove(0);
        location_list.remove(0);
        location_list.add(0, "");
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this, R.layout.vcedmgr_spinner_dropdown_item, location_list);
        locationAdapter.setDropDownViewResource(R.layout.vcedmgr_spinner_dropdown_item);
        spinner_location.setAdapter(locationAdapter);

        // Add new location button click listener
        btn_add_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-location dialog swaps this form's spinner adapter; the new location is
                // stored only with an item saved through this form.
                showAddNewLocationDialog(spinner_location);

            }
        });

        final Date today;
        Calendar calendar = Calendar.getInstance();
        // The purchase date defaults to today; the suggested reminder days are computed from it.
        today = new Date(calendar.getTimeInMillis());
        tv_purchase_date_value.setText(CommFunc.date2Str(today));

        // Must be set before the camera or gallery can return, because onActivityResult adds
        // frames to this layout.
        active_photos_ll = sv_photo.findViewById(R.id.ll_sv_photo);

        // Camera button click listener
        ib_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initiate Camera
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, CommFunc.getTempImageUri(getApplicationContext()));
                // Same temp-file camera start as quick add, but active_photo_iv is null here, so
                // the photo is added to the strip.
                startActivityForResult(takePictureIntent, 0);
            }
        });

        // Gallery button click listener
        ib_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1: the gallery case in onActivityResult reads the picked image from
                // the returned intent's data URI.
                startActivityForResult(pickPhoto , 1);
            }
        });

        //  Expire day check box state listener
        cb_expire_day.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_notify_days.setEnabled(true);
                    // Calculate notify_days
                    long notify_days = CommFunc.getSuggestedNotifyDays(
                            CommFunc.Str2Date(tv_purchase_date_value.getText().toString()),
                            CommFunc.Str2Date(tv_expiry_date_value.getText().toString())
                    );
                    et_notify_days.setText(String.valueOf(notify_days));
                } else  {
                    et_notify_days.setEnabled(false);
                    et_notify_days.setText("");
                }
            }
        });

        // Settings default first; a pre-filled expiry date below replaces it with the suggested
        // value.
        et_notify_days.setText(String.valueOf(PrefMgr.default_notify_days));

        // Pre-fill expiry date
        if (expiry_date!=null && !expiry_date.isEmpty()){
            tv_expiry_date_value.setText(expiry_date);

            long notify_days = CommFunc.getSuggestedNotifyDays(
                    CommFunc.Str2Date(tv_purchase_date_value.getText().toString()),
                    CommFunc.Str2Date(expiry_date)
            );
            et_notify_days.setText(String.valueOf(notify_days));
        }
        // Pre-fill photo
        if (iv_title_image!=null) {
            ((LinearLayout) iv_title_image.getParent()).removeView(iv_title_image);
            iv_title_image.setPadding(0, 0, 0, 0);
            // Padding and height are reset so the photo fits the strip's height like the other
            // frames.
            iv_title_image.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            iv_title_image.setLongClickable(true);
            iv_title_image.setClickable(true);
            // Long-press on a strip frame opens the image menu (set as title or remove) in
            // onCreateContextMenu.
            registerForContextMenu(iv_title_image);
            active_photos_ll.addView(iv_title_image);
            newItems.add(iv_title_image);
        }

        // Positive button
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String desc = et_desc.getText().toString();
                String notify_days_s = et_notify_days.getText().toString();
                int notify_days = 0;
                try {
                    // An empty field (box unchecked) or text that is not a number leaves
                    // notify_days at 0.
                    notify_days = Integer.parseInt(notify_days_s);
                } catch (Exception e){}
                Date expire_date = CommFunc.Str2Date(tv_expiry_date_value.getText().toString());
                Date purchase_date = CommFunc.Str2Date(tv_purchase_date_value.getText().toString());
                // The blank first entry gives an empty location.
                String location = spinner_location.getSelectedItem().toString();

                List<String> photo_path = new ArrayList<String>();

                // Frames are saved in strip order, so the photo at index 0, where
                // action_set_as_title_photo puts the title, becomes the first path. Null original
                // lists are passed because a new item has no stored photos.
                for (int idx = 0; idx < active_photos_ll.getChildCount(); idx++) {
                    ImageView frame = (ImageView) active_photos_ll.getChildAt(idx);
                    String fn = CommFunc.saveImage(frame, null, null);
                    // As in modify, a failed image save aborts the whole add.
                    if (fn!=null) photo_path.add(fn);
                    else {
                        Toast.makeText(getApplicationContext(), R.string.fail_create_image, Toast.LENGTH_SHORT).show();
                        active_photos_ll = null;
                        active_date_tv = null;
                        return;
                    }
                }

                // Add to Account List
                AccountMgr.addItem(desc, location, photo_path, purchase_date, expire_date, notify_days);
                populateAccountList(true);

                // Update location spinner
                reloadLocationSpinner();

                Toast.makeText(getApplicationContext(), R.string.item_create,
                        Toast.LENGTH_SHORT).show();

                // The static fields are reset so later camera or gallery results and context
                // actions do not reach this closed dialog.
                active_photos_ll = null;
                active_date_tv = null;
                newItems.clear();
                orgItems.clear();
                deletedItems.clear();
            }
        });

        // Negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                active_photos_ll = null;
                active_date_tv = null;

                newItems.clear();
                orgItems.clear();
                deletedItems.clear();
                dialog.cancel();
            }
        });

        // The dialog must be shown before getButton, because the buttons do not exist until then.
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.add_item));
        alertDialog.show();

        // Check if expire date is filled
        if(expiry_date == null || expiry_date.isEmpty()) {
            // Without a quick-add date OK starts disabled; with one it starts enabled, as the date
            // is set and the quick-add photo is in the strip.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        // Create and register text watcher
        // Desc text change listener
        et_desc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() && active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // expiry date text change listener
        tv_expiry_date_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() &&  active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }

                // Calculate notify_days
                long notify_days = CommFunc.getSuggestedNotifyDays(
                        CommFunc.Str2Date(tv_purchase_date_value.getText().toString()),
                        CommFunc.Str2Date(expiry_date)
                );
                // Recomputed on every date change while the box is checked, replacing any value
                // typed in the field.
                if (cb_expire_day.isChecked()) et_notify_days.setText(String.valueOf(notify_days));
            }

        });

        // active_photos_ll change listener
        active_photos_ll.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() &&  active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }

            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() &&  active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Code 0 is the camera and code 1 the gallery. Each fills either the quick-add ImageView
        // or the photo strip of the open form, depending on the static targets.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case 0:  // Camera
                if(resultCode == RESULT_OK){

                    // Reads back the temp file the camera wrote; if it cannot be read, only a
                    // toast is shown and nothing is added.
                    Bitmap bm = CommFunc.getTempImage();
                    if (bm==null){
                        Toast.makeText(this, R.string.fail_load_temp_photo,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-null active_photo_iv means the quick-add flow.
                        if (active_photo_iv!=null){
                            // Load image to edit control
                            int width = 1080;
                            // The display size is 1080 wide with the photo's aspect ratio kept.
                            // For example a 4000x3000 photo gives 1080 / 4000 * 3000 = 810 high.
                            // The bitmap is read only for these sizes; Glide loads the file
                            // itself.
                            int height =  (int) (width/((float) bm.getWidth()) * bm.getHeight());

                            active_photo_iv.getLayoutParams().height = 0;
                            active_photo_iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            active_photo_iv.setAdjustViewBounds(true);
                            // Glide 3 call chain: RESULT caches the resized image on disk,
                            // IMMEDIATE puts this load first, and dontAnimate shows it without a
                            // fade.
                            Glide.with(getApplicationContext()).load(CommFunc.getTempImagePath())
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .priority(Priority.IMMEDIATE)
                                    .dontAnimate()
                                    .override(width, height)
                                    .into(active_photo_iv);
                            // The dialog is not shown while the activity is finishing, because its
                            // window is going away.
                            if (isFinishing()==false) {
                                active_dialog.show();
                                // OK stays off until the expiry date text changes, which the
                                // quick-add text watcher then enables.
                                active_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                        } else {
                            // Create Image View
                            final ImageView frame = new ImageView(getApplicationContext());
                            frame.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            frame.setAdjustViewBounds(true);
                            frame.setPadding(10,0,0,0);
                            // Load image to edit control
                            int width = 1080;
                            int height =  (int) (width/((float) bm.getWidth()) * bm.getHeight());
                            Glide.with(getApplicationContext()).load(CommFunc.getTempImagePath())
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .priority(Priority.IMMEDIATE)
                                    .dontAnimate()
                                    .override(width, height)
                                    .into(frame);

                            // Adding the frame fires the strip's hierarchy listener, which
                            // rechecks the OK rule.
                            active_photos_ll.addView(frame);
                            frame.setLongClickable(true);
                            frame.setClickable(true);
                            registerForContextMenu(frame);
                            // Tracked as a new photo; only orgItems affects deletedItems.
                            newItems.add(frame);
                        }
                    }
                } else {
                    // Back from camera
                    if (resultCode==RESULT_CANCELED && active_dialog!=null){
                        // Backing out of the camera also drops the quick-add dialog and its photo
                        // target.
                        active_dialog.cancel();
                        // active_dialog itself keeps pointing to the cancelled dialog.
                        active_photo_iv = null;
                    }
                }
                break;
            case 1:  // Gallery
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    Bitmap bm;
                    try {
                        // The picked image is decoded in full only to get its width and height; if
                        // it cannot be read, nothing is added.
                        bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Add photo to scroll view
                    final ImageView frame = new ImageView(getApplicationContext());
                    frame.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    frame.setAdjustViewBounds(true);
                    frame.setPadding(10,0,0,0);

                    int width = 1080;
                    int height =  (int) (width/((float) bm.getWidth()) * bm.getHeight());
                    // Loaded from the picked URI with the same 1080-wide sizing as camera photos,
                    // but with Glide's default caching.
                    Glide.with(getApplicationContext()).load(selectedImage).override(width, height).into(frame);


                    // The gallery button exists only in the add and modify forms, so
                    // active_photos_ll is set here.
                    active_photos_ll.addView(frame);
                    frame.setLongClickable(true);
                    frame.setClickable(true);
                    registerForContextMenu(frame);
                    newItems.add(frame);

                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
         MenuInflater inflater = getMenuInflater();
         if (v.getId()==R.id.account_list) {
             inflater.inflate(R.menu.menu_account_list, menu);
             // The item is fetched at the position saved by the long-press listener. Archived
             // items offer unarchive; every other state offers archive.
             int state = listAdapter.getItem(account_list_selected_index).getState();
             if (state==Account.STATE_ARCHIVED){
                 menu.findItem(R.id.action_archive_item).setVisible(false);
                 menu.findItem(R.id.action_unarchive_item).setVisible(true);
             } else {
                 menu.findItem(R.id.action_archive_item).setVisible(true);
                 menu.findItem(R.id.action_unarchive_item).setVisible(false);
             }

         } else if  (v instanceof ImageView){
             inflater.inflate(R.menu.menu_image_list, menu);
             // Items 0 and 1 of menu_image_list get their own click listeners holding the pressed
             // frame v. Returning true consumes the click, so onContextItemSelected does not see
             // these items.
             menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                     action_set_as_title_photo(v);
                     return true;
                 }
             });
             menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                     action_remove_photo((ImageView) v);
                     return true;
                 }
             });
         }
    }

    // set_as_title_photo
    public void action_set_as_title_photo(View v){
        // Removing and re-adding moves the frame to index 0. The OK handlers save frames in strip
        // order, so it becomes the item's first photo.
        active_photos_ll.removeView(v);
        active_photos_ll.addView(v, 0);
    }

    // remove photo
    public void action_remove_photo(ImageView view){
        // Get index
        int idx = orgItems.indexOf(view);
        // This is the photo's position in orgItems. A photo added during this session is not in
        // orgItems and has no stored file, so nothing is recorded for it.
        if (idx >= 0) deletedItems.add(idx);
        // Removal fires the hierarchy listener, which may disable OK when this was the last photo
        // and the description is empty.
        active_photos_ll.removeView(view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the list menu; each action reads the item at account_list_selected_index and
        // opens the matching dialog.
        switch (item.getItemId()) {
            case R.id.action_modify_item:
                action_modify_item();
                return true;
            case R.id.action_delete_item:
                action_delete_item();
                return true;
            case R.id.action_unarchive_item:
                action_unarchive_item();
                return true;
            case R.id.action_archive_item:
                action_archive_item();
                return true;
            case R.id.active_view_all_photo:
                action_view_all_photo();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void action_view_all_photo(){
        // The ListView's adapter is the same listAdapter, so the position selects from the
        // filtered rows.
        Account acc = (Account) ((ListView)findViewById(R.id.account_list)).getAdapter().getItem(account_list_selected_index);
        showViewAllPhotoDialog(acc);
    }

    private void action_modify_item(){
        Account acc = (Account) ((ListView)findViewById(R.id.account_list)).getAdapter().getItem(account_list_selected_index);
        showModifyAccDialog(acc);
    }

    private void action_archive_item(){
        Account acc = (Account) ((ListView)findViewById(R.id.account_list)).getAdapter().getItem(account_list_selected_index);
        showArchiveAccDialog(acc);
    }

    private void action_unarchive_item(){
        Account acc = (Account) ((ListView)findViewById(R.id.account_list)).getAdapter().getItem(account_list_selected_index);
        showUnarchiveAccDialog(acc);
    }

    private void action_delete_item(){
        Account acc = (Account) ((ListView)findViewById(R.id.account_list)).getAdapter().getItem(account_list_selected_index);
        showDeleteAccDialog(acc);
    }

    /**
     * Read-only gallery of an item's stored photos; tapping one opens it in an outside image
     * viewer.
     */
    private void showViewAllPhotoDialog(final Account acc) {
        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the custom layout
        final View v = LayoutInflater.from(this).inflate(R.layout.view_photos, null);
        builder.setView(v);

        final LinearLayout ll_photos = v.findViewById(R.id.ll_photos);

        final List<String> photo_paths = acc.getPhoto_paths();
        if (photo_paths.size()>0){
            for (int idx = 0; idx < photo_paths.size(); idx++) {
                // Photo paths are stored as file names under the system app folder's vcedmgr/image
                // directory; missing files are skipped silently.
                final File img_fn = new File(PrefMgr.system_app_folder_path+"/vcedmgr/image/"+photo_paths.get(idx));
                if (img_fn.exists()) {
                    // Add photo to scroll view
                    final ImageView frame = new ImageView(getApplicationContext());
                    ll_photos.addView(frame);
                    frame.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    frame.setAdjustViewBounds(true);
                    frame.setPadding(10, 0, 0, 0);
                    Glide.with(getApplicationContext()).load(img_fn).into(frame);
                    frame.setClickable(true);
                    frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open the photo in an image viewer
                            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                                    FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", img_fn) :
                                    Uri.fromFile(img_fn), "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                    });

                }
            }
        }

        // Neutral button
        builder.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // After show the neutral button exists; its width is set to MATCH_PARENT so it spans the
        // dialog.
        Button b = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)b.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        b.setLayoutParams(layoutParams);

    }

    /**
     * Same form as add, filled from acc. Stored photos become frames in orgItems, and OK hands
     * AccountMgr.updateItem the frames, the stored paths and deletedItems. Closing resets the same
     * static fields as add.
     */
    private void showModifyAccDialog(final Account acc){
        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the custom layout
        final View v = LayoutInflater.from(this).inflate(R.layout.add_new_account, null);
        builder.setView(v);

        // Clear the array list
        newItems.clear();
        orgItems.clear();
        deletedItems.clear();

        // Get UI components
        final TextView tv_expiry_date_value = v.findViewById(R.id.tv_expiry_date_value);
        final EditText et_desc = v.findViewById(R.id.et_desc);
        final TextView tv_purchase_date_value = v.findViewById(R.id.tv_purchase_date_value);
        final EditText et_notify_days = v.findViewById(R.id.et_notify_days);
        final Spinner spinner_location = v.findViewById(R.id.spinner_location);
        final Button btn_add_location = v.findViewById(R.id.btn_add_location);
        final ImageButton ib_camera = v.findViewById(R.id.ib_camera);
        final ImageButton ib_gallery = v.findViewById(R.id.ib_gallery);
        final HorizontalScrollView sv_photo = v.findViewById(R.id.sv_photo);
        final CheckBox cb_expire_day = v.findViewById(R.id.cb_expire_day);

        // Set data to spinner
        List<String> location_list = new ArrayList<String>(LocationMgr.getLocationList());
        // Same reshaping as in the add form: the first two entries are dropped and a blank entry
        // is put first.
        location_list.remove(0);
        location_list.remove(0);
        location_list.add(0, "");
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this, R.layout.vcedmgr_spinner_dropdown_item, location_list);
        locationAdapter.setDropDownViewResource(R.layout.vcedmgr_spinner_dropdown_item);
        spinner_location.setAdapter(locationAdapter);

        // Add new location button click listener
        btn_add_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddNewLocationDialog(spinner_location);

            }
        });

        // Set before the stored photos are added below and before any camera or gallery result.
        active_photos_ll = sv_photo.findViewById(R.id.ll_sv_photo);

        // Camera button click listener
        ib_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initiate Camera
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, CommFunc.getTempImageUri(getApplicationContext()));
                startActivityForResult(takePictureIntent, 0);
            }
        });

        // Gallery button click listener
        ib_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto , 1);
            }
        });

        //  Expire day check box state listener
        cb_expire_day.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_notify_days.setEnabled(true);
                    // Calculate notify_days
                    long notify_days = CommFunc.getSuggestedNotifyDays(
                            CommFunc.Str2Date(tv_purchase_date_value.getText().toString()),
                            CommFunc.Str2Date(tv_expiry_date_value.getText().toString())
                    );
                    et_notify_days.setText(String.valueOf(notify_days));
                } else  {
                    et_notify_days.setEnabled(false);
                    et_notify_days.setText("");
                }
            }
        });

        // Load account info...

        // Add photos to scroll view
        final List<String> photo_paths = acc.getPhoto_paths();
        // Photo files are added in path order, skipping missing ones. The hierarchy listener is
        // only set later, so these adds do not touch the OK state.
        if (photo_paths.size()>0){
            for (int idx = 0; idx < photo_paths.size(); idx++) {
                final File img_fn = new File(PrefMgr.system_app_folder_path+"/vcedmgr/image/"+photo_paths.get(idx));
                if (img_fn.exists()) {
                    // Add photo to scroll view
                    final ImageView frame = new ImageView(getApplicationContext());
                    active_photos_ll.addView(frame);
                    frame.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    frame.setAdjustViewBounds(true);
                    frame.setPadding(10, 0, 0, 0);
                    Glide.with(getApplicationContext()).load(img_fn).into(frame);
                    frame.setLongClickable(true);
                    frame.setClickable(true);
                    registerForContextMenu(frame);
                    // Frames from stored files go into orgItems; action_remove_photo records their
                    // positions in this list.
                    orgItems.add(frame);
                }
            }
        }

        tv_purchase_date_value.setText(CommFunc.date2Str(acc.getPurchase_date()));
        tv_expiry_date_value.setText(CommFunc.date2Str(acc.getExpiry_date()));
        // 0 days means no reminder. If the box was checked, setChecked(false) runs its listener,
        // which does the same; the two explicit lines cover a box that was already unchecked.
        if (acc.getNotify_days() == 0){
            cb_expire_day.setChecked(false);
            et_notify_days.setEnabled(false);
            et_notify_days.setText("");
        } else {
            // A stored value is shown as is; the box keeps whatever state the layout gives it.
            et_notify_days.setText(String.valueOf(acc.getNotify_days()));
        }

        et_desc.setText(acc.getDesc());

        // Set previous location
        for (int i=0; i<spinner_location.getCount();i++){
            if (spinner_location.getItemAtPosition(i).toString().equals(acc.getLocation())){
                spinner_location.setSelection(i);
                break;
            }
        }

        // Positive button
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String desc = et_desc.getText().toString();

                int notify_days = 0;
                try {
                    // An empty or non-numeric field stores 0 days, as in the add form.
                    notify_days  = Integer.parseInt(et_notify_days.getText().toString());
                } catch (Exception e){}

                Date expire_date = CommFunc.Str2Date(tv_expiry_date_value.getText().toString());
                Date purchase_date = CommFunc.Str2Date(tv_purchase_date_value.getText().toString());
                String location = spinner_location.getSelectedItem().toString();

                List<String> photo_path = new ArrayList<String>();

                for (int idx = 0; idx < active_photos_ll.getChildCount(); idx++) {
                    ImageView frame = (ImageView) active_photos_ll.getChildAt(idx);

                    // Save image to folder
                    String fn = CommFunc.saveImage(frame, orgItems, photo_paths);
                    if (fn!=null) photo_path.add(fn);
                    else {
                        Toast.makeText(getApplicationContext(), R.string.fail_create_image, Toast.LENGTH_SHORT).show();
                        active_photos_ll = null;
                        active_date_tv = null;
                        return;
                    }
                }
                // deletedItems holds orgItems positions of removed stored photos.
                AccountMgr.updateItem(acc, desc, location, photo_path, purchase_date, expire_date, notify_days, deletedItems);

                populateAccountList(true);

                // Update location spinner
                reloadLocationSpinner();

                Toast.makeText(getApplicationContext(), R.string.item_modified,
                        Toast.LENGTH_SHORT).show();

                active_photos_ll = null;
                active_date_tv = null;

                newItems.clear();
                orgItems.clear();
                deletedItems.clear();

            }
        });

        // Negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                active_photos_ll = null;
                active_date_tv = null;

                newItems.clear();
                orgItems.clear();
                deletedItems.clear();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.modify_item));
        // OK is not disabled at first: an existing item already has an expiry date, so the rule
        // starts satisfied.
        alertDialog.show();

        // Desc text change listener
        et_desc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() &&  active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        // expiry date text change listener
        tv_expiry_date_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() && active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }

                // Calculate notify_days
                long notify_days = CommFunc.getSuggestedNotifyDays(
                        CommFunc.Str2Date(tv_purchase_date_value.getText().toString()),
                        CommFunc.Str2Date(expiry_date)
                );
                if (cb_expire_day.isChecked()) et_notify_days.setText(String.valueOf(notify_days));
            }
        });
        // active_photos_ll change listener
        active_photos_ll.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() &&  active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }

            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                String desc = et_desc.getText().toString();
                String expiry_date = tv_expiry_date_value.getText().toString().trim();
                if (expiry_date.isEmpty() || (desc.isEmpty() && active_photos_ll.getChildCount()==0)){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }

            }
        });

    }

    private void showArchiveAccDialog(final Account acc){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Archive the item
                AccountMgr.ArchiveItem(acc);
                populateAccountList(true);
                // The list is saved, and the current search text is applied again so the archived
                // item leaves or enters the view.
                listAdapter.getFilter().filter(active_search_str);

                Toast.makeText(getApplicationContext(), R.string.item_archived,
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.archive_item_q));
        alertDialog.show();
    }

    private void showUnarchiveAccDialog(final Account acc){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Unarchive the item
                AccountMgr.UnarchiveItem(acc);
                populateAccountList(true);
                // The same re-filter as archive, for the reverse change.
                listAdapter.getFilter().filter(active_search_str);

                Toast.makeText(getApplicationContext(), R.string.item_unarchived,
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.unarchive_item_q));
        alertDialog.show();
    }

    private void showDeleteAccDialog(final Account acc){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the item
                AccountMgr.deleteItem(acc);
                populateAccountList(true);
                // Update location spinner
                reloadLocationSpinner();
                Toast.makeText(getApplicationContext(), R.string.item_deleted,
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.delete_item_q));
        alertDialog.show();
    }

    /**
     * Lists the ".edlz" files in the vcedmgr folder of the user app folder by name without
     * extension; OK imports the chosen one and refreshes the list and location spinner.
     */
    private void showImportFileDialog(){

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the custom layout
        final View v = LayoutInflater.from(this).inflate(R.layout.import_file, null);
        builder.setView(v);

        final ArrayList<String> values = new ArrayList<String>();
        File curDir = new File(PrefMgr.user_app_folder_path+"/vcedmgr/");

        // A missing folder is created once more; if it still does not exist, the dialog is not
        // shown.
        if (curDir.exists() == false){
            CommFunc.createAppFolder();

            curDir = new File(PrefMgr.user_app_folder_path+"/vcedmgr/");
            if (curDir.exists() == false) {
                Toast.makeText(getApplicationContext(), R.string.app_folder_not_exist,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        File [] fs = curDir.listFiles();
        for(int i = 0; i < fs.length; i++) {
            File f = fs[i];
            // Each match is put at the front, so names appear in reverse listFiles order. For
            // example "backup.edlz" is shown as "backup".
            if(fs[i].getPath().endsWith(".edlz"))
                values.add(0,f.getName().substring(0,f.getName().lastIndexOf(".edlz")));
        }

        final ListView filelist = v.findViewById(R.id.listview_importfile);
        filelist.setAdapter(null);
        // Single-choice mode lets getCheckedItemPosition report the chosen row when OK is pressed.
        filelist.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, values));
        filelist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        filelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {

                // The row is marked checked, then the visible row views are colored: the tapped
                // one cyan, the others white.
                filelist.setItemChecked(position, true);

                for(int i = 0; i < myAdapter.getChildCount(); i++){
                    if(position == i ){
                        myAdapter.getChildAt(i).setBackgroundColor(Color.CYAN);
                    }else{
                        myAdapter.getChildAt(i).setBackgroundColor(Color.WHITE);
                    }
                }

            }
        });

        // Positive button
        builder.setCancelable(false).setPositiveButton(R.string.import_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // With nothing chosen, only a toast is shown.
                if (filelist.getCheckedItemPosition() < 0) {
                    Toast.makeText(getApplicationContext(), R.string.no_file_selected,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The full path is rebuilt from the shown name by adding the folder and the
                    // ".edlz" extension back.
                    String fn = PrefMgr.user_app_folder_path+"/vcedmgr/"+filelist.getItemAtPosition(filelist.getCheckedItemPosition()).toString()+".edlz";

                    if (PrefMgr.importAccounts(new File(fn))) {
                        // Import success
                        populateAccountList(true);
                        LocationMgr.loadLocationList(getApplicationContext());
                        reloadLocationSpinner();
                        listAdapter.getFilter().filter("|"+getResources().getString(R.string.all_locations));
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.import_file_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        if (values.size() >0)
            alertDialog.setTitle(R.string.import_from_file);
        else
            alertDialog.setTitle(R.string.no_import_file_found);

        alertDialog.show();
    }

    private void showExportAccDialog(final Context context){

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the custom layout
        final View v = LayoutInflater.from(this).inflate(R.layout.export_file, null);
        builder.setView(v);

        final EditText et_filename = v.findViewById(R.id.et_filename);
        // The default file name is the current time in yyyyMMdd_HHmmss form.
        et_filename.setText(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));

        // Positive button
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String filename = et_filename.getText().toString();

                // A toast is shown only on success; a failed export gives no message.
                if (PrefMgr.exportAccounts(context, filename)){
                    Toast.makeText(getApplicationContext(), R.string.item_exported,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.export_account_q);
        alertDialog.show();

        // The existing export names are collected after the dialog is shown; if the folder is
        // missing the watcher is never attached.
        final ArrayList<String> values = new ArrayList<String>();
        File curDir = new File(PrefMgr.user_app_folder_path+"/vcedmgr/");

        if (curDir.exists() == false){
            CommFunc.createAppFolder();

            curDir = new File(PrefMgr.user_app_folder_path+"/vcedmgr/");
            if (curDir.exists() == false) {
                Toast.makeText(getApplicationContext(), R.string.app_folder_not_exist,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        File [] fs = curDir.listFiles();
        for(int i = 0; i < fs.length; i++) {
            File f = fs[i];
            if(fs[i].getPath().endsWith(".edlz"))
                values.add(0,f.getName().substring(0,f.getName().lastIndexOf(".edlz")));
        }

        // Filename text change listener
        et_filename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String filename = et_filename.getText().toString();

                // Empty names disable OK. A name equal to an existing file name (without
                // extension) turns red, disables OK and shows a toast. The check runs only after
                // the text has been edited.
                if (filename.isEmpty()){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    boolean filenameExist = false;
                    for (String fn: values) {
                        if (filename.equals(fn)){
                            filenameExist = true;
                            break;
                        }
                    }
                    if (filenameExist){
                        et_filename.setTextColor(Color.RED);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        Toast.makeText(getApplicationContext(), R.string.file_already_exist,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        et_filename.setTextColor(Color.BLACK);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }

                }

            }
        });

    }

    private void showPremiumFeatureView(){

        // Asset page of the app; the close menu item hides it again.
        final String url = "file:///android_asset/premium.html";
        webview_main.loadUrl(url);
        webview_main.setVisibility(View.VISIBLE);
    }

    private void showAboutView(){
        final String url = "file:///android_asset/about.html";
        webview_main.loadUrl(url);
        webview_main.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a location to the given form spinner only: the list is rebuilt as blank, the new name,
     * then the real locations, and the new name is selected. For example ["a","b","Home"] with
     * "Garage" becomes ["","Garage","Home"], index 1 selected.
     */
    private void showAddNewLocationDialog(final Spinner spinner){
        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the custom layout
        final View v = LayoutInflater.from(this).inflate(R.layout.add_new_location, null);
        builder.setView(v);

        final EditText et_new_location = v.findViewById(R.id.et_new_location);

        // Positive button
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String new_location = et_new_location.getText().toString();

                List<String> location_list = new ArrayList<String>(LocationMgr.getLocationList());
                location_list.remove(0);
                location_list.remove(0);
                location_list.add(0,new_location);
                location_list.add(0, "");

                ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(spinner.getContext(), R.layout.vcedmgr_spinner_dropdown_item, location_list);
                locationAdapter.setDropDownViewResource(R.layout.vcedmgr_spinner_dropdown_item);
                spinner.setAdapter(locationAdapter);
                spinner.setSelection(1);

                Toast.makeText(getApplicationContext(), R.string.location_added,
                        Toast.LENGTH_SHORT).show();
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggling with HIDE_IMPLICIT_ONLY closes the keyboard opened when this dialog
                // appeared.
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0); // hide
            }
        });

        // Negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0); // hide
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.new_location));
        alertDialog.show();

        // Disable OK until a valid location is entered
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        et_new_location.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String new_location = et_new_location.getText().toString();

                if (new_location.isEmpty() ){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (LocationMgr.isLocationExist(new_location) || new_location.length()>30){
                        et_new_location.setTextColor(Color.RED);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        et_new_location.setTextColor(Color.BLACK);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                    }
                }
            }
        });
        // Focus and a forced keyboard open so the user can type at once.
        et_new_location.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // show

    }

    /**
     * Settings dialog: language choice and a rating button. OK saves the language and recreates
     * the activity.
     */
    private void showSettingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View v = LayoutInflater.from(this).inflate(R.layout.setting, null);
        builder.setView(v);

        // Find UI components
        final Spinner spinner_language = v.findViewById(R.id.spinner_language);

        // Set data for language spinner
        List<String> lang_list = new ArrayList<String>();
        // Two language entries; their positions map to locales through
        // CommFunc.getSpinnerIndexFromLocale and getLocaleFromSpinnerIndex.
        lang_list.add("English");
        lang_list.add("繁體中文");
        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this, R.layout.vcedmgr_spinner_dropdown_item, lang_list);
        langAdapter.setDropDownViewResource(R.layout.vcedmgr_spinner_dropdown_item);
        spinner_language.setAdapter(langAdapter);

        // Set default language
        spinner_language.setSelection(CommFunc.getSpinnerIndexFromLocale(PrefMgr.language));


        // Kept because inside the listener below this would refer to the listener, not the
        // activity.
        final AppCompatActivity c = this;

        Button btn_rate = v.findViewById(R.id.btn_rate);
        btn_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommFunc.callUserRating(getApplicationContext());
            }
        });

        // Positive button
        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                PrefMgr.language = CommFunc.getLocaleFromSpinnerIndex(spinner_language.getSelectedItemPosition());

                // Save preference
                PrefMgr.saveSetting(getApplicationContext());

                // Set language
                CommFunc.setLanguage(getBaseContext(), c);

                // recreate builds the activity again, so all views are inflated with the new
                // language.
                recreate();
            }
        });
        // Negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.setting);

        alertDialog.show();

    }

    /**
     * Reloads LocationMgr and shows its whole list in the main spinner, unlike the form spinners,
     * which drop the first two entries. The new adapter starts on the first entry.
     */
    private void reloadLocationSpinner(){
        LocationMgr.loadLocationList(getBaseContext());
        Spinner sl = findViewById(R.id.spinner_location);
        List<String> location_list = new ArrayList<String>(LocationMgr.getLocationList());
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this, R.layout.vcedmgr_spinner_dropdown_item, location_list);
        locationAdapter.setDropDownViewResource(R.layout.vcedmgr_spinner_dropdown_item);
        sl.setAdapter(locationAdapter);
    }

    private void initStateSpinner(){
        Spinner ss = findViewById(R.id.spinner_state);
        // Order matters: these texts are sent to the adapter filter with a "^" prefix when
        // selected.
        List<String> sl = new ArrayList<String>();
        sl.add(getResources().getString(R.string.all_items));
        sl.add(getResources().getString(R.string.to_be_expired));
        sl.add(getResources().getString(R.string.expired));
        sl.add(getResources().getString(R.string.archived));
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this, R.layout.vcedmgr_spinner_dropdown_item, sl);
        stateAdapter.setDropDownViewResource(R.layout.vcedmgr_spinner_dropdown_item);
        ss.setAdapter(stateAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //implement the Searchview OnQueryTextListener for action bar
    @Override
    public boolean onQueryTextSubmit(String searchquery) {
        // Returning false leaves submit to the SearchView's default handling; the filter already
        // follows each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchquery) {
        // Stored so that archive and unarchive can apply the same search again.
        active_search_str = searchquery;

        listAdapter.getFilter().filter(searchquery);
        listview_account.setFilterText(searchquery);

        return false;
    }

    public void showDatePickerDialog(View v) {
        // The fragment is static and has no reference to this activity's views, so the target
        // TextView reaches it only through this static field.
        active_date_tv = (TextView)v;

        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Static nested fragment; the framework can create it again without an outer instance. It
     * reads and writes the TextView set in showDatePickerDialog.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int year, month, day;

            // An empty field starts the picker on today; otherwise it starts on the date parsed
            // from the field.
            if (active_date_tv.getText().toString().isEmpty()){
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH); // range 0-11
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } else {
                Date d = CommFunc.Str2Date(active_date_tv.getText().toString());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH); // range 0-11
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }

            // Use the entered date, or the current date, as the default date in the picker
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month is 0-based, so index 0 becomes "01" and day 7 becomes "07". The result has
            // the form yyyy-MM-dd, the same text the dialogs parse back with CommFunc.Str2Date.
            String str_month = String.format("%02d", month+1);
            String str_day = String.format("%02d", day);
            String str_date =  String.format("%04d", year)+"-"+str_month+"-"+str_day;

            // Setting the text triggers the target field's TextWatchers, which recheck the OK
            // button and the suggested reminder days.
            active_date_tv.setText(str_date);
        }
    }

    private void requestPermission(){
        // Both storage permissions are requested together if either is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            requestPermission(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    private void requestPermission(String[] perms, int requestedPermissionsCode){
        ActivityCompat.requestPermissions(this, perms, requestedPermissionsCode);
    }

    // Callback with request result
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the first result is checked. A denial, or an empty result from a cancelled
                // request, ends the process with System.exit(1); a grant creates the app folder,
                // which may have failed in onCreate.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    System.exit(1);
                else
                    CommFunc.createAppFolder();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
