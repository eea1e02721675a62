/*
 * Profile editing screen for the signed-in client. onCreate fills the form from the client JSON
 * held in MySingleton and splits combined address and mobile values into separate fields. Saving
 * runs validate, then UpdateTask posts the edit; on success ClientDetailsTask refetches the
 * profile, refreshes MySingleton and preferences, and may close the screen. Changing the password
 * runs validatePassword, then ChangePasswordTask posts it and stores the new password locally. The
 * validators copy form text into string fields that the background tasks later read, and all three
 * tasks share one progress HUD.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;
import com.rallarex.cibo.pourmybear.util.Utility;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDetails extends AppCompatActivity {
    /**
     * Each task's onPreExecute replaces this HUD and its onPostExecute dismisses whichever one is
     * current, so overlapping tasks share it.
     */
    private KProgressHUD kProgressHUD;
    EditText firstEditText, lastEditText, mobileEditText, companyEditText, addressEditText,
            postcodeEditText, streetEditText, cityEditText;
    CountryCodePicker ccp;
    /**
     * Set to 1 when the company field is shown, 0 when it is hidden.
     */
    int companyInfo;
    /**
     * validate and validatePassword write these on the UI thread, and updateUserDetails and
     * ChangePasswordTask read them in the background. The click handlers always validate before
     * starting a task, so the values are fresh when the request is built.
     */
    String userType = "", firstname = "", lastname = "", email = "", password = "", confirmPassword = "",
            mobile = "", timezone = "", company_name = "", address = "", street = "", city = "",
            postcode = "", country_code = "", country = "", old_password = "",
            new_password = "";
    /**
     * Both pickers open the same CountryActivity. The request code tells onActivityResult which
     * field to fill.
     */
    final int COUNTRY_CODE_SELECTION = 1001;
    final int COUNTRY_SELECTION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_details);
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        firstEditText = (EditText) findViewById(R.id.first_name);
        lastEditText = (EditText) findViewById(R.id.last_name);
        addressEditText = (EditText) findViewById(R.id.address);
        streetEditText = (EditText) findViewById(R.id.street);
        cityEditText = (EditText) findViewById(R.id.city);
        mobileEditText = (EditText) findViewById(R.id.mobile);
        postcodeEditText = (EditText) findViewById(R.id.postcode);
        companyEditText = (EditText) findViewById(R.id.company_name);

        findViewById(R.id.country_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(MyDetails.this, CountryActivity.class);
                startActivityForResult(in, COUNTRY_CODE_SELECTION);
            }
        });
        findViewById(R.id.country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(MyDetails.this, CountryActivity.class);
                startActivityForResult(in, COUNTRY_SELECTION);
            }
        });

        // Returning true consumes every touch, so the view's own handling (focus, keyboard and
        // click dispatch) is skipped. The picker opens once per press, on ACTION_DOWN.
        findViewById(R.id.country).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    Intent in = new Intent(MyDetails.this, CountryActivity.class);
                    startActivityForResult(in, COUNTRY_SELECTION);
                }
                return true;
            }
        });

        // Any key missing from the profile throws here. The remaining fields stay blank and
        // userType stays "", so the company field is left in its layout state.
        JSONObject jsonObject = MySingleton.getInstance().getClientDetails();
        try {
            firstEditText.setText(jsonObject.getString("firstname"));
            lastEditText.setText(jsonObject.getString("lastname"));
            ((EditText) findViewById(R.id.country_code)).setText(jsonObject.getString("countrycode"));
            ((EditText) findViewById(R.id.country)).setText(jsonObject.getString("country"));
            address = jsonObject.getString("address");
            // Combined form: "address###street###city"
            if (address.length() > 0 && address.contains("###")) {
                String[] addressParts = address.split("###", -1);
                street = addressParts[1];
                city = addressParts[2];
                addressEditText.setText(addressParts[0]);
                cityEditText.setText(city);
                streetEditText.setText(street);
            } else {
                // Separate-key form: the street field shows the "state" value. If "address" is
                // empty, all three fields stay blank.
                if (!jsonObject.getString("address").isEmpty()) {
                    addressEditText.setText(jsonObject.getString("address"));
                    cityEditText.setText(jsonObject.getString("city"));
                    streetEditText.setText(jsonObject.getString("state"));
                }
            }

            // A hyphenated mobile overrides the country code set earlier. For example, "44-12345"
            // gives code "44" and mobile "12345". With extra hyphens only the second part is used,
            // so "44-123-456" shows "123".
            String mobile = jsonObject.getString("mobile");
            if (mobile.length() > 0 && mobile.contains("-")) {
                ((EditText) findViewById(R.id.country_code)).setText(mobile.split("-")[0]);
                mobileEditText.setText(mobile.split("-")[1]);
            } else {
                mobileEditText.setText(jsonObject.getString("mobile"));
            }
            postcodeEditText.setText(jsonObject.getString("zipcode"));

            userType = jsonObject.getString("usertype");
            // The match ignores case. Any other value, including "", counts as a company account
            // and makes company name required in validate.
            if (!userType.equalsIgnoreCase("INDIVIDUAL")) {
                companyEditText.setVisibility(View.VISIBLE);
                companyInfo = 1;
            } else {
                companyEditText.setVisibility(View.GONE);
                companyInfo = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.save_details_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    new UpdateTask().execute();
                }
            }
        });

        findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePassword()) {
                    new ChangePasswordTask().execute();
                }
            }
        });

    }

    /**
     * Copies the trimmed fields into old_password and new_password first, so ChangePasswordTask
     * sends exactly what passed. Checks run in order and stop at the first failure, which sets an
     * error and focus on that field. The last check compares the old password with the locally
     * stored APP_PASSWORD, so that stored copy must match the server's.
     */
    boolean validatePassword() {
        old_password = ((EditText) findViewById(R.id.old_password)).getText().toString().trim();
        new_password = ((EditText) findViewById(R.id.new_password)).getText().toString().trim();
        String repeat_password = ((EditText) findViewById(R.id.repeat_password)).getText().toString().trim();

        if (old_password.isEmpty()) {
            ((EditText) findViewById(R.id.old_password)).setError("Enter your old password");
            ((EditText) findViewById(R.id.old_password)).requestFocus();
            return false;
        } else if (new_password.isEmpty()) {
            ((EditText) findViewById(R.id.new_password)).setError("Enter your new password");
            ((EditText) findViewById(R.id.new_password)).requestFocus();
            return false;

        } else if (repeat_password.isEmpty()) {
            ((EditText) findViewById(R.id.repeat_password)).setError("Enter your repeat password");
            ((EditText) findViewById(R.id.repeat_password)).requestFocus();
            return false;

        } else if (!repeat_password.equals(new_password)) {
            ((EditText) findViewById(R.id.repeat_password)).setError("Repeat password not match");
            ((EditText) findViewById(R.id.repeat_password)).requestFocus();
            return false;
        } else if (!old_password.equals(MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_PASSWORD"))) {
            ((EditText) findViewById(R.id.old_password)).setError("Old password not match");
            ((EditText) findViewById(R.id.old_password)).requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The email is not read from the form: it comes from the cached profile. If that lookup
     * throws, email keeps its previous value (initially ""), and the empty check then fails on the
     * email view. Only non-INDIVIDUAL accounts need a company name. Checks run top to bottom, and
     * the first failure sets an error, takes focus and returns false.
     */
    boolean validate() {
        try {
            email = MySingleton.getInstance().getClientDetails().getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        firstname = firstEditText.getText().toString().trim();
        lastname = lastEditText.getText().toString().trim();
        mobile = mobileEditText.getText().toString().trim();
        company_name = companyEditText.getText().toString().trim();
        address = addressEditText.getText().toString().trim();
        postcode = postcodeEditText.getText().toString().trim();
        street = streetEditText.getText().toString().trim();
        city = cityEditText.getText().toString().trim();
        country_code = ((EditText) findViewById(R.id.country_code)).getText().toString().trim();
        country = ((EditText) findViewById(R.id.country)).getText().toString().trim();

        if (!userType.equalsIgnoreCase("INDIVIDUAL") && company_name.isEmpty()) {
            companyEditText.setError("Enter company name");
            companyEditText.requestFocus();
            return false;
        } else if (firstname.isEmpty()) {
            firstEditText.setError("Enter your first name");
            firstEditText.requestFocus();
            return false;

        } else if (lastname.isEmpty()) {
            lastEditText.setError("Enter your last name");
            lastEditText.requestFocus();
            return false;

        } else if (country_code.isEmpty()) {
            ((EditText) findViewById(R.id.country_code)).setError("Select Country");
            ((EditText) findViewById(R.id.country_code)).requestFocus();
            return false;

        } else if (mobile.isEmpty()) {
            mobileEditText.setError("Enter your mobile number");
            mobileEditText.requestFocus();
            return false;

        } else if (email.isEmpty()) {
            ((EditText) findViewById(R.id.email)).setError("Enter your email id");
            ((EditText) findViewById(R.id.email)).requestFocus();
            return false;

        } else if (!isValidEmail(email)) {
            ((EditText) findViewById(R.id.email)).setError("Invalid email id");
            ((EditText) findViewById(R.id.email)).requestFocus();
            return false;

        } else if (address.isEmpty()) {
            addressEditText.setError("Enter company address");
            addressEditText.requestFocus();
            return false;

        } else if (city.isEmpty()) {
            cityEditText.setError("Enter your city");
            cityEditText.requestFocus();
            return false;

        } else if (street.isEmpty()) {
            // The street field holds the state, which is why its error asks for the state.
            streetEditText.setError("Enter your state");
            streetEditText.requestFocus();
            return false;

        } else if (country.isEmpty()) {
            ((EditText) findViewById(R.id.country)).setError("Select your Country");
            ((EditText) findViewById(R.id.country)).requestFocus();
            return false;

        } else if (postcode.isEmpty()) {
            postcodeEditText.setError("Enter postcode.");
            postcodeEditText.requestFocus();
            return false;
        }
        return true;
    }


    /**
     * TextUtils.isEmpty treats null and "" alike. Any other text must fully match Android's
     * built-in email address pattern.
     */
    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Runs on the background thread. It builds {"user":{...},"company":{...}}, with the form's
     * street sent as "state" and address and postcode repeated under company. If building the JSON
     * throws, the exception is only printed and the partial object is still posted with the stored
     * token.
     */
    private String updateUserDetails() {
        JSONObject object = new JSONObject();
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // The zone ID of the device default, for example "Europe/Paris", is sent as the user's
            // timezone.
            timezone = tz.getID();

            JSONObject user_details = new JSONObject();
            user_details.put("email", email);
            user_details.put("firstname", firstname);
            user_details.put("lastname", lastname);
            user_details.put("mobile", mobile);
            user_details.put("countrycode", country_code);
            user_details.put("country", country);
            user_details.put("timezone", timezone);
            // Only the address field's own text is sent; street and city go separately rather than
            // in the "###" form.
            user_details.put("address", address);
            user_details.put("zipcode", postcode);
            user_details.put("usertype", userType);
            user_details.put("city", city);
            user_details.put("state", street);

            JSONObject company = new JSONObject();
            company.put("company_name", company_name);
            company.put("address", address);
            company.put("postcode", postcode);

            object.put("user", user_details);
            object.put("company", company);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String token = MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");
        ConnectToServer mConnectToServer = new ConnectToServer();
        return mConnectToServer.performPostCallWtihToken("https://app.example/api/clients/v2/client/edit", object.toString(), token);
    }

    /**
     * The picker returns "code" for the country-code request and "COUNTRY" for the country
     * request. A cancelled picker leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COUNTRY_CODE_SELECTION && resultCode == RESULT_OK) {
            ((EditText) findViewById(R.id.country_code)).setText(data.getStringExtra("code"));
        }
        if (requestCode == COUNTRY_SELECTION && resultCode == RESULT_OK) {
            ((EditText) findViewById(R.id.country)).setText(data.getStringExtra("COUNTRY"));
        }
    }

    /**
     * On success the server's message is shown as a toast, and ClientDetailsTask refetches the
     * profile so the cache holds what was saved. A 401 clears the first-login flag and shows a
     * session alert. Any other failure shows the server's message.
     */
    class UpdateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(MyDetails.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return updateUserDetails();
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissing before the checks closes the HUD even when the body is empty or
            // unparseable.
            kProgressHUD.dismiss();
            if (response != null && response.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(MyDetails.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        new ClientDetailsTask().execute();
                    } else if (jsonObject.getInt("error_code") == 401) {
                        MyPrefrences.getInstance(MyDetails.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                        MySingleton.showAlert(MyDetails.this, "Current session is expired, please login again.");
                    } else {
                        Utility.showAlert(MyDetails.this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Refreshes the cached profile after a successful save. Besides the keys MainActivity stores,
     * it also saves city and state, and it does not trim the body.
     */
    class ClientDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(MyDetails.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = MyPrefrences.getInstance(MyDetails.this).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");
            ConnectToServer mConnectToServer = new ConnectToServer();
            return mConnectToServer.performGetCall("https://app.example/api/clients/v2/client", token);
        }

        @Override
        protected void onPostExecute(String response) {
            kProgressHUD.dismiss();
            if (response != null && response.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        MySingleton.getInstance().setClientDetails(jsonObject.getJSONObject("data"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_CLIENT_DATA", jsonObject.getJSONObject("data").toString());
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_NAME", jsonObject.getJSONObject("data").getString("firstname") + " " + jsonObject.getJSONObject("data").getString("lastname"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_USER_ID", jsonObject.getJSONObject("data").getString("client_id"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_MOBILE", jsonObject.getJSONObject("data").getString("mobile"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_EMAIL", jsonObject.getJSONObject("data").getString("email"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS", jsonObject.getJSONObject("data").getString("address"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_POSTCODE", jsonObject.getJSONObject("data").getString("zipcode"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_CITY", jsonObject.getJSONObject("data").getString("city"));
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_STATE", jsonObject.getJSONObject("data").getString("state"));
                        // The screen closes only when the old-password field is empty, so a user
                        // who has started a password change stays here.
                        old_password = ((EditText) findViewById(R.id.old_password)).getText().toString().trim();
                        if(old_password.isEmpty())
                        finish();
                    } else if (jsonObject.getInt("error_code") == 401) {
                        MyPrefrences.getInstance(MyDetails.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                        MySingleton.showAlert(MyDetails.this, "Current session is expired, please login again.");
                    } else {
                        Utility.showAlert(MyDetails.this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Posts {"current_password","new_password"} with the stored token. On success it saves the new
     * password as APP_PASSWORD, so the next validatePassword compares against it, and then closes
     * the screen. A 401 clears the first-login flag, and other failures show the server's message.
     */
    class ChangePasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(MyDetails.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject object = new JSONObject();
            try {
                object.put("current_password", old_password);
                object.put("new_password", new_password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String token = MyPrefrences.getInstance(MyDetails.this).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");
            ConnectToServer mConnectToServer = new ConnectToServer();
            return mConnectToServer.performPostCallWtihToken("https://app.example/api/clients/v2/client/changePassword", object.toString(), token);
        }

        @Override
        protected void onPostExecute(String response) {
            kProgressHUD.dismiss();
            if (response != null && response.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(MyDetails.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        MyPrefrences.getInstance(MyDetails.this).saveStringData("com.rallarex.cibo.pourmybear.APP_PASSWORD", new_password);
                        finish();
                    } else if (jsonObject.getInt("error_code") == 401) {
                        MyPrefrences.getInstance(MyDetails.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                        MySingleton.showAlert(MyDetails.this, "Current session is expired, please login again.");
                    } else {
                        Utility.showAlert(MyDetails.this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
