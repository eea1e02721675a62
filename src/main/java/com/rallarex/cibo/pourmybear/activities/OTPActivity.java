/*
 * Collects a six-digit code from an on-screen keypad and returns it to the calling activity. Each
 * digit button appends to pin while it holds fewer than six digits, and the delete button removes
 * the last digit. Every change calls updateUI with the new length, which redraws the six indicator
 * circles. When the sixth digit arrives, updateUI puts the code in a result intent under "PIN"
 * with RESULT_OK and closes the screen. Back and cancel close it without calling setResult, so the
 * caller gets the default cancelled result.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.rallarex.cibo.pourmybear.R;

public class OTPActivity extends AppCompatActivity {

    /**
     * Digits typed so far, from zero to six characters; its length alone decides what updateUI
     * draws.
     */
    String pin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        getSupportActionBar().hide();
        // Called with 0 at start so all six circles begin in the circle_touch state before any key
        // is pressed.
        updateUI(pin.length());
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id._X).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored when empty, so substring is never asked for a negative end index.
                if (pin.length() > 0) {
                    pin = pin.substring(0, pin.length() - 1);
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap keeps pin at six digits at most; for example, after "12345" a press of 1
                // gives "123451", and updateUI's case 6 then returns it and finishes.
                if (pin.length() < 6) {
                    pin = pin + "1";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "2";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "3";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "4";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "5";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "6";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "7";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "8";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "9";
                    updateUI(pin.length());
                }
            }
        });
        findViewById(R.id._0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.length() < 6) {
                    pin = pin + "0";
                    updateUI(pin.length());
                }
            }
        });
    }

    /**
     * Changes only the circles that differ from the previous length instead of repainting all six.
     * For length n it gives circle n white_circle and circle n+1 circle_touch, which is right both
     * when a digit is added and when one is deleted. For example, deleting from three digits to
     * two runs case 2, which sets img3 back to circle_touch and leaves img2 as white_circle.
     */
    private void updateUI(int length) {
        switch (length) {
            // Length 0 resets every circle, which covers both the first draw and deleting the only
            // digit.
            case 0:
                ((ImageView) findViewById(R.id.img1)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img2)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img3)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img4)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img5)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img6)).setBackgroundResource(R.drawable.circle_touch);
                break;
            case 1:
                ((ImageView) findViewById(R.id.img2)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img1)).setBackgroundResource(R.drawable.white_circle);
                break;
            case 2:
                ((ImageView) findViewById(R.id.img3)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img2)).setBackgroundResource(R.drawable.white_circle);
                break;
            case 3:
                ((ImageView) findViewById(R.id.img4)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img3)).setBackgroundResource(R.drawable.white_circle);
                break;
            case 4:
                ((ImageView) findViewById(R.id.img5)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img4)).setBackgroundResource(R.drawable.white_circle);
                break;
            case 5:
                ((ImageView) findViewById(R.id.img6)).setBackgroundResource(R.drawable.circle_touch);
                ((ImageView) findViewById(R.id.img5)).setBackgroundResource(R.drawable.white_circle);
                break;
            // Reached only on the sixth digit, because the digit buttons stop at six, so no case
            // beyond this is needed.
            case 6:
                ((ImageView) findViewById(R.id.img6)).setBackgroundResource(R.drawable.white_circle);
                // The server checks the code when the new password is sent with it.
                Intent intent = new Intent();
                // The caller reads the entered code from the "PIN" extra of this result.
                intent.putExtra("PIN", pin);
                setResult(RESULT_OK, intent);
                // finish comes after setResult so the result set just above is the one delivered
                // to the caller.
                finish();
                break;


        }

    }
}
