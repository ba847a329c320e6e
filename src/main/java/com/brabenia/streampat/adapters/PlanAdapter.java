/*
 * Shows plans from a Gson JsonArray, one row per element with its plan name and a price prefixed
 * with "KES", and marks one row as selected. Each holder binds its element by position. A tap
 * forwards the view and adapter position to an optional OnItemClickListener, stores the tapped
 * position as the adapter-wide selection, and rebinds all rows so only that row shows its marker.
 * The selection starts at 0, so the first row is marked before any tap.
 */
package com.brabenia.streampat.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.AppUtils;

public class PlanAdapter extends RecyclerView.Adapter
{
    private JsonArray feedArrayList;
    private Context context;
    private JsonParser parser = new JsonParser();
    private OnItemClickListener mClickListener;
    /**
     * Position of the marked row, shared by all holders; it is compared against each row's
     * position during bind.
     */
    private int selectedPosition;
    private TinyDB tinyDB;
    private boolean is_playing = false;
    private Uri fileUri;
    private Animation expandIn;


    public PlanAdapter(Context context, JsonArray feed)
    {
        this.context= context;
        this.feedArrayList = feed;
        tinyDB = new TinyDB(context);
        expandIn = AnimationUtils.loadAnimation(context, R.anim.expand);
    }

    public int getItemCount() {
        // Row count follows the array's current size, so the adapter needs a non-null array from
        // the constructor.
        return feedArrayList.size();
    }

    public void setOnItemClickListener(final PlanAdapter.OnItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PlanViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_plan, parent, false);
        return new PlanViewHolder(view);
    }

    private class PlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView username_tv, status_tv;;
        TextView planNameTv, priceTv;
        ImageView selectionIv;
        private JsonObject jsonObject;

        private int position;

        public PlanViewHolder(View itemView) {
            super(itemView);

            planNameTv = itemView.findViewById(R.id.plan_name_tv);
            priceTv = itemView.findViewById(R.id.price_tv);
            TextView time_tv = itemView.findViewById(R.id.time_tv);

            ImageView profile_iv = itemView.findViewById(R.id.profile_iv);

            status_tv = itemView.findViewById(R.id.status_tv);

            LinearLayout linearLayout = itemView.findViewById(R.id.container_layout);
            selectionIv = itemView.findViewById(R.id.selection_iv);

            itemView.setOnClickListener(this);

        }


        @SuppressLint("SetTextI18n")
        void bind(int position)
        {
            this.position = position;
            // getAsJsonObject throws IllegalStateException if this element is not a JSON object.
            jsonObject = feedArrayList.get(position).getAsJsonObject();
            planNameTv.setText(AppUtils.getJsonString("planName",
                    jsonObject));

            // INVISIBLE rather than GONE keeps the marker's space, so rows do not shift when the
            // selection moves.
            if(selectedPosition == position)
                selectionIv.setVisibility(View.VISIBLE);
            else
                selectionIv.setVisibility(View.INVISIBLE);

            // For a price field of "500" the row reads "KES 500".
            priceTv.setText("KES "+AppUtils.getJsonString("price",
                    jsonObject));



        }

        @Override
        public void onClick(View view) {
            // The listener gets getAdapterPosition, while the selection below uses the position
            // saved in bind; both match unless the row moved since it was bound.
            if (mClickListener != null) mClickListener.onItemClick(view,getAdapterPosition());

            selectedPosition = position;
            // A full rebind is needed because the previously marked row must also clear its
            // marker.
            notifyDataSetChanged();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    @Override
    public long getItemId(int i) {
        // Ids equal positions, so a row's id changes whenever rows are inserted or removed before
        // it.
        return i;
    }
}
