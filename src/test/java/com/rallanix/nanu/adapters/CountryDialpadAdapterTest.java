/*
 * Checks that the country adapter fills both its drop-down rows and its selected label from the
 * spinner_country_dialpad layout.
 */
package com.rallanix.nanu.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallanix.nanu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryDialpadAdapterTest {

    @Test
    public void dropDownRowShowsDialCodeAndCountryFromTheLayout() {
        // Entries are comma-separated; the first field becomes the dial code with a '+' and the
        // third the country name, so "65,x,Singapore,sg" shows "+65" and "Singapore".
        CountryDialpadAdapter adapter = new CountryDialpadAdapter(RuntimeEnvironment.getApplication(),
                R.layout.spinner_country_dialpad, new String[]{"1,x,Canada,ca", "65,x,Singapore,sg"});
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View row = adapter.getDropDownView(1, null, parent);
        assertEquals("+65", ((TextView) row.findViewById(R.id.countryCode)).getText().toString());
        assertEquals("Singapore", ((TextView) row.findViewById(R.id.country)).getText().toString());

        View label = adapter.getView(0, null, parent);
        assertEquals("+1", ((TextView) label.findViewById(R.id.countryCode)).getText().toString());
    }
}
