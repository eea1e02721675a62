/*
 * Checks the Find Us screen's list and its map toggle, then the country picker's list and letter
 * index against the courtries.json asset. It also checks that MyDetails takes both a country's
 * code and its name from that picker. Views are laid out by hand, and picker results are passed
 * back by hand.
 */
package com.rallarex.cibo.pourmybear;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.rallarex.cibo.pourmybear.activities.CountryActivity;
import com.rallarex.cibo.pourmybear.activities.FindUsActivity;
import com.rallarex.cibo.pourmybear.activities.MyDetails;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FindUsAndCountryTest extends AppTest {

    /**
     * 2400 px tall so that every row the tests count gets created.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2400);
    }

    @Test
    public void findUsListsTheTapsAndShowsThemOnTheMap() {
        FindUsActivity findUs = start(FindUsActivity.class, new Intent());
        RecyclerView list = findUs.findViewById(R.id.location_list);
        layOut(list);
        // One row per tap location; the third row's title and distance are checked.
        assertEquals(6, list.getChildCount());
        assertEquals("Sample Bistro", text(list.getChildAt(2), R.id.title));
        assertEquals("5 mi/km", text(list.getChildAt(2), R.id.distance));
        assertEquals(View.GONE, findUs.findViewById(R.id.continue_button).getVisibility());

        // The map button hides the list and shows the map view, which holds one text child per
        // location giving its name and coordinates.
        click(findUs, R.id.map);
        MapView map = findUs.findViewById(R.id.fragment_embedded_map_view_mapview);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(6, map.getChildCount());
        assertEquals("SAMPLE TEA COMPANY (47.1627186, 8.5156509)", ((TextView) map.getChildAt(0)).getText().toString());

        click(findUs, R.id.list);
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void countryListIndexesTheCountriesByFirstLetter() throws Exception {
        InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("courtries.json");
        // The \A delimiter matches only the start of input, so next() returns the whole file.
        JSONArray countries = new JSONArray(new Scanner(asset, "UTF-8").useDelimiter("\\A").next());
        CountryActivity country = start(CountryActivity.class, new Intent());
        ListView list = country.findViewById(R.id.list_fruits);
        assertEquals(countries.length(), list.getCount());
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < countries.length(); i++) {
            String name = countries.getJSONObject(i).getString("name");
            assertEquals(name, list.getItemAtPosition(i));
            // Collects each first letter once, in order of first appearance, to match the one
            // index entry per letter.
            if (!letters.contains(name.substring(0, 1))) {
                letters.add(name.substring(0, 1));
            }
        }
        ViewGroup index = country.findViewById(R.id.side_index);
        assertEquals(letters.size(), index.getChildCount());

        int letterI = letters.indexOf("I");
        index.getChildAt(letterI).performClick();
        layOut(list);
        assertEquals("Iceland", list.getItemAtPosition(list.getSelectedItemPosition()));
    }

    @Test
    public void myDetailsTakesTheCodeAndTheNameOfThePickedCountry() throws Exception {
        MyDetails details = start(MyDetails.class, new Intent());
        // Both fields open the same picker, and each pass picks Ireland and returns the result to
        // MyDetails.
        for (int field : new int[]{R.id.country_code, R.id.country}) {
            click(details, field);
            Intent pick = nextIntent(CountryActivity.class);
            CountryActivity country = start(CountryActivity.class, pick);
            ListView list = country.findViewById(R.id.list_fruits);
            // The position is looked up by name, so it does not depend on the asset's order.
            int ireland = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition("Ireland");
            list.performItemClick(null, ireland, ireland);
            assertEquals(RESULT_OK, shadowOf(country).getResultCode());
            // Results are not delivered between separately built activities, so the picker's
            // result is handed to MyDetails together with the intent that started it.
            shadowOf(details).receiveResult(pick, RESULT_OK, shadowOf(country).getResultIntent());
        }
        View root = details.getWindow().getDecorView();
        // The same pick fills the code field with the code and the country field with the name.
        assertEquals("IE", text(root, R.id.country_code));
        assertEquals("Ireland", text(root, R.id.country));
    }
}
