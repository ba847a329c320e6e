/*
 * Lists upcoming releases from a Gson JsonArray, each row showing project name, artist, a
 * reformatted launch date and a picture rotating among up to three images. Each bind rebuilds the
 * holder's image list and starts a Handler loop that loads a random image and reposts itself every
 * 6 seconds while the row is attached to the window. Attaching restarts the loop and detaching
 * removes pending callbacks. Tapping the picture stores the row's JSON and opens a detail
 * activity. Tapping the preorder button opens sign-up when the current user has no object id, or a
 * preorder dialog otherwise.
 */
package com.brabenia.streampat.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabenia.streampat.R;
import com.brabenia.streampat.ViewPreorderActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.dialogs.PreorderDialog;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class PreReleaseAdapter extends RecyclerView.Adapter
{

    private Context context;
    private JsonArray array;

    public PreReleaseAdapter(Context context, JsonArray array)
    {
        this.context = context;
        this.array = array;
    }

    @Override
    public int getItemCount()
    {
        return array.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pre_release, parent, false);
        return new PreReleaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        ((PreReleaseViewHolder)holder).bind(position);
    }

    private class PreReleaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private ImageView profile_iv;
        private TextView title_tv,  artist_tv, release_tv, order_status_tv, order_time_tv, plate_and_spoon_tv, why_cancelled_tv;
        private LinearLayout chat_item_layout, notes_layout;
        private String imageUrl;
        private int orderId;
        private JsonObject jsonObject;
        private RecyclerView time_table_rcv;
        private Button preorder_btn;
        Random random = new Random();

        private int position;
        /**
         * File names for the current row only; cleared and refilled on every bind so a recycled
         * holder never shows the previous release's images.
         */
        private ArrayList<String> images = new ArrayList<>();
        /**
         * Runs the image loop; each holder has its own, so clearing it affects only this row.
         */
        private final Handler handler = new Handler();

        public PreReleaseViewHolder(View itemView)
        {
            super(itemView);

            title_tv = itemView.findViewById(R.id.title_tv);
            preorder_btn = itemView.findViewById(R.id.preorder_btn);

            title_tv = itemView.findViewById(R.id.title_tv);

            profile_iv = itemView.findViewById(R.id.profile_iv);
            artist_tv = itemView.findViewById(R.id.artist_tv);
            release_tv = itemView.findViewById(R.id.release_tv);

            profile_iv.setOnClickListener(this);
            preorder_btn.setOnClickListener(this);
            // A freshly bound row is usually not yet attached, so the loop that bind starts does
            // not repost; attaching starts the repeating loop here.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    cycleImage();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacksAndMessages(null);
                }
            });

        }

        // shows a random image of the release and, while the row is on screen, schedules the next one every 6 seconds
        @SuppressLint("CheckResult")
        private void cycleImage()
        {
            handler.removeCallbacksAndMessages(null); // one loop per row, for the item bound now

            try {
                // With three images nextInt(3) picks 0 to 2, and the same image can come up twice
                // in a row. With an empty list nextInt(0) throws IllegalArgumentException; the
                // catch skips the load and the reschedule below still runs.
                Picasso.get().load("https://cdn.example/app_reloaded/prerelease_images/" + images.get(random.nextInt(images.size()))).into(profile_iv);
            }
            catch (IllegalArgumentException ignored)
            {

            }

            // Reposting only while attached keeps rows that have scrolled off from loading images;
            // the lambda calls back into this method, which first removes any pending callback.
            if (itemView.isAttachedToWindow()) handler.postDelayed(() -> PreReleaseViewHolder.this.cycleImage(), 6000);

        }
        public void bind(int position)
        {

            jsonObject = array.get(position).getAsJsonObject();

            title_tv.setText(AppUtils.getJsonString("projectName", jsonObject));

            artist_tv.setText(AppUtils.getJsonString("fullName", jsonObject));


            // The stored date must match this pattern exactly; it is shown as weekday, day, short
            // month name and year.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Date date = null;
            try {
                date = sdf.parse(AppUtils.getJsonString("releaseDate", jsonObject));
                release_tv.setText("Launch Date: " + DateFormat.format("EEE, d MMM yyyy", date));

            } catch (ParseException e)
            {
                e.printStackTrace();
                AppUtils.showErrorDialog(e.getMessage(), e.toString(), context);

            }

            // Collects image, image2 and image3, skipping empty and repeated names; for image
            // "a.jpg", image2 "a.jpg" and image3 empty the list is just "a.jpg".
            images.clear();
            if(!images.contains(AppUtils.getJsonString("image", jsonObject)) && !AppUtils.getJsonString("image", jsonObject).isEmpty()) images.add(AppUtils.getJsonString("image", jsonObject));
            if(!images.contains(AppUtils.getJsonString("image2", jsonObject)) && !AppUtils.getJsonString("image2", jsonObject).isEmpty()) images.add(AppUtils.getJsonString("image2", jsonObject));
            if(!images.contains(AppUtils.getJsonString("image3", jsonObject)) && !AppUtils.getJsonString("image3", jsonObject).isEmpty()) images.add(AppUtils.getJsonString("image3", jsonObject));

            // Shows an image at once for the new item and drops any callback still pending for the
            // item previously bound to this holder.
            cycleImage();

        }





        @Override
        public void onClick(View view) {

            // Only the picture and the preorder button register this listener, so these are the
            // only cases.
            switch (view.getId())
            {
                case R.id.profile_iv:
                    // The row's JSON is saved under "preRelease" before ViewPreorderActivity
                    // starts.
                    FileStorage.saveObject(context,"preRelease",jsonObject.toString());

                    AppUtils.startActivity(context, ViewPreorderActivity.class);
                    break;

                case R.id.preorder_btn:

                    // A null object id is treated as no signed-in user.
                    if(User.getCurrentUserFor(context).getObjectId() == null)
                    {
                        AppUtils.startActivity(context, SignUpDialog.class);

                    }
                    else
                    {
                        Dialog dialog = new PreorderDialog(context, jsonObject);
                        // The title is removed before show() displays the dialog.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setOnDismissListener(dialogInterface -> {
                        });

                        dialog.show();
                    }

                    break;
            }

        }




    }

}
