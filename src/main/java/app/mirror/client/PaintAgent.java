package app.mirror.client;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public class PaintAgent {

    public String tag = "PaintAgent";
    public String host;
    public int port;
    public WebSocket socket;
    public AsyncHttpClient.WebSocketConnectCallback connectCallback = new PaintConnectCallback(this);

    public PaintAgent(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static WebSocket setSocket(PaintAgent agent, WebSocket socket) {
        agent.socket = socket;
        return socket;
    }

    public void disconnect() {
        // The field is cleared right away, without waiting for the close callback, so later sends
        // return false at once.
        if(socket != null){
            socket.close();
            socket = null;
        }
    }

    public void connect() {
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
}
