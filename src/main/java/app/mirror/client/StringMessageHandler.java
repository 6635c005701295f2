package app.mirror.client;

import com.koushikdutta.async.http.WebSocket;

/**
 * Text messages from the key websocket are ignored.
 */
public class StringMessageHandler implements WebSocket.StringCallback {
    public final KeyConnectCallback owner;

    /** @param outer the KeyConnectCallback managing the websocket lifecycle */
    public StringMessageHandler(KeyConnectCallback outer) {
        owner = outer;
    }

    @Override
    public void onStringAvailable(String message) {
    }
}
