/*
 * Shows a two-column grid of up to limit randomly ordered videos, with swipe-to-refresh and a
 * retry target. On resume, it first draws the last JSON reply cached under "localVideos" plus
 * hashTag. It then loads from the server when position is 0. loadFeed sends the query, guarded by
 * isLoading so only one request is in flight. Its callback caches successful replies and renders
 * them through showFeed, or else shows the empty or connection-error state. showFeed creates the
 * VideoAdapter on first use and afterwards feeds new data to the same adapter.
 */
package com.brabenia.streampat.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.R;
import com.brabenia.streampat.adapters.VideoAdapter;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

public class VideosFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public ProgressBar progressBar;
    /**
     * Nothing in this class assigns position, so it keeps its default 0. The check in onResume
     * therefore loads the feed on every resume. limit is set to 20 in onCreateView and becomes the
     * SQL LIMIT.
     */
    private int position, limit;
    private TextView no_items_to_display_tv, retry_tv;
    private ProgressBar progress_bottom;
    private LinearLayout connection_error_layout, news_layout;
    private String localFeed;
    private EditText message_tv;
    /**
     * True from sending a query until its callback runs. Refreshes, resumes and visibility changes
     * that arrive meanwhile send no second request.
     */
    private boolean isLoading;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler handler = new Handler();
    private Context context;
    private RecyclerView people_rcv;
    private JsonParser parser;
    private TinyDB tinyDB;
    /**
     * Appended to the cache key. Since it stays empty here, the key is simply "localVideos".
     */
    private String hashTag = "";

    public VideosFragment() {
        parser = new JsonParser();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_videos, container, false);
        tinyDB = new TinyDB(getActivity());
        context = getActivity();
        no_items_to_display_tv = rootView.findViewById(R.id.no_items_to_display_tv);
        connection_error_layout = rootView.findViewById(R.id.connection_error_layout);
        progressBar = rootView.findViewById(R.id.progress);
        progress_bottom = rootView.findViewById(R.id.progress_bottom);
        retry_tv = rootView.findViewById(R.id.retry_tv);
        people_rcv = rootView.findViewById(R.id.people_rcv);
        people_rcv.setLayoutManager(new GridLayoutManager(context, 2));


        retry_tv.setOnClickListener(this);
        //Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        limit = 20;
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        tinyDB = new TinyDB(context);
        // The cached string is a full server reply, so showFeed can parse it exactly like a fresh
        // result.
        localFeed = tinyDB.getString("localVideos" + hashTag);
        if (!localFeed.isEmpty()) {
            showFeed(localFeed, context);
        }

        if (position == 0) {
            loadFeed(context);
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {

            // Becoming visible schedules a load one second later. If a request is still running
            // then, isLoading drops it.
            new Handler().postDelayed(() -> loadFeed(context), 1000);

        }
    }

    /**
     * Expects a JSON object whose "object" member is an array. Reusing the existing adapter
     * through updateData keeps the grid in place instead of resetting it.
     */
    private void showFeed(String result, Context context) {
        progressBar.setVisibility(View.GONE);
        progress_bottom.setVisibility(View.GONE);
        JsonObject jsonObject = parser.parse(result).getAsJsonObject();
        JsonArray jsonArray = jsonObject.getAsJsonArray("object");
        if (people_rcv.getAdapter() == null) {
            people_rcv.setAdapter(new VideoAdapter(context, jsonArray));
        } else {
            ((VideoAdapter) people_rcv.getAdapter()).updateData(jsonArray);
        }
    }

    void loadFeed(Context context) {

        // The centre progress bar appears only on the first load or after a connection error. It
        // is skipped while the swipe layout already shows its own refresh indicator.
        if (people_rcv.getAdapter() == null || (connection_error_layout.getVisibility() == View.VISIBLE)) {
            connection_error_layout.setVisibility(View.GONE);
            if (!mSwipeRefreshLayout.isRefreshing()) {
                progressBar.setVisibility(View.VISIBLE);
            }

        }


        if (!isLoading) {
            isLoading = true;

            DatabaseRequests.query(context, "SELECT * FROM Videos  Order BY RAND() " +
                    " LIMIT  " + limit, new ResultCallback() {
                @Override
                public void onResult(String result, int callResult) {
                    // Every indicator is cleared before parsing, so the spinners stop even when
                    // the reply is an error.
                    isLoading = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    progress_bottom.setVisibility(View.GONE);
                    try {
                        JsonObject jsonObject = parser.parse(result).getAsJsonObject();
                        int error = jsonObject.get("error").getAsInt();

                        if (error == 0) {
                            no_items_to_display_tv.setVisibility(View.GONE);
                            // The cache write runs on a separate thread. The string that was
                            // written is rendered immediately by showFeed.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    tinyDB.putString("localVideos" + hashTag, result);
                                    localFeed = result;
                                }
                            }.start();
                            showFeed(result, context);


                        } else if (error == 1) {
                            // An error value of 1 means an empty result. Clearing the cache and
                            // the adapter makes the next loadFeed treat the grid as fresh and show
                            // the progress bar again.
                            no_items_to_display_tv.setVisibility(View.VISIBLE);
                            tinyDB.putString("localVideos" + hashTag, "");
                            people_rcv.setAdapter(null);
                        } else {
                            //connection error
                            connection_error_layout.setVisibility(View.VISIBLE);
                        }
                    } catch (JsonSyntaxException e) {
                        // A reply that is not valid JSON is shown as a connection error, and the
                        // raw text goes to the error dialog.
                        connection_error_layout.setVisibility(View.VISIBLE);
                        AppUtils.showErrorDialog(e.getMessage(), result, context);
                    }
                }
            });
        }

    }

    @Override
    public void onRefresh() {
        loadFeed(context);
    }

    @Override
    public void onClick(View v) {

        v.getId();


    }
}
