/*
 * Shows a country list loaded from a JSON asset and returns the tapped country to the caller.
 * Names are read into countries, and a side index of first letters scrolls the list to the first
 * country with that letter. A tap on a row sets the country's code and name on the launching
 * intent as the OK result and closes the screen.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CountryActivity extends Activity implements View.OnClickListener {
    /**
     * Letter to first list position, in the order the letters first appear in the list.
     */
    Map<String,Integer> mapIndex;
    ArrayList<String> countries = new ArrayList<String>();
    ListView countryList;
    /**
     * Kept so a tapped row's position can look up the code and name, since countries holds names
     * only.
     */
    JSONArray formArray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        try {
            // Names are added in array order, so a list position is also the index into formArray.
            // A JSONException keeps the names read so far.
            formArray = new JSONArray(loadJSONFromAsset());

            for (int i = 0; i < formArray.length(); i++) {
                String name = formArray.getJSONObject(i).getString("name");
                countries.add(name);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        countryList = (ListView) findViewById(R.id.list_fruits);
        countryList.setAdapter(new ArrayAdapter<String>(this, R.layout.simplelist_item, countries));

        // The index map must be built before displayIndex reads its keys.
        getIndexList();
        displayIndex();
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The result goes back on the intent that started this activity.
                    Intent intent = getIntent();
                    intent.putExtra("code",formArray.getJSONObject(position).getString("code"));
                    intent.putExtra("COUNTRY",formArray.getJSONObject(position).getString("name"));
                    setResult(RESULT_OK,intent);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });





    }

    /**
     * Sizes the buffer from available(), fills it with a single read and decodes it as UTF-8.
     * Returns null if the asset can't be opened or read.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("courtries.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    // Maps each first letter to the position of its first entry in the list
    private void getIndexList() {
        mapIndex=new LinkedHashMap<String, Integer>();
        for(int i=0;i < countries.size();i++)
        {
            String country=countries.get(i);
            String index=country.substring(0,1);

            // Only the first country with a letter is stored, e.g. "Afghanistan", "Albania",
            // "Bahrain" give A at 0 and B at 2.
            if(mapIndex.get(index)==null)
                mapIndex.put(index, i);
        }
    }

    private void displayIndex() {
        LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);

        TextView textView;
        // The LinkedHashMap keeps the letters in list order, so the side index shows them in that
        // order.
        List<String> indexList=new ArrayList<String>(mapIndex.keySet());
        for(String index : indexList)
        {
            textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
            textView.setText(index);
            textView.setOnClickListener(this);
            indexLayout.addView(textView);
        }
    }

    @Override
    public void onClick(View v) {
        TextView selectedIndex = (TextView) v;
        // Moves the list to the first country with the tapped letter.
        countryList.setSelection(mapIndex.get(selectedIndex.getText()));
    }
}
