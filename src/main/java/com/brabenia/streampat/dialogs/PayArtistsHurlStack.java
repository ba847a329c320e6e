/*
 * Volley HTTP stack whose connections come from TlsConnections with the bundled certificate
 * resource, using the owning PayArtistsDialog's context.
 */
package com.brabenia.streampat.dialogs;

import com.android.volley.toolbox.HurlStack;

import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.TlsConnections;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class PayArtistsHurlStack extends HurlStack {
    final PayArtistsDialog owner;
    PayArtistsHurlStack(PayArtistsDialog dialog) {
        this.owner = dialog;
    }

    // Opens the connection with the bundled certificate
    @Override
    protected HttpURLConnection createConnection(URL url) {
        HttpsURLConnection urlConnection = null;
        try {
            // Whatever URL Volley passes, this opens the fixed pay-artists endpoint. If opening
            // throws, it returns null.
            urlConnection = TlsConnections.openConnection("https://service.example/app_reloaded/pay_artists.php", owner.context, R.raw.infosylum_cert, false );
        } catch (Exception e) {
            e.printStackTrace();

        }
        return urlConnection;
    }
}
