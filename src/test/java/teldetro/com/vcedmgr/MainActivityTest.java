/*
 * Checks that starting MainActivity shows the stored items and fills the state and location
 * spinners.
 */
package teldetro.com.vcedmgr;

import static org.junit.Assert.assertEquals;
import static teldetro.com.vcedmgr.AppRun.*;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStoredItemsAndFillsSpinners() throws Exception {
        store(item("Milk", "Fridge", 30, 7), item("Rice", "", 60, 7));

        MainActivity activity = start();

        ListView list = activity.findViewById(R.id.account_list);
        assertEquals(2, list.getAdapter().getCount());
        Spinner state = activity.findViewById(R.id.spinner_state);
        // The state spinner has four entries.
        assertEquals(4, state.getAdapter().getCount());
        Spinner location = activity.findViewById(R.id.spinner_location);
        // The two items give three location entries, with the stored name Fridge at position 2.
        assertEquals(3, location.getAdapter().getCount());
        assertEquals("Fridge", location.getAdapter().getItem(2));
    }
}
