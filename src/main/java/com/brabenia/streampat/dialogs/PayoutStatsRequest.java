/*
 * A Volley string request for payout stats that reads its form fields from the PayArtistsDialog
 * that created it. Volley calls getParams when it builds the body, so it sends the dialog's
 * artistDistributions, totalStreamSeconds, weekOfYear and theYear as they are at that moment,
 * together with the current user's id.
 */
package com.brabenia.streampat.dialogs;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.brabenia.streampat.helpers.User;

import java.util.HashMap;
import java.util.Map;

class PayoutStatsRequest extends StringRequest {

    final PayArtistsDialog owner;
    PayoutStatsRequest(PayArtistsDialog dialog, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        this.owner = dialog;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", User.getCurrentUser().getObjectId());
        params.put("artistDistributions", String.valueOf(owner.artistDistributions));
        params.put("totalStreamTime", String.valueOf(owner.totalStreamSeconds));
        params.put("weekOfYear", String.valueOf(owner.weekOfYear));
        params.put("theYear", String.valueOf(owner.theYear));
        return params;
    }
}
