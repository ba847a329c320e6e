/*
 * Shows a fixed admin menu in a RecyclerView, one row per title, with an icon and an optional
 * count badge, and passes row taps to one registered listener. The titles, icons and counts are
 * parallel inputs read at the same position. The row count comes from the titles array, so the
 * icon array and the count list must each hold at least that many entries. Counts can be changed
 * later through updateItemCount, which redraws every row.
 */
package com.brabenia.streampat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.R;

import java.util.ArrayList;

public class AdminMenuAdapter extends RecyclerView.Adapter<AdminMenuAdapter.AdminViewHolder> {

    private String[] mData;
    private LayoutInflater mInflater;
    private OnAdminItemClickListener mClickListener;
    private final int[] images;
    /**
     * Stored as the caller's own list object, so counts set through updateItemCount also change
     * that list.
     */
    private ArrayList<Integer> itemCounts;

    public AdminMenuAdapter(Context context, String[] data, int[] images, ArrayList<Integer> counts) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.images = images;
        this.itemCounts = counts;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Only the titles array sets the row count; icons and counts are indexed by the same
        // position.
        return mData.length;
    }

    // inflates the row layout from xml when needed
    @Override
    public AdminViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.admin_item, parent, false);
        return new AdminViewHolder(view);
    }

    // binds the title, icon and count to each row
    @Override
    public void onBindViewHolder(AdminViewHolder holder, int position) {
        holder.title.setText(mData[position]);
        holder.icon.setImageResource(images[position]);
        // A count of zero or below hides the badge with GONE, so it takes no space. For example, 3
        // shows "3" and 0 hides the badge.
        if(itemCounts.get(position) > 0){
            holder.count.setVisibility(View.VISIBLE);
            holder.count.setText(String.valueOf(itemCounts.get(position)));
        }else{
            holder.count.setVisibility(View.GONE);
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class AdminViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        ImageView icon;
        TextView count;

        AdminViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.info_text);
            icon = itemView.findViewById(R.id.imageView);
            count = itemView.findViewById(R.id.count_tv);
            itemView.setOnClickListener(this);
        }

        // allows clicks events to be caught or reported to the callback
        @Override
        public void onClick(View view) {
            // The position is read when the click happens, so it is the row's current place in the
            // adapter rather than the position it was bound at.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(OnAdminItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for item clicks
    public interface OnAdminItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The index must already exist in the count list, because set replaces an entry and throws if
     * the index is out of range. notifyDataSetChanged then rebinds every row, not just the changed
     * one.
     */
    public void updateItemCount(int index, int count){
        itemCounts.set(index,count);
        notifyDataSetChanged();
    }


}
