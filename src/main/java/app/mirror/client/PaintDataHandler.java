/*
 * Binary-frame callback that PaintConnectCallback installs on the pen websocket; incoming binary
 * data is never read, and each buffer list is recycled as soon as it arrives.
 */
package app.mirror.client;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

public class PaintDataHandler implements DataCallback {
    public final PaintConnectCallback owner;

    /** @param outer the PaintConnectCallback managing the websocket lifecycle */
    public PaintDataHandler(PaintConnectCallback outer) {
        owner = outer;
    }

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
        byteBufferList.recycle();
    }
}
