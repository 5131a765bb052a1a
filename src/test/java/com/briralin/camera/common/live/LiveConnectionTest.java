package com.briralin.camera.common.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.StringReader;

/** The camera writes its JSON objects back to back; the client must cut them apart. */
public class LiveConnectionTest {

    @Test
    public void objectsBackToBackWithBracesInStringsAreSplit() throws Exception {
        StringReader in = new StringReader(
                "{\"msg_id\":3,\"param\":[{\"a\":\"}{\\\"\"}]}{\"msg_id\":7,\"type\":\"vf_start\"}\n{\"rval\":0}");
        assertEquals("{\"msg_id\":3,\"param\":[{\"a\":\"}{\\\"\"}]}", LiveConnection.readObject(in));
        assertEquals("{\"msg_id\":7,\"type\":\"vf_start\"}", LiveConnection.readObject(in));
        assertEquals("{\"rval\":0}", LiveConnection.readObject(in));
        assertNull(LiveConnection.readObject(in));
    }
}
