/*
 * Tests the welcome screen, sign-up, the card form and login against the server. signUp walks the
 * welcome, form, country pick and verify steps up to the add-card offer, and two tests continue
 * from there. Where a screen is started for a result, the result is handed back by hand with
 * receiveResult.
 */
package com.rallarex.cibo.pourmybear;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.rallarex.cibo.pourmybear.activities.AllSetActivity;
import com.rallarex.cibo.pourmybear.activities.CountryActivity;
import com.rallarex.cibo.pourmybear.activities.HomeScreen;
import com.rallarex.cibo.pourmybear.activities.LoginActivity;
import com.rallarex.cibo.pourmybear.activities.MainActivity;
import com.rallarex.cibo.pourmybear.activities.PaymentDetails;
import com.rallarex.cibo.pourmybear.activities.SignUpCompnyActivity;
import com.rallarex.cibo.pourmybear.activities.SingUpAddCardActivity;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeSignUpLoginTest extends AppTest {

    @Test
    public void welcomeLoadsTheMerchantAndSendsAReturningUserHome() throws Exception {
        register("ann@example.com", "secret1");
        logIn("ann@example.com", "secret1");
        assertEquals("EUR", new JSONObject(MySingleton.getInstance().getMerchantDetails()).getString("default_currency"));
        assertEquals("Ann Lee", pref("APP_USER_NAME"));

        // With a saved login, the welcome screen goes straight home.
        start(MainActivity.class, new Intent());
        nextIntent(HomeScreen.class);
    }

    @Test
    public void welcomeWithAnUnknownTokenAsksForLoginAgain() {
        prefs().saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", true);
        // An unknown token sends the user to login with a toast and clears the first-login flag.
        prefs().saveStringData("com.rallarex.cibo.pourmybear.APP_TOKEN", "Bearer unknown");
        start(MainActivity.class, new Intent());
        nextIntent(LoginActivity.class);
        assertEquals("Current session is expired, please login again.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN"));
    }

    /** Sign-up through the form and the verify step, up to the add-card offer. */
    private SingUpAddCardActivity signUp(String email) throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        // Sign-up is started only after the welcome screen has loaded the payment data.
        waitFor(() -> !MySingleton.getInstance().getPayment_data().isEmpty());
        click(main, R.id.start_button);
        SignUpCompnyActivity signUp = next(SignUpCompnyActivity.class);
        click(signUp, R.id.country);
        Intent pick = nextIntent(CountryActivity.class);
        CountryActivity country = start(CountryActivity.class, pick);
        ListView list = country.findViewById(R.id.list_fruits);
        // The position is looked up by name, so the picker's list order does not matter.
        int ireland = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition("Ireland");
        list.performItemClick(null, ireland, ireland);
        // The country result is handed back by hand, setting the form's field to "IE".
        shadowOf(signUp).receiveResult(pick, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("IE", text(signUp.getWindow().getDecorView(), R.id.country));

        fillSignUp(signUp, email, "Ann", "secret1", "secret1");
        click(signUp, R.id.start_button);
        waitFor(() -> signUp.findViewById(R.id.verify_view).getVisibility() == View.VISIBLE);
        click(signUp, R.id.verify_button);
        SingUpAddCardActivity addCard = next(SingUpAddCardActivity.class);
        assertEquals(email, pref("APP_EMAIL"));
        // The server's own client record must also hold IE.
        assertEquals("IE", new JSONObject(new ConnectToServer().performGetCall(server.url() + "/api/clients/v2/client", pref("APP_TOKEN")))
                .getJSONObject("data").getString("countrycode"));
        return addCard;
    }

    /**
     * Last name and mobile stay fixed; the other fields vary per check.
     */
    private static void fillSignUp(Activity signUp, String email, String firstName, String password, String confirm) {
        type(signUp, R.id.first_name, firstName);
        type(signUp, R.id.last_name, "Lee");
        type(signUp, R.id.mobile, "5550100");
        type(signUp, R.id.email, email);
        type(signUp, R.id.password, password);
        type(signUp, R.id.confirm_password, confirm);
    }

    @Test
    public void signUpLaterIsAllSetThenHome() throws Exception {
        SingUpAddCardActivity addCard = signUp("new@example.com");
        click(addCard, R.id.later);
        click(next(AllSetActivity.class), R.id.continue_button);
        nextIntent(HomeScreen.class);
    }

    @Test
    public void signUpWithACardSavesItAndGoesHome() throws Exception {
        SingUpAddCardActivity addCard = signUp("card@example.com");
        click(addCard, R.id.add_details_now);
        Intent cardIntent = nextIntent(PaymentDetails.class);
        PaymentDetails card = start(PaymentDetails.class, cardIntent);
        type(card, R.id.cardholder_name, "Ann Lee");
        type(card, R.id.card_number, "4111111111111111");
        type(card, R.id.expiry, "08/2031");
        type(card, R.id.cvv, "123");
        click(card, R.id.start_button);
        // The form finishes once the server has saved the card, and only then is its result handed
        // back.
        waitFor(card::isFinishing);
        shadowOf(addCard).receiveResult(cardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        nextIntent(HomeScreen.class);

        // The card list is fetched without a token; "08/2031" is stored as exp_mon "08" and
        // exp_year "2031".
        JSONObject saved = new JSONObject(new ConnectToServer().performGetCall(server.url() + "/api/v1/subscription/cardtoken?user_id=" + pref("APP_USER_ID"), null))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("08", saved.getString("exp_mon"));
        assertEquals("2031", saved.getString("exp_year"));
    }

    @Test
    public void cardFormShowsTheServersRefusal() {
        // With no payment data loaded, the server's refusal shows in an alert and the form stays
        // open.
        PaymentDetails card = start(PaymentDetails.class, new Intent());
        type(card, R.id.card_number, "4111");
        click(card, R.id.start_button);
        assertEquals("Unknown merchant.", alertMessage());
        assertFalse(card.isFinishing());
    }

    @Test
    public void signUpFormErrorsSendNothing() throws Exception {
        register("taken@example.com", "secret1");
        // Putting only the merchant key into the payment data lets the form be used without the
        // welcome screen.
        MySingleton.getInstance().setPayment_data(new JSONObject().put("merchant_key", com.rallarex.cibo.pourmybear.server.StandInServer.MERCHANT_KEY).toString());
        SignUpCompnyActivity signUp = start(SignUpCompnyActivity.class, new Intent());
        type(signUp, R.id.country, "IE");
        fillSignUp(signUp, "ben@example.com", "", "secret1", "secret1");
        click(signUp, R.id.start_button);
        assertEquals("Enter your first name", error(signUp, R.id.first_name));
        fillSignUp(signUp, "ben@example.com", "Ben", "secret1", "secret2");
        click(signUp, R.id.start_button);
        assertEquals("Confirm password not matching", error(signUp, R.id.confirm_password));
        // Pending main-looper work runs first, so a request sent by mistake would have shown the
        // verify view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(signUp.findViewById(R.id.verify_view).getVisibility() != View.VISIBLE);

        // A taken email is refused by the server, not by the form.
        fillSignUp(signUp, "taken@example.com", "Ben", "secret1", "secret1");
        click(signUp, R.id.start_button);
        assertEquals("The email has already been taken.", alertMessage());
    }

    @Test
    public void logInWithTheRightPasswordOnlyReachesHome() throws Exception {
        register("ann@example.com", "secret1");
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "wrong");
        click(login, R.id.login_button);
        assertEquals("Invalid email or password.", alertMessage());

        logIn("ann@example.com", "secret1");
        // A successful login stores the password and loads the client details.
        assertEquals("secret1", pref("APP_PASSWORD"));
        assertEquals("ann@example.com", MySingleton.getInstance().getClientDetails().getString("email"));
    }
}
