/*
 * Offers to add a payment card right after sign-up, or to skip it. On start it fetches merchant
 * data for a fixed merchant_id of 2 and passes each "data" and "payment_data" entry to
 * MySingleton; the payment entry is the JSON that the registration request reads merchant_key
 * from. Adding a card goes through PaymentDetails for a result: a confirmed card opens HomeScreen
 * as a fresh task, while "later" goes to AllSetActivity.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class SingUpAddCardActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult.
     */
    final int ADD_CARD = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_up_add_card);
        getSupportActionBar().hide();
        // Started without waiting, so the buttons work before the reply arrives.
        new MerchantDetails().execute();
        findViewById(R.id.add_details_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SingUpAddCardActivity.this,PaymentDetails.class),ADD_CARD);
            }
        });
        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SingUpAddCardActivity.this,AllSetActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==ADD_CARD && resultCode==RESULT_OK)
        {
            // Only an explicit CardAdd of true leaves; otherwise the user stays here to retry or
            // choose later.
            if (data.getBooleanExtra("CardAdd",false)) {
                // NEW_TASK with CLEAR_TASK drops the whole sign-up back stack, so back from home
                // does not return here.
                startActivity(new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        }

    }
    class MerchantDetails extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return new ConnectToServer().performGetCall("https://stock.app-host.example/stockapi/api/v1/categories/merchantData?merchant_id=2", null);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null && result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    // The status is compared as the string "200"; any other value stores nothing.
                    if (jsonObject.getString("status").equals("200")) {
                        // Each element is handed to the setter as a JSON string in array order,
                        // once per element.
                        for (int i=0;i<jsonObject.getJSONArray("data").length();i++)
                        {
                            MySingleton.getInstance().setMerchantDetails(jsonObject.getJSONArray("data").getJSONObject(i).toString());
                        }
                        for (int i=0;i<jsonObject.getJSONArray("payment_data").length();i++)
                        {
                            MySingleton.getInstance().setPayment_data(jsonObject.getJSONArray("payment_data").getJSONObject(i).toString());
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON or missing keys only print a trace; values already passed on
                // remain.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
