package com.brabenia.streampat.dialogs;

import c.b.a.p;
import c.b.a.w.o;

import com.brabenia.streampat.helpers.User;

import java.util.HashMap;
import java.util.Map;

class PayoutStatsRequest extends o {

    final PayArtistsDialog owner;
    PayoutStatsRequest(PayArtistsDialog dialog, int method, String url, p.b_2<String> listener, p.a_2 errorListener) {
        super(method, url, listener, errorListener);

        this.owner = dialog;
    }

    @Override
    protected Map<String, String> s() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", User.getCurrentUser().getObjectId());
        params.put("artistDistributions", String.valueOf(owner.artistDistributions));
        params.put("totalStreamTime", String.valueOf(owner.totalStreamSeconds));
        params.put("weekOfYear", String.valueOf(owner.weekOfYear));
        params.put("theYear", String.valueOf(owner.theYear));
        return params;
    }
}
