package teldetro.com.vcedmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStoredItemsAndFillsSpinners() {
        RuntimeEnvironment.getApplication().getSharedPreferences("vcedmgr", Context.MODE_PRIVATE).edit()
                .putString("account_list", "v1.00["
                        + "{\"desc\":\"Milk\",\"location\":\"Fridge\",\"photo_paths\":[],\"purchase_date\":\"2026-01-01T00:00:00+0000\",\"expiry_date\":\"2099-01-01T00:00:00+0000\",\"notify_days\":7,\"state\":0},"
                        + "{\"desc\":\"Rice\",\"location\":\"\",\"photo_paths\":[],\"purchase_date\":\"2026-01-01T00:00:00+0000\",\"expiry_date\":\"2099-02-01T00:00:00+0000\",\"notify_days\":7,\"state\":0}]")
                .commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.account_list);
        assertEquals(2, list.getAdapter().getCount());
        Spinner state = activity.findViewById(R.id.spinner_state);
        assertEquals(4, state.getAdapter().getCount());
        Spinner location = activity.findViewById(R.id.spinner_location);
        assertEquals(3, location.getAdapter().getCount());
        assertEquals("Fridge", location.getAdapter().getItem(2));
    }
}
