/*
 * Gathers request settings into package-visible fields. The constructor sets only host, path and
 * token, priority starts at Level.MEDIUM, and build hands this builder to the Request constructor.
 */
package net.rentarex;

import vendor.net.Level;

import java.util.HashMap;
import java.util.List;

public class RequestBuilder {

    int timeout;
    int retries;
    Level priority = Level.MEDIUM;
    String url;
    String host;
    String path;
    String token;
    Object payload;
    HashMap<String, List<String>> headers;

    public RequestBuilder(String host, String path, String token) {
        this.host = host;
        this.path = path;
        this.token = token;
    }

    public Request build() {
        return new Request(this);
    }

}
