/*
 * Shows the closing message of card-less sign-up and sends the user to HomeScreen on continue.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rallarex.cibo.pourmybear.R;

/** The end of sign-up without a card: a short message, then home. */
public class AllSetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_set);
        getSupportActionBar().hide();
        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK with CLEAR_TASK drops every earlier screen, so back from HomeScreen
                // leaves the app instead of going back into sign-up.
                startActivity(new Intent(AllSetActivity.this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
    }
}
