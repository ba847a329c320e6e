/*
 * Shows the current artist's sales grouped by collection in a list. When the view is created, it
 * first draws any JSON cached under "albumSales". It then queries payments joined to collections
 * for this artist and redraws the list from the reply, overwriting the cache. showAlbumSales does
 * both renders: it rebuilds the grouped list from a JSON array of payment rows and hides the
 * spinner.
 */
package com.brabenia.streampat.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.R;
import com.brabenia.streampat.adapters.AlbumSalesAdapter;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.CollectionStat;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AlbumAnalyticsFragment extends Fragment implements View.OnClickListener {

    private JsonParser parser = new JsonParser();
    private SpinKitView spin_kit;
    private Context context;
    private TinyDB tinyDB;
    /**
     * Rebuilt from scratch on every showAlbumSales call, so a cached render and a later network
     * render never add together.
     */
    private ArrayList<CollectionStat> collectionSalesObjectArraylist = new ArrayList<>();
    private RecyclerView people_rcv, ablum_sales_rcv;
    private CircleImageView prof_pic_iv;

    /**
     * Folds payment rows into one CollectionStat per collection, using CollectionStat equality.
     * For example, rows A 100, B 40, A 50 give two entries: A, which starts from its first row and
     * then gets 50 added and one extra buy, and B at 40. Every row needs a numeric "amount", or
     * getAsDouble throws.
     */
    private void showAlbumSales(JsonArray jsonArray) {
        spin_kit.setVisibility(View.GONE);
        collectionSalesObjectArraylist = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            CollectionStat collectionStat = new CollectionStat(AppUtils.getJsonString("collectionId", jsonObject),
                    AppUtils.getJsonString("collectionName", jsonObject), jsonObject.get("amount").getAsDouble());
            // contains and indexOf both use CollectionStat.equals, so which rows merge depends
            // entirely on that method. Each lookup is a linear scan of the list.
            if (collectionSalesObjectArraylist.contains(collectionStat)) {
                int index = collectionSalesObjectArraylist.indexOf(collectionStat);
                CollectionStat existingStat = collectionSalesObjectArraylist.get(index);
                existingStat.addAmount(jsonObject.get("amount").getAsDouble());
                existingStat.incrementBuys();
                collectionSalesObjectArraylist.set(index, existingStat);
            } else {
                collectionSalesObjectArraylist.add(collectionStat);
            }
        }
        ablum_sales_rcv.setAdapter(new AlbumSalesAdapter(context, collectionSalesObjectArraylist));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_analytics, container, false);
        context = getActivity();
        tinyDB = new TinyDB(context);

        ablum_sales_rcv = rootView.findViewById(R.id.ablum_sales_rcv);
        spin_kit = rootView.findViewById(R.id.spin_kit);

        ablum_sales_rcv.setLayoutManager(new LinearLayoutManager(context));

        // Drawing the cached array first fills the list and hides the spinner before the network
        // reply arrives.
        String albumSalesJsonString = tinyDB.getString("albumSales");
        if (!albumSalesJsonString.isEmpty()) {
            showAlbumSales(parser.parse(albumSalesJsonString).getAsJsonArray());
        }



        DatabaseRequests.query(context, "SELECT Payments.*, Collections.* FROM Payments LEFT OUTER JOIN Collections ON Collections.collectionId = Payments.collectionId " +
                "WHERE Collections.artistId = '" + User.getCurrentUser().getObjectId() + "'", (String result, int callResult) -> {
            try {
                JsonObject jsonObject = parser.parse(result).getAsJsonObject();
                // Only an error value of 0 redraws and caches. Any other value leaves the cached
                // list and the spinner state as they are.
                int error = jsonObject.get("error").getAsInt();
                if (error == 0) {
                    JsonArray jsonArray = jsonObject.getAsJsonArray("object");
                    showAlbumSales(jsonArray);
                    // The cache is written only after a successful render, so the next open starts
                    // from the latest good data.
                    tinyDB.putString("albumSales", jsonArray.toString());
                }
            } catch (JsonSyntaxException e) {
                AppUtils.showErrorDialog(e.toString(), result, context);
            }

        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
