package app.mirror.client;

import com.koushikdutta.async.http.WebSocket;

/**
 * Text messages from the paint websocket are ignored.
 */
public class PaintStringHandler implements WebSocket.StringCallback {
    public final PaintConnectCallback owner;

    /** @param outer the PaintConnectCallback managing the websocket lifecycle */
    public PaintStringHandler(PaintConnectCallback outer) {
        owner = outer;
    }

    @Override
    public void onStringAvailable(String s) {
    }
}
