/*
 * Sets up each test with a new StandInServer, a system property pointing the app at it, a cleared
 * MySingleton instance and a fixed ANDROID_ID, and afterwards removes the property and stops the
 * server. Helpers drive screens by view id and pump the main looper through waitFor until
 * background results appear; next and nextIntent consume started activities one at a time, in
 * order. Account helpers register, log in, add a card or subscribe by calling the server through
 * ConnectToServer; addCard and subscribe read the user id that logIn leaves in preferences.
 */
package com.rallarex.cibo.pourmybear;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.activities.HomeScreen;
import com.rallarex.cibo.pourmybear.activities.LoginActivity;
import com.rallarex.cibo.pourmybear.activities.MainActivity;
import com.rallarex.cibo.pourmybear.activities.PaymentDetailsActivity;
import com.rallarex.cibo.pourmybear.server.StandInServer;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app against a fresh stand-in server, with a fresh MySingleton. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;
    /** HomeScreen's intent, as the last log in or payment opened it. */
    protected Intent home;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // ConnectToServerTest shows that while this property is set, a request to another host is
        // answered by this server with its path and query kept.
        System.setProperty("pourmybear.server", server.url());
        // MySingleton keeps its instance in a private static field; nulling it lets the next
        // getInstance build a new one instead of reusing the client, bag or plan from an earlier
        // test.
        Field instance = MySingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Fixes ANDROID_ID so code that reads it sees the same value in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d5e6b7a81");
    }

    @After
    public void stopServer() {
        System.clearProperty("pourmybear.server");
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    protected static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 10 seconds; the main looper itself runs only when idleFor advances
        // it.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the main looper by 10 ms, running tasks posted or delayed into that window,
            // such as results handed back from background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a result that arrives on the last
            // pass still counts.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                // A real sleep gives background threads time to finish before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the next screen the app starts, checks which it is, and starts it. */
    protected static <T extends Activity> T next(Class<T> screen) {
        Intent intent = nextIntent(screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static Intent nextIntent(Class<? extends Activity> screen) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each start is seen once; the
        // array carries the intent out of the lambda, which can only capture effectively final
        // variables.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Fails if the app started a different screen first, for example a start left unconsumed
        // by an earlier step.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Waits for an alert and gives its message. */
    protected static String alertMessage() {
        // Waits for the message view as well as the dialog, so a dialog without one is never cast
        // or read.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        // Reads only the latest dialog: an alert left from an earlier step must be cleared with
        // ShadowDialog.reset, or it is read again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static MyPrefrences prefs() {
        return MyPrefrences.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static String pref(String name) {
        // Keys carry the package prefix, so pref("APP_USER_ID") reads
        // com.rallarex.cibo.pourmybear.APP_USER_ID.
        return prefs().getStringData("com.rallarex.cibo.pourmybear." + name);
    }

    /** A client registered straight on the server, as sign-up leaves one. */
    protected void register(String email, String password) throws Exception {
        // The address packs address, state and city, with ### as the separator.
        register(email, password, "INDIVIDUAL", "1 Main Street###Leinster###Dublin");
    }

    /** The same, with that user type and combined "address###state###city". */
    protected void register(String email, String password, String usertype, String address) throws Exception {
        JSONObject client = new JSONObject().put("email", email).put("password", password).put("firstname", "Ann")
                .put("lastname", "Lee").put("mobile", "5550100").put("country_code", "IE").put("usertype", usertype)
                .put("address", address).put("postcode", "D01").put("merchant_id", StandInServer.MERCHANT_KEY);
        // Posts the JSON straight to the register endpoint and fails the test unless the reply's
        // success flag is true.
        assertEquals(true, new JSONObject(new ConnectToServer().performPostCall(server.url() + "/api/clients/v2/client/register", client.toString())).getBoolean("success"));
    }

    /** Logs in through LoginActivity and MainActivity, as a returning user would; gives HomeScreen's intent. */
    protected Intent logIn(String email, String password) {
        MainActivity main = start(MainActivity.class, new Intent());
        // Waits until the singleton holds payment data before the first click.
        waitFor(() -> !MySingleton.getInstance().getPayment_data().isEmpty());
        main.findViewById(R.id.have_account).performClick();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login_button);
        // A successful login starts MainActivity again, and only that started instance goes on to
        // start HomeScreen, so it must be built here.
        next(MainActivity.class);
        Intent home = nextIntent(HomeScreen.class);
        // optString falls back to null, so a login that stored no client_id fails here.
        assertNotNull(MySingleton.getInstance().getClientDetails().optString("client_id", null));
        return home;
    }

    protected void logInWithCard() throws Exception {
        // Order matters: addCard reads the user id that logIn leaves in preferences.
        register("ann@example.com", "secret1");
        home = logIn("ann@example.com", "secret1");
        addCard("4111111111111111");
    }

    /** HomeScreen, once its subscription check has answered. */
    protected View homeView() {
        View root = start(HomeScreen.class, home).getWindow().getDecorView();
        // HomeScreen shows a dialog during its subscription check; a dialog that exists but is no
        // longer showing marks the answer.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Clears that dialog so a later alertMessage does not return it.
        ShadowDialog.reset();
        return root;
    }

    protected static void selectFirstCard(PaymentDetailsActivity payment) {
        ViewGroup cards = payment.findViewById(R.id.card_layout);
        // Cards arrive after a server call, so the first card row must exist before its select
        // control is clicked.
        waitFor(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(R.id.card_select).performClick();
    }

    /** A card saved straight on the server for the logged-in client. */
    protected void addCard(String cardNo) throws Exception {
        HashMap<String, String> card = new HashMap<>();
        card.put("merchant_key", StandInServer.MERCHANT_KEY);
        card.put("secret_key", StandInServer.SECRET_KEY);
        card.put("user_id", pref("APP_USER_ID"));
        card.put("card_no", cardNo);
        card.put("cvv", "123");
        card.put("cardholder_name", "Ann Lee");
        card.put("card_expiry_month", "08");
        card.put("card_expiry_year", "2031");
        assertEquals("200", new JSONObject(new ConnectToServer().performPostCallHashMap(server.url() + "/api/v1/subscription/token/", card)).getString("status"));
    }

    /** A plan bought straight on the server with the client's first card, the billing approving. */
    protected void subscribe(String planId) throws Exception {
        HashMap<String, String> order = new HashMap<>();
        order.put("merchant_key", StandInServer.MERCHANT_KEY);
        order.put("secret_key", StandInServer.SECRET_KEY);
        order.put("user_id", pref("APP_USER_ID"));
        order.put("plan_id", planId);
        // Takes the token of the first card listed for the user, so a card must have been added
        // first.
        order.put("token_id", new JSONObject(new ConnectToServer().performGetCall(server.url() + "/api/v1/subscription/cardtoken?user_id=" + pref("APP_USER_ID"), null))
                .getJSONArray("data").getJSONObject(0).getString("token_id"));
        // Payments are approved only around this purchase and then turned off again, so any
        // payment the test triggers later is declined unless the test approves it.
        server.approvePayments(true);
        assertEquals("200", new JSONObject(new ConnectToServer().performPostCallHashMap(server.url() + "/api/v1/subscription/usersubscription", order)).getString("status"));
        server.approvePayments(false);
    }
}
