/*
 * Keeps the app's account list in a static field shared by every caller and re-sorts it with
 * Account.compareTo after each change. loadList fills it from PrefMgr, refreshes each account's
 * state and loads the location list, and the other methods work on the list it leaves behind;
 * updateAccountStatus loads it if it is null. Adding, editing and deleting accounts also delete
 * photo files from the image folder and keep LocationMgr in step. updateAccStatus turns days to
 * expiry and the notice period into a state and leaves archived accounts unchanged.
 */
package teldetro.com.vcedmgr;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AccountMgr {
    private static List<Account> account_list;

    public static void addItem(String desc, String location, List<String> photo_paths, Date purchase_date, Date expiry_date, int notify_days) {
        Account acc = new Account(desc, location, photo_paths, purchase_date, expiry_date, notify_days);
        account_list.add(acc);
        LocationMgr.addLocation(location);
        // The state is set before sorting so that the account lands in the right group.
        updateAccStatus(acc);
        Collections.sort(account_list);
    }


    public static void updateItem(Account acc, String desc, String location, List<String> photo_paths, Date purchase_date, Date expiry_date, int notify_days, List<Integer> photo_path_to_delete_idx) {

        //Delete the photo files marked for deletion
        for (int idx : photo_path_to_delete_idx) {
            // The indices refer to the old photo list, so the files are deleted before
            // setPhoto_paths replaces that list.
            File f = new File(PrefMgr.system_app_folder_path + "/vcedmgr/image/" + acc.getPhoto_paths().get(idx));
            f.delete();
        }

        //update location list
        LocationMgr.removeLocation(acc.getLocation());
        LocationMgr.addLocation(location);

        //update the account
        acc.setDesc(desc);
        acc.setLocation(location);
        acc.setPhoto_paths(photo_paths);
        acc.setPurchase_date(purchase_date);
        acc.setExpiry_date(expiry_date);
        acc.setNotify_days(notify_days);
        updateAccStatus(acc);
        Collections.sort(account_list);
    }

    public static void deleteItem(Account acc) {
        //Delete photo files of the account
        for (String photo : acc.getPhoto_paths()) {
            File f = new File(PrefMgr.system_app_folder_path + "/vcedmgr/image/" + photo);
            f.delete();
        }

        //update location list
        String location = acc.getLocation();

        //Delete from account_list
        account_list.remove(acc);
        // The location is released only after the account has left the list.
        LocationMgr.removeLocation(location);
    }

    public static void ArchiveItem(Account acc) {
        // updateAccStatus skips archived accounts, so this state stays in place.
        acc.setState(Account.STATE_ARCHIVED);
        updateAccStatus(acc);
        Collections.sort(account_list);
    }

    public static void UnarchiveItem(Account acc) {
        // Resetting to normal first lets updateAccStatus recompute the state from the expiry date;
        // for example, a past date then becomes expired.
        acc.setState(Account.STATE_NORMAL);
        updateAccStatus(acc);
        Collections.sort(account_list);
    }

    public static boolean loadList(Context context) {
        account_list = PrefMgr.getAccounts(context);
        if (account_list == null) {
            account_list = new ArrayList<Account>();
        }
        for (Account acc : getAccountList()) {
            updateAccStatus(acc);
        }
        Collections.sort(account_list);
        LocationMgr.loadLocationList(context);
        return true;
    }

    public static List<Account> getAccountList() {
        return account_list;
    }

    public static void setAccountList(List<Account> new_list) {
        // The contents are copied into the existing list object, so anything holding that list
        // sees the new content.
        account_list.clear();
        account_list.addAll(new_list);
    }

    public static Account copyAccount(Account acc) {
        // The constructor stores the list and dates it is given, so the copy shares the photo list
        // and Date objects with the original. A notice period of 0 becomes the default here.
        return new Account(acc.getDesc(),
                acc.getLocation(),
                acc.getPhoto_paths(),
                acc.getPurchase_date(),
                acc.getExpiry_date(),
                acc.getNotify_days());
    }

    public static void updateAccountStatus(Context context) {
        if (account_list == null) loadList(context);
        for (Account acc : account_list) {
            updateAccStatus(acc);
        }
    }

    public static List<Account> getExpired() {
        List<Account> expired_list = new ArrayList<>();
        for (Account acc : account_list) {
            if (acc.getState() == Account.STATE_EXPIRED) expired_list.add(acc);
        }
        return expired_list;
    }

    public static List<Account> getToBeExpired() {
        List<Account> tobe_expired_list = new ArrayList<>();
        for (Account acc : account_list) {
            if (acc.getState() == Account.STATE_TO_BE_EXPIRED)
                tobe_expired_list.add(acc);
        }
        return tobe_expired_list;
    }


    public static void updateAccStatus(Account acc) {
        // With a notice period of 7: -0.2 days gives expired, 3 gives to-be-expired and 10 gives
        // normal.
        float days_to_expiry = CommFunc.getTimeToExpiry(acc.getExpiry_date());
        //don't update archived record
        if (acc.getState() == Account.STATE_ARCHIVED) {
        } else if (days_to_expiry <= 0) acc.setState(Account.STATE_EXPIRED);
        else if (days_to_expiry <= acc.getNotify_days())
            acc.setState(Account.STATE_TO_BE_EXPIRED);
        else acc.setState(Account.STATE_NORMAL);
    }
}
