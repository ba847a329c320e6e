package net.rentarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import vendor.net.Level;

public class RequestBuilderTest {
    /** The built request carries the host, path and token; the rest keeps the builder's defaults. */
    @Test
    public void buildsItsRequestFromHostPathAndToken() {
        Request request = new RequestBuilder("backend.example", "/app_reloaded/comment.php", "tok").build();
        assertEquals("backend.example" + "/app_reloaded/comment.php" + "tok", request.host + request.path + request.token);
        assertEquals(Level.MEDIUM, request.priority);
        assertEquals(0, request.timeout + request.retries);
        assertNull(request.url);
    }
}
