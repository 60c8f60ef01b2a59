/*
 * Wraps one WebSocket connection of the java_websocket library that starts connecting as soon as
 * it is built. Each socket event is forwarded to the shared WebSocketJSBridge under the callback
 * id the page gave for that event kind, so the bridge can route it to the right JavaScript
 * handler. Only the close event also carries this connection's own id.
 */
package jp.obtarel.dot;

import java.net.URI;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One WebSocket connection opened by the page. It connects on creation and hands its events to
 * the WebSocketJSBridge with the page's callback ids.
 */
public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    private final WebSocketJSBridge bridge;
    private final int id;
    private final int onMessageCallbackId;
    private final int onErrorCallbackId;
    private final int onOpenCallbackId;
    private final int onCloseCallbackId;

    public WebSocketClient(WebSocketJSBridge bridge, URI uri, int id,
                           int onMessageCallbackId, int onErrorCallbackId,
                           int onOpenCallbackId, int onCloseCallbackId) {
        // The bridge supplies the protocol draft, so every client it creates speaks the same
        // draft.
        super(uri, bridge.getDraft());
        this.bridge = bridge;
        this.id = id;
        this.onMessageCallbackId = onMessageCallbackId;
        this.onErrorCallbackId = onErrorCallbackId;
        this.onOpenCallbackId = onOpenCallbackId;
        this.onCloseCallbackId = onCloseCallbackId;
        // Connecting last means the library's callbacks only start after every callback id field
        // is set.
        connect();
    }

    public int getMessageCallbackId() {
        return onMessageCallbackId;
    }

    /**
     * Data sent before the connection is open goes to the error callback instead of throwing.
     */
    @Override
    public void send(String text) {
        try {
            super.send(text);
        } catch (WebsocketNotConnectedException e) {
            bridge.onError(onErrorCallbackId, e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        bridge.onOpen(onOpenCallbackId, handshakedata);
    }

    @Override
    public void onMessage(String message) {
        bridge.onMessage(onMessageCallbackId, message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The connection id travels only with close, the one event after which this connection is
        // finished.
        bridge.onClose(id, onCloseCallbackId, code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        bridge.onError(onErrorCallbackId, ex);
    }
}
