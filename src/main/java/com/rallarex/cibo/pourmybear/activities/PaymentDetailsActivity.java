/*
 * Shows the user's saved payment cards, lets them tick or delete one, and charges the ticked card
 * for whichever flow opened the screen, chosen by the FROM extra. On creation it reads the
 * merchant keys and currency from JSON held in MySingleton, then GetPaymentMethod fetches the
 * cards and showView renders them. Ticking a card stores its position in selectIndex and copies
 * its token key, user id and payment method id into MySingleton and PAYMENT_METHOD_ID. The pay
 * button then starts one AsyncTask per flow: BAG runs PaymentToken and, on success,
 * OrderProcessTask; TOPUP runs TopupProcessTask; ConfirmActivity runs PaymentProcessMethod to
 * create a subscription; PAY_AS_U_GO opens QRActivity. Token and top-up requests add a SHA-256 hex
 * digest over the amount, currency, keys, order id and card identifiers, and a successful
 * subscription, top-up or order returns to HomeScreen with a cleared task.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.models.CardData;
import com.rallarex.cibo.pourmybear.models.Product;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;
import com.rallarex.cibo.pourmybear.util.Utility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UI callbacks and the AsyncTask inner classes share the activity's fields; a task reads
 * fields such as selectIndex, tokenId and the merchant keys when it runs, so those fields must be
 * set before the task starts.
 */
public class PaymentDetailsActivity extends AppCompatActivity {


