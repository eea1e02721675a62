/*
 * Drives the subscription screens end to end: the home screen's states, session expiry, buying a
 * plan, switching categories, managing plans and cards, refused payments and the no-card path.
 * Each test logs in first, then changes server state with consume, passTime, approvePayments or
 * withdrawCategory, and reads the screen only after that change. Where a new screen is expected,
 * next or nextIntent takes the activity or intent the previous click launched, so steps must run
 * in the order written.
 */
package com.rallarex.cibo.pourmybear;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.rallarex.cibo.pourmybear.activities.ChooseSubscription;
import com.rallarex.cibo.pourmybear.activities.ConfirmActivity;
import com.rallarex.cibo.pourmybear.activities.DeliveryActivity;
import com.rallarex.cibo.pourmybear.activities.HomeScreen;
import com.rallarex.cibo.pourmybear.activities.LoginActivity;
import com.rallarex.cibo.pourmybear.activities.ManageSubscription;
import com.rallarex.cibo.pourmybear.activities.PaymentDetails;
import com.rallarex.cibo.pourmybear.activities.PaymentDetailsActivity;
import com.rallarex.cibo.pourmybear.activities.TapMachineLocationActivity;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionTest extends AppTest {

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; an id missing from the
     * layout makes findViewById return null and the test fails with a NullPointerException rather
     * than reading as hidden.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void homeShowsWhatIsLeftOfTheSubscription() throws Exception {
        logInWithCard();
        // Before any subscription, only the no-subscription view may show.
        View root = homeView();
        assertTrue(shown(root, R.id.no_subscription_view) && !shown(root, R.id.has_subscription));

        // Plan 11 is the 10 litre plan, so consuming 2.5 leaves 10 - 2.5 = 7.5, shown as
        // "2.5/10.0" and "7.5 Litre Remaining".
        subscribe("11");
        server.consume("ann@example.com", 2.5f);
        // homeView() is called again after every server change before its views are read.
        root = homeView();
        assertTrue(shown(root, R.id.has_subscription) && !shown(root, R.id.no_subscription_view));
        assertEquals("2.5/10.0", text(root, R.id.subscribe_quantity));
        assertEquals("7.5 Litre Remaining", text(root, R.id.quantity_remaining));
        assertEquals(8, ((ViewGroup) root.findViewById(R.id.bottle_layout)).getChildCount());
        // Measuring and laying out at 480x800 gives the buttons real sizes and positions; each
        // must have a height and end at or above 800, e.g. top 700 plus height 90 gives 790, which
        // passes.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (int id : new int[]{R.id.use_button, R.id.topup_button, R.id.manage}) {
            View button = root.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getHeight() > 0 && at[1] + button.getHeight() <= 800);
        }
        // The renewal date is one month after the start_date the server returned.
        assertTrue(text(root, R.id.remaining_days).contains("renew on " + renewal(Calendar.MONTH, "yyyy-MM-dd") + "."));

        // The last 7.5 of the 10 litres is used up, which switches home to the has_oops view.
        server.consume("ann@example.com", 7.5f);
        root = homeView();
        assertTrue(shown(root, R.id.has_oops) && !shown(root, R.id.has_subscription));

        // 40L keeps the product a long: 40 days are 3,456,000 seconds, past the monthly term, so
        // home falls back to the no-subscription view.
        server.passTime(40L * 24 * 3600);
        root = homeView();
        assertTrue(shown(root, R.id.no_subscription_view) && !shown(root, R.id.has_subscription));
    }

    @Test
    public void homeWithAnExpiredSessionLeadsToLogin() {
        // An expired token with the first-login flag set must bring up the expiry alert, and
        // showing it clears the flag.
        prefs().saveStringData("com.rallarex.cibo.pourmybear.APP_TOKEN", "Bearer expired");
        prefs().saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", true);
        start(HomeScreen.class, new Intent());
        assertEquals("Current session is expired, please login again.", alertMessage());
        assertFalse(prefs().getBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = nextIntent(LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task, so back cannot return to the home
        // screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anHourlyPlanRenewsOneHourAfterItsStartAndWhatIsLeftCountsFromNow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now about 3 pm, whose hour a 12-hour clock would read as 3 am.
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
        try {
            logInWithCard();
            server.passTime(-60);
            subscribe("13");
            // The hourly plan (13) shows its renewal time formatted on a 12-hour clock.
            String left = text(homeView(), R.id.remaining_days);
            assertTrue(left.contains("renew on " + renewal(Calendar.HOUR, "hh:mm") + "."));
            // Passing left as the message shows the actual text when the check fails.
            assertTrue(left, left.endsWith("valid upto next 2 hours."));

            server.passTime(-6 * 3600);
            subscribe("21");
            assertTrue(text(homeView(), R.id.remaining_days).endsWith("valid upto next 6 days."));
        } finally {
            // The default zone is restored even on failure so later tests in the same JVM are not
            // shifted.
            TimeZone.setDefault(zone);
        }
    }

    /** One tenure unit after the subscription's start, as the home screen should show it. */
    private static String renewal(int unit, String pattern) throws Exception {
        // Parsing and formatting both use the default time zone, so the hourly test's zone applies
        // to both; e.g. a start of 14:05:00 with unit HOUR and pattern "hh:mm" gives "03:05".
        Calendar renewal = Calendar.getInstance();
        renewal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(new JSONObject(MySingleton.getInstance().getSubcriptionJSON()).getString("start_date")));
        renewal.add(unit, 1);
        return new SimpleDateFormat(pattern).format(renewal.getTime());
    }

    @Test
    public void buyAPlanFromTheTapsToThePayment() throws Exception {
        logInWithCard();
        click(homeView(), R.id.getstart_button);
        TapMachineLocationActivity taps = next(TapMachineLocationActivity.class);
        click(taps, R.id.continue_button);
        ChooseSubscription choose = next(ChooseSubscription.class);
        RadioGroup categories = choose.findViewById(R.id.subscription_category);
        ViewPager pager = plans(choose);
        // The plan pages arrive after the screen starts, so the checks wait for all three.
        waitFor(() -> pager.getChildCount() == 3);
        assertEquals(2, categories.getChildCount());
        assertEquals("Beer", ((android.widget.TextView) categories.getChildAt(0)).getText().toString());

        // Continuing before any plan is picked must stop at the alert.
        click(choose, R.id.continue_button);
        assertEquals("Select your plan.", alertMessage());
        pager.getChildAt(0).findViewById(R.id.plan_select).performClick();
        assertEquals("11", MySingleton.getInstance().getPlan_id());
        click(choose, R.id.continue_button);

        DeliveryActivity delivery = next(DeliveryActivity.class);
        assertEquals("Dublin", text(delivery.getWindow().getDecorView(), R.id.city));
        click(delivery, R.id.continue_button);
        ConfirmActivity confirm = next(ConfirmActivity.class);
        View summary = confirm.getWindow().getDecorView();
        // The expected texts keep the screen's exact leading spaces and line breaks.
        assertEquals("  20.00 EUR\n /Month", text(summary, R.id.price));
        assertEquals("  10 Litre\n /Month", text(summary, R.id.quantity));
        assertEquals(" 2.50 EUR", text(summary, R.id.additional));
        click(confirm, R.id.confirm_button);

        PaymentDetailsActivity payment = next(PaymentDetailsActivity.class);
        // Payments are refused until approvePayments(true), so the first attempt must end in the
        // failure toast.
        selectFirstCard(payment);
        click(payment, R.id.pay_button);
        waitFor(() -> ShadowToast.showedToast("Transaction Failed! Please try again"));

        server.approvePayments(true);
        click(payment, R.id.pay_button);
        waitFor(() -> payment.findViewById(R.id.payment_successful_view).getVisibility() == View.VISIBLE);
        // The intent is kept in the inherited home field before homeView() is read; a new plan
        // shows nothing used, "0.0/10.0".
        home = nextIntent(HomeScreen.class);
        assertEquals("0.0/10.0", text(homeView(), R.id.subscribe_quantity));
    }

    private static ViewPager plans(ChooseSubscription choose) {
        // The pager is the first child of pager_container; a different layout there fails this
        // cast with ClassCastException.
        return (ViewPager) ((ViewGroup) choose.findViewById(R.id.pager_container)).getChildAt(0);
    }

    @Test
    public void anotherCategoryDropsTheChosenPlanAndALoneCategoryLoadsOnce() throws Exception {
        register("ann@example.com", "secret1");
        logIn("ann@example.com", "secret1");
        ChooseSubscription choose = start(ChooseSubscription.class, new Intent());
        ViewPager pager = plans(choose);
        waitFor(() -> pager.getChildCount() == 3);
        // A plan is picked, then the second category is chosen; its single plan replaces the pages
        // and the chosen plan is dropped, so continue alerts again.
        pager.getChildAt(0).findViewById(R.id.plan_select).performClick();
        ((RadioGroup) choose.findViewById(R.id.subscription_category)).getChildAt(1).performClick();
        waitFor(() -> pager.getChildCount() == 1);
        click(choose, R.id.continue_button);
        assertEquals("Select your plan.", alertMessage());

        // Earlier dialogs are cleared so only those of the new screen are checked.
        ShadowDialog.reset();
        server.withdrawCategory("2");
        ViewPager lone = plans(start(ChooseSubscription.class, new Intent()));
        // With the second category withdrawn, the new screen must load the three plans and leave
        // no dialog showing.
        waitFor(() -> lone.getChildCount() == 3 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void manageShowsThePlanAndItsCards() throws Exception {
        logInWithCard();
        subscribe("11");
        click(homeView(), R.id.manage);
        ManageSubscription manage = next(ManageSubscription.class);
        View root = manage.getWindow().getDecorView();
        assertEquals("Plan: monthly", text(root, R.id.tenure));
        assertEquals("Status: ACTIVE", text(root, R.id.status));
        click(manage, R.id.change_plan);
        nextIntent(ChooseSubscription.class);
        click(manage, R.id.manage_cards);

        PaymentDetailsActivity cards = next(PaymentDetailsActivity.class);
        // Opened from manage, the card screen hides the pay button.
        assertEquals(View.GONE, cards.findViewById(R.id.pay_button).getVisibility());
        ViewGroup list = cards.findViewById(R.id.card_layout);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("xxxx xxxx xxxx 1111", text(list.getChildAt(0), R.id.card_no));
        assertEquals("08/31", text(list.getChildAt(0), R.id.expiry));

        // The new card exists on the server first; the list reloads only after the form's result,
        // with CardAdd true, is handed back.
        addCard("5500000000000004");
        click(cards, R.id.add_card);
        shadowOf(cards).receiveResult(nextIntent(PaymentDetails.class), RESULT_OK, new Intent().putExtra("CardAdd", true));
        waitFor(() -> list.getChildCount() == 2);

        // The first card listed is the 1111 one, so after deleting it only 0004 remains.
        list.getChildAt(0).findViewById(R.id.card_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Your card is deleted.", alertMessage());
        assertEquals(1, list.getChildCount());
        assertEquals("xxxx xxxx xxxx 0004", text(list.getChildAt(0), R.id.card_no));
    }

    @Test
    public void aRefusedPlanFreesTheScreenAndADeletedCardIsNoLongerChosen() throws Exception {
        logInWithCard();
        addCard("5500000000000004");
        // Plan 99 is not on the server, so paying ends in "No such plan." and the processing view
        // must be hidden again.
        MySingleton.getInstance().setPlan_id("99");
        PaymentDetailsActivity payment = start(PaymentDetailsActivity.class, new Intent().putExtra("FROM", "ConfirmActivity"));
        selectFirstCard(payment);
        click(payment, R.id.pay_button);
        waitFor(() -> ShadowToast.showedToast("No such plan."));
        assertFalse(shown(payment.getWindow().getDecorView(), R.id.processing_view));

        ((ViewGroup) payment.findViewById(R.id.card_layout)).getChildAt(0).findViewById(R.id.card_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Your card is deleted.", alertMessage());
        // Clearing the recorded dialogs makes the next alert check read only the pay attempt's
        // alert.
        ShadowDialog.reset();
        click(payment, R.id.pay_button);
        // The deleted card was the one chosen, so paying must ask for a card.
        assertEquals("Please select card", alertMessage());
    }

    @Test
    public void withNoCardThePaymentScreenOpensTheCardForm() throws Exception {
        register("ann@example.com", "secret1");
        logIn("ann@example.com", "secret1");
        // A user with no saved card goes straight to the card form.
        start(PaymentDetailsActivity.class, new Intent().putExtra("FROM", "MANAGE"));
        nextIntent(PaymentDetails.class);
    }
}
