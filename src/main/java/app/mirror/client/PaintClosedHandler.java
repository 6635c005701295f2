package app.mirror.client;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;

/**
 * Clears the paint agent's socket when the websocket closes, so sendMessage returns false
 * afterwards.
 */
public class PaintClosedHandler implements CompletedCallback {
    /** The callback whose agent's socket is cleared on close. */
    public final PaintConnectCallback owner;

    /** The websocket whose close this handles. */
    public final WebSocket socket;

    /** @param outer the PaintConnectCallback managing the websocket lifecycle */
    public PaintClosedHandler(PaintConnectCallback outer, WebSocket socket) {
        owner = outer;
        this.socket = socket;
    }

    @Override
    public void onCompleted(Exception ex) {
        // A newer socket stored by a reconnect stays.
        if (owner.owner.socket == socket)
            owner.owner.socket = null;
    }
}
