/*
 * Lists per-song stream statistics from an ArrayList of SongStat, one row per entry showing its
 * owner text, play count and formatted total stream time. The adapter inflates
 * item_streams_per_song rows, and each holder's bind reads the entry at its position and fills
 * those three text views. Rows take clicks on their layout, but the handler does nothing.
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
import com.brabenia.streampat.helpers.SongStat;
import com.brabenia.streampat.helpers.AppUtils;

import java.util.ArrayList;

public class StreamStatsAdapter extends RecyclerView.Adapter
{

    private Context context;
    /**
     * Used directly, not copied, so changes to the caller's list appear after the adapter is
     * notified.
     */
    private ArrayList<SongStat> streamPerSongObjectArrayList;

    public StreamStatsAdapter(Context context, ArrayList<SongStat> streamPerSongObjectArrayList)
    {
        this.context = context;
        this.streamPerSongObjectArrayList = streamPerSongObjectArrayList;
    }

    @Override
    public int getItemCount()
    {
        // The caller must pass a non-null list, since the row count is read from it.
        return streamPerSongObjectArrayList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_streams_per_song, parent, false);
        return new StreamStatsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        ((StreamStatsViewHolder)holder).bind(position);
    }

    private class StreamStatsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private ImageView profile_iv;
        private TextView title_tv,  admin_tv, stream_time_tv, number_tv, order_status_tv, plate_and_spoon_tv, why_cancelled_tv;
        private LinearLayout chat_item_layout, notes_layout;
        private String imageUrl;
        private int orderId;
        private SongStat streamPerSongObject;
        private RecyclerView time_table_rcv;

        private int position;

        public StreamStatsViewHolder(View itemView)
        {
            super(itemView);

            title_tv = itemView.findViewById(R.id.title_tv);
            // The click listener is attached to this layout, so it must exist in
            // item_streams_per_song.
            chat_item_layout = itemView.findViewById(R.id.chat_item_layout);

            title_tv = itemView.findViewById(R.id.title_tv);

            profile_iv = itemView.findViewById(R.id.profile_iv);
            stream_time_tv = itemView.findViewById(R.id.stream_time_tv);
            number_tv = itemView.findViewById(R.id.number_tv);

            chat_item_layout.setOnClickListener(this);

        }

        public void bind(int position)
        {
            // Each bind reads the entry fresh, so a recycled holder shows the stats for its new
            // position.
            streamPerSongObject = streamPerSongObjectArrayList.get(position);

            title_tv.setText(streamPerSongObject.getOwner());
            // String.valueOf is needed because an int passed to setText would be taken as a string
            // resource id.
            number_tv.setText(String.valueOf(streamPerSongObject.getPlays()));
            // The 1000L literal makes the product a long, so 90 becomes 90000 without wrapping
            // even when getTotal returns an int above 2,147,483.
            stream_time_tv.setText(AppUtils.formatDuration(streamPerSongObject.getTotal() * 1000L));

        }

        @Override
        public void onClick(View view) {
        }


    }

}
