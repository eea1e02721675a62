/*
 * Covers buying extra litres, the pay-as-you-go entry through its help screen, and the QR code the
 * QR screen draws. Top-up and pay-as-you-go start from a logged-in user with a card; the QR test
 * decodes the drawn image with zxing and compares it with hex of the expected payload. Payments
 * stay refused until the server approves them.
 */
package com.rallarex.cibo.pourmybear;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rallarex.cibo.pourmybear.activities.AddCreditActivity;
import com.rallarex.cibo.pourmybear.activities.HomeScreen;
import com.rallarex.cibo.pourmybear.activities.PaymentDetailsActivity;
import com.rallarex.cibo.pourmybear.activities.QRActivity;
import com.rallarex.cibo.pourmybear.activities.SubsriptionHelpActivity;
import com.rallarex.cibo.pourmybear.server.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TopupPayAsYouGoQrTest extends AppTest {

    @Test
    public void topUpAddsThePaidQuantity() throws Exception {
        logInWithCard();
        subscribe("11");
        click(homeView(), R.id.topup_button);
        AddCreditActivity credit = next(AddCreditActivity.class);
        click(credit, R.id.continue_button);
        // An empty quantity shows a field error, and the flow stays on this screen.
        assertEquals("Enter the quantity", error(credit, R.id.quantity));
        type(credit, R.id.quantity, "4");
        click(credit, R.id.continue_button);

        PaymentDetailsActivity payment = next(PaymentDetailsActivity.class);
        // 4 litres at plan 11's additional 2.50 each is 10.00.
        assertEquals(" Pay 10.00", ((Button) payment.findViewById(R.id.pay_button)).getText().toString());
        selectFirstCard(payment);
        click(payment, R.id.pay_button);
        assertEquals("The payment was declined.", alertMessage());

        server.approvePayments(true);
        click(payment, R.id.pay_button);
        home = nextIntent(HomeScreen.class);
        // The 4 bought litres add to the plan's 10: 0.0/14.0.
        assertEquals("0.0/14.0", text(homeView(), R.id.subscribe_quantity));
    }

    @Test
    public void payAsYouGoShowsTheHelpUntilItIsTicked() throws Exception {
        logInWithCard();
        View root = homeView();
        click(root, R.id.pay_as_u_go);
        assertEquals(View.VISIBLE, root.findViewById(R.id.pay_view).getVisibility());
        click(root, R.id.start__payview_button);
        SubsriptionHelpActivity help = next(SubsriptionHelpActivity.class);
        click(help, R.id.dont_show);
        // Ticking dont_show before continuing is what lets the second start skip the help.
        click(help, R.id.continue_button);

        Intent payIntent = nextIntent(PaymentDetailsActivity.class);
        assertEquals("PAY_AS_U_GO", payIntent.getStringExtra("FROM"));
        PaymentDetailsActivity payment = start(PaymentDetailsActivity.class, payIntent);
        selectFirstCard(payment);
        click(payment, R.id.pay_button);
        // Paying in this mode opens the QR screen in its "pay" way.
        assertEquals("pay", nextIntent(QRActivity.class).getStringExtra("From"));

        // With the help switched off, start goes straight to payment.
        click(root, R.id.start__payview_button);
        nextIntent(PaymentDetailsActivity.class);
    }

    private static String decode(ImageView image) throws Exception {
        // The drawable must be a BitmapDrawable, or the cast fails.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader the image holds only the code, as QRGEncoder draws it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /**
     * Each UTF-8 byte becomes two lowercase hex digits, e.g. "A" gives "41"; Formatter prints a
     * negative byte as its unsigned value, so every byte still takes two digits.
     */
    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void theQrCodeCarriesTheUserAndTheWayToPay() throws Exception {
        register("ann@example.com", "secret1");
        logIn("ann@example.com", "secret1");
        // %s is filled with 0 for the "use" way and 1 for "pay".
        String payload = "UserID:" + pref("APP_USER_ID") + "|PAYG:%s|MerchantID:" + StandInServer.MERCHANT_KEY
                + "|MerchantSecret:" + StandInServer.SECRET_KEY + "|Currency:EUR";
        for (String[] way : new String[][]{{"use", "0"}, {"pay", "1"}}) {
            QRActivity qr = start(QRActivity.class, new Intent().putExtra("From", way[0]));
            ImageView image = qr.findViewById(R.id.qrimage);
            waitFor(() -> image.getDrawable() != null);
            String code = decode(image);
            assertTrue(code.endsWith(hex(String.format(payload, way[1]))));
            // the random token's 64 hex digits come first, interleaved with the device id's hex
            String device = hex("3f2a9c0d5e6b7a81");
            // The 16-character device id gives 32 hex digits, so the code must be 64 + 32 = 96
            // digits longer than the payload's hex.
            assertEquals(64 + device.length(), code.length() - hex(String.format(payload, way[1])).length());
            StringBuilder odd = new StringBuilder();
            // Indices 1, 3, ..., 63 collect 32 digits, the device id's hex.
            for (int i = 1; i < 2 * device.length(); i += 2) {
                odd.append(code.charAt(i));
            }
            assertEquals(device, odd.toString());
        }

        prefs().saveStringData("com.rallarex.cibo.pourmybear.APP_TOKEN", "Bearer unknown");
        QRActivity qr = start(QRActivity.class, new Intent().putExtra("From", "use"));
        // With an unknown token a dialog shows and closes, and no image is drawn.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(((ImageView) qr.findViewById(R.id.qrimage)).getDrawable());
    }
}
