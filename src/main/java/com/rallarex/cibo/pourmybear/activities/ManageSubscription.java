/*
 * Reads tenure, subscription_status and end_date from MySingleton's stored subscription JSON into
 * three labels. The two buttons open other screens on top of this one, so back returns here.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.json.JSONException;
import org.json.JSONObject;

/** The current subscription, with the way to change the plan or the cards. */
public class ManageSubscription extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscription);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // If the stored JSON is empty or unparseable, the exception is logged and all three labels
        // keep their layout text. A missing key stops filling at that label and leaves the labels
        // after it unset.
        try {
            JSONObject subscription = new JSONObject(MySingleton.getInstance().getSubcriptionJSON());
            ((TextView) findViewById(R.id.tenure)).setText("Plan: " + subscription.getString("tenure"));
            ((TextView) findViewById(R.id.status)).setText("Status: " + subscription.getString("subscription_status"));
            ((TextView) findViewById(R.id.end_date)).setText("Ends on " + subscription.getString("end_date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.change_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ManageSubscription.this, ChooseSubscription.class));
            }
        });
        findViewById(R.id.manage_cards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FROM=MANAGE tells PaymentDetailsActivity it was opened for card management,
                // unlike TOPUP from AddCreditActivity and PAY_AS_U_GO from the help screen.
                startActivity(new Intent(ManageSubscription.this, PaymentDetailsActivity.class).putExtra("FROM", "MANAGE"));
            }
        });
    }
}
