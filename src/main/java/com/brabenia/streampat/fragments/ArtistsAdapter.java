/*
 * Shows a Gson JSON array of user records as rows of the item_home_artists layout in a
 * RecyclerView. onCreateViewHolder inflates a row and wraps it in ArtistViewHolder.
 * onBindViewHolder passes the row position to that holder, which reads the matching object from
 * the shared array and fills in the picture, name and verified badge. The holder keeps the object
 * it last bound, so tapping its row opens ProfileActivity with that user's fields as string
 * extras.
 */
package com.brabenia.streampat.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.squareup.picasso.Picasso;

class ArtistsAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The same array backs getItemCount and every bind, so its size must not change unless the
     * adapter is notified.
     */
    private JsonArray array;


    ArtistsAdapter(Context context, JsonArray array) {
        this.context = context;
        this.array = array;
    }

    @Override
    public int getItemCount() {
        return array.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArtistViewHolder viewHolder = (ArtistViewHolder) holder;
        viewHolder.bindArtist(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's own size parameters apply.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_artists, parent, false);


        return new ArtistViewHolder(itemView);
    }


    private class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RecyclerView time_table_rcv;
        private TextView username_et;
        private LinearLayout chat_item_layout;
        private LinearLayout notes_layout;

        private ImageView profile_iv;
        private ImageView artist_verified_imageView;
        /**
         * The object last bound to this holder; onClick reads it, so a tap always reports the user
         * currently shown in the reused row.
         */
        private JsonObject jsonObject;
        private String imageUrl;
        private int orderId;
        private int position;


        public ArtistViewHolder(View view) {
            super(view);

            username_et = view.findViewById(R.id.username_et);
            chat_item_layout = view.findViewById(R.id.chat_item_layout);
            profile_iv = view.findViewById(R.id.profile_iv);
            artist_verified_imageView = view.findViewById(R.id.artist_verified_imageView);

            chat_item_layout.setOnClickListener(this);
        }

        /**
         * The argument is the adapter position and indexes straight into the array, so it must be
         * below array.size().
         */
        public void bindArtist(int id) {
            jsonObject = array.get(id).getAsJsonObject();
            if (!AppUtils.getJsonString("profilePicture", jsonObject).isEmpty()) {
                // placeholder drawable resource
                Picasso.get().load(AppUtils.getJsonString("profilePicture", jsonObject))
                        .placeholder(R.drawable.profile_picture)
                        .into(profile_iv);
            } else {
                // Loading a null path makes Picasso set only the placeholder, which also replaces
                // any picture an earlier bind left in a reused row.
                Picasso.get().load((String) null).placeholder(R.drawable.profile_picture).into(profile_iv);
            }

            username_et.setText(AppUtils.getJsonString("fullName", jsonObject));



            // The "verified" field is parsed as an integer: 1 shows the badge and any other number
            // hides it. Both states are set because rows are reused.
            artist_verified_imageView.setVisibility(Integer.parseInt(AppUtils.getJsonString("verified", jsonObject)) == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.chat_item_layout) {
                Intent intent = new Intent(context, ProfileActivity.class);
                // Every extra is read from the bound object with AppUtils.getJsonString, so
                // ProfileActivity receives each field as a string.
                intent.putExtra("userId", AppUtils.getJsonString("userId", jsonObject));
                intent.putExtra("hasUploaded", AppUtils.getJsonString("hasUploaded", jsonObject));
                intent.putExtra("publicPlaylist", AppUtils.getJsonString("publicPlaylist", jsonObject));
                intent.putExtra("username", AppUtils.getJsonString("username", jsonObject));
                intent.putExtra("profilePicture", AppUtils.getJsonString("profilePicture", jsonObject));
                intent.putExtra("bio", AppUtils.getJsonString("bio", jsonObject));
                intent.putExtra("fullName", AppUtils.getJsonString("fullName", jsonObject));
                context.startActivity(intent);
            }
        }
    }
}
