/*
 * Holds one tracked item: a description, a location, photo file names, purchase and expiry dates,
 * a notice period in days and one of the four STATE_ values. The constructor and setters replace a
 * null location with a trimmed empty string, a null photo list with an empty list and null dates
 * with the current time, so callers can read these fields without null checks. compareTo puts
 * higher state values first and then earlier expiry dates, so a sort lists archived, then expired,
 * then soon-to-expire, then normal items, each group by nearest expiry.
 */
package teldetro.com.vcedmgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Account implements Comparable<Account> {
    public final static int STATE_NORMAL =0;
    public final static int STATE_TO_BE_EXPIRED =1;
    public final static int STATE_EXPIRED =2;
    public final static int STATE_ARCHIVED =3;
    private String desc;
    private String location;
    private List<String> photo_paths;
    private Date purchase_date;
    private Date expiry_date;
    private int notify_days; //days before expiry date to notify
    private int state;

    public Account(String new_desc, String new_location, List<String> new_photo_paths, Date new_purchase_date, Date new_expiry_date, int new_notify_days) {
        desc = new_desc;
        location = new_location;
        photo_paths = new_photo_paths;
        purchase_date = new_purchase_date;
        expiry_date = new_expiry_date;
        notify_days = new_notify_days;
        if (location == null) location = "";
        location=location.trim();
        if (photo_paths == null) photo_paths = new ArrayList<>();
        if (purchase_date == null) purchase_date = new Date();
        if (expiry_date ==null ) expiry_date = new Date();
        // A notice period of zero or less becomes PrefMgr's default here, while setNotify_days
        // keeps it as 0, so the two paths give different results for the same input.
        if (notify_days <=0) notify_days = PrefMgr.default_notify_days;

    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
        // Null becomes "" and whitespace is trimmed, so readers can call isEmpty without a null
        // check.
        if (this.desc == null) this.desc = "";
        this.desc = this.desc.trim();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
        if (this.location == null) this.location = "";
        this.location=this.location.trim();
    }

    public List<String> getPhoto_paths() {
        return photo_paths;
    }

    public void setPhoto_paths(List<String> photo_paths) {
        this.photo_paths = photo_paths;
        if (this.photo_paths == null) this.photo_paths = new ArrayList<>();
    }

    public Date getPurchase_date() {
        return purchase_date;
    }

    public void setPurchase_date(Date purchase_date) {
        this.purchase_date = purchase_date;
        if (this.purchase_date == null) this.purchase_date = new Date();
    }

    public Date getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(Date expiry_date) {
        this.expiry_date = expiry_date;
        if (this.expiry_date == null) this.expiry_date = new Date();
    }

    public int getNotify_days() {
        return notify_days;
    }

    public void setNotify_days(int notify_days) {
        this.notify_days = notify_days;
        // Negative values are clamped to 0; a zero notice period means no "to be expired" window.
        if (this.notify_days <= 0) this.notify_days = 0;
    }

    public int getState() { return state; }

    public void setState(int new_state) {
        this.state = new_state;
        // Anything outside 0..3 falls back to STATE_NORMAL; for example setState(5) stores 0.
        if (this.state<0 || this.state>3) this.state=STATE_NORMAL;
    }

    @Override
    public int compareTo(Account other) {
        // State is compared in reverse, so an archived item (3) against a normal one (0) returns
        // -1 and sorts first.
        if (this.getState()>other.getState()) return -1;
        else if (this.getState()<other.getState()) return 1;
        else {
            // Within the same state, items sort by expiry date, earliest first; equal dates
            // compare as 0.
            if (this.getExpiry_date().after(other.getExpiry_date())) return 1;
            else if (this.getExpiry_date().before(other.getExpiry_date())) return -1;
            else return 0;
        }
    }
}
