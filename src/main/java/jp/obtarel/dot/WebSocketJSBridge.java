/*
 * Relays websocket commands from web content to native clients and routes their events back. parse
 * reads the "event" field of a JSON command and calls open, send or close. open builds a
 * WebSocketClient keyed by the command's "id", together with four callback ids, and send and close
 * look that client up again, so an id must be opened first. The client's events come back through
 * onMessage, onError, onOpen and onClose, each handing a payload to
 * DotWebViewClient.sharedDotWebViewClient.registerCallback. The static mode flag set by open makes
 * send and onMessage route tab-prefixed PUB and MSG text through the two native methods.
 */
package jp.obtarel.dot;

import android.util.Log;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketJSBridge {
    private static final String TAG = "WebSocketJSBridge";

    private org.java_websocket.drafts.Draft draft = new org.java_websocket.drafts.Draft_17();

    /**
     * Static, so one setting covers every bridge and client; an open without "mo" leaves the
     * current value in place.
     */
    private static boolean isMoMode = false;
    public org.java_websocket.drafts.Draft getDraft() { return draft; }

    /**
     * Filled by open and emptied by onClose; opening an id again replaces the earlier entry in the
     * map.
     */
    private Map<Integer,WebSocketClient> clients;
    // contains instances of WebSocketClient

    public WebSocketJSBridge() {
        this.clients = new ConcurrentHashMap<Integer,WebSocketClient>();
    }

    /**
     * Parses a JSON object and dispatches the websocket processing by its event.
     */
    public void parse(JSONObject json) {
        // Stays null when "event" is missing, and that case then falls through to the
        // unknown-event log.
        String event = null;
        try {
            event = json.getString("event");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        if ("open".equals(event)) {
            open(json);
        } else if ("send".equals(event)) {
            send(json);
        } else if ("close".equals(event)) {
            close(json);
        } else {
            Log.e(TAG, "unknown event:" + event);
        }
    }

    private void open(JSONObject json) {
        try {
            URI uri = URI.create(json.getString("url"));
            int id = json.getInt("id");
            JSONObject ids = json.getJSONObject("ids");

            WebSocketClient client = new WebSocketClient(this, uri, id,
                    ids.getInt("onmessage"), ids.getInt("onerror"),
                    ids.getInt("onopen"), ids.getInt("onclose"));
            clients.put(id, client);

            if( !json.isNull("mo") ) {
                isMoMode = json.getBoolean("mo");
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void send(JSONObject json) {
        try {
            String data = json.getString("data");

            if( isMoMode && data.startsWith("PUB\t") ) {
                String moData = encodeMoPUB(data);

                // An encoded result with this error prefix is not sent; it goes as-is to the
                // client's message callback, and the send ends there.
                if( moData.startsWith("{\"data\":ERR\t") ) {
                    WebSocketClient client = clients.get(json.getInt("id"));
                    if (client != null) {
                        int callbackId = client.getMessageCallbackId();
                        DotWebViewClient.sharedDotWebViewClient.registerCallback(callbackId, moData);
                    }
                    return;
                }

                WebSocketClient client = clients.get(json.getInt("id"));
                if (client != null) {
                    client.send(moData);
                }
            } else {
                WebSocketClient client = clients.get(json.getInt("id"));
                if (client != null) {
                    client.send(data);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void close(JSONObject json) {
        try {
            WebSocketClient client = clients.get(json.getInt("id"));
            if (client != null) {
                client.close();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Event handlers
     */
    public void onMessage(int id, String message) {

        // Decoded MSG text is passed on unwrapped; any other message is quoted, so a"b becomes
        // {data:"a\"b"}.
        if( isMoMode && message.startsWith("MSG\t") ) {
            String decodedMessage = decodeMoMSG(message);
            DotWebViewClient.sharedDotWebViewClient.registerCallback(id, decodedMessage);
            return;
        }

        String quoted = JSONObject.quote(message);
        DotWebViewClient.sharedDotWebViewClient.registerCallback(id, "{data:" + quoted + "}");
    }

    public void onError(int id, Exception ex) {
        String quoted = JSONObject.quote(ex.toString());
        DotWebViewClient.sharedDotWebViewClient.registerCallback(id, "{data:" + quoted + "}");
    }

    public void onOpen(int id, ServerHandshake handshakedata) {

        DotWebViewClient.sharedDotWebViewClient.registerCallback(id, "{}");
    }

    /**
     * The payload goes to callbackId while the map entry is dropped by id; code 1000 with reason
     * bye gives 1000, "bye".
     */
    public void onClose(int id, int callbackId, int code, String reason, boolean remote) {
        DotWebViewClient.sharedDotWebViewClient.registerCallback(callbackId, code + ", " + JSONObject.quote(reason));
        clients.remove(id);
    }

    public static native String encodeMoPUB(String pubData);
    public static native String decodeMoMSG(String msgData);
}
