/*
 * Lists comments from a Gson JsonArray, one row each with the commenter's full name, message,
 * profile picture and a relative posting time, and opens ProfileActivity for the commenter when a
 * row is tapped. bind stores the row's JsonObject in the holder, and onClick reads the profile
 * extras from that same object, so a tap uses the item last bound to that holder. Every field is
 * read by key through AppUtils.getJsonString.
 */
package com.brabenia.streampat.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentsAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Held by reference and sized on each getItemCount call; every element must be a JSON object,
     * since bind calls getAsJsonObject on it.
     */
    private JsonArray array;

    public CommentsAdapter(Context context, JsonArray array) {
        this.context = context;
        this.array = array;
    }

    @Override
    public int getItemCount() {
        return array.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CommentViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_comments, parent, false);
        return new CommentViewHolder(rootView);
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout notes_layout;
        private TextView plate_and_spoon_tv;
        private TextView why_cancelled_tv;
        private TextView order_status_tv;
        private RecyclerView time_table_rcv;
        private LinearLayout chat_item_layout;
        private TextView title_tv, message_tv, time_tv;
        private ImageView profile_iv;
        private TextView order_time_tv;
        private int orderId;
        private String imageUrl;
        private int position;
        private JsonObject jsonObject;

        public CommentViewHolder(View itemView) {
            super(itemView);

            title_tv = itemView.findViewById(R.id.title_tv);
            chat_item_layout = itemView.findViewById(R.id.chat_item_layout);
            title_tv = itemView.findViewById(R.id.title_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            time_tv = itemView.findViewById(R.id.time_tv);
            message_tv = itemView.findViewById(R.id.message_tv);

            chat_item_layout.setOnClickListener(this);

        }

        /**
         * Writes the name and message on every bind, but the picture and the time only when their
         * data allow it, so in other cases those views keep what they showed before.
         */
        public void bind(int position) {
            jsonObject = array.get(position).getAsJsonObject();
            title_tv.setText(AppUtils.getJsonString("fullName", jsonObject));
            message_tv.setText(AppUtils.getJsonString("message", jsonObject));
            if (!AppUtils.getJsonString("profilePicture", jsonObject).isEmpty()) // Picasso takes no empty path; users may have no picture
                Picasso.get().load(AppUtils.getJsonString("profilePicture", jsonObject)).placeholder(R.drawable.profile).into(profile_iv);

            // createdAt is parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone, so a
            // value with a T between date and time, or without seconds, throws ParseException.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                Date date = formatter.parse(AppUtils.getJsonString("createdAt", jsonObject));
                // Times within a day come back as relative text down to seconds, and older ones
                // fall back to a date, with no extra format flags.
                CharSequence relativeTimeString = DateUtils.getRelativeDateTimeString(context, date.getTime(),
                        DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
                String incomplete = relativeTimeString.toString();
                // The returned text can join the relative part and a clock time with a comma, e.g.
                // "3 minutes ago, 10:15", and only the part before the first comma is kept, giving
                // "3 minutes ago"; with no comma, index is -1 and the whole string is used.
                int index = incomplete.indexOf(",");
                String time = incomplete.substring(0, index < 0 ? incomplete.length() : index).replaceAll(",", "");
                time_tv.setText(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Only the row layout is registered with this listener, so this check matches each
            // click that reaches here.
            if (id == R.id.chat_item_layout) {
                // Every extra is passed as the string getJsonString returns, including hasUploaded
                // and publicPlaylist.
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("userId", AppUtils.getJsonString("id", jsonObject));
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
