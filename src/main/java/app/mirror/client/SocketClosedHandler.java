package app.mirror.client;

import com.koushikdutta.async.callback.CompletedCallback;

/**
 * Clears the key agent's socket when the websocket closes, so sendMessage returns false
 * afterwards.
 */
public class SocketClosedHandler implements CompletedCallback {
    /** @notice outer instance reference for cleanup on disconnect */
    public final KeyConnectCallback owner;

    /** @param outer the KeyConnectCallback managing the websocket lifecycle */
    public SocketClosedHandler(KeyConnectCallback outer) {
        owner = outer;
    }

    @Override
    public void onCompleted(Exception error) {
        // The close error is ignored. Any close, clean or not, is handled the same way.
        owner.keyAgent.socket = null;
    }
}
