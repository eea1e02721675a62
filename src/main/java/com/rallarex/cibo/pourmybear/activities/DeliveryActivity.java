/*
 * Collects a delivery address, shows it in text fields and moves on to the confirmation screen.
 * onCreate wires the buttons: back closes the screen, continue opens ConfirmActivity only when
 * validate passes, and tapping an address field opens MyDetails only while nothing is stored for
 * it. onResume reloads the fields from MyPrefrences and the client details each time the screen
 * returns to the front, so values entered in MyDetails appear on return. validate reads address
 * and postcode from the text views but city and street from the fields filled in onResume.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends AppCompatActivity {

    /**
     * Hold the values shown on screen. city and street are set only in onResume, and validate
     * reads them as they are.
     */
    String address = "";
    String street = "";
    String city = "";
    String postcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate())
                    startActivity(new Intent(DeliveryActivity.this, ConfirmActivity.class));
            }
        });

        // Taps on address, city and street check the stored APP_ADDRESS value and open MyDetails
        // only when it is empty. Once an address is stored, these taps do nothing.
        findViewById(R.id.address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyPrefrences.getInstance(DeliveryActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS").isEmpty())
                    startActivity(new Intent(DeliveryActivity.this, MyDetails.class));
            }
        });
        findViewById(R.id.city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyPrefrences.getInstance(DeliveryActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS").isEmpty())
                    startActivity(new Intent(DeliveryActivity.this, MyDetails.class));
            }
        });
        findViewById(R.id.street).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyPrefrences.getInstance(DeliveryActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS").isEmpty())
                    startActivity(new Intent(DeliveryActivity.this, MyDetails.class));
            }
        });
        // Postcode and country taps check APP_POSTCODE instead of APP_ADDRESS.
        findViewById(R.id.postcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyPrefrences.getInstance(DeliveryActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_POSTCODE").isEmpty())
                    startActivity(new Intent(DeliveryActivity.this, MyDetails.class));
            }
        });
        findViewById(R.id.country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyPrefrences.getInstance(DeliveryActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_POSTCODE").isEmpty())
                    startActivity(new Intent(DeliveryActivity.this, MyDetails.class));
            }
        });


    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so returning from
        // MyDetails shows the new values. street is loaded from the APP_STATE key, which is why
        // its error text asks for a state.
        address = MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS");
        city = MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_CITY");
        street = MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_STATE");
        // A missing "country" key throws JSONException, which is printed and leaves the country
        // view unchanged.
        JSONObject jsonObject = MySingleton.getInstance().getClientDetails();

        try {
            ((TextView)findViewById(R.id.country)).setText(jsonObject.getString("country"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A stored address may hold "address###street###city" in one value
        if(address.length()>0 && address.contains("###")){
            // Example: "12 Main Rd###North###Springfield" gives address "12 Main Rd", street
            // "North" and city "Springfield". These split values replace the ones read from
            // APP_CITY and APP_STATE.
            street = address.split("###")[1];
            // The -1 limit keeps trailing empty parts, so "A###B###" still has an index 2 and
            // gives city "".
            city = address.split("###", -1)[2];
            address = address.split("###")[0];


            ((TextView)findViewById(R.id.address)).setText(address);
            ((TextView)findViewById(R.id.city)).setText(city);
            ((TextView)findViewById(R.id.street)).setText(street);
        } else {
            ((TextView)findViewById(R.id.address)).setText(address);
            ((TextView)findViewById(R.id.city)).setText(city);
            ((TextView)findViewById(R.id.street)).setText(street);
        }

        ((TextView)findViewById(R.id.postcode)).setText(MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_POSTCODE"));



    }

    boolean validate() {

        // Only address and postcode are read back from the views, trimmed.
        address = ((TextView)findViewById(R.id.address)).getText().toString().trim();
        postcode = ((TextView)findViewById(R.id.postcode)).getText().toString().trim();

        // Checks run in the order address, city, street, postcode. The first empty one gets an
        // error and stops the check, so only one field is flagged at a time.
        if (address.isEmpty()) {
            ((TextView)findViewById(R.id.address)).setError("Enter your address.");
            findViewById(R.id.address).setFocusable(true);
            return false;
        } else if (city.isEmpty()) {
            ((TextView)findViewById(R.id.city)).setError("Enter your city.");
            findViewById(R.id.city).setFocusable(true);
            return false;
        } else if (street.isEmpty()) {
            ((TextView)findViewById(R.id.street)).setError("Enter your state.");
            findViewById(R.id.street).setFocusable(true);
            return false;
        } else if (postcode.isEmpty()) {
            ((TextView)findViewById(R.id.postcode)).setError("Enter your postcode.");
            findViewById(R.id.postcode).setFocusable(true);
            return false;
        } else {
            return true;
        }

    }
}
