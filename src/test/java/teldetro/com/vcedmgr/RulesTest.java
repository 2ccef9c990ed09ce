/*
 * Exercises the item rules under Robolectric. Each list test seeds accounts through the statically
 * imported item and store helpers, then reloads them with AccountMgr.loadList using the
 * Robolectric application context. It then checks the lists that AccountMgr and LocationMgr
 * expose, so store must come before loadList in each of these tests. The language and notify-day
 * tests call CommFunc directly with no stored data.
 */
package teldetro.com.vcedmgr;

import static org.junit.Assert.*;
import static teldetro.com.vcedmgr.AppRun.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Joins each account's description with single spaces so a whole list, in order, compares
     * against one string; an empty list gives an empty string.
     */
    private static String descs(List<Account> items) {
        StringBuilder b = new StringBuilder();
        for (Account a : items) b.append(a.getDesc()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void stateFollowsDaysLeftAgainstNotifyDaysAndArchivedStays() {
        Account archived = item("archived", "", -5, 3);
        archived.setState(Account.STATE_ARCHIVED);
        // Values straddle the boundaries: the small negative third argument lands in the expired
        // list, 9.99 against 10 falls in the to-be-expired list, and 10.01 against 10 falls in
        // neither.
        store(item("past", "", -0.001, 10), item("now", "", 0.001, 10), item("inside", "", 9.99, 10),
                item("outside", "", 10.01, 10), archived);
        AccountMgr.loadList(RuntimeEnvironment.getApplication());

        assertEquals("past", descs(AccountMgr.getExpired()));
        assertEquals("now inside", descs(AccountMgr.getToBeExpired()));
        // The full list puts the archived item first and keeps the others in seeded order, so
        // index 4 is outside, which stays normal.
        assertEquals("archived past now inside outside", descs(AccountMgr.getAccountList()));
        assertEquals(Account.STATE_NORMAL, AccountMgr.getAccountList().get(4).getState());

        // Index 0 is the archived item with -5; unarchiving it moves it into the expired list
        // ahead of past.
        AccountMgr.UnarchiveItem(AccountMgr.getAccountList().get(0));
        assertEquals("archived past", descs(AccountMgr.getExpired()));
    }

    @Test
    public void languageIndexMapsBothWays() {
        assertEquals(0, CommFunc.getSpinnerIndexFromLocale("en"));
        assertEquals(1, CommFunc.getSpinnerIndexFromLocale("zh"));
        // An unrecognised locale and an out-of-range index both fall back to English.
        assertEquals(0, CommFunc.getSpinnerIndexFromLocale("fr"));
        assertEquals("en", CommFunc.getLocaleFromSpinnerIndex(0));
        assertEquals("zh", CommFunc.getLocaleFromSpinnerIndex(1));
        assertEquals("en", CommFunc.getLocaleFromSpinnerIndex(5));
    }

    @Test
    public void suggestedNotifyDaysFollowTheTiers() {
        Date now = new Date();
        long day = 24L * 3600 * 1000;
        // Tiers as asserted: just over 181 days gives 30, exactly 180 gives 14, 31 or 30 days give
        // 7, 20 gives 5, and 3 days or zero give 1.
        assertEquals(30, CommFunc.getSuggestedNotifyDays(now, new Date(now.getTime() + 181 * day + 1)));
        assertEquals(14, CommFunc.getSuggestedNotifyDays(now, new Date(now.getTime() + 180 * day)));
        assertEquals(7, CommFunc.getSuggestedNotifyDays(now, new Date(now.getTime() + 31 * day)));
        assertEquals(7, CommFunc.getSuggestedNotifyDays(now, new Date(now.getTime() + 30 * day)));
        assertEquals(5, CommFunc.getSuggestedNotifyDays(now, new Date(now.getTime() + 20 * day)));
        assertEquals(1, CommFunc.getSuggestedNotifyDays(now, new Date(now.getTime() + 3 * day)));
        assertEquals(1, CommFunc.getSuggestedNotifyDays(now, now));
    }

    @Test
    public void locationsStayWhileUsedAndMatchIgnoringCase() {
        store(item("a", "Fridge", 30, 3), item("b", "Fridge", 40, 3), item("c", "Shelf", 50, 3));
        AccountMgr.loadList(RuntimeEnvironment.getApplication());
        // Two fixed entries lead, then each location once, even though Fridge is used twice.
        assertEquals(Arrays.asList("All locations", "No location", "Fridge", "Shelf"), LocationMgr.getLocationList());
        assertTrue(LocationMgr.isLocationExist("fRIDGE"));

        // Index 0 is item a; removing it leaves b still using Fridge, so the location stays until
        // b is deleted too.
        AccountMgr.deleteItem(AccountMgr.getAccountList().get(0));
        assertTrue(LocationMgr.getLocationList().contains("Fridge"));
        AccountMgr.deleteItem(AccountMgr.getAccountList().get(0));
        assertFalse(LocationMgr.getLocationList().contains("Fridge"));
        assertFalse(LocationMgr.isLocationExist("fridge"));
    }
}
