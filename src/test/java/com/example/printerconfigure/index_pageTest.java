/*
 * Robolectric tests checking that each of index_page's two buttons opens its screen: the BLE
 * button opens input_wifi, and the cloud button opens BLESearchActivity with type "cloud".
 */
package com.example.printerconfigure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class index_pageTest {

    @Test
    public void eachChoiceStartsItsScreen() {
        index_page activity = Robolectric.setupActivity(index_page.class);

        activity.findViewById(R.id.ble_config_button).performClick();
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // later call sees only the cloud button's intent.
        assertEquals(input_wifi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.cloud_config_button).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLESearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("cloud", search.getStringExtra("type"));
    }
}
