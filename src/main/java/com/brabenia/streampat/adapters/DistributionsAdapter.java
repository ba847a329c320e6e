/*
 * Shows one row per weekly distribution record with its week and year, total money paid, amount
 * distributed to artists and the net remainder, and lets an admin pay the artists for that week.
 * Clicking the pay button or the paid label shows a spinner, queries per-artist streaming seconds
 * for that week through DatabaseRequests.query, then opens PayArtistsDialog with the result. When
 * that dialog closes after a successful payment the hosting AdminActivity reloads its
 * distributions, so the adapter's context must be an AdminActivity.
 */
package com.brabenia.streampat.adapters;

import android.content.Context;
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

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.AdminActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.dialogs.PayArtistsDialog;

public class DistributionsAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * One parser shared by every holder to read the query responses.
     */
    private JsonParser parser = new JsonParser();

    private JsonArray array;

    public DistributionsAdapter(Context context, JsonArray array) {
        this.context = context;
        this.array = array;
    }

    @Override
    public int getItemCount() {
        return array.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DistributionViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_distributions, parent, false);
        return new DistributionViewHolder(rootView);
    }

    private class DistributionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout notes_layout;
        private TextView plate_and_spoon_tv;
        private TextView why_cancelled_tv;
        private RecyclerView time_table_rcv;
        private LinearLayout chat_item_layout;
        private TextView week_tv, total_money_paid, artists_paid_tv, net_remaining_tv, distributed_to_artists_tv;
        private ImageView profile_iv;
        private int orderId;
        private String imageUrl;
        private int position;
        private JsonObject jsonObject;
        private Button pay_artists_btn;
        private SpinKitView spin_kit;

        public DistributionViewHolder(View itemView) {
            super(itemView);

            artists_paid_tv = itemView.findViewById(R.id.artists_paid_tv);
            total_money_paid = itemView.findViewById(R.id.total_money_paid);
            chat_item_layout = itemView.findViewById(R.id.chat_item_layout);
            week_tv = itemView.findViewById(R.id.week_tv);
            distributed_to_artists_tv = itemView.findViewById(R.id.distributed_to_artists_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            net_remaining_tv = itemView.findViewById(R.id.net_remaining_tv);
            pay_artists_btn = itemView.findViewById(R.id.pay_artists_btn);
            spin_kit = itemView.findViewById(R.id.spin_kit);

            artists_paid_tv.setOnClickListener(this);
            pay_artists_btn.setOnClickListener(this);

        }

        /**
         * totalMoneyPaid, artistDistributions and artistsPaid are read with Gson getters, so each
         * must be present and numeric or bind throws; the other fields go through getJsonString as
         * text.
         */
        public void bind(int position) {
            jsonObject = array.get(position).getAsJsonObject();
            week_tv.setText("Week " + AppUtils.getJsonString("weekOfYear", jsonObject) + " " + AppUtils.getJsonString("theYear", jsonObject));
            total_money_paid.setText(AppUtils.getJsonString("totalMoneyPaid", jsonObject));
            distributed_to_artists_tv.setText(AppUtils.getJsonString("artistDistributions", jsonObject));
            // The net remainder is total minus distributions, passed to roundToDecimals with 2
            // places; e.g. 1500 and 900.5 give 599.5 before rounding.
            double netRemains = AppUtils.roundToDecimals(jsonObject.get("totalMoneyPaid").getAsDouble() - jsonObject.get("artistDistributions").getAsDouble(), 2);
            net_remaining_tv.setText("KES " + netRemains);
            // An artistsPaid of 0 marks an unpaid week: the pay button shows and the paid label
            // hides, and any other value swaps them. Both are set on every bind because a recycled
            // holder keeps the previous row's visibility.
            if (jsonObject.get("artistsPaid").getAsInt() == 0) {
                pay_artists_btn.setVisibility(View.VISIBLE);
                artists_paid_tv.setVisibility(View.GONE);
            } else {
                pay_artists_btn.setVisibility(View.GONE);
                artists_paid_tv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {

            int id = v.getId();
            // Both views lead to the same query and dialog; what differs for a paid week is
            // handled after the dialog is shown.
            if (id == R.id.artists_paid_tv || id == R.id.pay_artists_btn) {

                //LETS GET ARTIST DETAILS FROM THE SERVER
                spin_kit.setVisibility(View.VISIBLE);
                // Hiding the button during the request keeps a second query from being started
                // from it; the callback restores it from artistsPaid.
                pay_artists_btn.setVisibility(View.GONE);
                // Sums secondsOfStreaming per song owner for the week, joining each stream to its
                // Music row and that row's owner in Users; the two placeholders take weekOfYear
                // and theYear, passed in that order after the callback.
                DatabaseRequests.query(context, "SELECT Streams.*, Users.*, Music.musicId, SUM(secondsOfStreaming) AS userStreamSeconds FROM Streams" +
                        " LEFT OUTER JOIN Music ON Music.musicId = Streams.musicId " +
                        "LEFT OUTER JOIN Users ON Users.userId = Music.ownerId " +
                        "WHERE weekOfYear = ? AND theYear = ? GROUP BY Users.userId", (response, code) -> {

                    //Hide spin kit
                    spin_kit.setVisibility(View.GONE);
                    // The button is restored by the record's own paid flag rather than by the
                    // reply, so an error reply still leaves it clickable for an unpaid week.
                    pay_artists_btn.setVisibility(jsonObject.get("artistsPaid").getAsInt() == 0 ? View.VISIBLE : View.GONE);

                    try {
                        JsonObject object = parser.parse(response).getAsJsonObject();
                        // An error value of 0 means success with the artist rows under "object";
                        // any other value ends here with only the spinner hidden.
                        if (object.get("error").getAsInt() == 0) {

                            //PICK DATA FOR ARTISTS
                            JsonArray array = object.getAsJsonArray("object");

                            PayArtistsDialog payArtistsDialog = new PayArtistsDialog(context,
                                    array,
                                    jsonObject.get("artistDistributions").getAsDouble(),
                                    jsonObject.get("weekOfYear").getAsInt(),
                                    jsonObject.get("theYear").getAsInt());

                            payArtistsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // The cast to AdminActivity throws ClassCastException if the adapter
                            // was built with any other context.
                            payArtistsDialog.setOnDismissListener(dialog -> {
                                //Refresh distributions if payment was successful!
                                if (payArtistsDialog.paymentSucceeded) {
                                    ((AdminActivity) context).loadDistributions();
                                }
                            });
                            payArtistsDialog.show();
                            if (jsonObject.get("artistsPaid").getAsInt() != 0) // a paid week's shares are shown, not paid again
                                payArtistsDialog.findViewById(R.id.upgrade_button).setVisibility(View.GONE);

                        }

                    } catch (JsonSyntaxException e) {
                        // A reply that is not valid JSON is shown raw in an error dialog.
                        AppUtils.showErrorDialog("Error", response, context);
                    }

                }, jsonObject.get("weekOfYear").getAsInt(), jsonObject.get("theYear").getAsInt());


            }

        }
    }

}
