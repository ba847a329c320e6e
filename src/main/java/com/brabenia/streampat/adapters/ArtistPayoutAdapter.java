/*
 * Lists artists in a RecyclerView, one row per JSON object in the array, showing each artist's
 * weekly stream time and the share of a payout pool that time earns. The constructor fixes the
 * array, the total stream seconds and the pool amount for the adapter's life. onCreateViewHolder
 * inflates a row, and onBindViewHolder passes the position to PayoutViewHolder.bind, which reads
 * that object and derives a percent and an amount from it. Tapping a row opens ProfileActivity
 * with the artist's fields as extras.
 */
package com.brabenia.streampat.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.squareup.picasso.Picasso;

public class ArtistPayoutAdapter extends RecyclerView.Adapter {

    private Context context;
    private JsonArray array;
    /**
     * Denominator for every row's share, in the same seconds unit as each object's
     * userStreamSeconds; it is an int, but bind divides a double by it, so shares are not
     * truncated.
     */
    private final int totalStreamTime;
    /**
     * Pool split among rows in proportion to stream seconds; when the rows' seconds add up to
     * totalStreamTime, their amounts add up to this value.
     */
    private final double artistDistributions;

    public ArtistPayoutAdapter(Context context, JsonArray array, int totalStreamTime, double artistDistributions) {
        this.array = array;
        this.context = context;
        this.totalStreamTime = totalStreamTime;
        this.artistDistributions = artistDistributions;
    }

    @Override
    public int getItemCount() {
        return array.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PayoutViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_pay_artists, parent, false);
        return new PayoutViewHolder(view);
    }

    private class PayoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout chat_item_layout;
        private TextView full_name_tv, stream_time_this_week_tv, amount_tv;
        private TextView percentage_tv, week_tv;
        private ImageView profile_iv;
        private LinearLayout notes_layout;
        private RecyclerView time_table_rcv;
        private TextView plate_and_spoon_tv;
        private String imageUrl;
        private JsonObject jsonObject;
        private int orderId;
        private int position;
        private TextView why_cancelled_tv;

        public PayoutViewHolder(@NonNull View itemView) {
            super(itemView);

            full_name_tv = itemView.findViewById(R.id.full_name_tv);
            stream_time_this_week_tv = itemView.findViewById(R.id.stream_time_this_week_tv);
            chat_item_layout = itemView.findViewById(R.id.chat_item_layout);
            week_tv = itemView.findViewById(R.id.week_tv);
            amount_tv = itemView.findViewById(R.id.amount_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            percentage_tv = itemView.findViewById(R.id.percentage_tv);
            // Only the outer layout listens; onClick reads jsonObject, so it acts on whichever
            // item was last bound to this holder.
            chat_item_layout.setOnClickListener(this);
        }


        public void bind(final int pos) {
            // Kept in the field so onClick opens the profile of the same object this bind
            // displayed.
            jsonObject = array.get(pos).getAsJsonObject();

            full_name_tv.setText(AppUtils.getJsonString("fullName", jsonObject));
            // Multiplying by 1000L promotes to long before the product is formed, so
            // formatDuration gets milliseconds without int overflow on large counts.
            stream_time_this_week_tv.setText(AppUtils.formatDuration(jsonObject.get("userStreamSeconds").getAsInt() * 1000L));

            // With userStreamSeconds 1800 and totalStreamTime 7200, percent is 1800.0 / 7200 * 100
            // = 25.0; with an artistDistributions of 10000, amount is 2500.0. Both are rounded to
            // 2 decimals for display.
            double percent = jsonObject.get("userStreamSeconds").getAsDouble() / totalStreamTime * 100.0;
            double amount = jsonObject.get("userStreamSeconds").getAsDouble() / totalStreamTime * artistDistributions;
            amount_tv.setText("KES " + AppUtils.roundToDecimals(amount, 2));
            percentage_tv.setText(AppUtils.roundToDecimals(percent, 2) + "%");
            try {
                // Picasso throws IllegalArgumentException for an empty path; the catch swallows
                // it, so profile_iv keeps whatever it showed before.
                Picasso.get().load(AppUtils.getJsonString("profilePicture", jsonObject)).placeholder(R.drawable.profile_picture).into(profile_iv);
            }catch (IllegalArgumentException e){}
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.chat_item_layout:
                    Intent intent = new Intent(context, ProfileActivity.class);
                    // Every extra is passed as a String from the row's JSON, including hasUploaded
                    // and publicPlaylist.
                    intent.putExtra("userId", AppUtils.getJsonString("id", jsonObject));
                    intent.putExtra("hasUploaded", AppUtils.getJsonString("hasUploaded", jsonObject));
                    intent.putExtra("publicPlaylist", AppUtils.getJsonString("publicPlaylist", jsonObject));
                    intent.putExtra("username", AppUtils.getJsonString("username", jsonObject));
                    intent.putExtra("profilePicture", AppUtils.getJsonString("profilePicture", jsonObject));
                    intent.putExtra("bio", AppUtils.getJsonString("bio", jsonObject));
                    intent.putExtra("fullName", AppUtils.getJsonString("fullName", jsonObject));
                    context.startActivity(intent);
                    break;
            }
        }
    }
}
