/*
 * Covers the forgot-password flow with the emailed one-time code, the refusal of a wrong code, the
 * email checks, editing and saving details, a business account with an empty city, and changing
 * the password. Outcomes are checked on the server through a direct login call rather than through
 * the app's screens.
 */
package com.rallarex.cibo.pourmybear;

import android.content.Intent;
import android.view.View;

import com.rallarex.cibo.pourmybear.activities.DeliveryActivity;
import com.rallarex.cibo.pourmybear.activities.ForgotPassword;
import com.rallarex.cibo.pourmybear.activities.HomeScreen;
import com.rallarex.cibo.pourmybear.activities.MyDetails;
import com.rallarex.cibo.pourmybear.activities.OTPActivity;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordAndDetailsTest extends AppTest {

    private boolean canLogIn(String email, String password) throws Exception {
        // Posts the credentials straight to the login endpoint; returns true only if the reply's
        // success flag is set.
        String body = new JSONObject().put("email", email).put("password", password).toString();
        return new JSONObject(new ConnectToServer().performPostCall(server.url() + "/api/clients/v2/login", body)).getBoolean("success");
    }

    private static void typePin(OTPActivity otp, String pin) {
        // Indexed by digit, so keys[d] is the pad key for d.
        int[] keys = {R.id._0, R.id._1, R.id._2, R.id._3, R.id._4, R.id._5, R.id._6, R.id._7, R.id._8, R.id._9};
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character into its index, so '7' gives 7; the pin must hold only
            // digits.
            click(otp, keys[digit - '0']);
        }
    }

    /** Asks for a code for ann@example.com, types the given one on the pad, then sets fresh22. */
    private ForgotPassword resetWith(String code) {
        ForgotPassword forgot = start(ForgotPassword.class, new Intent());
        type(forgot, R.id.email, "ann@example.com");
        click(forgot, R.id.continue_button);
        assertEquals("A one-time code is sent to your email.", alertMessage());
        ShadowDialog.reset();
        click(forgot, R.id.done_button);
        Intent otpIntent = nextIntent(OTPActivity.class);
        OTPActivity otp = start(OTPActivity.class, otpIntent);
        // With no code given, types the one the server mailed, so the reset succeeds.
        typePin(otp, code == null ? server.mailedCode("ann@example.com") : code);
        assertEquals(RESULT_OK, shadowOf(otp).getResultCode());
        // The pad's result is handed back by hand, using the intent that started it.
        shadowOf(forgot).receiveResult(otpIntent, RESULT_OK, shadowOf(otp).getResultIntent());
        // A verified code swaps the email field for the password fields, and the same continue
        // button then submits the new password.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.password).getVisibility());
        assertEquals(View.GONE, forgot.findViewById(R.id.email).getVisibility());
        type(forgot, R.id.password, "fresh22");
        type(forgot, R.id.confirm_password, "fresh22");
        click(forgot, R.id.continue_button);
        return forgot;
    }

    @Test
    public void forgotPasswordResetsItWithTheEmailedCode() throws Exception {
        register("ann@example.com", "secret1");
        ForgotPassword forgot = resetWith(null);
        // The screen finishes once the new password is accepted.
        waitFor(forgot::isFinishing);
        assertTrue(canLogIn("ann@example.com", "fresh22"));
        // The old password no longer works.
        assertFalse(canLogIn("ann@example.com", "secret1"));
    }

    @Test
    public void theServerRefusesAWrongCode() throws Exception {
        OTPActivity pad = start(OTPActivity.class, new Intent());
        typePin(pad, "12345");
        // After five digits the fifth indicator is already white_circle and the sixth is still
        // circle_touch.
        assertEquals(R.drawable.white_circle, shadowOf(pad.findViewById(R.id.img5).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.circle_touch, shadowOf(pad.findViewById(R.id.img6).getBackground()).getCreatedFromResId());

        register("ann@example.com", "secret1");
        ForgotPassword forgot = resetWith("000000");
        // The wrong code is refused with an alert.
        assertEquals("The code is not valid.", alertMessage());
        // The screen stays open and the old password still works.
        assertFalse(forgot.isFinishing());
        assertTrue(canLogIn("ann@example.com", "secret1"));
    }

    @Test
    public void forgotPasswordChecksTheEmail() {
        ForgotPassword forgot = start(ForgotPassword.class, new Intent());
        type(forgot, R.id.email, "ann@");
        click(forgot, R.id.continue_button);
        // A malformed address is flagged on the field itself, with no alert.
        assertEquals("Invalid email id", error(forgot, R.id.email));
        type(forgot, R.id.email, "nobody@example.com");
        click(forgot, R.id.continue_button);
        // A well-formed but unknown address gets an alert instead.
        assertEquals("No account uses this email.", alertMessage());
    }

    @Test
    public void myDetailsSavesTheEditAndStoresTheReloadedClient() throws Exception {
        register("ann@example.com", "secret1");
        HomeScreen home = start(HomeScreen.class, logIn("ann@example.com", "secret1"));
        click(home, R.id.my_details);
        MyDetails details = next(MyDetails.class);
        assertEquals("Ann", text(details.getWindow().getDecorView(), R.id.first_name));
        // An empty address blocks saving with a field error.
        type(details, R.id.address, "");
        click(details, R.id.save_details_now);
        assertEquals("Enter company address", error(details, R.id.address));

        type(details, R.id.first_name, "Anna");
        type(details, R.id.address, "1 Main Street");
        type(details, R.id.street, "Leinster");
        type(details, R.id.city, "Dublin");
        type(details, R.id.country, "Ireland");
        type(details, R.id.postcode, "D01");
        click(details, R.id.save_details_now);
        waitFor(details::isFinishing);
        // Saving stores the address parts in preferences, and the user name as first and last name
        // joined by a space.
        assertEquals("1 Main Street", pref("APP_ADDRESS"));
        assertEquals("Dublin", pref("APP_CITY"));
        assertEquals("Leinster", pref("APP_STATE"));
        assertEquals("Anna Lee", pref("APP_USER_NAME"));
    }

    @Test
    public void aBusinessWithNoCityOpensItsDetailsAndStaysABusiness() throws Exception {
        // The city part after the last ### is left empty.
        register("ann@example.com", "secret1", "BUSINESS", "2 Quay###Munster###");
        logIn("ann@example.com", "secret1");
        // DeliveryActivity shows an empty city rather than failing on the missing part.
        assertEquals("", text(start(DeliveryActivity.class, new Intent()).getWindow().getDecorView(), R.id.city));
        MyDetails details = start(MyDetails.class, new Intent());
        View root = details.getWindow().getDecorView();
        assertEquals("2 Quay", text(root, R.id.address));
        assertEquals("Munster", text(root, R.id.street));
        assertEquals("", text(root, R.id.city));
        type(details, R.id.company_name, "Quay Bar");
        type(details, R.id.city, "Cork");
        type(details, R.id.country, "Ireland");
        click(details, R.id.save_details_now);
        waitFor(details::isFinishing);
        // The saved client keeps its BUSINESS user type.
        assertEquals("BUSINESS", MySingleton.getInstance().getClientDetails().getString("usertype"));
        assertEquals("Cork", pref("APP_CITY"));
    }

    @Test
    public void changePasswordChecksTheOldOneFirst() throws Exception {
        register("ann@example.com", "secret1");
        logIn("ann@example.com", "secret1");
        MyDetails details = start(MyDetails.class, new Intent());
        type(details, R.id.old_password, "guess");
        type(details, R.id.new_password, "fresh22");
        type(details, R.id.repeat_password, "fresh22");
        click(details, R.id.change_password);
        // The wrong old password is reported on its field, read with no waiting after the click.
        assertEquals("Old password not match", error(details, R.id.old_password));

        type(details, R.id.old_password, "secret1");
        // With the right old password the change goes through and the screen closes.
        click(details, R.id.change_password);
        waitFor(details::isFinishing);
        assertTrue(canLogIn("ann@example.com", "fresh22"));
    }
}
