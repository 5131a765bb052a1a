/*
 * Tests LiveConnection at two levels. The first test covers readObject, which cuts a character
 * stream of concatenated JSON objects into single objects. The second covers reply routing on a
 * real socket to a local ServerSocket acting as the camera. That test shortens the static
 * replyTimeoutMs and restores it in finally, because every connection shares the field.
 */
package com.briralin.camera.common.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The camera writes its JSON objects back to back; the client must cut them apart. */
public class LiveConnectionTest {

    @Test
    public void objectsBackToBackWithBracesInStringsAreSplit() throws Exception {
        // The first object has braces and an escaped quote inside a string value, which a plain
        // brace counter would miscount; a newline separates the second and third objects.
        StringReader in = new StringReader(
                "{\"msg_id\":3,\"param\":[{\"a\":\"}{\\\"\"}]}{\"msg_id\":7,\"type\":\"vf_start\"}\n{\"rval\":0}");
        assertEquals("{\"msg_id\":3,\"param\":[{\"a\":\"}{\\\"\"}]}", LiveConnection.readObject(in));
        assertEquals("{\"msg_id\":7,\"type\":\"vf_start\"}", LiveConnection.readObject(in));
        assertEquals("{\"rval\":0}", LiveConnection.readObject(in));
        // At the end of input, readObject returns null rather than an empty string.
        assertNull(LiveConnection.readObject(in));
    }

    @Test
    public void lateAnswerToATimedOutRequestIsNotHandedToTheNextOne() throws Exception {
        final BlockingQueue<String> got = new ArrayBlockingQueue<String>(4);
        CameraMessageListener listener = new CameraMessageListener() {
            public void onReply(CameraMessage msg, JSONObject reply) {
                got.add(reply.optString("param"));
            }

            public void onError(CameraMessage msg, JSONObject reply) {
                got.add(String.valueOf(reply));
            }
        };
        // Saved so the shared static can be restored for later tests.
        long timeout = LiveConnection.replyTimeoutMs;
        LiveConnection.replyTimeoutMs = 300;
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LiveConnection connection = new LiveConnection(null);
            connection.connect("127.0.0.1", server.getLocalPort());
            connection.send(new CameraMessage(1, listener));
            Socket camera = server.accept();
            Reader in = new InputStreamReader(camera.getInputStream(), "UTF-8");
            LiveConnection.readObject(in);
            // The first request is never answered, so after 300 ms its onError receives null,
            // which is recorded as the string null.
            assertEquals("null", got.poll(30, TimeUnit.SECONDS));
            // The second request reuses msg_id 1, and the camera then sends a stale answer
            // followed by the real one. The first item the listener receives must be new, so the
            // late answer to the timed-out request is not matched to this request.
            connection.send(new CameraMessage(1, listener));
            LiveConnection.readObject(in);
            OutputStream out = camera.getOutputStream();
            out.write("{\"msg_id\":1,\"rval\":0,\"param\":\"old\"}{\"msg_id\":1,\"rval\":0,\"param\":\"new\"}".getBytes("UTF-8"));
            out.flush();
            assertEquals("new", got.poll(30, TimeUnit.SECONDS));
            connection.close();
            camera.close();
        } finally {
            LiveConnection.replyTimeoutMs = timeout;
        }
    }
}
