/*
 * Launches the package's launch intent as Robolectric resolves it, waits for the singleton's
 * payment data, then prints the activity name, server URL, merchant details and the text of each
 * visible TextView in the window.
 */
package com.rallarex.cibo.pourmybear;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.activities.MainActivity;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the launcher screen under Robolectric, against the stand-in server, with
 * what it shows printed. Not a test: surefire runs it only when named.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rallarex.cibo.pourmybear");
        MainActivity main = start(MainActivity.class, launch);
        // Printing waits until the payment data is non-empty, so the merchant line and screen text
        // come from a finished launch.
        waitFor(() -> !MySingleton.getInstance().getPayment_data().isEmpty());
        System.out.println("Started " + main.getLocalClassName() + " against " + server.url());
        System.out.println("Merchant: " + MySingleton.getInstance().getMerchantDetails());
        print(main.getWindow().getDecorView());
    }

    /**
     * Depth-first walk: a TextView prints only when isShown() is true, so it and all its ancestors
     * are visible; any other ViewGroup is descended into, and other leaves print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
