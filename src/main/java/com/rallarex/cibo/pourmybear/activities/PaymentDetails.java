/*
 * Reads card details from a form and submits them to a payment service, then returns to the caller
 * once the card is accepted. onCreate loads the merchant key and secret from the payment data held
 * by MySingleton. The start button calls validate, which copies the form into the string fields,
 * and then AddNewCardTask. That task sends those fields from a background thread through
 * addCardMethod. A "200" status finishes the activity with RESULT_OK and a "CardAdd" extra; any
 * other status shows the server's message in an alert.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;
import com.rallarex.cibo.pourmybear.util.Utility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetails extends AppCompatActivity {

    /**
     * Created in AddNewCardTask.onPreExecute and dismissed in its onPostExecute.
     */
    private KProgressHUD kProgressHUD;

    /**
     * These fields are filled on the main thread by validate before each submission and read by
     * addCardMethod on the background thread.
     */
    String payment_method_id = "";
    String card_no = "";
    String cardholder_name = "";
    String cvv = "";
    String card_expiry_month = "";
    String card_expiry_year = "";
    String MERCHANT_KEY = "";
    String Merchent_Secret_Key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    new AddNewCardTask().execute();
                }
            }
        });
        JSONObject payment_details = null;
        try {
            // If the payment data is not valid JSON or lacks a key, the exception is printed and
            // the keys read so far keep their values, with the others left as empty strings.
            payment_details = new JSONObject(MySingleton.getInstance().getPayment_data());
            MERCHANT_KEY = payment_details.getString("merchant_key");
            Merchent_Secret_Key = payment_details.getString("secret_key");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    boolean validate() {
        // Reset to empty each time, so every request sends an empty payment_method_id.
        payment_method_id = "";

        card_no = ((EditText) findViewById(R.id.card_number)).getText().toString().trim();
        cardholder_name = ((EditText) findViewById(R.id.cardholder_name)).getText().toString().trim();
        cvv = ((EditText) findViewById(R.id.cvv)).getText().toString().trim();
        // The expiry is read as "MM/YY": the month is the text before the first slash, so "08/27"
        // gives "08"; with no slash it is the whole text.
        card_expiry_month = ((EditText) findViewById(R.id.expiry)).getText().toString().trim().split("/")[0];
        // The greedy pattern strips everything up to the last slash, so "08/27" gives "27"; with
        // no slash the year is also the whole text.
        card_expiry_year = ((EditText) findViewById(R.id.expiry)).getText().toString().trim().replaceAll(".*/", "");

        return true;
    }

    private String addCardMethod() {
        // Makes a blocking network call, so it is called only from doInBackground; the map keys
        // are the form field names the service receives, and the user id comes from stored
        // preferences.
        HashMap<String, String> params = new HashMap<>();
        params.put("merchant_key", MERCHANT_KEY);
        params.put("secret_key", Merchent_Secret_Key);
        params.put("user_id", MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_ID"));
        params.put("payment_method_id", payment_method_id);
        params.put("card_no", card_no);
        params.put("cvv", cvv);
        params.put("cardholder_name", cardholder_name);
        params.put("card_expiry_month", card_expiry_month);
        params.put("card_expiry_year", card_expiry_year);
        return new ConnectToServer().performPostCallHashMap("https://pay.storepay.example/api/v1/" + "subscription/token/", params);
    }

    class AddNewCardTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(PaymentDetails.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        protected String doInBackground(Void... params) {
            return addCardMethod();
        }

        protected void onPostExecute(String result) {
            // Dismissed before the reply is parsed so the spinner also closes when parsing fails.
            kProgressHUD.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equals("200")) {
                    setResult(RESULT_OK, new Intent().putExtra("CardAdd", true));
                    finish();
                } else {
                    Utility.showAlert(PaymentDetails.this, jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                // A reply that is not JSON, or lacks "status" or "message", is only printed: no
                // alert appears and the form stays open.
                e.printStackTrace();
            }
        }
    }

}
