/*
 * Shows pre-releases in a RecyclerView, each row with title, artist, launch date, a preorder count
 * fetched per row and a picture that cycles through the release's images. PreorderViewHolder.bind
 * fills the text, rebuilds the image list and calls rotateImage. It then sends a COUNT query whose
 * callback writes the count only if the holder still shows the same object. An attach listener
 * restarts the picture loop when the row comes on screen and clears the handler when it leaves.
 * Tapping the picture stores the row's JSON under preRelease and opens ViewPreorderActivity.
 */
package com.brabenia.streampat.adapters;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.R;
import com.brabenia.streampat.ViewPreorderActivity;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.dialogs.PreorderDialog;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class PreorderAdapter extends RecyclerView.Adapter {

    private Context context;
    private JsonArray array;
    /**
     * One parser is shared by every row's query callback.
     */
    private JsonParser parser = new JsonParser();

    public PreorderAdapter(Context context, JsonArray array) {
        this.array = array;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return array.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PreorderViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_my_pre_release, parent, false);
        return new PreorderViewHolder(view);
    }


    private class PreorderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Random random = new Random();
        private LinearLayout chat_item_layout;
        private TextView description_tv;
        private TextView order_time_tv;
        private ImageView profile_iv;
        private LinearLayout notes_layout;
        private RecyclerView time_table_rcv;
        private TextView plate_and_spoon_tv;
        private String imageUrl;
        private JsonObject jsonObject;
        private int orderId;
        private TextView order_status_tv;
        private TextView why_cancelled_tv;
        private TextView title_tv, release_tv, artist_tv, preorders_tv;
        /**
         * Image file names for the bound item, holding 0 to 3 distinct non-empty entries; bind
         * clears and refills it, and rotateImage picks from it.
         */
        private ArrayList<String> images = new ArrayList<>();
        private int position;
        /**
         * Built with the no-argument constructor, so it posts to the looper of the thread that
         * creates the holder, the UI thread in onCreateViewHolder. Every scheduled rotateImage for
         * this row goes through it, so one removeCallbacksAndMessages(null) cancels them all.
         */
        private final Handler handler = new Handler();

        public PreorderViewHolder(@NonNull View itemView) {
            super(itemView);

            title_tv = itemView.findViewById(R.id.title_tv);
            preorders_tv = itemView.findViewById(R.id.preorders_tv);
            title_tv = itemView.findViewById(R.id.title_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            artist_tv = itemView.findViewById(R.id.artist_tv);
            release_tv = itemView.findViewById(R.id.release_tv);
            profile_iv.setOnClickListener(this);
            // Ties the loop to visibility: attaching starts rotation, and detaching drops pending
            // posts so rows off screen stop loading images.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    rotateImage();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }


        // Shows a random image of the release and, while the row is on screen, schedules the next change every 6 seconds.
        private void rotateImage() {
            handler.removeCallbacksAndMessages(null); // one loop per row, for the item bound now
            try {
                // If images is empty, random.nextInt(0) throws IllegalArgumentException. The catch
                // absorbs it, as it does Picasso's exception for an empty path, so the picture
                // stays as it was and the loop below still reschedules.
                Picasso.get().load("https://cdn.example/app_reloaded/prerelease_images/" + images.get(random.nextInt(images.size()))).into(profile_iv);
            } catch (IllegalArgumentException e) {}
            // Rescheduling happens only while the row is attached. A bind on a detached row
            // therefore loads one picture and waits for onViewAttachedToWindow to start the loop.
            if (itemView.isAttachedToWindow()) handler.postDelayed(this::rotateImage, 6000);
        }

        public void bind(final int pos) {
            jsonObject = array.get(pos).getAsJsonObject();
            title_tv.setText(AppUtils.getJsonString("projectName", jsonObject));
            artist_tv.setText(AppUtils.getJsonString("fullName", jsonObject));

            // Parsed in the device locale, and releaseDate must match this pattern; on a
            // ParseException the trace is printed and release_tv is left unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date;
            try {
                date = format.parse(AppUtils.getJsonString("releaseDate", jsonObject));
                release_tv.setText("Launch Date: " + DateFormat.format("EEE, d MMM yyyy", date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Cleared first because the holder is reused. The checks below drop empty names and
            // repeats, so an image2 equal to image plus an empty image3 gives a one-entry list.
            images.clear();
            if (!images.contains(AppUtils.getJsonString("image", jsonObject)) &&
                    !AppUtils.getJsonString("image", jsonObject).isEmpty())
                images.add(AppUtils.getJsonString("image", jsonObject));
            if (!images.contains(AppUtils.getJsonString("image2", jsonObject)) &&
                    !AppUtils.getJsonString("image2", jsonObject).isEmpty())
                images.add(AppUtils.getJsonString("image2", jsonObject));
            if (!images.contains(AppUtils.getJsonString("image3", jsonObject)) &&
                    !AppUtils.getJsonString("image3", jsonObject).isEmpty())
                images.add(AppUtils.getJsonString("image3", jsonObject));

            // Called after the list is rebuilt; its first step cancels the loop still running for
            // the previously bound item.
            rotateImage();

            // Captured so the async callback can compare it with the field, which a later bind of
            // this recycled holder replaces.
            final JsonObject bound = jsonObject;
            DatabaseRequests.query(context,
                    "SELECT COUNT(*) AS count " +
                            "FROM Preorders " +
                            "WHERE prereleaseId = '" + AppUtils.getJsonString("preorderId", jsonObject).replace("'", "''") + "' ",
                    (response, code) -> {
                        if (bound != PreorderViewHolder.this.jsonObject) return; // the row shows another pre-release now
                        try {
                            JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                            int error = jsonObject.get("error").getAsInt();
                            // Code 0 carries the count in the first element of object; code 1 and
                            // any other code both display 0.
                            if (error == 0) {
                                JsonArray array = jsonObject.getAsJsonArray("object");
                                preorders_tv.setText("Preorders: " + array.get(0).getAsJsonObject().get("count").getAsInt());
                            } else if (error == 1) {
                                preorders_tv.setText("Preorders: 0");
                            } else {
                                preorders_tv.setText("Preorders: 0");
                            }
                        } catch (JsonSyntaxException e) {
                            // An unparsable response is shown in a dialog together with the raw
                            // text, and preorders_tv keeps its previous text.
                            AppUtils.showErrorDialog(e.getMessage(), response, context);
                        }
                    });

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.preorder_btn:
                    Dialog dialog = new PreorderDialog(context, jsonObject);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setOnDismissListener(dialogInterface -> {
                    });
                    dialog.show();
                    break;
                case R.id.profile_iv:
                    // The row's JSON goes to storage under preRelease before the activity starts;
                    // the Intent itself carries no extras.
                    FileStorage.saveObject(context, "preRelease", jsonObject.toString());
                    AppUtils.startActivity(context, ViewPreorderActivity.class);
                    break;
            }
        }
    }
}
