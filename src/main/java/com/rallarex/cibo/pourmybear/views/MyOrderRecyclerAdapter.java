/*
 * Binds a list of Orders to RecyclerView rows built from order_item, showing product name,
 * quantity and date; a tap passes the Orders currently bound to that row to the MyOrdersActivity
 * listener.
 */
package com.rallarex.cibo.pourmybear.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.activities.MyOrdersActivity;
import com.rallarex.cibo.pourmybear.models.Orders;

import java.util.List;

/** One row per ordered item: its name, quantity and date. A tap hands the item to the listener. */
public class MyOrderRecyclerAdapter extends RecyclerView.Adapter<MyOrderRecyclerAdapter.ViewHolder> {

    private final List<Orders> mValues;
    /**
     * May be null; taps are then ignored rather than failing.
     */
    private final MyOrdersActivity.OnListFragmentInteractionListener mListener;

    public MyOrderRecyclerAdapter(List<Orders> items, MyOrdersActivity.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Recycled holders keep their old views, so each bind overwrites the text fields and
        // replaces the click listener.
        holder.mItem = mValues.get(position);
        holder.mName.setText(holder.mItem.getProduct_name());
        holder.mQuantity.setText(holder.mItem.getQuantity());
        holder.mDate.setText(holder.mItem.getDate());
        // A new listener per bind reads holder.mItem only when clicked, so after recycling it
        // reports the order now shown in that row, not the one first bound.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against the null listener that the constructor accepts.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mName;
        final TextView mQuantity;
        final TextView mDate;
        /**
         * Null until the first bind, then replaced on every rebind.
         */
        Orders mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.product_name);
            mQuantity = view.findViewById(R.id.quantity);
            mDate = view.findViewById(R.id.date);
        }
    }
}
