/*
 * Runs a password reset in two stages on one screen. First the email is validated and posted with
 * the device timezone to the forgotPassword endpoint on an AsyncTask. On success an alert is shown
 * and a panel is inflated whose button opens OTPActivity for a result. When OTPActivity returns
 * RESULT_OK with a "PIN" extra, otpVerified becomes true, the email field hides and the password
 * fields appear. The same continue button then checks the passwords and posts email, otp, new
 * password and timezone to resetPassword, closing the screen on success. otpVerified decides which
 * check and which task the button runs.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.Utility;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity {

    RelativeLayout relativeLayout;
    String email = "";
    String timezone = "";
    String otp = "";
    /**
     * Request code matched in onActivityResult to recognise the OTPActivity result.
     */
    final int OTP_REQUEST = 1000;
    boolean otpVerified = false;
    String password = "";
    String confirmPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().hide();

        // ID of the device's default time zone, for example "Europe/Zurich", sent with both
        // requests.
        timezone = Calendar.getInstance().getTimeZone().getID();
        relativeLayout = ((RelativeLayout) findViewById(R.id.relative_layout));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate checks the fields of the current stage, and only then does otpVerified
                // choose the reset task or the forgot task.
                if (validate())
                    if (otpVerified){
                        new ResetPasswordTask().execute();
                    }else {
                        new ForgotPasswordTask().execute();
                    }

            }
        });
    }

    private void showView() {
        // Passing relativeLayout as the root attaches the panel and returns relativeLayout itself,
        // so done_button is looked up within it.
        getLayoutInflater().inflate(R.layout.reset_password_confirmation, relativeLayout).findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ForgotPassword.this, OTPActivity.class)

                        , OTP_REQUEST);
            }
        });
    }

    /**
     * Called from doInBackground, so the network call stays off the main thread. It returns the
     * raw response body for onPostExecute to parse.
     */
    private String forgotPasswordMethod() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("timezone", timezone);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jsonObject", jsonObject.toString());
        return new ConnectToServer().performPostCall("https://cibo.example/api/clients/v2/client/forgotPassword", jsonObject.toString());
    }

    /**
     * otp is the PIN returned by OTPActivity, and email is the value kept from the first stage.
     */
    private String resetPasswordMethod() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("otp", otp);
            jsonObject.put("password", password);
            jsonObject.put("timezone", timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ConnectToServer().performPostCall("https://cibo.example/api/clients/v2/client/resetPassword", jsonObject.toString());
    }


    /**
     * Before the OTP step only the email is checked; after it, only the two passwords. Both
     * passwords are trimmed before comparing, so "abc " and "abc" count as equal.
     */
    boolean validate() {
        if (otpVerified){
            password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
            confirmPassword = ((EditText) findViewById(R.id.confirm_password)).getText().toString().trim();

            if (password.isEmpty()){
                ((EditText) findViewById(R.id.password)).setError("Enter your password");
                ((EditText) findViewById(R.id.password)).requestFocus();
                return false;
            }else if (confirmPassword.isEmpty()){
                ((EditText) findViewById(R.id.confirm_password)).setError("Enter confirm password");
                ((EditText) findViewById(R.id.confirm_password)).requestFocus();
                return false;
            }else if (!password.equals(confirmPassword)){
                ((EditText) findViewById(R.id.confirm_password)).setError("Confirm password not matching");
                ((EditText) findViewById(R.id.confirm_password)).requestFocus();
                return false;
            }
        }else {

            email = ((EditText) findViewById(R.id.email)).getText().toString().trim();

            if (email.isEmpty()) {
                ((EditText) findViewById(R.id.email)).setError("Enter your email id");
                ((EditText) findViewById(R.id.email)).requestFocus();
                return false;
            } else if (!email.isEmpty() && !isValidEmail(email)) {
                ((EditText) findViewById(R.id.email)).setError("Invalid email id");
                ((EditText) findViewById(R.id.email)).requestFocus();
                return false;
            }
        }
        return true;
    }

    //method to validate email pattern
    boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty treats both null and "" as empty, so these never reach the matcher.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK moves the screen to the password stage. Any other result, including a
        // cancelled OTP screen, returns it to the email stage and clears otpVerified.
        if (requestCode == OTP_REQUEST) {
            if (resultCode == RESULT_OK) {
                otp = data.getStringExtra("PIN");
                otpVerified = true;
                findViewById(R.id.password).setVisibility(View.VISIBLE);
                findViewById(R.id.confirm_password).setVisibility(View.VISIBLE);

                findViewById(R.id.email).setVisibility(View.GONE);
                relativeLayout.setVisibility(View.GONE);


            } else {
                findViewById(R.id.password).setVisibility(View.GONE);
                findViewById(R.id.confirm_password).setVisibility(View.GONE);

                findViewById(R.id.email).setVisibility(View.VISIBLE);
                relativeLayout.setVisibility(View.VISIBLE);

                otpVerified = false;
            }
        }
    }

    /**
     * onPostExecute runs on the main thread. A null or empty response is ignored with no message,
     * and unparsable JSON or a missing "success" or "message" key is only printed.
     */
    class ForgotPasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            return forgotPasswordMethod();
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null && s.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getBoolean("success")) {
                        Utility.showAlert(ForgotPassword.this, jsonObject.getString("message"));
                        showView();
                    } else
                        Utility.showAlert(ForgotPassword.this, jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    class ResetPasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            return resetPasswordMethod();
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null && s.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A Toast stays on screen after finish() closes the activity, which a dialog
                    // tied to this activity would not.
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(ForgotPassword.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        finish();


                    } else
                        Utility.showAlert(ForgotPassword.this, jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
