/*
 * Lists members from a JSON array, one row each showing the full name and profile picture, and
 * opens ProfileActivity for the tapped member. Each row keeps the JSON object from its latest
 * bind. Its click handler copies that object's id, upload and playlist flags, username, picture,
 * bio and full name into the intent.
 */
package com.brabenia.streampat.adapters;

import static com.brabenia.streampat.helpers.AppUtils.getJsonString;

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
import com.squareup.picasso.Picasso;

public class MembersAdapter extends RecyclerView.Adapter{

    private JsonArray array;
    private Context context;

    public MembersAdapter(Context context, JsonArray array){

        this.array = array;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_members, parent, false);
        return new MemberViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MemberViewHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        // Each array element gets one row, and every element must be a JSON object, or
        // getAsJsonObject throws in bind.
        return array.size();
    }

    private class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private JsonObject jsonObject;
        private int orderId;
        private TextView order_status_tv, order_time_tv, plate_and_spoon_tv, title_tv, why_cancelled_tv;
        private LinearLayout notes_layout, chat_item_layout;
        private int position;
        private String imageUrl;
        private ImageView profile_iv;
        private RecyclerView time_table_rcv;
        private TextView description_tv, admin_tv;

        public MemberViewHolder(View itemView) {
            super(itemView);
            title_tv = itemView.findViewById(R.id.title_tv);
            chat_item_layout = itemView.findViewById(R.id.chat_item_layout);
            title_tv = itemView.findViewById(R.id.title_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            admin_tv = itemView.findViewById(R.id.admin_tv);
            // The click listener is registered on chat_item_layout only.
            chat_item_layout.setOnClickListener(this);
        }

        public void bind(int position) {

             jsonObject = array.get(position).getAsJsonObject();
             title_tv.setText(getJsonString("fullName", jsonObject));

            try{
                // The avatar placeholder shows until the picture loads. Picasso throws
                // IllegalArgumentException for an empty path, which the catch below handles.
                Picasso.get().load(getJsonString("profilePicture", jsonObject)).placeholder(R.drawable.avatar1).into(profile_iv);
            }catch (IllegalArgumentException e){
                // empty picture path: the placeholder, not the picture of the member bound before
                Picasso.get().cancelRequest(profile_iv);
                profile_iv.setImageResource(R.drawable.avatar1);
            }
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.chat_item_layout) {

                // Reads the object stored by the latest bind, so the intent describes the member
                // currently shown in this row.
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("userId", getJsonString("id", jsonObject));
                intent.putExtra("hasUploaded", getJsonString("hasUploaded", jsonObject));
                intent.putExtra("publicPlaylist", getJsonString("publicPlaylist", jsonObject));
                intent.putExtra("username", getJsonString("username", jsonObject));
                intent.putExtra("profilePicture", getJsonString("profilePicture", jsonObject));
                intent.putExtra("bio", getJsonString("bio", jsonObject));
                intent.putExtra("fullName", getJsonString("fullName", jsonObject));
                context.startActivity(intent);
            }
        }
    }
}
