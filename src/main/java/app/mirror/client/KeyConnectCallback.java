package app.mirror.client;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

/**
 * Stores the connected websocket in KeyEventAgent and attaches its handlers.
 */
public class KeyConnectCallback implements AsyncHttpClient.WebSocketConnectCallback {
    /** Receives the connected websocket. */
    public final KeyEventAgent keyAgent;

    /** @param outer the KeyEventAgent that owns this callback */
    public KeyConnectCallback(KeyEventAgent outer) {
        keyAgent = outer;
    }

    /** Registers the handlers for close, text and binary messages. */
    @Override
    public void onCompleted(Exception ex, WebSocket webSocket) {
        // On failure the socket stays unchanged, so sends keep returning false while it is null.
        if (ex != null) {
            ex.printStackTrace();
            return;
        }
        // The socket is stored before the handlers are set, so sends can start right away.
        keyAgent.socket = webSocket;
        webSocket.setClosedCallback(new SocketClosedHandler(this, webSocket));
        webSocket.setStringCallback(new StringMessageHandler(this));
        webSocket.setDataCallback(new DataMessageHandler(this));
    }
}
