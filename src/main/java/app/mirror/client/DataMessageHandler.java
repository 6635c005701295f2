/*
 * Handles binary frames that arrive on the key websocket, where KeyConnectCallback installs it;
 * each frame's contents are ignored and its buffer list is recycled at once.
 */
package app.mirror.client;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

public class DataMessageHandler implements DataCallback {
    public final KeyConnectCallback owner;

    /** @param outer the KeyConnectCallback managing the websocket lifecycle */
    public DataMessageHandler(KeyConnectCallback outer) {
        owner = outer;
    }

    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
        byteBufferList.recycle();
    }
}
