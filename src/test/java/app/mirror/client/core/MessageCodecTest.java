/*
 * Checks MessageCodec both ways. Messages it builds are read back through its own getMsgType and
 * getFieldValue, and hand-written ack JSON shows how it reads the TV's fields. Text that is not a
 * JSON object must give null or false from every reader, never an exception.
 */
package app.mirror.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The TV's JSON messages (GUIDE, protocols): what the client sends and how it reads the TV's acks. */
public class MessageCodecTest {
    private final MessageCodec codec = new MessageCodec();

    @Test
    public void builtMessagesCarryTheirTypeAndFields() {
        // The query is checked only for its type.
        assertEquals("query-mirrorsrv", codec.getMsgType(codec.buildQueryMessage()));

        String start = codec.buildStartMirrorMessage("4321", "TMC_abc");
        assertEquals("start-mirror", codec.getMsgType(start));
        assertEquals("4321", codec.getFieldValue(start, "pincode"));
        assertEquals("TMC_abc", codec.getFieldValue(start, "dev-id"));
        // a TV that asks no PIN gets none
        assertNull(codec.getFieldValue(codec.buildStartMirrorMessage(null, "TMC_abc"), "pincode"));

        // The heartbeat and the disconnect message both carry the session id under the key
        // session-id.
        String beat = codec.encodeHeartBeat("tv-session-7");
        assertEquals("heart_beat", codec.getMsgType(beat));
        assertEquals("tv-session-7", codec.getFieldValue(beat, "session-id"));
        String bye = codec.encodeDisconnect("tv-session-7");
        assertEquals("disconnect", codec.getMsgType(bye));
        assertEquals("tv-session-7", codec.getFieldValue(bye, "session-id"));
    }

    @Test
    public void readsTheTvAcks() {
        String query = "{\"msg-type\":\"query-mirrorsrv-ack\",\"srv-name\":\"Living room\",\"require_pincode\":true}";
        assertEquals("Living room", codec.getFieldValue(query, "srv-name"));
        assertTrue(codec.getBooleanField(query, "require_pincode"));
        // require_pincode counts as set when it is the JSON boolean true or the string "true".
        assertTrue(codec.getBooleanField("{\"require_pincode\":\"true\"}", "require_pincode"));
        assertFalse(codec.getBooleanField("{\"require_pincode\":false}", "require_pincode"));
        // A missing flag reads as false, the same as an explicit false.
        assertFalse(codec.getBooleanField("{\"msg-type\":\"query-mirrorsrv-ack\"}", "require_pincode"));

        // the result code as text or as a number reads the same; the session id under its own spelling
        String ack = "{\"msg-type\":\"start-mirror-ack\",\"result-code\":200,\"ssession-id\":\"s1\"}";
        // A numeric result-code comes back as its decimal text, so callers compare strings whether
        // the TV sends 200 or "200".
        assertEquals("200", codec.getFieldValue(ack, "result-code"));
        assertEquals("404", codec.getFieldValue("{\"result-code\":\"404\"}", "result-code"));
        assertEquals("s1", codec.getFieldValue(ack, "ssession-id"));
        // Nothing falls back from session-id to ssession-id; the key has to be asked for as the
        // ack spells it.
        assertNull(codec.getFieldValue(ack, "session-id"));
    }

    @Test
    public void textThatIsNotAMessageReadsAsNothing() {
        // Plain text, cut-off JSON, the empty string and a JSON array. Each bad input is also the
        // assertion message, so a failure names the input that caused it.
        for (String bad : new String[] {"GREETING", "{\"msg-type\":", "", "[1,2]"}) {
            assertNull(bad, codec.getMsgType(bad));
            assertNull(bad, codec.getFieldValue(bad, "srv-name"));
            assertFalse(bad, codec.getBooleanField(bad, "require_pincode"));
        }
    }
}
