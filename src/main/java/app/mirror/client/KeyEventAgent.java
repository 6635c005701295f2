package app.mirror.client;

import android.view.MotionEvent;
import android.view.View;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public class KeyEventAgent {

    public String tag = "KeyEventAgent";
    public String host;
    public int port;
    public WebSocket socket;
    /**
     * Divisors for touch coordinates; both start at 1, so raw view coordinates are sent until
     * setScale is called.
     */
    public int scaleX = 1;
    public int scaleY = 1;
    public AsyncHttpClient.WebSocketConnectCallback connectCallback = new KeyConnectCallback(this);

    public KeyEventAgent(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static WebSocket setSocket(KeyEventAgent agent, WebSocket socket) {
        agent.socket = socket;
        return socket;
    }

    public void disconnect() {
        if(socket != null){
            socket.close();
            socket = null;
        }
    }

    public void connect() {
        new StringBuilder().append("start:").append(host).append(":").append(port).toString();
        // Returns at once; the socket is set later by the callback, so sendMessage returns false
        // until then.
        AsyncHttpClient.getDefaultInstance().websocket("ws://"+host+":"+port, (String) null, connectCallback);
    }

    /** @param msg message to send over websocket; returns false if disconnected */
    public boolean sendMessage(String msg) {
        if(socket == null){
            return false;
        }
        socket.send(msg);
        return true;
    }

    /** @param scaleX horizontal scale factor @param scaleY vertical scale factor */
    public void setScale(int scaleX, int scaleY) {
        // A zero factor would make the division in onTouch give infinity, so a call with any zero
        // leaves both scales unchanged.
        if(scaleX*scaleY == 0){
            return;
        }
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /** @param view touch target view @param event motion event @return true always consumed */
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // Sends DOWN on press.
            case MotionEvent.ACTION_DOWN:
                float downx = event.getX();
                float downy = event.getY();

                try {
                    // With both scales at 2, a press at 300.0, 400.0 sends DOWN150.0#200.0.
                    sendMessage("DOWN" + downx*1.0f/scaleX + "#" + downy*1.0f/scaleY);
                } catch (Exception e) {
                    // ignored
                }
                break;
            // Sends MOVE while dragging.
            case MotionEvent.ACTION_MOVE:
                float movex = event.getX();
                float movey = event.getY();

                try {
                    sendMessage("MOVE" + movex*1.0f/scaleX + "#" + movey*1.0f/scaleY);
                } catch (Exception e) {
                    // ignored
                }
                break;
            // Sends UP on release.
            case MotionEvent.ACTION_UP:
                float upx = event.getX();
                float upy = event.getY();

                try {
                    sendMessage("UP" + upx*1.0f/scaleX + "#" + upy*1.0f/scaleY);
                } catch (Exception e) {
                    // ignored
                }
                break;
        }
        // The event is always reported as consumed, including actions that send nothing, such as
        // cancel.
        return true;
    }
}
