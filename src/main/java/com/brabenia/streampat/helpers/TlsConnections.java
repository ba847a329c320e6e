/*
 * Opens HTTPS connections that trust only a CA certificate bundled as a raw resource.
 * loadCertificate parses the X.509 certificate, loadKeyStore puts it into an empty in-memory key
 * store, and openConnection turns that store into trust managers for an SSLContext whose socket
 * factory the returned connection uses. The connection is returned unconnected, so callers set
 * request details and then connect.
 */
package com.brabenia.streampat.helpers;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.security.ProviderInstaller;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TlsConnections {

    private static KeyStore loadKeyStore(Context context, int caFile) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initializes an empty store; setCertificateEntry throws
        // KeyStoreException on an unloaded one.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", loadCertificate(context, caFile));
        return keyStore;
    }


    public static HttpsURLConnection openConnection(String url, Context context, int caFile, boolean ignoreHost) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String tlsVersion = "TLSv1.2";
        KeyStore keyStore = loadKeyStore(context, caFile);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = null;
        // On API 19 and below, ProviderInstaller updates the security provider through Google Play
        // services before a TLSv1.2 context is created; its exceptions are printed and not
        // rethrown.
        if (Build.VERSION.SDK_INT <= 19) {
            try {
                ProviderInstaller.installIfNeeded(com.facebook.FacebookSdk.getApplicationContext()); sslContext = SSLContext.getInstance(tlsVersion); sslContext.init(null, tmf.getTrustManagers(), null); sslContext.createSSLEngine();
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException
                    | NoSuchAlgorithmException
                    | KeyManagementException e) { e.printStackTrace(); }
        } else {
            // Newer versions take the platform's default TLS protocol selection.
            sslContext = SSLContext.getInstance("TLS"); sslContext.init(null, tmf.getTrustManagers(), null);
        }


        // Tell the URLConnection to use a SocketFactory from our SSLContext
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();

        // The socket factory must be set before the connection connects, since the TLS handshake
        // uses it.
        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        if (ignoreHost) {
            // When ignoreHost is true the connection is given HttpsURLConnection's default
            // hostname verifier.
            urlConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }


        return urlConnection;

    }



    private static Certificate loadCertificate(Context context, int caFile) throws IOException, CertificateException {
        InputStream caInput = context.getResources().openRawResource(caFile);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(caInput);
        } finally {
            // The resource stream is closed even when parsing throws.
            caInput.close();
        }
    }



}
