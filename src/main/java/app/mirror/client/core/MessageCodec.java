package app.mirror.client.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and reads the JSON messages exchanged with the TV on its UDP control port. Every message
 * carries its type under "msg-type".
 */
public class MessageCodec {

    /** @return {"msg-type":"query-mirrorsrv"} */
    public String buildQueryMessage() {
        return encode("msg-type", "query-mirrorsrv");
    }

    /** @return {"msg-type":"start-mirror","pincode":pin,"dev-id":devId}; a null pin is left out */
    public String buildStartMirrorMessage(String pin, String devId) {
        return encode("msg-type", "start-mirror", "pincode", pin, "dev-id", devId);
    }

    /** @return {"msg-type":"heart_beat","session-id":sessionId} */
    public String encodeHeartBeat(String sessionId) {
        return encode("msg-type", "heart_beat", "session-id", sessionId);
    }

    /** @return {"msg-type":"disconnect","session-id":sessionId} */
    public String encodeDisconnect(String sessionId) {
        return encode("msg-type", "disconnect", "session-id", sessionId);
    }

    /** @return the "msg-type" value, or null when the text is not such a message */
    public String getMsgType(String json) {
        return getFieldValue(json, "msg-type");
    }

    /** @return the field as text (a number gives its digits), or null when missing or not JSON */
    public String getFieldValue(String json, String key) {
        JSONObject obj = parse(json);
        if (obj == null || obj.isNull(key)) {
            return null;
        }
        return obj.optString(key);
    }

    /** @return the field as a boolean (the text "true" counts), false when missing or not JSON */
    public boolean getBooleanField(String json, String key) {
        JSONObject obj = parse(json);
        return obj != null && obj.optBoolean(key);
    }

    /** Pairs of key and value; a null value leaves its key out. */
    private String encode(String... pairs) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                obj.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // only a null key throws, and every key here is a constant
        }
        return obj.toString();
    }

    private JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
