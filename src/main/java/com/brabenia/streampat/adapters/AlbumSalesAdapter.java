/*
 * Feeds a RecyclerView with one row per CollectionStat, showing its title, its buys count and its
 * amount behind a "KES " prefix. onCreateViewHolder inflates item_album_sales into a
 * SalesViewHolder, and onBindViewHolder hands the position to that holder's bind, which reads the
 * item from the adapter's list.
 */
package com.brabenia.streampat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.CollectionStat;

import java.util.ArrayList;

public class AlbumSalesAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * The caller's list is stored itself rather than a copy, so getItemCount and bind read its
     * current contents on each call; changes to it still need the usual RecyclerView notify calls
     * to reach the screen.
     */
    private ArrayList<CollectionStat> streamPerSongObjectArrayList;

    public AlbumSalesAdapter(Context context, ArrayList<CollectionStat> streamPerSongObjectArrayList) {
        this.context = context;
        this.streamPerSongObjectArrayList = streamPerSongObjectArrayList;
    }

    @Override
    public int getItemCount() {
        return streamPerSongObjectArrayList.size();
    }

    /**
     * The cast holds because onCreateViewHolder builds only SalesViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SalesViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView while leaving the attaching to the RecyclerView itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_album_sales, parent, false);
        return new SalesViewHolder(rootView);
    }

    private class SalesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout notes_layout;
        private RecyclerView time_table_rcv;
        private LinearLayout chat_item_layout;
        private TextView title_tv, stream_time_tv, number_tv;
        private ImageView profile_iv;
        private int orderId;
        private String imageUrl;
        private int position;
        private CollectionStat collectionSalesObject;
        private TextView admin_tv;

        public SalesViewHolder(View itemView) {
            super(itemView);

            title_tv = itemView.findViewById(R.id.title_tv);
            chat_item_layout = itemView.findViewById(R.id.chat_item_layout);
            title_tv = itemView.findViewById(R.id.title_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            stream_time_tv = itemView.findViewById(R.id.stream_time_tv);
            number_tv = itemView.findViewById(R.id.number_tv);

            chat_item_layout.setOnClickListener(this);

        }

        public void bind(int position) {
            collectionSalesObject = streamPerSongObjectArrayList.get(position);
            title_tv.setText(collectionSalesObject.getTitle());
            // The buys value goes through String.valueOf so setText receives text; a bare int
            // passed to setText would be read as a string resource id.
            number_tv.setText(String.valueOf(collectionSalesObject.getBuys()));
            stream_time_tv.setText("KES " + collectionSalesObject.getAmount());
        }

        @Override
        public void onClick(View v) {

        }


    }

}
