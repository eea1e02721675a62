/*
 * Shows the user's drink subscription and routes each button to the screen for using, topping up,
 * starting or managing it. onCreateView builds the first view state from the cached subscription
 * flag in MySingleton. Each onResume while the page is visible starts SubscriptionCheckTask, which
 * fetches the subscription in the background with the stored token. On the main thread the task
 * then stores the parsed values in MySingleton, switches between the no-subscription, active and
 * out-of-quantity panels, draws the bottle row and writes the renewal text through
 * printDifference. rootView, bottleLayout and kProgressHUD are shared between the fragment and the
 * task, so the view must be inflated before a task result arrives.
 */
package com.rallarex.cibo.pourmybear.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.activities.AddCreditActivity;
import com.rallarex.cibo.pourmybear.activities.ManageSubscription;
import com.rallarex.cibo.pourmybear.activities.PaymentDetailsActivity;
import com.rallarex.cibo.pourmybear.activities.QRActivity;
import com.rallarex.cibo.pourmybear.activities.SubsriptionHelpActivity;
import com.rallarex.cibo.pourmybear.activities.TapMachineLocationActivity;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;
import com.rallarex.cibo.pourmybear.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Set only when the host context implements OnFragmentInteractionListener, and cleared again
     * in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created in SubscriptionCheckTask.onPreExecute and dismissed in onPostExecute of the same
     * task, so it always holds the dialog of the latest task.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Container that showView empties and refills with bottle views on every successful fetch.
     */
    private LinearLayout bottleLayout;
    /**
     * Latest data object from the server after every "null" text has been rewritten to "0";
     * assigned only on a successful response.
     */
    JSONObject subcriptionJSON;
    View rootView;

    public SubscriptionFragment() {
        // Required empty public constructor
    }
    /**
     * Both strings go into the argument bundle rather than fields, so onCreate can read them back
     * from getArguments after the system recreates the fragment.
     */
    public static SubscriptionFragment newInstance(String param1, String param2) {
        SubscriptionFragment fragment = new SubscriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Only wires views and listeners; the server data is loaded later, from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_subscription, container, false);
        bottleLayout = (LinearLayout) rootView.findViewById(R.id.bottle_layout);
        // Until the first fetch completes, the panels follow the cached subscription flag and the
        // plan values already held in MySingleton; the task's result later overrides this state.
        if(MySingleton.getInstance().isHasSubsription()) {
            rootView.findViewById(R.id.no_subscription_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.scrollview).setVisibility(View.GONE);
            rootView.findViewById(R.id.has_subscription).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.subscribe_quantity)).setText(MySingleton.getInstance().getPlans().getUnit_val() + "/" + MySingleton.getInstance().getPlans().getUnit_val());
            ((TextView) rootView.findViewById(R.id.remaining_days)).setText(MySingleton.getInstance().getPlans().getDuration() + " days remaining");

        }else {
            rootView.findViewById(R.id.no_subscription_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.has_subscription).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.use_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), QRActivity.class).putExtra("From", "use"));
            }
        });
        rootView.findViewById(R.id.topup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddCreditActivity.class));
            }
        });
        rootView.findViewById(R.id.getstart_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TapMachineLocationActivity.class));

            }
        });
        rootView.findViewById(R.id.start__payview_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help screen opens each time until the APP_SHOW_SUBS_HELP preference reads
                // true; after that the button goes straight to payment details with FROM set to
                // PAY_AS_U_GO.
                if(!MyPrefrences.getInstance(getActivity()).getBooleanData("com.rallarex.cibo.pourmybear.APP_SHOW_SUBS_HELP")) {
                    startActivity(new Intent(getActivity(), SubsriptionHelpActivity.class));
                }else {
                    startActivity(new Intent(getActivity(), PaymentDetailsActivity.class).putExtra("FROM", "PAY_AS_U_GO"));

                }
            }
        });
        rootView.findViewById(R.id.maybe_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        rootView.findViewById(R.id.add_credit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getActivity(), AddCreditActivity.class));

            }
        });
        rootView.findViewById(R.id.manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManageSubscription.class));

            }
        });
        rootView.findViewById(R.id.manage1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManageSubscription.class));

            }
        });
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.choiceOfSubscription);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two ids below are handled; any other checked id leaves both the pay and
                // plan views as they are.
                switch (checkedId){
                    case R.id.plan:
                        rootView.findViewById(R.id.pay_view).setVisibility(View.GONE);
                        rootView.findViewById(R.id.plan_view).setVisibility(View.VISIBLE);
                        break;
                    case R.id.pay_as_u_go:
                        rootView.findViewById(R.id.pay_view).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.plan_view).setVisibility(View.GONE);
                        break;
                }
            }
        });
        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing when the host does not implement the listener interface, or after detach.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint is how a FragmentPagerAdapter reports page visibility; when the page
        // becomes visible while already resumed, onResume runs again so the subscription is
        // fetched on each switch to this page.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Pages that are resumed but not visible skip the fetch; setUserVisibleHint triggers it
        // later when they are shown.
        if (!getUserVisibleHint()) {
            return;
        }
        new SubscriptionCheckTask().execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * doInBackground runs off the main thread while onPreExecute and onPostExecute run on it,
     * which is why all view changes happen in onPostExecute.
     */
    class SubscriptionCheckTask extends AsyncTask<Void, Void, String>{
        @Override
        protected String doInBackground(Void... voids) {
            return getSubscription();
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first so it closes on every outcome: an empty or null result
            // leaves all panels untouched, and a JSONException may leave them partly updated.
            kProgressHUD.dismiss();
            if (null != result && result.length() > 0) {
                try {
                    JSONObject respose = new JSONObject(result);
                    if (respose.getBoolean("success")) {

                        subcriptionJSON = respose.getJSONObject("data");
                        // Rewrites every occurrence of the text null in the serialized data to 0,
                        // so fields sent as null parse as zero in the Float.parseFloat calls
                        // below; the rewritten object then replaces the original.
                        String responseData = subcriptionJSON.toString().replaceAll("null", "0");
                        subcriptionJSON = new JSONObject(responseData);
                        // The whole data object, extra_cost and consumption_unit are saved in
                        // MySingleton on each successful fetch, overwriting earlier values.
                        MySingleton.getInstance().setSubcriptionJSON(subcriptionJSON.toString());
                        MySingleton.getInstance().setBaseAmount(subcriptionJSON.getString("extra_cost"));
                        MySingleton.getInstance().setConsumption_unit(subcriptionJSON.getString("consumption_unit"));
                        rootView.findViewById(R.id.no_subscription_view).setVisibility(View.GONE);
                        rootView.findViewById(R.id.scrollview).setVisibility(View.GONE);
                        rootView.findViewById(R.id.has_subscription).setVisibility(View.VISIBLE);

                        // Example: purchased_subscription_quantity 10, purchased_topup_quantity 2
                        // and consumed_quantity 3.5 give the text 3.5/12.0 and a remainingQuantity
                        // of 8.5, shown as 8.5 followed by the unit and Remaining.
                        float total = Float.parseFloat(subcriptionJSON.getString("purchased_subscription_quantity")) + Float.parseFloat(subcriptionJSON.getString("purchased_topup_quantity"));
                        ((TextView) rootView.findViewById(R.id.subscribe_quantity)).setText(String.format("%.1f", Float.parseFloat(subcriptionJSON.getString("consumed_quantity"))) + "/" + total);
                        float remainingQuantity = Float.parseFloat(subcriptionJSON.getString("purchased_subscription_quantity")) + Float.parseFloat(subcriptionJSON.getString("purchased_topup_quantity")) - Float.parseFloat(subcriptionJSON.getString("consumed_quantity"));
                        ((TextView) rootView.findViewById(R.id.quantity_remaining)).setText(String.format("%.1f", remainingQuantity) + " " + subcriptionJSON.getString("consumption_unit") + " Remaining");
                        showView(remainingQuantity);
                        // An exhausted plan shows only the has_oops panel; otherwise has_oops is
                        // hidden and the active panel shown, which matters because the same views
                        // are reused across refreshes.
                        if(remainingQuantity <= 0){
                            rootView.findViewById(R.id.has_oops).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.no_subscription_view).setVisibility(View.GONE);
                            rootView.findViewById(R.id.scrollview).setVisibility(View.GONE);
                            rootView.findViewById(R.id.has_subscription).setVisibility(View.GONE);

                        }else {
                            rootView.findViewById(R.id.has_oops).setVisibility(View.GONE);
                            rootView.findViewById(R.id.no_subscription_view).setVisibility(View.GONE);
                            rootView.findViewById(R.id.scrollview).setVisibility(View.GONE);
                            rootView.findViewById(R.id.has_subscription).setVisibility(View.VISIBLE);

                        }
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date start_date = simpleDateFormat.parse(subcriptionJSON.getString("start_date"));
                            Date end_date = simpleDateFormat.parse(subcriptionJSON.getString("end_date"));
                            // Formatting and then parsing the current time drops its milliseconds,
                            // so now has the same whole-second precision as the server dates.
                            Date now = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
                            // An EXPIRED status switches back to the no-subscription panels
                            // whatever the quantity branch chose, though has_oops keeps the
                            // visibility set above; any other status writes the renewal text.
                            if(subcriptionJSON.getString("subscription_status").equals("EXPIRED")){
                                rootView.findViewById(R.id.no_subscription_view).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.has_subscription).setVisibility(View.GONE);
                            }else {
                                printDifference(now, end_date, subcriptionJSON.getString("tenure") , start_date);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }else {
                        // The check looks for the key text anywhere in the serialized response;
                        // without it no alert appears and only the no-subscription panels are
                        // shown.
                        if(respose.toString().contains("error_code")) {
                            // A 401 clears the first-login flag and tells the user the session
                            // expired; any other code shows the server's message.
                            if (respose.getInt("error_code") == 401) {
                                MyPrefrences.getInstance(getActivity()).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                                MySingleton.showAlert(getActivity(), "Current session is expired, please login again.");
                            } else {
                                Utility.showAlert(getActivity(), respose.getString("message"));
                            }
                        }
                        rootView.findViewById(R.id.no_subscription_view).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.has_subscription).setVisibility(View.GONE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            // Cancellable, so the user can dismiss the dialog with the back button while the
            // request runs.
            kProgressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }
    // One bottle view per remaining unit
    private void showView(float quantityremaining){
        // Clearing first keeps repeated refreshes from stacking bottles left by earlier fetches.
        bottleLayout.removeAllViews();
        try {
            // The float bound counts partial units: 8.5 gives i from 0 to 8, so nine bottles,
            // while 0 or any negative amount adds none.
            for(int i = 0; i < quantityremaining; ++i) {
                View view = getLayoutInflater().inflate(R.layout.bottle, null);
                bottleLayout.addView(view);
            }
        }catch (Exception e){
          e.printStackTrace();
        }
    }
    private String getSubscription(){
        // Runs on the task's background thread; the stored APP_TOKEN is passed as the auth key and
        // the response body string goes on to onPostExecute.
        String authKey = MyPrefrences.getInstance(getActivity()).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");
        ConnectToServer connectToServer = new ConnectToServer();
        return connectToServer.performGetCall("https://api.tapservice.example/api/clients/v2/subscription", authKey);
    }
    /**
     * Only the whole-day count of end minus now reaches the text, or for an hourly plan the
     * whole-hour count.
     */
    public void printDifference(Date now, Date endDate, String tenure,Date startDate) {
        //milliseconds
        long different = endDate.getTime() - now.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Example: an end 1 day, 1 hour, 1 minute and 1 second after now gives 90,061,000 ms, so
        // elapsedDays 1 and elapsedHours 1, and the hourly text reads 25 hours. Java division
        // truncates toward zero, so an end already passed gives zero or negative counts.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        // The renewal date is startDate plus one tenure period, not derived from endDate; a tenure
        // other than the listed ones leaves it at startDate itself.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDate.getTime());

        if(tenure.equals("yearly")){
            c.add(Calendar.YEAR, 1);
        }else if(tenure.equals("weekly")){
            c.add(Calendar.WEEK_OF_YEAR, 1);
        }else if(tenure.equals("monthly") || tenure.equals("montly")){
            c.add(Calendar.MONTH, 1);
        }else if(tenure.equals("hourly")){
            c.add(Calendar.HOUR, 1);
        }

        if(tenure.equals("hourly")){
            // hh is the 12-hour clock with no AM/PM marker and no date, so 13:30 shows as 01:30.
            SimpleDateFormat format = new SimpleDateFormat("hh:mm");
            String dateString = format.format(c.getTime());
            ((TextView) rootView.findViewById(R.id.remaining_days)).setText("Subscription will automatically \n" +
                    "renew on "+dateString+". Plan\n valid upto next " + (elapsedDays * 24 + elapsedHours) + " hours.");

        }else {
            // Every tenure other than hourly shows the renewal date and the whole-day count.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = format.format(c.getTime());
            ((TextView) rootView.findViewById(R.id.remaining_days)).setText("Subscription will automatically \n" +
                    "renew on "+dateString+". Plan\n valid upto next " + elapsedDays + " days.");

        }
    }
}
