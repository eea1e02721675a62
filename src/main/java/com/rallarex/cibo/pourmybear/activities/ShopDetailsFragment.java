/*
 * Shows one product passed in the launching Intent and lets the user pick a quantity before adding
 * it to a shared bag. The plus and minus buttons move the quantity between 0 and 8 and show or
 * hide the quantity, minus and add-to-bag views to match. Add-to-bag appends the product to a JSON
 * list kept in MySingleton, writes the list back and closes the screen.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.models.Product;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import java.util.ArrayList;
import java.util.List;

public class ShopDetailsFragment extends AppCompatActivity {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    KProgressHUD kProgressHUD;
    /**
     * Count picked on this screen; 0 means nothing is chosen and the quantity controls are hidden.
     */
    int quantity=0;
    private Product product;
    private String mParam2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_shop_details);
        getSupportActionBar().hide();
        // The extra is required, because the three text views below dereference product straight
        // away.
        product = (Product) getIntent().getSerializableExtra("Product");
        ((TextView)findViewById(R.id.quantity_description)).setText(""+product.getPrice());
        ((TextView)findViewById(R.id.title)).setText(""+product.getName());
        ((TextView)findViewById(R.id.description)).setText(""+product.getDetails());
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.quantity).setVisibility(View.VISIBLE);
                findViewById(R.id.minus).setVisibility(View.VISIBLE);
                // at most 8 items can be picked
                if (quantity<8) {
                    findViewById(R.id.add_to_bag).setVisibility(View.VISIBLE);
                    quantity++;
                    ((TextView) findViewById(R.id.quantity)).setText("" + quantity);
                }
            }
        });
        findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 1 a press returns to the empty state instead of showing 0: all three controls
                // are hidden and the count is reset.
                if (quantity==1)
                {
                    findViewById(R.id.add_to_bag).setVisibility(View.GONE);
                    findViewById(R.id.quantity).setVisibility(View.GONE);
                    findViewById(R.id.minus).setVisibility(View.GONE);
                    quantity=0;
                }
                else {
                        quantity--;
                        ((TextView) findViewById(R.id.quantity)).setText("" + quantity);
                }
            }
        });
        // Hidden at start so nothing can be added before the first plus press makes the count at
        // least 1.
        findViewById(R.id.add_to_bag).setVisibility(View.GONE);
        findViewById(R.id.add_to_bag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored on the product as text, so 3 becomes "3"; at 0 the product keeps whatever
                // quantity it already carried.
                if (quantity!=0)
                    product.setQuantity(""+quantity);
                Gson gson = new Gson();
                // The bag is kept as one JSON array string, and parsing it back gives the current
                // list to append to. Gson returns null when the stored string is null, hence the
                // check below.
                ArrayList<Product>list =  gson.fromJson(MySingleton.getInstance().getProductJSON(),new TypeToken<List<Product>>(){}.getType());
                if (list==null)
                    list = new ArrayList<Product>();
                // Entries are not merged, so adding the same product twice gives two entries.
                list.add(product);
                String json = gson.toJson(list);
                // The whole list is written back as one string, replacing the previous value.
                MySingleton.getInstance().setProductJSON(json);
                finish();
            }
        });

    }
}
