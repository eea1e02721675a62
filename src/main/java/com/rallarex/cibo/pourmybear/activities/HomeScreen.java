/*
 * Hosts SubscriptionFragment in the fragment container and links three buttons to the details,
 * orders and find-us screens. Each of those opens on top of the home screen, so back returns here.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.views.SubscriptionFragment;

/** The signed-in home: the subscription status, and the way to the details, orders and taps. */
public class HomeScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        getSupportActionBar().hide();
        // On recreation, such as after a rotation, the fragment manager restores the fragment
        // itself; adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new SubscriptionFragment()).commit();
        }
        findViewById(R.id.my_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, MyDetails.class));
            }
        });
        findViewById(R.id.my_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, MyOrdersActivity.class));
            }
        });
        findViewById(R.id.find_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, FindUsActivity.class));
            }
        });
    }
}
