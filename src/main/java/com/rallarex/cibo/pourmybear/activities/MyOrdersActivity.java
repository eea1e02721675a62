/*
 * Shows the signed-in customer's orders in a scrolling list. onCreate sets up the RecyclerView
 * with an adapter over the still-empty ordersArrayList and starts GetOrderTask. That task fetches
 * the orders on a background thread. Back on the main thread it parses the JSON reply with Gson
 * and installs a new adapter. Every adapter shares the mlistener callback, which ignores taps on
 * items.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.models.Orders;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.views.MyOrderRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersActivity extends AppCompatActivity {

    Gson gson = new Gson();
    /**
     * Fixed at 1, so onCreate always takes the LinearLayoutManager branch; a value above 1 would
     * give a grid with that many columns.
     */
    private int mColumnCount = 1;
    RecyclerView recyclerView;
    /**
     * Replaced by a new list when the reply parses, not filled in place, so an adapter built
     * earlier keeps the old list; that is why a fresh adapter is set after parsing.
     */
    ArrayList<Orders> ordersArrayList = new ArrayList<>();
    OnListFragmentInteractionListener mlistener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mlistener = new OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(Orders item) {

            }
        };
        recyclerView = findViewById(R.id.list);
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount));
        }
        // An adapter is attached at once so the list can lay out before the network reply arrives.
        recyclerView.setAdapter(new MyOrderRecyclerAdapter(ordersArrayList, mlistener));
        new GetOrderTask().execute();
    }

    public interface OnListFragmentInteractionListener {

        void onListFragmentInteraction(Orders item);
    }

    class GetOrderTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {

        }

        protected String doInBackground(Void... params) {

            // Runs off the main thread; the stored user id is appended as the customer_id query
            // parameter.
            return new ConnectToServer().performGetCall("https://3c.storeapp.example/stockapi/api/v1/products/myproduct" + "?customer_id=" + MyPrefrences.getInstance(MyOrdersActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_ID"), null);
        }

        protected void onPostExecute(String result) {


            // A null or empty reply re-attaches an adapter over the current, still empty list.
            if (result != null && result.length() > 0) {

                try {

                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("200")) {
                        // The "data" array is turned back into text and handed to Gson; the
                        // anonymous TypeToken subclass keeps the List<Orders> element type
                        // available at runtime.
                        ordersArrayList = gson.fromJson(jsonObject.getJSONArray("data") + "", new TypeToken<List<Orders>>() {
                        }.getType());
                        recyclerView.setAdapter(new MyOrderRecyclerAdapter(ordersArrayList, mlistener));
                    } else {
                        recyclerView.setAdapter(new MyOrderRecyclerAdapter(ordersArrayList, mlistener));
                    }

                } catch (JSONException e) {
                    // A malformed reply or a missing "status" or "data" key ends here, and the
                    // list keeps the adapter it already had.
                    e.printStackTrace();
                }

            } else {
                recyclerView.setAdapter(new MyOrderRecyclerAdapter(ordersArrayList, mlistener));
            }
        }
    }

}