    /**
     * Progress overlay shared by the tasks. Each onPreExecute replaces it with a new one and the
     * matching onPostExecute dismisses whichever is current, so PaymentToken dismisses its own
     * before OrderProcessTask creates the next and only one shows at a time.
     */
    private KProgressHUD kProgressHUD;
    LinearLayout linearLayout;
    /**
     * Cards from the last successful fetch; list positions match the rows built by showView, and
     * each row's check box and delete icon are tagged with that position.
     */
    ArrayList<CardData> cardDataArrayList = new ArrayList<>();
    Gson gson = new Gson();
    String appToken;
    /**
     * Position of the ticked card, or -1 when none is ticked. The pay button will not charge at
     * -1, PaymentProcessMethod reads the card at this position, and RemoveCardMethod shifts it
     * when an earlier card is deleted.
     */
    int selectIndex = -1;
    /**
     * Position of the card awaiting deletion, set by the delete icon before the confirmation
     * dialog appears and read after the server confirms the delete.
     */
    int removeIndex = -1;
    /**
     * Token id sent to the delete endpoint, copied from the card at removeIndex when its delete
     * icon is tapped.
     */
    String tokenId = "";
    /**
     * Request code that ties the add-card screen's result to onActivityResult; every path that
     * opens that screen uses it.
     */
    final int ADD_CARD = 1000;
    /**
     * Merchant credentials and currency, filled in onCreate; if the singleton JSON fails to parse
     * they keep their initial values and are sent and hashed that way.
     */
    String MERCHANT_KEY = "";
    String Merchent_Secret_Key = "";
    String currency = "";
    /**
     * Payment method of the ticked card, set in the check box listener and used in both the
     * request fields and the MAC input.
     */
    String PAYMENT_METHOD_ID = "";
    Intent intent;
    /**
     * Merchant details parsed in onCreate; orderProcess later reads default_warehouse, merchant_id
     * and delivery_charges from it.
     */
    JSONObject merchantJsonObj;
    /**
     * Basket products parsed from MySingleton inside orderProcess, replaced by an empty list when
     * parsing yields null.
     */
    ArrayList<Product> lstArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details2);
        // The layout has its own back control, which finishes the activity, so the action bar is
        // hidden.
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        linearLayout = findViewById(R.id.card_layout);
        // App token for the top-up request; orderProcess reads the same preference again on its
        // own.
        appToken = MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");

        intent = getIntent();
        // FROM selects the flow and is compared again on every pay tap, so the extra must be
        // present, because equalsIgnoreCase on a null extra throws. MANAGE hides the pay button,
        // leaving the screen for listing, adding and deleting cards.
        if (intent.getStringExtra("FROM").equalsIgnoreCase("MANAGE")) {
            findViewById(R.id.pay_button).setVisibility(View.GONE);
        }

        try {
            // Payment and merchant data arrive from MySingleton as JSON strings; a JSONException
            // here is only logged.
            JSONObject payment_data = new JSONObject(MySingleton.getInstance().getPayment_data());
            merchantJsonObj = new JSONObject(MySingleton.getInstance().getMerchantDetails());
            currency = merchantJsonObj.getString("default_currency");
            MERCHANT_KEY = payment_data.getString("merchant_key");
            Merchent_Secret_Key = payment_data.getString("secret_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.add_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentDetailsActivity.this, PaymentDetails.class);
                // Using ADD_CARD as the request code sends the result to onActivityResult, which
                // reloads the cards.
                startActivityForResult(intent, ADD_CARD);
            }
        });


        // Labels the pay button with the amount for this flow by plain concatenation, so a float
        // amount of 12.5 shows as " Pay 12.5". Other flows keep the layout's own label.
        if (intent.getStringExtra("FROM").equalsIgnoreCase("BAG")) {
            Button button = findViewById(R.id.pay_button);
            button.setText(" Pay " + MySingleton.getInstance().getAmount());
        } else if (intent.getStringExtra("FROM").equalsIgnoreCase("TOPUP")) {
            Button button = findViewById(R.id.pay_button);
            button.setText(" Pay " + MySingleton.getInstance().getTopupAmount());
        } else if (intent.getStringExtra("FROM").equalsIgnoreCase("ConfirmActivity")) {

        }


        // Starts one task per flow; each task relies on the card data that was copied into the
        // fields and MySingleton when the card was ticked.
        findViewById(R.id.pay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no card ticked, an empty card list opens the add-card screen, and a
                // non-empty one prompts the user to pick a card.
                if (selectIndex != -1) {
                    if (intent.getStringExtra("FROM").equalsIgnoreCase("BAG")) {
                        new PaymentToken().execute();
                    } else if (intent.getStringExtra("FROM").equalsIgnoreCase("TOPUP")) {
                        new TopupProcessTask().execute();
                    } else if (intent.getStringExtra("FROM").equalsIgnoreCase("ConfirmActivity")) {
                        new PaymentProcessMethod().execute();
                    } else if (intent.getStringExtra("FROM").equalsIgnoreCase("PAY_AS_U_GO")) {
                        // PAY_AS_U_GO sends no request from here; it opens QRActivity with From
                        // set to pay.
                        boolean showHelp = MyPrefrences.getInstance(PaymentDetailsActivity.this).getBooleanData("com.rallarex.cibo.pourmybear.APP_SHOW_SUBS_HELP");
                        if (!showHelp) {
                            PaymentDetailsActivity.this.startActivity(new Intent(PaymentDetailsActivity.this, QRActivity.class).putExtra("From", "pay"));
                        } else {
                            PaymentDetailsActivity.this.startActivity(new Intent(PaymentDetailsActivity.this, QRActivity.class).putExtra("From", "pay"));
                        }
                    }
                } else {
                    if (cardDataArrayList.size() == 0) {
                        Intent intent = new Intent(PaymentDetailsActivity.this, PaymentDetails.class);
                        startActivityForResult(intent, ADD_CARD);
                    } else
                        Utility.showAlert(PaymentDetailsActivity.this, "Please select card");
                }
            }
        });

        // Cards load only after all listeners are registered, so rows rendered from the reply can
        // react to taps at once.
        new GetPaymentMethod().execute();

    }


    /**
     * Rebuilds the whole card list from scratch, one inflated row per card. It runs after a fetch,
     * after a deletion and after each tick, so row tags always equal current list positions.
     */
    private void showView(final ArrayList<CardData> lstArrayList) {
        linearLayout.removeAllViews();
        for (int i = 0; i < lstArrayList.size(); i++) {


            View view = getLayoutInflater().inflate(R.layout.card_layout, null);
            // Masks all but the characters from index 12 on, so a 16-digit number 1234567812345678
            // shows as xxxx xxxx xxxx 5678; card numbers need at least 12 characters or substring
            // throws.
            String cardNo = "xxxx xxxx xxxx " + lstArrayList.get(i).getCard_no().substring(12, lstArrayList.get(i).getCard_no().length());
            ((TextView) view.findViewById(R.id.card_no)).setText(cardNo);
            // Drops the first two characters of the year, so a four-character year shows as its
            // last two after the month and a slash.
            String expiry = lstArrayList.get(i).getExp_mon() + "/" + lstArrayList.get(i).getExp_year().substring(2, lstArrayList.get(i).getExp_year().length());
            ((TextView) view.findViewById(R.id.expiry)).setText(expiry);


            CheckBox checkBox = view.findViewById(R.id.card_select);
            // The tag carries the row position into the listener, which is shared in shape but
            // created per row.
            checkBox.setTag(i);

            // The box is checked before the listener is attached, so restoring the selection
            // during a rebuild fires no callback and does not recurse into showView.
            if (selectIndex != -1) {
                if (i == selectIndex)
                    checkBox.setChecked(true);
            }


            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Ticking a row records it and copies its token key, user id and payment
                    // method id for the payment tasks, then rebuilds the list so every other row
                    // is drawn unchecked and one selection remains.
                    if (isChecked) {
                        selectIndex = (int) buttonView.getTag();
                        MySingleton.getInstance().setKalixa_userid(lstArrayList.get(selectIndex).getKalixa_userid());
                        MySingleton.getInstance().setToken_key(lstArrayList.get(selectIndex).getToken_key());
                        PAYMENT_METHOD_ID = lstArrayList.get(selectIndex).getPayment_method_id();

                        showView(lstArrayList);
                    } else {
                        // Unticking the selected box clears the selection, so the next pay tap
                        // asks for a card again.
                        selectIndex = -1;
                    }
                    Log.e("selected index", "selectIndex " + selectIndex);
                }
            });

            ImageView imageView = view.findViewById(R.id.card_delete);
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position and token go into fields because the dialog callback and
                    // RemoveCardMethod run later and read them from there.
                    removeIndex = (int) v.getTag();
                    tokenId = lstArrayList.get(removeIndex).getToken_id();

                    new AlertDialog.Builder(PaymentDetailsActivity.this)
                            .setTitle("Delete Card")
                            .setMessage("Are you sure you want to delete this card?")

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new RemoveCardMethod().execute();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }
            });

            // Rows get full width with 16-pixel vertical margins and padding; these are raw
            // pixels, not density-scaled values.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 16, 0, 16);
            view.setPadding(0, 16, 0, 16);

            view.setLayoutParams(lp);
            linearLayout.addView(view);


        }


    }


    /**
     * Fetches the saved cards with a GET carrying the stored user id, then acts on the status
     * string: 200 loads and renders the data array, 201 opens the add-card screen, and an
     * error_code of 401 reports an expired session.
     */
    class GetPaymentMethod extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String userId = MyPrefrences.getInstance(PaymentDetailsActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_ID");
            return new ConnectToServer().performGetCall("https://pay.paygate.example/api/v1/subscription/cardtoken?user_id=" + userId, null);
        }

        @Override
        protected void onPostExecute(String s) {
            // The overlay is dismissed before the reply is examined, so it also closes when the
            // call returns null; a null reply leaves the list as it was.
            kProgressHUD.dismiss();
            if (s != null) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("status").equals("200")) {

                        // Gson maps the data array to CardData objects and replaces the list as a
                        // whole; later taps index into this new list.
                        cardDataArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), new TypeToken<List<CardData>>() {
                        }.getType());
                        showView(cardDataArrayList);


                    } else if (jsonObject.getString("status").equals("201")) {

                        // Status 201 means the user has no saved cards, so the add-card screen
                        // opens straight away.
                        Toast.makeText(PaymentDetailsActivity.this, "No Card available. Please add your card", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(PaymentDetailsActivity.this, PaymentDetails.class);
                        startActivityForResult(intent, ADD_CARD);

                    } else if (jsonObject.getInt("error_code") == 401) {
                        // Resets the stored APP_FIRST_LOGIN flag to false before the expiry alert,
                        // as the card and subscription tasks here do on 401.
                        MyPrefrences.getInstance(PaymentDetailsActivity.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                        MySingleton.showAlert(PaymentDetailsActivity.this, "Current session is expired, please login again.");
                    } else {
                        Toast.makeText(PaymentDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the UI thread before the request; setCancellable lets the user dismiss the
         * overlay, but the request itself keeps running.
         */
        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(PaymentDetailsActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Creates a subscription for the plan id held in MySingleton, sending the ticked card's token
     * id, the merchant credentials and the stored name, email and phone. It uses the in-layout
     * processing view instead of the overlay, and on status 200 shows the success view, clears the
     * plan id, sets the subscription flag and returns to HomeScreen after a delay.
     */
    class PaymentProcessMethod extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("merchant_key", MERCHANT_KEY);
            postParams.put("secret_key", Merchent_Secret_Key);

            String userId = MyPrefrences.getInstance(PaymentDetailsActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_ID");
            postParams.put("user_id", userId);
            postParams.put("plan_id", MySingleton.getInstance().getPlan_id());
            String userName = MyPrefrences.getInstance(PaymentDetailsActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_NAME");
            postParams.put("name", userName);
            String email = MyPrefrences.getInstance(PaymentDetailsActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_EMAIL");
            postParams.put("email", email);
            String mobile = MyPrefrences.getInstance(PaymentDetailsActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_MOBILE");
            postParams.put("phone", mobile);
            // Needs selectIndex to point into cardDataArrayList; the pay button starts this task
            // only when selectIndex is not -1.
            postParams.put("token_id", cardDataArrayList.get(selectIndex).getToken_id());

            return new ConnectToServer().performPostCallHashMap("https://pay.paygate.example/api/v1/subscription/usersubscription", postParams);
        }

        @Override
        protected void onPostExecute(String s) {

            // Both the waiting message and the processing view are hidden before the reply is
            // checked, so they also close on a null reply.
            findViewById(R.id.payment_message).setVisibility(View.GONE);
            findViewById(R.id.processing_view).setVisibility(View.GONE);

            if (s != null) {
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    if (jsonObject.getString("status").equals("200")) {
                        findViewById(R.id.payment_successful_view).setVisibility(View.VISIBLE);
                        // Records the outcome in the shared singleton before leaving the screen.
                        MySingleton.getInstance().setPlan_id("");
                        MySingleton.getInstance().setHasSubsription(true);

                        // The 1500 ms delay keeps the success view visible before HomeScreen
                        // starts with NEW_TASK and CLEAR_TASK, which removes this activity and
                        // everything beneath it from the back stack.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.payment_successful_view).setVisibility(View.VISIBLE);
                                startActivity(new Intent(PaymentDetailsActivity.this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();

                            }
                        }, 1500);


                    } else if (jsonObject.getString("status").equals("201")) {
                        // Status 201 counts as a failed transaction; the user stays here and may
                        // tap pay again.
                        findViewById(R.id.processing_view).setVisibility(View.GONE);
                        Toast.makeText(PaymentDetailsActivity.this, "Transaction Failed! Please try again", Toast.LENGTH_LONG).show();


                    } else if (jsonObject.getInt("error_code") == 401) {
                        MyPrefrences.getInstance(PaymentDetailsActivity.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                        MySingleton.showAlert(PaymentDetailsActivity.this, "Current session is expired, please login again.");


                    } else {
                        Toast.makeText(PaymentDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                    }
                    Toast.makeText(PaymentDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

        @Override
        protected void onPreExecute() {

            // This task shows the processing view instead of the overlay and never touches
            // kProgressHUD.
            findViewById(R.id.processing_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the card whose token id the delete icon captured, posting it with the stored user id
     * as member_id; on status 200 it removes that card locally instead of fetching the list again.
     */
    class RemoveCardMethod extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            HashMap<String, String> postParams = new HashMap<>();

            String userId = MyPrefrences.getInstance(PaymentDetailsActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_ID");
            postParams.put("member_id", userId);
            postParams.put("token_id", tokenId);

            return new ConnectToServer().performPostCallHashMap("https://pay.paygate.example/api/v1/subscription/deletecard", postParams);
        }

        @Override
        protected void onPostExecute(String s) {
            kProgressHUD.dismiss();
            if (s != null) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("status").equals("200")) {
                        Utility.showAlert(PaymentDetailsActivity.this, jsonObject.getString("message"));
                        // Keeps selectIndex aligned after removal: deleting the ticked card clears
                        // it, and deleting an earlier card shifts it down, so with card 2 ticked,
                        // deleting card 0 leaves the ticked card at 1; deleting a later card
                        // leaves it unchanged.
                        cardDataArrayList.remove(removeIndex);
                        if (removeIndex == selectIndex) selectIndex = -1;
                        else if (removeIndex < selectIndex) selectIndex--;
                        showView(cardDataArrayList);
                    } else if (jsonObject.getInt("error_code") == 401) {
                        MyPrefrences.getInstance(PaymentDetailsActivity.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                        MySingleton.showAlert(PaymentDetailsActivity.this, "Current session is expired, please login again.");

                    } else {
                        Utility.showAlert(PaymentDetailsActivity.this, jsonObject.getString("message"));

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(PaymentDetailsActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Reloads cards only when the add-card screen returns RESULT_OK with CardAdd set to true; on
     * that path the returned intent must be non-null, because its extra is read directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_CARD && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("CardAdd", false))
                new GetPaymentMethod().execute();
        }
    }

    /**
     * Charges the ticked card for the basket amount; when the reply's status equals success in any
     * letter case, it stores the whole reply in MySingleton and chains OrderProcessTask.
     */
    class PaymentToken extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            float amount = MySingleton.getInstance().getAmount();

            // Two-decimal string in the default locale, so 5.5 becomes 5.50; the same string feeds
            // both the amount field and the MAC input, keeping the two consistent.
            final String formattedAmount = String.format("%.2f", amount);


            // The order id is the literal 20 followed by whole seconds since the epoch, so
            // 1234567890 seconds gives 201234567890; two payments in the same second get the same
            // id.
            long time = Calendar.getInstance().getTimeInMillis() / 1000;

            String order = "20" + time;


            HashMap<String, String> serviceParams = new HashMap<>();
            serviceParams.put("amount", formattedAmount);
            serviceParams.put("currency", currency);
            serviceParams.put("merchant_key", MERCHANT_KEY);
            // The secret key is sent as a field of its own as well as being folded into the MAC
            // input.
            serviceParams.put("Merchent_Secret_Key", Merchent_Secret_Key);
            serviceParams.put("order_id", order);
            serviceParams.put("paymentMethodID", PAYMENT_METHOD_ID);
            serviceParams.put("token_key", MySingleton.getInstance().getToken_key());
            serviceParams.put("userid", MySingleton.getInstance().getKalixa_userid());

            // MAC input is the plain concatenation, with no separators, of amount, currency,
            // merchant key, order id, payment method id, token key, user id and secret key;
            // reordering or reformatting any part changes the digest.
            String toConvert = formattedAmount + currency + MERCHANT_KEY + order +PAYMENT_METHOD_ID+
                    MySingleton.getInstance().getToken_key() + MySingleton.getInstance().getKalixa_userid() + Merchent_Secret_Key;


            // SHA-256 over the UTF-8 bytes, written by bytesToHex as 64 lowercase hex characters;
            // if the algorithm is unavailable the request is sent without mac_string.
            try {
                // Create a MessageDigest instance, and use it for SHA-256 algorithm
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Convert String to hash
                String macString = bytesToHex(digest.digest(toConvert.getBytes(StandardCharsets.UTF_8)));
                serviceParams.put("mac_string", macString);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return new ConnectToServer().performPostCallHashMap("https://pay.paygate.example/api/v1/pay/token_pay", serviceParams);
        }

        @Override
        protected void onPostExecute(String s) {
            kProgressHUD.dismiss();
            // A null or empty reply is ignored once the overlay is dismissed, leaving the user on
            // this screen.
            if (s != null && s.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {


                        MySingleton.getInstance().setPaymentResponseJson(jsonObject);
                        // The reply must be stored before OrderProcessTask starts, because
                        // orderProcess reads txnid and pay_method from it.
                        new OrderProcessTask().execute();
                    } else {
                        Utility.showAlert(PaymentDetailsActivity.this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(PaymentDetailsActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Runs TopUpProcess off the UI thread. Unlike the other tasks it judges success by the boolean
     * success field, then shows the server message and returns to HomeScreen with a cleared task.
     */
    class TopupProcessTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return TopUpProcess();
        }

        @Override
        protected void onPostExecute(String s) {
            kProgressHUD.dismiss();
            if (s != null && s.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getBoolean("success")) {


                        Toast.makeText(PaymentDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(PaymentDetailsActivity.this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();

                    } else {
                        Utility.showAlert(PaymentDetailsActivity.this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(PaymentDetailsActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Builds a JSON body holding a paymentdetail object, with the same fields and MAC scheme as
     * PaymentToken, and a topup object with amount, quantity and consumption unit from
     * MySingleton, then posts it with appToken. A JSONException is logged and whatever was built
     * so far is still sent.
     */
    private String TopUpProcess() {
        JSONObject mainObj = new JSONObject();
        JSONObject paymentObj = new JSONObject();
        JSONObject topupObj = new JSONObject();
        try {

            long time = Calendar.getInstance().getTimeInMillis() / 1000;

            String order = "20" + time;

            // The top-up amount is kept as a string and must parse as a float, since only
            // JSONException is caught here. The topup object carries the original string and
            // paymentdetail the two-decimal form, so "5.5" goes out as 5.5 and 5.50.
            float amount = Float.parseFloat(MySingleton.getInstance().getTopupAmount());
            final String formattedAmount = String.format("%.2f", amount);

            String toConvert = formattedAmount + currency + MERCHANT_KEY + order +PAYMENT_METHOD_ID+
                    MySingleton.getInstance().getToken_key() + MySingleton.getInstance().getKalixa_userid() + Merchent_Secret_Key;


            paymentObj.put("amount", formattedAmount);
            paymentObj.put("currency", currency);
            paymentObj.put("merchant_key", MERCHANT_KEY);
            paymentObj.put("order_id", order);
            paymentObj.put("paymentMethodID", PAYMENT_METHOD_ID);
            paymentObj.put("token_key", MySingleton.getInstance().getToken_key());
            paymentObj.put("userid", MySingleton.getInstance().getKalixa_userid());
            paymentObj.put("Merchent_Secret_Key", Merchent_Secret_Key);

            try {
                // Create a MessageDigest instance, and use it for SHA-256 algorithm
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Convert String to hash
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String macString = bytesToHex(digest.digest(toConvert.getBytes(StandardCharsets.UTF_8)));
                    paymentObj.put("mac_string", macString);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }


            topupObj.put("amount", MySingleton.getInstance().getTopupAmount());
            topupObj.put("quantity", MySingleton.getInstance().getTopupQuantity());
            topupObj.put("consumption_unit", MySingleton.getInstance().getConsumption_unit());


            mainObj.put("paymentdetail", paymentObj);
            mainObj.put("topup", topupObj);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted as raw JSON text with the token read in onCreate.
        return new ConnectToServer().performPostCallWtihToken("https://shopapp.example/api/clients/v2/subscription/topup", mainObj.toString(), appToken);


    }

    /**
     * Records the paid basket as a sales order, using products from MySingleton, the transaction
     * id and payment method from the stored PaymentToken reply, and settings from merchantJsonObj.
     * The order and its Items array are nested inside a MainOrder array and posted as order=
     * followed by the JSON, with the app token. It must run only after PaymentToken succeeds,
     * since the stored reply supplies txnid and pay_method.
     */
    private String orderProcess() {

        JSONObject mainObj = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arrayJsonArray = new JSONArray();
        try {
            // Gson returns null for empty input, hence the fallback list, which produces an order
            // with total_items 0 and an empty Items array.
            lstArrayList = gson.fromJson(MySingleton.getInstance().getProductJSON(), new TypeToken<List<Product>>() {
            }.getType());

            if (lstArrayList == null)
                lstArrayList = new ArrayList<>();


            long time = Calendar.getInstance().getTimeInMillis() / 1000;


            String order = "20" + time;


            // total and grand_total both carry this amount formatted to two decimals.
            float totalAmount = MySingleton.getInstance().getAmount();


            // getString throws if the stored reply lacks txnid, which skips the rest of the build
            // and sends order={} because mainObj is still empty.
            obj.put("reference_no", MySingleton.getInstance().getPaymentResponseJson().getString("txnid"));
            obj.put("due_date", "679");
            obj.put("total", String.format("%.2f", totalAmount));
            obj.put("warehouse_id", merchantJsonObj.getString("default_warehouse"));
            obj.put("payment_status", "");
            obj.put("total_discount", "879");
            obj.put("shipping", "788");
            obj.put("order_discount_id", "657");
            obj.put("total_items", lstArrayList.size());
            obj.put("merchant_id", merchantJsonObj.getString("merchant_id"));
            obj.put("customer_id", MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_ID"));
            obj.put("total_tax", "7788");
            obj.put("payment_method", MySingleton.getInstance().getPaymentResponseJson().getString("pay_method"));
            obj.put("product_discount", "778");
            obj.put("payment_term", "786");
            obj.put("paid", "1");
            obj.put("biller", "76");
            // Timestamp in the device's default time zone, as year-month-day hour:minute:second.
            obj.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            obj.put("order_tax_id", "556");
            obj.put("grand_total", String.format("%.2f", totalAmount));
            obj.put("product_tax", "778");
            obj.put("address_id", "09876");
            obj.put("customer", MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_NAME"));
            obj.put("shop", "11");
            obj.put("order_tax", "778");
            obj.put("note", "557");
            obj.put("staff_note", "888");
            obj.put("order_discount", "545");
            obj.put("sale_status", "767");
            obj.put("created_by", "8765");
            obj.put("biller_id", "56");
            // Delivery charges come from the merchant details only when the delivery flag is set;
            // otherwise 0 is sent.
            if (MySingleton.getInstance().isDelivery()) {
                obj.put("delivery_charges", merchantJsonObj.getString("delivery_charges"));
            } else {
                obj.put("delivery_charges", "0");
            }


            // One item object per product in list order; serial_no is the zero-based position as a
            // string, and the product quantity fills both quantity and unit_quantity.
            for (int i = 0; i < lstArrayList.size(); i++) {
                Product product = lstArrayList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("product_type", product.getProduct_details());
                jsonObject.put("warehouse_id", merchantJsonObj.getString("default_warehouse"));
                jsonObject.put("tax", product.getTax_rate());
                jsonObject.put("image", product.getImage());
                jsonObject.put("product_unit_code", product.getPurchase_unit());
                jsonObject.put("discount", "");
                jsonObject.put("product_name", product.getName());
                jsonObject.put("real_unit_price", product.getSale_unit());
                jsonObject.put("option_id", "");
                jsonObject.put("item_discount", "");
                jsonObject.put("cgst", "");
                jsonObject.put("sgst", "");
                jsonObject.put("quantity", product.getQuantity());
                jsonObject.put("product_unit_id", product.getUnit());
                jsonObject.put("item_tax", "");
                jsonObject.put("net_unit_price", "");
                jsonObject.put("product_id", product.getId());
                jsonObject.put("subtotal", "");
                jsonObject.put("unit_price", product.getPrice());
                jsonObject.put("serial_no", "" + i);
                jsonObject.put("igst", "");
                jsonObject.put("tax_rate_id", product.getTax_method());
                jsonObject.put("product_code", product.getCode());
                jsonObject.put("unit_quantity", product.getQuantity());

                arrayJsonArray.put(jsonObject);
            }

            obj.put("Items", arrayJsonArray);

            // MainOrder is sent as an array holding this single order object.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(obj);

            mainObj.put("MainOrder", jsonArray);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Concatenation calls JSONObject.toString, so the body is order= followed by compact JSON
        // text without URL encoding.
        final String jsonParameter = "order=" + mainObj;
        String appToken = MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");

        return new ConnectToServer().performPostCallWtihToken("https://3c.shopapp.example/stockapi/api/v1/customersales/order", jsonParameter, appToken);
    }

    /**
     * Posts the order after a successful token payment; on status 200 it clears the basket JSON
     * and the delivery flag in MySingleton so the next basket starts empty, shows the server
     * message and returns to HomeScreen.
     */
    class OrderProcessTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return orderProcess();
        }

        @Override
        protected void onPostExecute(String s) {
            kProgressHUD.dismiss();
            if (s != null && s.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("status").equals("200")) {

                        MySingleton.getInstance().setProductJSON("");
                        MySingleton.getInstance().setDelivery(false);
                        Toast.makeText(PaymentDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(PaymentDetailsActivity.this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();


                    } else {
                        Utility.showAlert(PaymentDetailsActivity.this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(PaymentDetailsActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }


    /**
     * Returns the raw 32-byte SHA-256 digest of the UTF-8 bytes, or null below API 19;
     * NoSuchAlgorithmException propagates to the caller.
     */
    public static byte[] getSHA(String input) throws NoSuchAlgorithmException {
        // Static getInstance method is called with hashing SHA-256
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return md.digest(input.getBytes(StandardCharsets.UTF_8));
        }else
            return null;
    }

    /**
     * Reads the bytes as a positive BigInteger and prints it in base 16, which drops leading zero
     * digits; the loop puts them back up to 64 characters, so a digest whose first byte is 0x0f
     * prints starting with f and is padded back to 0f.
     */
    public static String toHexString(byte[] hash) {
        // Convert byte array into signum representation
        BigInteger number = new BigInteger(1, hash);

        // Convert message digest into hex value
        StringBuilder hexString = new StringBuilder(number.toString(16));

        // Pad with leading zeros
        while (hexString.length() < 64) {
            hexString.insert(0, '0');
        }

        return hexString.toString();
    }

    /**
     * Hashes the UTF-16BE bytes, so its digest differs from the UTF-8 digests used for mac_string.
     * Each byte is printed with %02x, which treats a Byte as unsigned, so -1 prints as ff; below
     * API 19 the array stays empty and the result has no characters.
     */
    public String shaConvertor(String s) {
        MessageDigest crypt = null;
        try {
            crypt = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] dataBytes = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dataBytes = crypt.digest(s.getBytes(StandardCharsets.UTF_16BE));
        }


        StringBuilder buffer = new StringBuilder();
        for (byte dataByte : dataBytes) {
            buffer.append(String.format("%02x", dataByte));
        }
        return buffer.toString();
    }

    /**
     * Masks each byte with 0xff so negative bytes print as two digits, so -1 gives ff rather than
     * ffffffff, and prefixes 0 to single-digit values, so 10 gives 0a; a 32-byte SHA-256 digest
     * therefore yields exactly 64 characters.
     */
    private static String bytesToHex(byte[] hash) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            String hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }


}
