/*
 * Checks the typed email and password and posts them as JSON to the login endpoint from a
 * background task. On success it saves the returned token and client fields to MyPrefrences, then
 * clears the task. validate fills the email and password fields that getUserDetails reads later,
 * so it must run before the task starts. A failure reply shows the server's message; an empty
 * reply or malformed JSON shows nothing.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in and stores the session the way sign-up does, then hands over to MainActivity, whose
 * ClientDetailsTask loads the client and opens HomeScreen.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Filled by validate and read on the background thread by getUserDetails; both start empty.
     */
    String email = "";
    String password = "";
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the same task.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    new LoginTask().execute();
                }
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPassword.class));
            }
        });
    }

    /**
     * Checks that the email is present, that it is well formed, then that the password is present,
     * stopping at the first failure with an error and focus on that field. Both values are
     * trimmed, so a password of only spaces counts as empty. Example: "a@b" is not empty but fails
     * the pattern, which needs a dot in the domain.
     */
    boolean validate() {
        email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        password = ((EditText) findViewById(R.id.password)).getText().toString().trim();

        if (email.isEmpty()) {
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
        }
        return true;
    }

    /**
     * Empty text fails before the pattern runs; otherwise the whole string must match Android's
     * email pattern, not just contain an address.
     */
    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Blocks on the network call, so it is called only from doInBackground; returns the reply
     * body, or "" when the server can't be reached.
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

    class LoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Cancellable lets the user dismiss the overlay; nothing here cancels the task, so
            // onPostExecute still runs.
            kProgressHUD = KProgressHUD.create(LoginActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getUserDetails();
        }

        @Override
        protected void onPostExecute(String response) {
            kProgressHUD.dismiss();
            try {
                // An empty reply means the call did not reach the server, and nothing is shown in
                // that case.
                if (response != null && response.length() > 0) {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing success key throws JSONException, which is only logged, so no
                    // alert appears.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        MyPrefrences prefrences = MyPrefrences.getInstance(LoginActivity.this);
                        // The token sits at the top level of the reply; the client fields sit
                        // under data.
                        prefrences.saveStringData("com.rallarex.cibo.pourmybear.APP_TOKEN", jsonObject.getString("token"));
                        prefrences.saveStringData("com.rallarex.cibo.pourmybear.APP_EMAIL", object.getString("email"));
                        prefrences.saveStringData("com.rallarex.cibo.pourmybear.APP_USER_ID", object.getString("client_id"));
                        prefrences.saveStringData("com.rallarex.cibo.pourmybear.APP_MOBILE", object.getString("mobile"));
                        prefrences.saveStringData("com.rallarex.cibo.pourmybear.APP_USER_TYPE", object.getString("usertype"));
                        prefrences.saveStringData("com.rallarex.cibo.pourmybear.APP_PASSWORD", password);
                        prefrences.saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", true);
                        // Clearing the task means back from the following screens cannot return to
                        // the login form; finish also ends this instance.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    } else {
                        Utility.showAlert(LoginActivity.this, jsonObject.getString("message"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
