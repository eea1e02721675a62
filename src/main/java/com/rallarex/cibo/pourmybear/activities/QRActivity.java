/*
 * Registers a fresh random token for this device with the server and, once it is accepted, shows a
 * QR code carrying the token, the device id and the user and merchant details. onCreate builds the
 * plain-text payload from preferences, MySingleton's payment and merchant data and the "From"
 * extra, and sizes the code to the shorter screen side. It also hex-encodes 32 random bytes and
 * the device id, then starts QRProcessTask. That task posts the token and device id with the
 * stored app token. When the reply's "success" is true it calls getQRString and draws the bitmap.
 * The continue button opens HomeScreen in a cleared task.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.zxing.WriterException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class QRActivity extends AppCompatActivity {

    ImageView qrImage;
    int smallerDimension;
    String payg = "PAYG:0";

    /**
     * Filled with random bytes in onCreate; 32 bytes become the 64 hex characters of
     * randomByteHash.
     */
    byte[] randomByte = new byte[32];
    String randomByteHash = "";
    /**
     * Built up by getQRString, which appends to the current value, so it starts empty and holds
     * the finished string after that one call.
     */
    String QRString = "";
    String device_id = "";
    String qrdata = "";
    String merchant_id = "";
    String Merchent_Secret_Key = "";
    String currency = "";
    private KProgressHUD kProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        qrImage = (ImageView) findViewById(R.id.qrimage);
        String user_id = MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_USER_ID");
        try {
            JSONObject payment_details = new JSONObject(MySingleton.getInstance().getPayment_data());

            JSONObject mercahnt_details = new JSONObject(MySingleton.getInstance().getMerchantDetails());
            currency = mercahnt_details.getString("default_currency");

            merchant_id = payment_details.getString("merchant_key");
            Merchent_Secret_Key = payment_details.getString("secret_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A "From" extra equal to "use" selects PAYG:0; any other value selects PAYG:1.
        if (getIntent().getStringExtra("From").equals("use")) {
            qrdata = "UserID:" + user_id + "|" + "PAYG:0" + "|MerchantID:" + merchant_id + "|MerchantSecret:" + Merchent_Secret_Key + "|Currency:" + currency;
        } else {
            qrdata = "UserID:" + user_id + "|" + "PAYG:1" + "|MerchantID:" + merchant_id + "|MerchantSecret:" + Merchent_Secret_Key + "|Currency:" + currency;
        }

        // getting device width and height
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        smallerDimension = width < height ? width : height;
        // Multiplying before dividing keeps integer precision: a 1080x1920 screen gives 1080, then
        // 810 pixels for the code.
        smallerDimension = smallerDimension * 3 / 4;

        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK with CLEAR_TASK empties the back stack, leaving HomeScreen as the only
                // activity in the task.
                startActivity(new Intent(QRActivity.this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });

        // SecureRandom.getInstanceStrong exists from API 26 (Android O) onward; older devices use
        // a default SecureRandom instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                SecureRandom.getInstanceStrong().nextBytes(randomByte);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else {
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(randomByte);
        }
        randomByteHash = bytesToHex(randomByte);
        device_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Each character byte of the ANDROID_ID becomes two hex digits, so a 16-character id
        // becomes 32 hex characters.
        device_id = bytesToHex(device_id.getBytes());
        new QRProcessTask().execute();


    }

    /**
     * Masking with 0xff treats each byte as 0 to 255 before conversion, and single digits get a
     * leading zero: byte -1 gives "ff" and byte 10 gives "0a".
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

    // Interleaves the random token with the device id, then appends the rest of the token and the hex-encoded payload.
    private String getQRString() {
        // Takes token character i, then device character i; with device "12" and token "abcd…"
        // this yields "a1b2", and the rest of the token follows from index 2.
        for (int i = 0; i < device_id.length(); i++) {
            if (i < randomByteHash.length()) {
                QRString = QRString + randomByteHash.toCharArray()[i];
            }
            if (i < device_id.length()) {
                QRString = QRString + device_id.toCharArray()[i];
            }
        }
        // The substring needs device_id to be no longer than the 64-character token, or its start
        // index exceeds the end and it throws.
        QRString = QRString + randomByteHash.substring(device_id.length(), randomByteHash.length());
        // The payload is hex-encoded too, so the whole QR text consists of hex digits.
        QRString = QRString + bytesToHex(qrdata.getBytes());
        return QRString;
    }

    class QRProcessTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(QRActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        protected String doInBackground(Void... params) {
            JSONObject jsonBody = new JSONObject();
            try {
                // The same token and device id that getQRString later places in the code are
                // registered first, so the server knows them before the code is shown.
                jsonBody.put("random_token", randomByteHash);
                jsonBody.put("device_id", device_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String token = MyPrefrences.getInstance(QRActivity.this).getStringData("com.rallarex.cibo.pourmybear.APP_TOKEN");
            // The stored app token is passed separately from the JSON body through
            // performPostCallWtihToken.
            return new ConnectToServer().performPostCallWtihToken("https://storeapp.example/api/clients/v2/subscription/registerDevice", jsonBody.toString(), token);
        }

        protected void onPostExecute(String result) {
            kProgressHUD.dismiss();
            // A null or empty reply, or "success" false, leaves the image blank with the spinner
            // already gone.
            if (result != null && result.length() > 0) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        // Its return value is ignored because the result is also kept in QRString,
                        // which the encoder reads next.
                        getQRString();
                        QRGEncoder qrgEncoder = new QRGEncoder(
                                QRString, null,
                                "TEXT_TYPE",
                                smallerDimension);
                        try {
                            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
                            qrImage.setImageBitmap(bitmap);
                        } catch (WriterException e) {
                            // An encoding failure is only logged, and the image stays blank.
                            Log.v("QRActivity", e.toString());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
