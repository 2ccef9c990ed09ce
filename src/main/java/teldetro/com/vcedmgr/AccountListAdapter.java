/*
 * Feeds Account rows to a list view, binding each account into the account_row layout, and filters
 * them through criteria that persist between filter calls. The first character of a filter
 * constraint picks which criterion that call changes: '|' sets the location, '^' sets a state
 * label, and anything else sets the description text. Each call then re-runs all three criteria
 * over the full list. getCount and getItem read filteredList, which publishResults replaces, so
 * the view only shows matching accounts. The status badge's color and text come from the days left
 * until expiry.
 */
package teldetro.com.vcedmgr;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AccountListAdapter extends ArrayAdapter<Account> implements Filterable {
    private List<Account> accList;
    private List<Account> filteredList;
    private AccountFilter accFilter;

    public AccountListAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    public AccountListAdapter(@NonNull Context context, @LayoutRes int textViewResourceId, List<Account> acc_list) {
        super(context, textViewResourceId, acc_list);
        this.accList = acc_list;
        // filteredList starts as the same list object as accList, so before any filtering every
        // account shows.
        this.filteredList = this.accList;
        if (accFilter == null) accFilter = new AccountFilter();
    }

    @Override
    public int getCount() {
        // Size comes from the filtered list, not from the list handed to ArrayAdapter, so rows
        // hidden by the filter are not counted.
        return filteredList.size();
    }

    @Override
    public Account getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public Filter getFilter() {
        // Created lazily here as well, because the constructor without a list does not create it.
        if (accFilter == null) {
            accFilter = new AccountFilter();
        }
        return accFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final Account acc = getItem(position);

        // A recycled row view is reused as is; a new one is inflated only when none is given.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.account_row, null);

        }

        if (acc != null) {
            ImageView iv_photo = v.findViewById(R.id.iv_photo);
            TextView tv_purchase_date = v.findViewById(R.id.tv_purchase_date);
            TextView tv_expiry_date = v.findViewById(R.id.tv_expiry_date);
            TextView tv_location = v.findViewById(R.id.tv_location);
            TextView tv_notify_days = v.findViewById(R.id.tv_notify_days);
            TextView tv_desc = v.findViewById(R.id.tv_desc);
            TextView tv_status = v.findViewById(R.id.tv_status);

            if (tv_purchase_date != null) {
                tv_purchase_date.setText(CommFunc.date2Str(acc.getPurchase_date()));
            }
            if (tv_expiry_date != null) {
                tv_expiry_date.setText(CommFunc.date2Str(acc.getExpiry_date()));
                // Days to expiry can be fractional and negative once the date has passed; an
                // archived state overrides every date-based badge.
                float days_to_expiry = CommFunc.getTimeToExpiry(acc.getExpiry_date());
                if (acc.getState() == Account.STATE_ARCHIVED) {
                    tv_status.setBackgroundColor(Color.rgb(170, 183, 184));
                    tv_status.setText(R.string.archived);
                } else if (days_to_expiry <= 0) {
                    tv_status.setBackgroundColor(Color.rgb(241, 148, 138));
                    // Past expiry is shown in three bands: for example -3.4 shows "3" plus the
                    // days-past text, -1.5 shows the one-day-past text and -0.5 shows the
                    // expired-today text.
                    if (days_to_expiry < -2)
                        tv_status.setText(Math.round(Math.abs(days_to_expiry)) + " " +
                                getContext().getResources().getString(R.string.days_past));
                    else if (days_to_expiry < -1)
                        tv_status.setText(R.string.one_day_past);
                    else tv_status.setText(R.string.expired_today);
                } else {

                    // Inside the notice window the badge is yellow, otherwise green; with a notice
                    // of 7 days, 5.2 days left gives yellow.
                    if (days_to_expiry <= acc.getNotify_days()) {
                        tv_status.setBackgroundColor(Color.rgb(244, 208, 63));
                    } else {
                        tv_status.setBackgroundColor(Color.rgb(88, 214, 141));
                    }
                    // More than one day shows the rounded count (5.2 gives "5"); a value from just
                    // above 0 up to exactly 1 shows the one-day-left text.
                    if (days_to_expiry > 1)
                        tv_status.setText(Math.round(days_to_expiry) + " " +
                                getContext().getResources().getString(R.string.days_left));
                    else if (days_to_expiry > 0)
                        tv_status.setText(R.string.one_day_left);
                }
            }
            if (tv_desc != null) {
                if (acc.getDesc() != null && !acc.getDesc().isEmpty())
                    tv_desc.setText(acc.getDesc());
                else
                    tv_desc.setText(R.string.no_description);
                // Lets a long description scroll inside its fixed-height row.
                tv_desc.setMovementMethod(new ScrollingMovementMethod());
                tv_desc.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        TextView tv = (TextView) v;
                        // The text overflows when its total line height is greater than the view's
                        // height.
                        boolean overflowing = (tv.getLineCount() * tv.getLineHeight()) > v.getHeight();
                        // While the finger drags over overflowing text, the parent list is told
                        // not to take the gesture, so the description scrolls instead of the list.
                        // Returning false still lets the movement method handle the event.
                        if (event.getAction() == MotionEvent.ACTION_MOVE && overflowing) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        return false;
                    }
                });
            }
            if (tv_location != null) {
                if (!acc.getLocation().isEmpty())
                    tv_location.setText(acc.getLocation());
                else tv_location.setText(R.string.no_location);
            }
            if (tv_notify_days != null) {
                if (acc.getNotify_days() > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(acc.getExpiry_date());
                    // The notice date is the expiry date minus notify_days; for example, an expiry
                    // on the 20th with 7 days gives the 13th.
                    cal.add(Calendar.DAY_OF_YEAR, 0 - acc.getNotify_days());
                    tv_notify_days.setText(CommFunc.date2Str(new Date(cal.getTimeInMillis())));
                } else {
                    // A zero notice period has no notice date to show.
                    tv_notify_days.setText("N/A");
                }
            }
            if (iv_photo != null) {
                List<String> photo_paths = acc.getPhoto_paths();
                if (photo_paths.size() > 0) {
                    // Only the first photo is shown, read from the image folder under the app's
                    // system folder.
                    File f = new File(PrefMgr.system_app_folder_path + "/vcedmgr/image/" + photo_paths.get(0));
                    if (f.exists()) {
                        // Glide loads the bitmap off the main thread and center-crops it into the
                        // view.
                        Glide.with(getContext())
                                .load(f)
                                .asBitmap()
                                .centerCrop()
                                .into(iv_photo);
                    } else {
                        // A placeholder image is shown when the stored file is missing.
                        iv_photo.setImageDrawable(v.getContext().getResources().getDrawable(R.drawable.no_image));
                    }
                } else {
                    iv_photo.setImageDrawable(v.getContext().getResources().getDrawable(R.drawable.no_image));
                }

            }

        }
        return v;
    }

    private class AccountFilter extends Filter {

        /**
         * Starts as the lowercased "all locations" label, which the filter treats as no location
         * restriction.
         */
        public String active_location = getContext().getResources().getString(R.string.all_locations).toLowerCase();
        /**
         * STATE_NORMAL as a filter value means every state except archived.
         */
        public int active_state = Account.STATE_NORMAL;
        /**
         * An empty description filter is a substring of every description, so it matches every
         * item.
         */
        public String active_desc = "";

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            if (constraint != null) {
                ArrayList<Account> filtered = new ArrayList<Account>();
                // The text after '|' becomes the location filter, lowercased so that matching
                // ignores case.
                if (constraint.length() > 0 && constraint.charAt(0) == '|') {
                    active_location = constraint.toString().toLowerCase().substring(1);
                } else if (constraint.length() > 0 && constraint.charAt(0) == '^') {
                    String c = constraint.toString().toLowerCase().substring(1);
                    // The label is matched against the localized state names; an unknown label
                    // leaves active_state unchanged.
                    if (c.equals(getContext().getResources().getString(R.string.all_items).toLowerCase())) {
                        active_state = Account.STATE_NORMAL;
                    } else if (c.equals(getContext().getResources().getString(R.string.to_be_expired).toLowerCase())) {
                        active_state = Account.STATE_TO_BE_EXPIRED;
                    } else if (c.equals(getContext().getResources().getString(R.string.expired).toLowerCase())) {
                        active_state = Account.STATE_EXPIRED;
                    } else if (c.equals(getContext().getResources().getString(R.string.archived).toLowerCase())) {
                        active_state = Account.STATE_ARCHIVED;
                    }
                } else {
                    active_desc = constraint.toString().toLowerCase();
                }
                // Filtering always starts from the full accList, so criteria set by earlier calls
                // still apply together with this one.
                for (Account acc : accList) {
                    // An empty description filter matches every item, one without a description too.
                    if ((acc.getDesc() == null ? "" : acc.getDesc()).toLowerCase().contains(active_desc)) {
                        boolean location_passed=true;
                        // The "all locations" label passes every account.
                        if (active_location.equals(getContext().getResources().getString(R.string.all_locations).toLowerCase())) {
                                location_passed = true;
                        }
                        else if (active_location.equals(getContext().getResources().getString(R.string.no_location).toLowerCase())) {
                            // The "no location" label passes only accounts with an empty location.
                            if (acc.getLocation()==null || acc.getLocation().isEmpty())
                                location_passed=true;
                            else
                                location_passed=false;
                        }
                        else {
                            // Any other value must equal the account's location, ignoring case.
                            if (acc.getLocation().toLowerCase().equals(active_location))
                                location_passed=true;
                            else
                                location_passed=false;
                        }
                        if (location_passed) {
                            switch (active_state) {
                                case Account.STATE_ARCHIVED:
                                    if (acc.getState() == Account.STATE_ARCHIVED)
                                        filtered.add(acc);
                                    break;
                                case Account.STATE_EXPIRED:
                                    if (acc.getState() == Account.STATE_EXPIRED)
                                        filtered.add(acc);
                                    break;
                                case Account.STATE_TO_BE_EXPIRED:
                                    if (acc.getState() == Account.STATE_TO_BE_EXPIRED)
                                        filtered.add(acc);
                                    break;
                                // The default state filter shows every account that is not
                                // archived.
                                case Account.STATE_NORMAL:
                                    if (acc.getState() != Account.STATE_ARCHIVED)
                                        filtered.add(acc);
                                    break;
                            }
                        }
                    }
                }
                oReturn.count = filtered.size();
                oReturn.values = filtered;
            } else {
                // A null constraint shows the full list but leaves the stored criteria unchanged.
                oReturn.count = accList.size();
                oReturn.values = accList;
            }
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list read by getCount and getItem, then redraws the rows.
            filteredList = (ArrayList<Account>) results.values;
            notifyDataSetChanged();
        }
    }

}
