/*
 * Robolectric tests for the input_wifi form. A filled form must start BLESearchActivity with type
 * "ble" and the typed SSID and password as extras. An empty SSID must put an error on its layout
 * and start nothing.
 */
package com.example.printerconfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class input_wifiTest {

    @Test
    public void filledInFormStartsPrinterSearch() {
        // setupActivity takes the activity through its start-up lifecycle, so the form views exist
        // before the test writes into them.
        input_wifi activity = Robolectric.setupActivity(input_wifi.class);
        activity.<EditText>findViewById(R.id.edit_ssid).setText("MyWiFi");
        activity.<EditText>findViewById(R.id.edit_password).setText("12345678");

        activity.findViewById(R.id.button_next).performClick();

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLESearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("ble", search.getStringExtra("type"));
        assertEquals("MyWiFi", search.getStringExtra("ssid"));
        assertEquals("12345678", search.getStringExtra("password"));
    }

    @Test
    public void emptySsidIsRefusedUntilTyped() {
        input_wifi activity = Robolectric.setupActivity(input_wifi.class);
        TextInputLayout ssidLayout = activity.findViewById(R.id.ssid_input_layout);

        activity.findViewById(R.id.button_next).performClick();

        // getError returns a CharSequence, so it is turned into a String before it is compared
        // with the resource text.
        assertEquals(activity.getString(R.string.please_input_info), ssidLayout.getError().toString());
        // A null next intent means the refused click started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.<EditText>findViewById(R.id.edit_ssid).setText("M");
        // No second click happens here, so typing alone must clear the error.
        assertNull(ssidLayout.getError());
    }
}
