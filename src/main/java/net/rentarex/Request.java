/*
 * Holds a RequestBuilder's settings in final fields that only code in this package can read. The
 * constructor takes each field from the builder, and headers refers to the builder's own map
 * rather than a copy.
 */
package net.rentarex;

import vendor.net.Level;

import java.util.HashMap;
import java.util.List;

/** A request as RequestBuilder built it. */
public class Request {

    final int timeout;
    final int retries;
    final Level priority;
    final String url;
    final String host;
    final String path;
    final String token;
    final Object payload;
    final HashMap<String, List<String>> headers;

    Request(RequestBuilder builder) {
        timeout = builder.timeout;
        retries = builder.retries;
        priority = builder.priority;
        url = builder.url;
        host = builder.host;
        path = builder.path;
        token = builder.token;
        payload = builder.payload;
        headers = builder.headers;
    }
}
