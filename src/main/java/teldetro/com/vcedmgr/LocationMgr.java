/*
 * Keeps the in-memory list of location names used for filtering. The first two entries are the
 * localized "all locations" and "no location" labels, followed by each distinct non-empty location
 * found on the accounts. loadLocationList must run before the other methods, because they all use
 * the list it creates.
 */
package teldetro.com.vcedmgr;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationMgr {

    private static List<String> location_list;

    public static void loadLocationList(Context context){

        // Rebuilds the list from scratch, so calling it again drops locations added earlier that
        // no account uses.
        location_list = new ArrayList<String>();
        location_list.add(context.getResources().getString(R.string.all_locations));
        location_list.add(context.getResources().getString(R.string.no_location));

        for(Account account : AccountMgr.getAccountList()) {

            // Accounts without a location are already covered by the "no location" label.
            if(account.getLocation().isEmpty()) continue;

            boolean isExisted = false;
            for(String location : location_list){
                if(location.equals(account.getLocation())){
                    isExisted = true;
                    break;
                }
            }
            if(!isExisted) location_list.add(account.getLocation());
        }
    }

    public static void addLocation(String location){
        if(location == null || location.isEmpty()) return;

        boolean isExisted = false;
        // The duplicate check is case-sensitive, so "Home" and "home" can both be added.
        for(String loc : location_list){
            if(loc.equals(location)){
                isExisted = true;
                break;
            }
        }
        if(!isExisted) location_list.add(location);
    }

    public static void removeLocation(String location){

        boolean isUsed = false;
        for(Account account : AccountMgr.getAccountList()) {

            if(account.getLocation().isEmpty()) continue;

            if(account.getLocation().equals(location)){
                isUsed = true;
                break;
            }
        }
        // A location still set on any account is kept.
        if(isUsed) return;

        for(String loc : location_list){
            if(loc.equals(location)){
                // Removing while iterating is allowed here only because the loop breaks at once.
                location_list.remove(loc);
                break;
            }
        }
    }

    /**
     * Unlike addLocation, this check ignores case, so it also matches the two label entries.
     */
    public static boolean isLocationExist(String location){

        String lower_location = location.toLowerCase();

        for(String loc : location_list){
            if(lower_location.equals(loc.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes.
     */
    public static List<String> getLocationList() {
        return location_list;
    }
}
