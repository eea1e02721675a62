/*
 * Shows six fixed sample locations, either as a list or as markers on an embedded map, switched by
 * a radio group. onCreate builds addressesList and hands it to LocationRecyclerAdapter, then
 * starts loading the map asynchronously. onMapReady later reads the same list to place markers.
 * The activity passes its lifecycle callbacks on to MapView, which needs them when it is used
 * directly in an activity so that it can draw and release its resources.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.models.Address;
import com.rallarex.cibo.pourmybear.views.LocationRecyclerAdapter;

import java.util.ArrayList;

public class FindUsActivity extends AppCompatActivity implements OnMapReadyCallback {


    /**
     * Scratch reference reused by the loop in onCreate. After the loop it points at the last entry
     * added.
     */
    Address address;

    ArrayList<Address> addressesList = new ArrayList<>();
    /**
     * Stays 1, so the list always gets a LinearLayoutManager. A value above 1 would select a grid
     * with that many columns.
     */
    private int mColumnCount = 1;


    GoogleMap mMap;




    /**
     * Receives onCreate, onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState from
     * this activity.
     */
    protected MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_us);

        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each pass creates a new Address and fills it from the branch whose index matches i. The
        // entries are added in order 0 to 5, and both the list and the markers follow that order.
        for (int i = 0; i < 6; i++) {
            address = new Address();
            if (i == 0) {

                address.setTitle("SAMPLE TEA COMPANY");
                address.setDetails("Example Street 1, 1000 Sampletown, Exampleland");
                address.setDistance("0.5 mi/km");
                address.setLatLng(new LatLng(47.1627186, 8.5156509));


            }

            if (i == 1) {
                address.setTitle("Sample Event Hall");
                address.setDetails("Example Street 2, 1000 Sampletown, Exampleland\n" +
                        "+00 00 000 00 01");
                address.setDistance("5 mi/km");
                address.setLatLng(new LatLng(47.1764864, 8.5099714));
            }

            if (i == 2) {
                address.setTitle("Sample Bistro");
                address.setDetails("Example Street 3, 1000 Sampletown, Exampleland\n" +
                        "+00 00 000 00 02");
                address.setDistance("5 mi/km");
                address.setLatLng(new LatLng(47.1747974, 8.5146871));
            }

            if (i == 3) {
                address.setTitle("Sample Pastry Shop");
                address.setDetails("Sample Cafe --  Example Street 4, 1000 Sampletown, Exampleland\n");
                address.setDistance("5 mi/km");
                address.setLatLng(new LatLng(47.1657467, 8.5134496));
            }

            if (i == 4) {
                address.setTitle("Sample Bar");
                address.setDetails("Example Street 5, 1000 Sampletown, Exampleland");
                address.setDistance("5 mi/km");
                address.setLatLng(new LatLng(47.172537, 8.5109739));
            }

            if (i == 5) {
                address.setTitle("Sample Coffeehouse");
                address.setDetails("Example Street 6, 2000 Otherville, Exampleland");
                address.setDistance("5 mi/km");
                address.setLatLng(new LatLng(47.1372751, 8.5817058));
            }

            addressesList.add(address);

        }


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.location_list);
        // Set the adapter
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount));
        }
        recyclerView.setAdapter(new LocationRecyclerAdapter(addressesList, null));



        mMapView = (MapView) findViewById(R.id.fragment_embedded_map_view_mapview);
        if (mMapView != null) {
            // MapView.onCreate must get the saved state before getMapAsync. onMapReady is then
            // called back later on the main thread.
            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);
        }

        ((RadioGroup)findViewById(R.id.find_us)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Choosing list shows the RecyclerView and hides the map, and choosing map does
                // the reverse. Any other checked id changes nothing.
                switch (checkedId) {
                    case R.id.list:
                        mMapView.setVisibility(View.GONE);
                        findViewById(R.id.location_list).setVisibility(View.VISIBLE);

                        break;
                    case R.id.map:

                        mMapView.setVisibility(View.VISIBLE);
                        findViewById(R.id.location_list).setVisibility(View.GONE);

                        break;
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (mMap != null) {
            // Prepares the Maps factories, such as CameraUpdateFactory, before they are used
            // below.
            MapsInitializer.initialize(getApplicationContext());
            mMap = googleMap;

            // Each pass adds one marker and moves the camera to it, so the camera ends on the last
            // entry (47.1372751, 8.5817058). The map type and the minimum zoom of 12 are set on
            // every pass, with the same result as setting them once.
            for (int i = 0; i < addressesList.size(); i++) {
                mMap.addMarker(new MarkerOptions().position(addressesList.get(i).getLatLng()).title(addressesList.get(i).getTitle()));

            mMap.moveCamera(CameraUpdateFactory.newLatLng(addressesList.get(i).getLatLng()));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMinZoomPreference(12.0f);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The map pauses before the activity itself, the reverse of onResume, where it resumes
        // after super.
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            // A NullPointerException from MapView.onDestroy is logged and ignored so that
            // super.onDestroy still runs.
            try {
                mMapView.onDestroy();
            } catch (NullPointerException e) {
                Log.e(FindUsActivity.class.getName(),
                        "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            // The map writes its state into the same bundle that onCreate later passes to
            // mMapView.onCreate.
            mMapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Loads every requested URL in the same WebView and returns true, so the system does not hand
     * the link to another app.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
