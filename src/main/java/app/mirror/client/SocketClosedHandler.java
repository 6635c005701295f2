package app.mirror.client;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;

/**
 * Clears the key agent's socket when the websocket closes, so sendMessage returns false
 * afterwards.
 */
public class SocketClosedHandler implements CompletedCallback {
    /** The callback whose agent's socket is cleared on close. */
    public final KeyConnectCallback owner;

    /** The websocket whose close this handles. */
    public final WebSocket socket;

    /** @param outer the KeyConnectCallback managing the websocket lifecycle */
    public SocketClosedHandler(KeyConnectCallback outer, WebSocket socket) {
        owner = outer;
        this.socket = socket;
    }

    @Override
    public void onCompleted(Exception error) {
        // The close error is ignored. Any close, clean or not, is handled the same way.
        // A newer socket stored by a reconnect stays.
        if (owner.keyAgent.socket == socket)
            owner.keyAgent.socket = null;
    }
}
