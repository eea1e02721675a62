/*
 * Binds a list of Address models to RecyclerView rows: each row inflates location_item and shows
 * the address's title, details and distance, and all rows share one click listener.
 */
package com.rallarex.cibo.pourmybear.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallarex.cibo.pourmybear.R;
import com.rallarex.cibo.pourmybear.models.Address;

import java.util.List;

/** One row per tap location: its title, details and distance. A tap goes to the listener, if any. */
public class LocationRecyclerAdapter extends RecyclerView.Adapter<LocationRecyclerAdapter.ViewHolder> {

    /**
     * Kept by reference as passed, so changes to the caller's list reach the screen only after the
     * adapter is notified.
     */
    private final List<Address> mValues;
    /**
     * May be null; the listener receives the tapped row's View, not its Address.
     */
    private final View.OnClickListener mListener;

    public LocationRecyclerAdapter(List<Address> items, View.OnClickListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are recycled, so every field and the listener are set again on each bind, or a
        // row would keep a previous address's text.
        holder.mItem = mValues.get(position);
        holder.mTitle.setText(holder.mItem.getTitle());
        holder.mDetails.setText(holder.mItem.getDetails());
        holder.mDistance.setText(holder.mItem.getDistance());
        holder.mView.setOnClickListener(mListener);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitle;
        final TextView mDetails;
        final TextView mDistance;
        Address mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.title);
            mDetails = view.findViewById(R.id.details);
            mDistance = view.findViewById(R.id.distance);
        }
    }
}
