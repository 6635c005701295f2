package app.mirror.client;

import com.koushikdutta.async.callback.CompletedCallback;

/**
 * Clears the paint agent's socket when the websocket closes, so sendMessage returns false
 * afterwards.
 */
public class PaintClosedHandler implements CompletedCallback {
    /** @notice outer instance reference for cleanup on disconnect */
    public final PaintConnectCallback owner;

    /** @param outer the PaintConnectCallback managing the websocket lifecycle */
    public PaintClosedHandler(PaintConnectCallback outer) {
        owner = outer;
    }

    @Override
    public void onCompleted(Exception ex) {
        owner.owner.socket = null;
    }
}
