package app.mirror.client;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

/**
 * Stores the connected websocket in PaintAgent and attaches its handlers.
 */
public class PaintConnectCallback implements AsyncHttpClient.WebSocketConnectCallback {
    /** Receives the connected websocket. */
    public final PaintAgent owner;

    /** @param outer the PaintAgent that owns this callback */
    public PaintConnectCallback(PaintAgent outer) {
        owner = outer;
    }

    /** Registers the handlers for close, text and binary messages. */
    @Override
    public void onCompleted(Exception ex, WebSocket webSocket) {
        // On failure the socket stays unchanged, so sends keep returning false while it is null.
        if (ex != null) {
            ex.printStackTrace();
            return;
        }
        owner.socket = webSocket;
        webSocket.setClosedCallback(new PaintClosedHandler(this, webSocket));
        webSocket.setStringCallback(new PaintStringHandler(this));
        webSocket.setDataCallback(new PaintDataHandler(this));
    }
}
