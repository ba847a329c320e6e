/*
 * Builds the admin home screen from two lists: a fixed two-entry menu whose entries carry count
 * badges, and a list of distribution rows fetched with the newest week first. onCreate wires both
 * lists and starts the distribution load once. onResume runs the two COUNT queries every time the
 * screen returns, so the badges reflect work done in the screens the menu opens. Each answer is
 * JSON text whose "error" field is 0 on success and whose "object" array holds the rows, and every
 * update happens inside the DatabaseRequests callback.
 */
package com.brabenia.streampat;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.adapters.AdminMenuAdapter;
import com.brabenia.streampat.adapters.DistributionsAdapter;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

/** The admin's home: the menu (songs to review, reports) and the weekly distributions to pay out. */
public class AdminActivity extends AppCompatActivity {

    /**
     * Shared by the count and distribution callbacks to turn each response string into a
     * JsonObject.
     */
    private JsonParser parser = new JsonParser();
    /**
     * Kept as a field so loadCount can set badge counts after onCreate has built the adapter;
     * onResume runs after onCreate, so the field is set by then.
     */
    private AdminMenuAdapter menuAdapter;
    private RecyclerView distributions_rcv;
    private TextView no_items_to_display_tv;
    private SpinKitView spin_kit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        setSupportActionBar(findViewById(R.id.app_bar));
        spin_kit = findViewById(R.id.spin_kit);
        no_items_to_display_tv = findViewById(R.id.no_items_to_display_tv);

        RecyclerView admin_menu_rcv = findViewById(R.id.admin_menu_rcv);
        admin_menu_rcv.setLayoutManager(new LinearLayoutManager(this));
        // Titles, icons and starting counts are parallel by index: position 0 is the music entry
        // and 1 the reports entry, both badges starting at 0 until loadCount answers.
        menuAdapter = new AdminMenuAdapter(this, new String[]{"Music", "Reports"},
                new int[]{android.R.drawable.ic_media_play, android.R.drawable.ic_dialog_alert}, new ArrayList<>(Arrays.asList(0, 0)));
        menuAdapter.setClickListener((view, position) -> {
            // Positions follow the order of the titles passed above; any other position does
            // nothing.
            if (position == 0) AppUtils.startActivity(this, AdminMusicActivity.class);
            else if (position == 1) AppUtils.startActivity(this, AdminReportsActivity.class);
        });
        admin_menu_rcv.setAdapter(menuAdapter);

        distributions_rcv = findViewById(R.id.distributions_rcv);
        distributions_rcv.setLayoutManager(new LinearLayoutManager(this));
        loadDistributions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // badges: songs not yet reviewed, reports not yet seen
        loadCount(0, "SELECT COUNT(*) AS count FROM Music WHERE status = 0");
        loadCount(1, "SELECT COUNT(*) AS count FROM Reports WHERE seen = 0");
    }

    /**
     * index picks the menu entry whose badge is set, and sql must return one row with a count
     * column, read from the first element of the object array. A non-zero error code or any parse
     * or shape error leaves the badge as it was.
     */
    private void loadCount(int index, String sql) {
        DatabaseRequests.query(this, sql, (result, code) -> {
            try {
                JsonObject jsonObject = parser.parse(result).getAsJsonObject();
                if (jsonObject.get("error").getAsInt() == 0) {
                    menuAdapter.updateItemCount(index, jsonObject.getAsJsonArray("object").get(0).getAsJsonObject().get("count").getAsInt());
                }
            } catch (RuntimeException ignored) {
                // no answer: the badge stays hidden
            }
        });
    }

    /**
     * Can be called again to reload: the spinner shows until the answer arrives, and each
     * successful answer installs a new DistributionsAdapter over the rows.
     */
    public void loadDistributions() {
        spin_kit.setVisibility(View.VISIBLE);
        DatabaseRequests.query(this, "SELECT * FROM Distributions ORDER BY theYear DESC, weekOfYear DESC", (result, code) -> {
            // Hidden before parsing, so the spinner goes away on success and failure alike.
            spin_kit.setVisibility(View.GONE);
            try {
                JsonObject jsonObject = parser.parse(result).getAsJsonObject();
                boolean found = jsonObject.get("error").getAsInt() == 0;
                // A non-zero error code is treated as an empty list and shows the empty text, not
                // an error; only an unreadable answer opens the dialog below.
                no_items_to_display_tv.setVisibility(found ? View.GONE : View.VISIBLE);
                if (found) {
                    distributions_rcv.setAdapter(new DistributionsAdapter(this, jsonObject.getAsJsonArray("object")));
                }
            } catch (RuntimeException e) {
                AppUtils.showErrorDialog("Error", result, this);
            }
        });
    }
}
