/*
 * Shows a list of videos from a JSON array, each row with title, description, thumbnail and, for
 * some users, a view count. updateData swaps in a new array and has every visible row rebound.
 * Each bind sets the views it touches on both branches, so a recycled row doesn't keep the
 * previous item's state. Tapping the card stores the item's JSON under viewedVideo and opens
 * ViewVideoActivity.
 */
package com.brabenia.streampat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabenia.streampat.R;
import com.brabenia.streampat.ViewVideoActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;
import com.squareup.picasso.Picasso;

public class VideoAdapter extends RecyclerView.Adapter {

    private Context context;
    private JsonArray array;

    public VideoAdapter(Context context, JsonArray array) {
        this.context = context;
        this.array = array;
    }

    @Override
    public int getItemCount() {
        return array.size();
    }

    /**
     * Replaces the reference rather than merging. notifyDataSetChanged has every visible row
     * rebound against the new array, and getItemCount follows its size.
     */
    public void updateData(JsonArray array){
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((VideoViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows use the item_people layout; the holder looks up its video views by id.
        View view = LayoutInflater.from(context).inflate(R.layout.item_people, parent, false);
        return new VideoViewHolder(view);
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout chat_item_layout, card_view_outer;
        private TextView full_name_tv, bio_tv;
        private TextView occupation_tv, views_count_tv;
        private LinearLayout notes_layout;
        private RecyclerView time_table_rcv;
        private String imageUrl, fileUrl, fileUrlSmall;
        private JsonObject jsonObject;
        private int orderId;
        private int position;
        RelativeLayout videoLayout;
        ImageView thumbnailIv;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            full_name_tv = itemView.findViewById(R.id.full_name_tv);
            occupation_tv = itemView.findViewById(R.id.occupation_tv);
            card_view_outer = itemView.findViewById(R.id.card_view_outer);
            thumbnailIv = itemView.findViewById(R.id.vid_thumb_iv);
            ImageView playIv = itemView.findViewById(R.id.play_iv);
            ImageView pauseIv = itemView.findViewById(R.id.paush_iv);
            VideoView view = itemView.findViewById(R.id.videoView);
            videoLayout = itemView.findViewById(R.id.videoLayout);
            ProgressBar progressBar = itemView.findViewById(R.id.videoProgress);
            SpinKitView spinKitView = itemView.findViewById(R.id.spin_kit);
            views_count_tv = itemView.findViewById(R.id.views_count_tv);
            // Only the outer card listens; onClick uses the jsonObject from the latest bind.
            card_view_outer.setOnClickListener(this);
        }


        public void bind(final int pos) {
            // Kept in the field so onClick stores the same item this bind displayed.
            jsonObject = array.get(pos).getAsJsonObject();

            full_name_tv.setText(AppUtils.getJsonString("title", jsonObject));
            occupation_tv.setText(AppUtils.getJsonString("description", jsonObject));

            // fit() makes Picasso size the image to thumbnailIv's measured bounds. In the empty
            // case, any pending request is cancelled so a late load for the previous item can't
            // land, and the drawable is cleared.
            if (!AppUtils.getJsonString("thumbnail", jsonObject).isEmpty()) {
                Picasso.get().load("https://cdn.example/app_reloaded/track_images/" + AppUtils.getJsonString("thumbnail", jsonObject)).fit().into(thumbnailIv);
            } else {
                Picasso.get().cancelRequest(thumbnailIv);
                thumbnailIv.setImageDrawable(null);
            }
            // View counts are shown only to a signed-in user of type 1
            if (User.getCurrentUser().getObjectId() != null && User.getCurrentUser().getUserType() == 1) {
                views_count_tv.setVisibility(View.VISIBLE);
                // The count is the JSON string as given, so a views value of 42 shows as 42 views.
                views_count_tv.setText(AppUtils.getJsonString("views", jsonObject) + " views");
            } else {
                // Hidden on the other branch as well, so a reused row never keeps a count from an
                // earlier bind.
                views_count_tv.setVisibility(View.GONE);
            }

            // GONE rather than INVISIBLE, so an empty description also gives up its space in the
            // layout.
            if (AppUtils.getJsonString("description", jsonObject).isEmpty()) {
                occupation_tv.setVisibility(View.GONE);
            } else {
                occupation_tv.setVisibility(View.VISIBLE);
            }

            // Set visible on every bind, whatever the item's fields hold.
            videoLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.card_view_outer:
                    // The item's JSON is stored under viewedVideo before ViewVideoActivity starts;
                    // nothing is passed through an Intent extra.
                    FileStorage.saveObject(context, "viewedVideo", jsonObject.toString());
                    AppUtils.startActivity(context, ViewVideoActivity.class);
                    break;
            }
        }

    }
}
