/*
 * Shows the pay-as-you-go explanation. Continue stores the checkbox state in MyPrefrences and
 * opens the payment screen in pay-as-you-go mode.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;

/** Explains pay as you go once; the box keeps it from showing again. */
public class SubsriptionHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subsription_help);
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
                boolean dontShow = ((CheckBox) findViewById(R.id.dont_show)).isChecked();
                // The checked state of dont_show is saved under APP_SHOW_SUBS_HELP as it is. apply
                // writes in the background, but the value can be read at once.
                MyPrefrences.getInstance(SubsriptionHelpActivity.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_SHOW_SUBS_HELP", dontShow);
                startActivity(new Intent(SubsriptionHelpActivity.this, PaymentDetailsActivity.class).putExtra("FROM", "PAY_AS_U_GO"));
                // Finishing means back from the payment screen skips this help page.
                finish();
            }
        });
    }
}
