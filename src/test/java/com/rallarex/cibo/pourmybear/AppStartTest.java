/*
 * Checks that the launcher entry opens MainActivity and that its two buttons lead to login and
 * company sign-up. It then builds every activity the manifest declares, to catch any screen that
 * fails on start. Both tests use the fresh server and singleton that AppTest sets up.
 */
package com.rallarex.cibo.pourmybear;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.rallarex.cibo.pourmybear.activities.LoginActivity;
import com.rallarex.cibo.pourmybear.activities.MainActivity;
import com.rallarex.cibo.pourmybear.activities.SignUpCompnyActivity;
import com.rallarex.cibo.pourmybear.models.Plans;
import com.rallarex.cibo.pourmybear.models.Product;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class AppStartTest extends AppTest {

    @Test
    public void launcherOpensLoginAndSignUp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rallarex.cibo.pourmybear");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, launch);
        // Both clicks go to the same MainActivity; nextIntent pops started intents in order, so
        // the login start must be consumed before the sign-up one is checked.
        click(main, R.id.have_account);
        nextIntent(LoginActivity.class);
        click(main, R.id.start_button);
        nextIntent(SignUpCompnyActivity.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOfTheManifestStarts() throws Exception {
        ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.rallarex.cibo.pourmybear", PackageManager.GET_ACTIVITIES).activities;
        // Pins the manifest's activity count, so adding or removing a screen fails here until the
        // number is updated.
        assertEquals(23, screens.length);
        // ConfirmActivity summarises the plan chosen before it
        MySingleton.getInstance().setPlans(new Gson().fromJson("{\"amount\":\"20\",\"unit_val\":\"10\",\"extra_cost\":\"2.5\",\"duration\":\"1\",\"tenure\":\"monthly\",\"created\":\"2026-01-05 10:00:00\"}", Plans.class));
        Product product = new Gson().fromJson("{\"name\":\"Lager\",\"price\":\"4.50\",\"details\":\"Crisp\"}", Product.class);
        for (ActivityInfo screen : screens) {
            // Each screen gets a new Intent carrying the union of extras the screens read, with
            // both "FROM" and "From" set because extra keys are case-sensitive.
            Intent intent = new Intent().putExtra("FROM", "MANAGE").putExtra("From", "use").putExtra("Product", product);
            // setup runs create, start and resume; an exception from any screen fails the test.
            Robolectric.buildActivity((Class<Activity>) Class.forName(screen.name), intent).setup();
        }
    }
}
