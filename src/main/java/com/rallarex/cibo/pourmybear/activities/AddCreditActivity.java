/*
 * Reads a top-up quantity, checks that it is a positive number, prices it against the shared base
 * amount, and passes both values through MySingleton to the payment screen before opening it.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.MySingleton;

/**
 * Tops up the subscription: the quantity is in the subscription's consumption unit, and each unit
 * costs the plan's extra cost (MySingleton's base amount).
 */
public class AddCreditActivity extends AppCompatActivity {

    EditText quantityEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        quantityEditText = (EditText) findViewById(R.id.quantity);
        // The hint names the unit the quantity is counted in, so the number typed matches what the
        // base amount is charged per.
        quantityEditText.setHint("Quantity (" + MySingleton.getInstance().getConsumption_unit() + ")");
        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String quantity = quantityEditText.getText().toString().trim();
                float units;
                // Empty or non-numeric text falls to 0 here, so the check below rejects it along
                // with zero and negative values.
                try {
                    units = Float.parseFloat(quantity);
                } catch (NumberFormatException e) {
                    units = 0;
                }
                if (units <= 0) {
                    quantityEditText.setError("Enter the quantity");
                    quantityEditText.requestFocus();
                    return;
                }
                // Example: quantity "2.5" with base amount "4" gives 10.0, which is stored as
                // "10.00".
                float amount = units * Float.parseFloat(MySingleton.getInstance().getBaseAmount());
                // The trimmed text is stored as typed, not the parsed float, so "2.50" stays
                // "2.50".
                MySingleton.getInstance().setTopupQuantity(quantity);
                MySingleton.getInstance().setTopupAmount(String.format("%.2f", amount));
                startActivity(new Intent(AddCreditActivity.this, PaymentDetailsActivity.class).putExtra("FROM", "TOPUP"));
            }
        });
    }
}
