/*
 * Runs a two-step client sign-up: check the form and post a registration, then log in with the
 * same email and password and fetch the client profile. The start button calls validate, which
 * copies every field into the instance strings that registerNewUser reads. On success the form
 * view is swapped for a verify view whose button starts LoginTask. LoginTask stores the returned
 * token and chains ClientDetailsTask, which uses that token, saves the profile to preferences and
 * MySingleton, and moves on to the add-card screen. The three tasks share one kProgressHUD field,
 * created in each onPreExecute and dismissed in its onPostExecute.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;
import com.rallarex.cibo.pourmybear.util.Utility;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpCompnyActivity extends AppCompatActivity {
    /**
     * 1 for a business account and 0 for an individual; set only by the account type listener and
     * sent as company_info.
     */
    int companyInfo = 0;
    String firstname = "";
    String lastname = "";
    String email = "";
    String password = "";
    String confirmPassword = "";
    String mobile = "";
    String timezone = "";
    String country_code = "IN";
    String company_name = "";
    String address = "";
    String street = "";
    String city = "";
    String postcode = "";
    /**
     * Sent as usertype; switches between "INDIVIDUAL" and "BUSINESS" together with companyInfo.
     */
    String usertype = "INDIVIDUAL";
    String country = "";
    CountryCodePicker ccp;
    EditText mobileEdittext;
    /**
     * Request code that ties the country picker's result back in onActivityResult.
     */
    final int COUNTRY_SELECTION = 100;
    private KProgressHUD kProgressHUD;
    /**
     * Set by LoginTask and read by ClientDetailsTask, so the login reply must arrive before the
     * details call starts.
     */
    String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_compny);
        getSupportActionBar().hide();
        mobileEdittext = (EditText) findViewById(R.id.mobile);
        // The device's default zone ID, such as "Europe/London", sent as timezone.
        timezone = Calendar.getInstance().getTimeZone().getID();
        Log.e("country", "=" + getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry());
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input leaves an error on the first failing field, and nothing is sent.
                if (validate()) {
                    new RegisterTask().execute();
                }
            }
        });
        findViewById(R.id.verify_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // No validate call here, so it reuses the email and password that the form
                    // step already read into the fields.
                    new LoginTask().execute();
            }
        });
        findViewById(R.id.country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked value comes back in onActivityResult and fills the country field.
                startActivityForResult(new Intent(SignUpCompnyActivity.this,CountryActivity.class),COUNTRY_SELECTION);
            }
        });
        // While the group is hidden, the individual defaults hold unless a check change fires.
        findViewById(R.id.account_type).setVisibility(View.GONE);
        ((RadioGroup)findViewById(R.id.account_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Business shows the company and address fields and hides the subscribe checkbox;
                // individual reverses both.
                switch (checkedId) {
                    case (R.id.business):
                        companyInfo = 1;
                        ((TextView)findViewById(R.id.msg1)).setText("I am a...");
                        findViewById(R.id.company_name).setVisibility(View.VISIBLE);
                        findViewById(R.id.address).setVisibility(View.VISIBLE);
                        findViewById(R.id.postcode).setVisibility(View.VISIBLE);
                        findViewById(R.id.street).setVisibility(View.VISIBLE);
                        findViewById(R.id.city).setVisibility(View.VISIBLE);
                        findViewById(R.id.subscribe_checkbox).setVisibility(View.GONE);
                        usertype = "BUSINESS";
                        break;
                    case (R.id.individual):
                        companyInfo = 0;
                        ((TextView)findViewById(R.id.msg1)).setText("I am an...");
                        findViewById(R.id.company_name).setVisibility(View.GONE);
                        findViewById(R.id.address).setVisibility(View.GONE);
                        findViewById(R.id.postcode).setVisibility(View.GONE);
                        findViewById(R.id.street).setVisibility(View.GONE);
                        findViewById(R.id.city).setVisibility(View.GONE);
                        findViewById(R.id.subscribe_checkbox).setVisibility(View.VISIBLE);
                        usertype = "INDIVIDUAL";
                        break;
                }
            }
        });
    }


    /**
     * Reads every form field into the instance strings, then checks them in order and stops at the
     * first empty or invalid one, setting its error and focus and returning false. Company name,
     * address, street, city and postcode are required only when companyInfo is 1. After a true
     * result the strings hold exactly what registerNewUser posts.
     */
    boolean validate() {
        email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
        firstname = ((EditText) findViewById(R.id.first_name)).getText().toString().trim();
        lastname = ((EditText) findViewById(R.id.last_name)).getText().toString().trim();
        mobile = ((EditText) findViewById(R.id.mobile)).getText().toString().trim();
        company_name = ((EditText) findViewById(R.id.company_name)).getText().toString().trim();
        address = ((EditText) findViewById(R.id.address)).getText().toString().trim();
        street  = ((EditText) findViewById(R.id.street)).getText().toString().trim();
        city  = ((EditText) findViewById(R.id.city)).getText().toString().trim();
        postcode = ((EditText) findViewById(R.id.postcode)).getText().toString().trim();

        confirmPassword = ((EditText) findViewById(R.id.confirm_password)).getText().toString().trim();
        // Holds the code returned by the country picker, not a typed name.
        country = ((EditText) findViewById(R.id.country)).getText().toString().trim();

        // For business accounts the company name is checked first, before the personal fields.
        if (companyInfo == 1 && company_name.isEmpty()) {
            ((EditText) findViewById(R.id.company_name)).setError("Enter company name");
            ((EditText) findViewById(R.id.company_name)).requestFocus();
            return false;
        }else if (firstname.isEmpty()) {
            ((EditText) findViewById(R.id.first_name)).setError("Enter your first name");
            ((EditText) findViewById(R.id.first_name)).requestFocus();
            return false;
        } else if (lastname.isEmpty()) {
            ((EditText) findViewById(R.id.last_name)).setError("Enter your last name");
            ((EditText) findViewById(R.id.last_name)).requestFocus();
            return false;
        } else if (country.isEmpty()) {
            ((EditText) findViewById(R.id.country)).setError("Select Country");
            ((EditText) findViewById(R.id.country)).requestFocus();
            return false;
        } else if (mobile.isEmpty()) {
            ((EditText) findViewById(R.id.mobile)).setError("Enter your mobile number");
            ((EditText) findViewById(R.id.mobile)).requestFocus();
            return false;
        } else if (email.isEmpty()) {
            ((EditText) findViewById(R.id.email)).setError("Enter your email id");
            ((EditText) findViewById(R.id.email)).requestFocus();
            return false;
        } else if (!isValidEmail(email)) {
            ((EditText) findViewById(R.id.email)).setError("Invalid email id");
            ((EditText) findViewById(R.id.email)).requestFocus();
            return false;
        } else if (password.isEmpty()) {
            ((EditText) findViewById(R.id.password)).setError("Enter your password");
            ((EditText) findViewById(R.id.password)).requestFocus();
            return false;
        } else if (confirmPassword.isEmpty()) {
            ((EditText) findViewById(R.id.confirm_password)).setError("Enter confirm password");
            ((EditText) findViewById(R.id.confirm_password)).requestFocus();
            return false;
        } else if (!password.equals(confirmPassword)) {
            ((EditText) findViewById(R.id.confirm_password)).setError("Confirm password not matching");
            ((EditText) findViewById(R.id.confirm_password)).requestFocus();
            return false;
        } else if (companyInfo == 1)
        {
            // The address is re-read from its field at the top of every call, so repeated calls
            // never stack separators. For example, "12 A", "Main" and "Town" give "12
            // A###Main###Town", while the postcode is still sent on its own.
            if (address.isEmpty()) {
                ((EditText) findViewById(R.id.address)).setError("Enter company address");
                ((EditText) findViewById(R.id.address)).requestFocus();
                return false;
            }
            else if (street.isEmpty()) {
                ((EditText) findViewById(R.id.street)).setError("Enter your street");
                ((EditText) findViewById(R.id.street)).requestFocus();
                return false;
            }
            else if (city.isEmpty()) {
                ((EditText) findViewById(R.id.city)).setError("Enter your city");
                ((EditText) findViewById(R.id.city)).requestFocus();
                return false;
            }
            else if (postcode.isEmpty()) {
                ((EditText) findViewById(R.id.postcode)).setError("Enter postcode.");
                ((EditText) findViewById(R.id.postcode)).requestFocus();
                return false;
            }
            else {
                // the server receives address, street and city as one "###"-separated field
                address = address+"###"+street+"###"+city;
            }
        }
        else {
            // Individual accounts send empty company fields even if the hidden fields hold text.
            company_name = "";
            address = "";
            postcode = "";
        }
        return true;
    }

    boolean isValidEmail(CharSequence target) {
        // False for empty text; otherwise the whole string must match Android's EMAIL_ADDRESS
        // pattern.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * Builds the registration JSON from the validated fields and posts it on the calling thread,
     * which is the task's background thread. It returns the response body as a string.
     */
    private String registerNewUser() {
        JSONObject object = new JSONObject();
        try {
            // This read comes first, so if the stored payment data fails to parse as JSON, the
            // catch leaves the body with no fields and "{}" is posted.
            String merchant_id = new JSONObject(MySingleton.getInstance().getPayment_data()).getString("merchant_key");
            // The first name is also sent as the username.
            object.put("username", firstname);
            object.put("email", email);
            object.put("password", password);
            object.put("firstname", firstname);
            object.put("lastname", lastname);
            object.put("mobile", mobile);
            object.put("timezone", timezone);
            // The picker's code from the country field fills this key.
            object.put("country_code", country);
            object.put("company_info", companyInfo);
            object.put("company_name", company_name);
            object.put("address", address);
            object.put("postcode", postcode);
            object.put("usertype",usertype);
            object.put("merchant_id", merchant_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ConnectToServer().performPostCall("https://app-host.example/api/clients/v2/client/register", object.toString());
    }

    /**
     * Posts only the email and password to the login endpoint and returns the response text.
     */
    private String getUserDetails() {
        JSONObject object = new JSONObject();
        try {
            object.put("email", email);
            object.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ConnectToServer().performPostCall("https://app-host.example/api/clients/v2/login", object.toString());
    }

    /**
     * Runs registerNewUser off the main thread and handles the reply back on it.
     */
    class RegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return registerNewUser();
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner made in onPreExecute is dismissed on every path, including empty or
            // unparsable replies.
            kProgressHUD.dismiss();
            try {
                // For a null or empty reply nothing is shown and the form stays as it is.
                if (result != null && result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        // The registration reply's message is saved under the token key; LoginTask
                        // later clears and replaces it.
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_TOKEN", jsonObject.getString("message"));
                        findViewById(R.id.signup_view).setVisibility(View.GONE);
                        findViewById(R.id.verify_view).setVisibility(View.VISIBLE);
                    } else {
                        // When the server refuses, its message is shown in an alert and the form
                        // stays open for edits.
                        Utility.showAlert(SignUpCompnyActivity.this, jsonObject.getString("message"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Cancellable, so the user can dismiss the spinner, but nothing here cancels the task
            // itself.
            kProgressHUD = KProgressHUD.create(SignUpCompnyActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Logs in with the validated credentials, stores the session values and then starts
     * ClientDetailsTask.
     */
    class LoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return getUserDetails();
        }

        @Override
        protected void onPostExecute(String result) {
            kProgressHUD.dismiss();
            try {
                if (result != null && result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        // The token sits at the top level of the reply and the user fields sit
                        // under data; the field copy is what ClientDetailsTask sends.
                        token = jsonObject.getString("token");
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_TOKEN",token );
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_EMAIL", object.getString("email"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_ID", object.getString("client_id"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_MOBILE", object.getString("mobile"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_TYPE", object.getString("usertype"));
                        // Chained only on success, so the GET carries the fresh token.
                        new ClientDetailsTask().execute();
                    } else {
                        Utility.showAlert(SignUpCompnyActivity.this, jsonObject.getString("message"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears any token left by registration before the request, so a failed login leaves
            // an empty token stored.
            MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_TOKEN","");
            kProgressHUD = KProgressHUD.create(SignUpCompnyActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Fetches the client profile with the login token and caches it before moving on to the card
     * step.
     */
    class ClientDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return new ConnectToServer().performGetCall("https://app-host.example/api/clients/v2/client",token);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the spinner this task created in its own onPreExecute; the login one was
            // already dismissed.
            kProgressHUD.dismiss();
            try {
                if (result != null && result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    // A key missing from data throws JSONException, which is caught below. Values
                    // saved before that key remain, and no navigation happens.
                    if (jsonObject.getBoolean("success")) {
                        MySingleton.getInstance().setClientDetails(jsonObject.getJSONObject("data"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_CLIENT_DATA", jsonObject.getJSONObject("data").toString());
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_NAME", jsonObject.getJSONObject("data").getString("firstname") + " " + jsonObject.getJSONObject("data").getString("lastname"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_ID", jsonObject.getJSONObject("data").getString("client_id"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_MOBILE", jsonObject.getJSONObject("data").getString("mobile"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_EMAIL", jsonObject.getJSONObject("data").getString("email"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS", jsonObject.getJSONObject("data").getString("address"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_POSTCODE", jsonObject.getJSONObject("data").getString("zipcode"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_CITY", jsonObject.getJSONObject("data").getString("city"));
                        MyPrefrences.getInstance(SignUpCompnyActivity.this).saveStringData("com.rallarex.cibo.pourmybear.APP_STATE", jsonObject.getJSONObject("data").getString("state"));
                        // finish removes the sign-up screen, so going back from the card step does
                        // not return to it.
                        startActivity(new Intent(SignUpCompnyActivity.this, SingUpAddCardActivity.class));
                        finish();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(SignUpCompnyActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the country field unchanged.
        if (requestCode==COUNTRY_SELECTION && resultCode==RESULT_OK)
        {
           ((EditText)findViewById(R.id.country)).setText(data.getStringExtra("code"));
        }
    }
}
