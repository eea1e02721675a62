/*
 * Holds one lazily created instance whose fields carry state between screens: one screen sets a
 * value and a later one reads it, as the top-up screen does with the top-up quantity and amount.
 * Nothing here is saved to storage, so every value is lost when the process ends. Strings start as
 * "" and JSON objects as empty ones, so their getters return non-null until a caller sets null;
 * plans starts as null. getAmount works out the bag total from productJSON on each call.
 */
package com.rallarex.cibo.pourmybear.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallarex.cibo.pourmybear.activities.LoginActivity;
import com.rallarex.cibo.pourmybear.models.Plans;
import com.rallarex.cibo.pourmybear.models.Product;

import java.util.List;

import org.json.JSONObject;

/**
 * What the screens share while the app runs: the merchant, the signed-in client, the chosen
 * plan, the subscription, the top-up, the selected card and the bag.
 */
public class MySingleton {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MySingleton instance;

    private String merchantDetails = "";
    private String payment_data = "";
    private String productJSON = "";
    /**
     * Starts as an empty object rather than null, so reads made before the client is loaded find
     * an object with no keys.
     */
    private JSONObject clientDetails = new JSONObject();
    private Plans plans;
    private String plan_id = "";
    private boolean hasSubsription;
    private String subcriptionJSON = "";
    /**
     * Per-unit price as text; the top-up screen multiplies the entered units by it after
     * Float.parseFloat.
     */
    private String baseAmount = "";
    private String consumption_unit = "";
    /**
     * Set by the top-up screen as a two-decimal string such as "10.00".
     */
    private String topupAmount = "";
    /**
     * The top-up quantity exactly as typed, after trimming.
     */
    private String topupQuantity = "";
    private String kalixa_userid = "";
    private String token_key = "";
    private JSONObject paymentResponseJson = new JSONObject();
    private boolean delivery;

    /**
     * Synchronized so two threads calling at the same time cannot each create an instance.
     */
    public static synchronized MySingleton getInstance() {
        if (instance == null) {
            instance = new MySingleton();
        }
        return instance;
    }

    /** The session-expired alert: its OK opens the login on a cleared task. */
    public static void showAlert(final Context context, String message) {
        // Not cancelable, so OK is the only way out; it opens LoginActivity on a fresh task and
        // drops every screen behind it.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                })
                .show();
    }

    /** The bag's total: price times quantity over every product in productJSON. */
    public float getAmount() {
        // Gson fills each Product by matching field names to JSON keys. An empty productJSON
        // parses to null, which the check below turns into a total of 0.
        List<Product> products = new Gson().fromJson(productJSON, new TypeToken<List<Product>>() {
        }.getType());
        float amount = 0;
        if (products != null) {
            for (Product product : products) {
                // Price is parsed as a float and quantity as an integer. Example: price "2.50"
                // with quantity "3", plus price "1" with quantity "2", gives 7.5 + 2 = 9.5.
                amount += Float.valueOf(product.getPrice()) * Integer.valueOf(product.getQuantity());
            }
        }
        return amount;
    }

    public String getMerchantDetails() {
        return merchantDetails;
    }

    public void setMerchantDetails(String merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    public String getPayment_data() {
        return payment_data;
    }

    public void setPayment_data(String payment_data) {
        this.payment_data = payment_data;
    }

    public String getProductJSON() {
        return productJSON;
    }

    public void setProductJSON(String productJSON) {
        this.productJSON = productJSON;
    }

    public JSONObject getClientDetails() {
        return clientDetails;
    }

    public void setClientDetails(JSONObject clientDetails) {
        this.clientDetails = clientDetails;
    }

    public Plans getPlans() {
        return plans;
    }

    public void setPlans(Plans plans) {
        this.plans = plans;
    }

    public String getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(String plan_id) {
        this.plan_id = plan_id;
    }

    public boolean isHasSubsription() {
        return hasSubsription;
    }

    public void setHasSubsription(boolean hasSubsription) {
        this.hasSubsription = hasSubsription;
    }

    public String getSubcriptionJSON() {
        return subcriptionJSON;
    }

    public void setSubcriptionJSON(String subcriptionJSON) {
        this.subcriptionJSON = subcriptionJSON;
    }

    public String getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(String baseAmount) {
        this.baseAmount = baseAmount;
    }

    public String getConsumption_unit() {
        return consumption_unit;
    }

    public void setConsumption_unit(String consumption_unit) {
        this.consumption_unit = consumption_unit;
    }

    public String getTopupAmount() {
        return topupAmount;
    }

    public void setTopupAmount(String topupAmount) {
        this.topupAmount = topupAmount;
    }

    public String getTopupQuantity() {
        return topupQuantity;
    }

    public void setTopupQuantity(String topupQuantity) {
        this.topupQuantity = topupQuantity;
    }

    public String getKalixa_userid() {
        return kalixa_userid;
    }

    public void setKalixa_userid(String kalixa_userid) {
        this.kalixa_userid = kalixa_userid;
    }

    public String getToken_key() {
        return token_key;
    }

    public void setToken_key(String token_key) {
        this.token_key = token_key;
    }

    public JSONObject getPaymentResponseJson() {
        return paymentResponseJson;
    }

    public void setPaymentResponseJson(JSONObject paymentResponseJson) {
        this.paymentResponseJson = paymentResponseJson;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }
}
