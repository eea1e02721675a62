/*
 * Landing screen that sends the user to LoginActivity or SignUpCompnyActivity, and starts two
 * background fetches. On every create, MerchantDetails downloads merchant data and hands each
 * entry to MySingleton. When the stored first-login flag is true, ClientDetailsTask also fetches
 * the client profile with the saved token. On success it caches that profile in MySingleton and in
 * MyPrefrences, then replaces this screen with HomeScreen. On a 401 it clears the flag and sends
 * the user to LoginActivity.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        // Only a stored true flag triggers the automatic profile fetch. ClientDetailsTask writes
        // false on a 401, so later launches stop retrying an expired token and stay on this
        // screen.
        if (MyPrefrences.getInstance(this).getBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN")) {
            new ClientDetailsTask().execute();
        }
        findViewById(R.id.have_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SignUpCompnyActivity.class));
            }
        });
        // Runs on every create, whether or not the client fetch was started above.
        new MerchantDetails().execute();
    }

    class MerchantDetails extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            ConnectToServer connectToServer = new ConnectToServer();
            // No token is passed, so this request carries no user authorization.
            return connectToServer.performGetCall("https://3c.app.example/stockapi/api/v1/categories/merchantData?merchant_id=2", null);
        }

        @Override
        protected void onPostExecute(String response) {
            // A null or empty body is skipped silently, and malformed JSON is only printed. Either
            // way nothing is stored and the screen stays as it is.
            if (response != null && response.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString coerces a numeric status, so both "200" and 200 in the JSON match.
                    if (jsonObject.getString("status").equals("200")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Each element of "data" goes to setMerchantDetails as a JSON string, in
                        // array order.
                        for (int i = 0 ; i < jsonArray.length(); i++) {
                            MySingleton.getInstance().setMerchantDetails(jsonArray.getJSONObject(i).toString());
                        }
                       JSONArray paymentDataArray =  jsonObject.getJSONArray("payment_data");
                        for (int i = 0 ; i < paymentDataArray.length(); i++) {
                            MySingleton.getInstance().setPayment_data(paymentDataArray.getJSONObject(i).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    class ClientDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = MyPrefrences.getInstance(MainActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");
            ConnectToServer mConnectToServer = new ConnectToServer();
            // Trimming removes surrounding whitespace before the body is parsed.
            return mConnectToServer.performGetCall("https://app.example/api/clients/v2/client", token).trim();
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && response.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The profile is cached twice: as an object in MySingleton and as a string
                    // plus single fields in preferences. finish() keeps Back from returning here.
                    if (jsonObject.getBoolean("success")) {
                        MySingleton.getInstance().setClientDetails(jsonObject.getJSONObject("data"));
                        MyPrefrences.getInstance(MainActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_CLIENT_DATA", jsonObject.getJSONObject("data").toString());
                        // The name is stored as first and last name joined by one space, so "Ana"
                        // and "Lee" become "Ana Lee".
                        MyPrefrences.getInstance(MainActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_NAME", jsonObject.getJSONObject("data").getString("firstname") + " " + jsonObject.getJSONObject("data").getString("lastname"));
                        MyPrefrences.getInstance(MainActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_ID", jsonObject.getJSONObject("data").getString("client_id"));
                        MyPrefrences.getInstance(MainActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_MOBILE", jsonObject.getJSONObject("data").getString("mobile"));
                        MyPrefrences.getInstance(MainActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_EMAIL", jsonObject.getJSONObject("data").getString("email"));
                        MyPrefrences.getInstance(MainActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS", jsonObject.getJSONObject("data").getString("address"));
                        MyPrefrences.getInstance(MainActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_POSTCODE", jsonObject.getJSONObject("data").getString("zipcode"));
                        startActivity(new Intent(MainActivity.this, HomeScreen.class));
                        MainActivity.this.finish();
                    } else if (jsonObject.getInt("error_code") == 401) {
                        MyPrefrences.getInstance(MainActivity.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                        Toast.makeText(MainActivity.this, "Current session is expired, please login again.", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
