/*
 * Shows a summary of the plan chosen on ChooseSubscription, read from MySingleton: delivery
 * address and postcode from preferences, price, quantity, extra cost and an end date. From there
 * the user goes on to PaymentDetailsActivity or back to a fresh HomeScreen task.
 */
package com.rallarex.cibo.pourmybear.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.util.MyPrefrences;
import com.rallarex.cibo.pourmybear.util.MySingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConfirmActivity extends AppCompatActivity {
    /**
     * Subscription length in seconds. It stays 0 when the tenure matches none of the four cases,
     * so the end date is then today.
     */
    int period;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shown with two decimals, e.g. an amount of "10" appears as "10.00" followed by the
        // currency.
        float amount=Float.parseFloat(MySingleton.getInstance().getPlans().getAmount());
        Float.parseFloat(MySingleton.getInstance().getPlans().getUnit_val());
        // An address saved with "###" separators is shown joined by commas, e.g. "12 Main St###Apt
        // 4" becomes "12 Main St, Apt 4". Otherwise city and state are added after it.
        if(MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS").contains("###")){
            ((TextView)findViewById(R.id.address)).setText("  "+MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS").replaceAll("###",", "));

        }else{
            ((TextView)findViewById(R.id.address)).setText("  "+MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_ADDRESS")+" "+MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_CITY")+" "+MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_STATE"));
        }

        ((TextView)findViewById(R.id.postcode)).setText("  "+MyPrefrences.getInstance(this).getStringData("com.rallarex.cibo.pourmybear.APP_POSTCODE"));
        ((TextView)findViewById(R.id.price)).setText("  "+String.format("%.2f",amount)+" "+MySingleton.getInstance().getPlans().getCurrency()+"\n /"+MySingleton.getInstance().getPlans().getDuration_type());
        ((TextView)findViewById(R.id.quantity)).setText("  "+MySingleton.getInstance().getPlans().getUnit_val()+" "+MySingleton.getInstance().getPlans().getUnit()+"\n /"+MySingleton.getInstance().getPlans().getDuration_type());
        ((TextView)findViewById(R.id.additional)).setText(" "+String.format("%.2f",(Float.parseFloat(MySingleton.getInstance().getPlans().getExtra_cost())))+" "+MySingleton.getInstance().getPlans().getCurrency());

        // Subscription length in seconds, based on 30-day months
        int duration=Integer.parseInt(MySingleton.getInstance().getPlans().getDuration());
        // E.g. a yearly plan with duration 1 gives 12 × 2592000 = 31104000 seconds, which is 360
        // days; a monthly plan with duration 3 gives 7776000 seconds, which is 90 days.
        if(MySingleton.getInstance().getPlans().getTenure().equals("yearly")){
            period= (duration * 12) * 2592000;
        }else
        if( MySingleton.getInstance().getPlans().getTenure().equals("monthly")){
            period=duration* 2592000;
        }else
        if( MySingleton.getInstance().getPlans().getTenure().equals("weekly")){
            period=duration* 604800;
        }else
        if( MySingleton.getInstance().getPlans().getTenure().equals("hourly"))
        {
            period=duration* 3600;
        }

        // The end date counts from the current time, as the calendar starts at now. If the created
        // string can't be parsed, the expiry text is left as the layout has it.
        try {
            SimpleDateFormat input=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            input.parse(MySingleton.getInstance().getPlans().getCreated());
            Calendar calendar=Calendar.getInstance();
            calendar.add(Calendar.SECOND, period);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy");
            ((TextView)findViewById(R.id.period_expired)).setText(" Untill "+simpleDateFormat.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FROM extra tells PaymentDetailsActivity which screen opened it.
                startActivity(new Intent(ConfirmActivity.this,PaymentDetailsActivity.class).putExtra("FROM","ConfirmActivity"));
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two flags clear the task, so HomeScreen becomes its only activity.
                startActivity(new Intent(ConfirmActivity.this,HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
    }
}
