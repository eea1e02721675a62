/*
 * Lets the user pick a subscription category and then a plan, and stores the chosen plan in
 * MySingleton for the later screens. onCreate reads the merchant keys from the payment data JSON
 * and starts PlanCategoryTask. That task's result goes to showView, which builds one radio button
 * per category and checks the first one. Each category check fetches that category's plans with
 * AvailablePlanTask and shows them as pages of a ViewPager through MyPagerAdapter. The page
 * listeners keep selectedIndex and the MySingleton plan id and plan in step with the ticked
 * checkbox. The continue button reads selectedIndex.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.coverflow.core.PageItemClickListener;
import com.rallarex.cibo.pourmybear.coverflow.core.PagerContainer;
import com.rallarex.cibo.pourmybear.models.PlanCategory;
import com.rallarex.cibo.pourmybear.models.Plans;
import com.rallarex.cibo.pourmybear.util.ConnectToServer;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;
import com.rallarex.cibo.pourmybear.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSubscription extends AppCompatActivity {
    PagerContainer mContainer;
    ViewPager pager;
    Gson gson = new Gson();
    /**
     * Shared by both tasks: each onPreExecute puts a new HUD here and the matching onPostExecute
     * dismisses whatever this field holds when it runs.
     */
    private KProgressHUD kProgressHUD;
    /**
     * categoryId stays empty until a category radio button is checked, and is then sent as cat_id
     * in the plan request.
     */
    String categoryId=""; RadioGroup radioGroup;
    /**
     * Read by MyPagerAdapter on each call. AvailablePlanTask replaces it with a new list, and a
     * category change clears it.
     */
    ArrayList<Plans> plansArrayList = new ArrayList<>();
    /**
     * -1 means no plan is selected. The continue button checks for this value, and unchecking a
     * plan or changing category resets it.
     */
    int selectedIndex = -1;
    /**
     * Both keys come from the payment data in onCreate and go into every request of this screen;
     * if that JSON can't be read they stay empty and are still sent.
     */
    String MERCHANT_KEY = "";
    String Merchent_Secret_Key = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_subscription);
        getSupportActionBar().hide();
        radioGroup=(RadioGroup) findViewById(R.id.subscription_category);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A JSONException here is only logged, so the screen still opens and requests go out with
        // empty keys.
        try {
            JSONObject jsonObject=new JSONObject(MySingleton.getInstance().getPayment_data());
            MERCHANT_KEY=jsonObject.getString("merchant_key");
            Merchent_Secret_Key=jsonObject.getString("secret_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mContainer = (PagerContainer) findViewById(R.id.pager_container);
        pager=mContainer.getViewPager();
        // Tapping a page only shows its position in a toast; selecting a plan goes through the
        // listeners set in instantiateItem.
        mContainer.setPageItemClickListener(new PageItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Toast.makeText(ChooseSubscription.this, "position:" + position, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedIndex!=-1){
                    // No extras are passed: the chosen plan reaches the next screens through
                    // MySingleton, where the page listeners stored it.
                    startActivity(new Intent(ChooseSubscription.this, DeliveryActivity.class));
                }else{
                    Utility.showAlert(ChooseSubscription.this,"Select your plan.");
                }

            }
        });
        // Categories load first; plans load only once showView checks a category button.
        new PlanCategoryTask().execute();
    }


    /**
     * Fetches the plans of the current categoryId and shows them in the pager. It runs once for
     * each category check.
     */
    class AvailablePlanTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return getAvailablePlans();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the result is checked, so the HUD also closes when the request
            // returns null or an empty string, which leave the screen unchanged.
            kProgressHUD.dismiss();
            if (result != null) {
                if (result.length() > 0) {
                    try {

                        JSONObject jsonObject = new JSONObject(result);
                        // The status is compared as the string "200".
                        if (jsonObject.getString("status").equals("200")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // This puts a new list in the field, and the adapter built next reads
                            // it through plansArrayList.
                            plansArrayList = gson.fromJson(String.valueOf(dataArray), new TypeToken<List<Plans>>() {
                            }.getType());
                            final PagerAdapter mAdapter = new MyPagerAdapter();
                            pager.setAdapter(mAdapter);
                            // The limit equals the plan count, which keeps every page attached as
                            // a child of the pager; the click loops in instantiateItem walk those
                            // children.
                            pager.setOffscreenPageLimit(mAdapter.getCount());
                            pager.setClipChildren(false);
                            pager.setPageMargin(16);
                        } else if (jsonObject.getInt("error_code") == 401) {
                            // Sets the first-login flag to false and then shows the
                            // session-expired alert.
                            MyPrefrences.getInstance(ChooseSubscription.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                            MySingleton.showAlert(ChooseSubscription.this, "Current session is expired, please login again.");
                        } else {
                            Utility.showAlert(ChooseSubscription.this, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(ChooseSubscription.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Runs on the background thread of AvailablePlanTask. It sends both merchant keys and the
     * current categoryId and returns the raw response body.
     */
    private String getAvailablePlans() {

        HashMap<String, String> parmas = new HashMap<>();
        parmas.put("merchant_key", MERCHANT_KEY);
        parmas.put("secret_key", Merchent_Secret_Key);
        parmas.put("cat_id", categoryId);
        return new ConnectToServer().performPostCallHashMap("https://payments.example/api/v1/subscription/planlist", parmas);
    }


    /**
     * One page per entry of plansArrayList. Each page has a title, a tenure line, a price, an
     * extra cost and a checkbox for choosing the plan.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return plansArrayList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated view itself as the page key, so a plain
            // identity check is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            final View view = getLayoutInflater().inflate(R.layout.plan_layout, null);
            // The tag is set before any listener is added.
            view.setTag(position);
            String plantitle=plansArrayList.get(position).getPlan_name();
            // Shortens the plan name to the singular, e.g. "3 Months" becomes "3 Month".
            if(plantitle.contains("Months")){
                plantitle=plantitle.replace("Months","Month");
            }
            ((TextView)view.findViewById(R.id.title)).setText(plantitle);
            ((TextView)view.findViewById(R.id.description)).setText("Per "+plansArrayList.get(position).getTenure());
            Float.parseFloat(plansArrayList.get(position).getAmount());
            Float.parseFloat(plansArrayList.get(position).getUnit_val());
            ((TextView)view.findViewById(R.id.additional_price)).setText(String.format("%.2f",(Float.parseFloat(plansArrayList.get(position).getExtra_cost())))+" "+plansArrayList.get(position).getCurrency());
            ((TextView)view.findViewById(R.id.price)).setText(plansArrayList.get(position).getAmount()+" "+plansArrayList.get(position).getCurrency());
            // The tag on the clickable area gives its page position, which the click handler
            // compares with each child index of the container.
            view.findViewById(R.id.selected).setTag(position);
            view.findViewById(R.id.selected).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks every page now in the container: the child whose index equals the tag
                    // toggles its checkbox, and every other child's checkbox is unchecked.
                    int index= (int) v.getTag();
                    for(int i=0;i<container.getChildCount();i++){
                        if(index==i){
                            // A second tap on an already chosen page unchecks it and clears the
                            // choice.
                            if(((CheckBox)container.getChildAt(i).findViewById(R.id.plan_select)).isChecked()){
                                ((CheckBox)container.getChildAt(i).findViewById(R.id.plan_select)).setChecked(false);
                                selectedIndex=-1;
                                // Clearing the MySingleton values too keeps later screens from
                                // reading a plan that is no longer chosen.
                                MySingleton.getInstance().setPlan_id("");
                                MySingleton.getInstance().setPlans(null);
                            }else{
                                ((CheckBox)view.findViewById(R.id.plan_select)).setChecked(true);
                                selectedIndex=i;
                                // The plan id and the whole Plans object are kept; ConfirmActivity
                                // reads the plan's amount, tenure and duration from here.
                                MySingleton.getInstance().setPlan_id(plansArrayList.get(selectedIndex).getId());
                                MySingleton.getInstance().setPlans(plansArrayList.get(selectedIndex));

                            }

                        }else{
                            ((CheckBox)container.getChildAt(i).findViewById(R.id.plan_select)).setChecked(false);
                        }
                    }
                }
            });
            // This tag feeds the checkbox listener, which has the same logic as the area click
            // above. setChecked on any box whose state actually changes, here or in that handler,
            // calls its own listener again.
            view.findViewById(R.id.plan_select).setTag(position);
            ((CheckBox)view.findViewById(R.id.plan_select)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int index= (int) buttonView.getTag();
                    for(int i=0;i<container.getChildCount();i++){
                        if(index==i){
                            if(!isChecked){
                                ((CheckBox)container.getChildAt(i).findViewById(R.id.plan_select)).setChecked(isChecked);
                                selectedIndex=-1;
                                MySingleton.getInstance().setPlan_id("");
                                MySingleton.getInstance().setPlans(null);
                            }else{
                                ((CheckBox)view.findViewById(R.id.plan_select)).setChecked(isChecked);
                                selectedIndex=i;
                                MySingleton.getInstance().setPlan_id(plansArrayList.get(selectedIndex).getId());
                                MySingleton.getInstance().setPlans(plansArrayList.get(selectedIndex));

                            }

                        }else{
                            ((CheckBox)container.getChildAt(i).findViewById(R.id.plan_select)).setChecked(false);
                        }
                    }
                }
            });

            // The view added here is the one destroyItem later removes by its key.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Fetches the category list and hands it to showView, whose first button check starts the
     * first plan fetch.
     */
    class PlanCategoryTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return getPlanCategory();
        }

        @Override
        protected void onPostExecute(String result) {
            // As in AvailablePlanTask, a null or empty result only closes the HUD.
            kProgressHUD.dismiss();
            if (result != null) {
                if (result.length() > 0) {
                    try {

                        JSONObject jsonObject = new JSONObject(result);
                        // Same response shape and same 401 and error handling as the plan list.
                        if (jsonObject.getString("status").equals("200")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            ArrayList<PlanCategory> planCategories = gson.fromJson(String.valueOf(dataArray), new TypeToken<List<PlanCategory>>() {}.getType());
                            showView(planCategories);
                        } else if (jsonObject.getInt("error_code") == 401) {
                            MyPrefrences.getInstance(ChooseSubscription.this).saveBooleanData("com.rallarex.cibo.pourmybear.APP_FIRST_LOGIN", false);
                            MySingleton.showAlert(ChooseSubscription.this, "Current session is expired, please login again.");
                        } else {
                            Utility.showAlert(ChooseSubscription.this, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        @Override
        protected void onPreExecute() {
            kProgressHUD = KProgressHUD.create(ChooseSubscription.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }
    /**
     * Runs on the background thread of PlanCategoryTask and sends only the two merchant keys, with
     * no category.
     */
    private String getPlanCategory() {
        HashMap<String, String> parmas = new HashMap<>();
        parmas.put("merchant_key", MERCHANT_KEY);
        parmas.put("secret_key", Merchent_Secret_Key);
        return new ConnectToServer().performPostCallHashMap("https://payments.example/api/v1/subscription/subscriptioncategory", parmas);

    }

    /**
     * Rebuilds the radio group on each call. Each button's id is its index in planCategories, so
     * checkedId maps straight back into the list.
     */
    private void showView(final ArrayList<PlanCategory> planCategories) {
        // Clears the earlier buttons so a second call doesn't add the categories twice.
        radioGroup.removeAllViews();
        for (int i = 0; i < planCategories.size(); i++) {
            RadioButton raidoButtons = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
            // The button id doubles as the index into planCategories
            raidoButtons.setId(i);
            // Converts dp to pixels, e.g. at density 2.0 each button is 240 by 80 pixels and the
            // padding is 6 pixels.
            final float scale = getResources().getDisplayMetrics().density;
            raidoButtons.setLayoutParams(new RadioGroup.LayoutParams((int) (120 * scale), (int) (40 * scale)));
            raidoButtons.setText(planCategories.get(i).getCategory());
            int dpmargins = (int) (3 * scale);
            // The same padding goes on the group in each pass.
            radioGroup.setPadding(dpmargins, dpmargins, dpmargins, dpmargins);
            radioGroup.addView(raidoButtons, i);
        }
        // Every category change empties the list, clears the plan choice and attaches an empty
        // adapter before fetching, so the previous category's pages disappear while loading.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Works because the ids set above run 0 to n-1 in list order.
                categoryId=planCategories.get(checkedId).getId();
                plansArrayList.clear();
                selectedIndex=-1;
                // The empty adapter reads the just-cleared list, so it shows no pages until
                // AvailablePlanTask attaches the new one.
                MyPagerAdapter mAdapter = new MyPagerAdapter();
                pager.setAdapter(mAdapter);
                new AvailablePlanTask().execute();
            }
        });
        // The listener is set before this check, so checking the first button fires it and loads
        // that category's plans. With no categories no plans are fetched.
        if(radioGroup.getChildCount()>=1){
            RadioButton radioButton= (RadioButton) radioGroup.getChildAt(0);
            radioButton.setChecked(true);

        }

    }
}
