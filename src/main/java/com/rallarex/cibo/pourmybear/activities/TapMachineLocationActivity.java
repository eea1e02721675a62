package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rallarex.cibo.pourmybear.R;

/** The tap locations before a plan is chosen: Find us, with a continue to the plans. */
public class TapMachineLocationActivity extends FindUsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View continueButton = findViewById(R.id.continue_button);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TapMachineLocationActivity.this, ChooseSubscription.class));
            }
        });
    }
}
