/*
 * Covers the product screen's quantity stepper and the bag kept in MySingleton, then a full
 * purchase. The purchase runs through a declined payment, then an approved one that clears the bag
 * and returns to HomeScreen, then the orders that My Orders and the server list. Products are
 * built from JSON with Gson, and bag entries are added by opening ShopDetailsFragment directly.
 */
package com.rallarex.cibo.pourmybear;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.rallarex.cibo.pourmybear.activities.HomeScreen;
import com.rallarex.cibo.pourmybear.activities.MyOrdersActivity;
import com.rallarex.cibo.pourmybear.activities.PaymentDetailsActivity;
import com.rallarex.cibo.pourmybear.activities.ShopDetailsFragment;
import com.rallarex.cibo.pourmybear.models.Product;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BagAndOrdersTest extends AppTest {

    private static Product product(String id, String name, String price) {
        // Only these fields are set; the id also forms the code, so id "1" gives code "P1".
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"code\":\"P" + id + "\",\"name\":\"" + name + "\",\"price\":\"" + price + "\",\"details\":\"Fresh from the tap\"}", Product.class);
    }

    private static void addToBag(Product product, int quantity) {
        ShopDetailsFragment shop = start(ShopDetailsFragment.class, new Intent().putExtra("Product", product));
        // Each click raises the quantity by one from zero, so n clicks give quantity n, up to the
        // cap of eight.
        for (int i = 0; i < quantity; i++) {
            click(shop, R.id.add);
        }
        click(shop, R.id.add_to_bag);
        // Adding to the bag closes the screen.
        assertTrue(shop.isFinishing());
    }

    @Test
    public void productDetailsPickAQuantityFromOneToEight() throws Exception {
        ShopDetailsFragment shop = start(ShopDetailsFragment.class, new Intent().putExtra("Product", product("1", "Lager", "4.50")));
        View root = shop.getWindow().getDecorView();
        assertEquals("4.50", text(root, R.id.quantity_description));
        assertEquals("Lager", text(root, R.id.title));
        assertEquals("Fresh from the tap", text(root, R.id.description));
        // At quantity zero there is nothing to add, so the button is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.add_to_bag).getVisibility());
        // Nine clicks leave 8, so the stepper stops at eight.
        for (int i = 0; i < 9; i++) {
            click(shop, R.id.add);
        }
        assertEquals("8", text(root, R.id.quantity));
        click(shop, R.id.minus);
        assertEquals("7", text(root, R.id.quantity));
        // Seven more minus clicks bring 7 down to 0, which hides both add_to_bag and minus.
        for (int i = 0; i < 7; i++) {
            click(shop, R.id.minus);
        }
        assertEquals(View.GONE, root.findViewById(R.id.add_to_bag).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.minus).getVisibility());

        addToBag(product("1", "Lager", "4.50"), 2);
        addToBag(product("2", "Stout", "2.00"), 3);
        // The bag is a JSON array string with one entry per add, in the order made, so the first
        // entry holds quantity "2".
        JSONArray bag = new JSONArray(MySingleton.getInstance().getProductJSON());
        assertEquals(2, bag.length());
        assertEquals("2", bag.getJSONObject(0).getString("quantity"));
        assertEquals("Stout", bag.getJSONObject(1).getString("name"));
    }

    private static RecyclerView orders(MyOrdersActivity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.list);
        waitFor(() -> {
            // Rows are created only during layout, which does not run on its own here, so each
            // pass measures and lays out the list at 480 by 800 before counting rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == rows;
        });
        return list;
    }

    @Test
    public void payingForTheBagPlacesTheOrderThatMyOrdersLists() throws Exception {
        logInWithCard();
        HomeScreen homeScreen = start(HomeScreen.class, home);
        click(homeScreen, R.id.my_orders);
        // A new user starts with no orders.
        orders(next(MyOrdersActivity.class), 0);

        addToBag(product("1", "Lager", "4.50"), 2);
        addToBag(product("2", "Stout", "2.00"), 3);
        PaymentDetailsActivity payment = start(PaymentDetailsActivity.class, new Intent().putExtra("FROM", "BAG"));
        // 2 × 4.50 + 3 × 2.00 = 15.0.
        assertEquals(" Pay 15.0", ((Button) payment.findViewById(R.id.pay_button)).getText().toString());
        selectFirstCard(payment);
        click(payment, R.id.pay_button);
        // Payments are declined until the server approves them.
        assertEquals("The payment was declined.", alertMessage());
        // Clears the decline alert so later dialog checks don't see it.
        ShadowDialog.reset();

        server.approvePayments(true);
        click(payment, R.id.pay_button);
        nextIntent(HomeScreen.class);
        // A successful payment leaves the bag as an empty string.
        assertEquals("", MySingleton.getInstance().getProductJSON());

        // The first HomeScreen instance is still usable and opens My Orders again.
        click(homeScreen, R.id.my_orders);
        RecyclerView list = orders(next(MyOrdersActivity.class), 2);
        assertEquals("Lager", text(list.getChildAt(0), R.id.product_name));
        assertEquals("2", text(list.getChildAt(0), R.id.quantity));
        assertEquals("3", text(list.getChildAt(1), R.id.quantity));
        // Dates read as yyyy-MM-dd HH:mm:ss, and the order must have been placed within a minute
        // of now.
        long placed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(list.getChildAt(1), R.id.date)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - placed) < 60000);
        JSONObject order = new JSONObject(new ConnectToServer().performGetCall(server.url() + "/stockapi/api/v1/products/myproduct?customer_id=" + pref("APP_USER_ID"), null))
                .getJSONArray("data").getJSONObject(0);
        // The server's record carries the same total, written with two decimals.
        assertEquals("15.00", order.getString("grand_total"));
        assertEquals("Ann Lee", order.getString("customer"));
    }
}
