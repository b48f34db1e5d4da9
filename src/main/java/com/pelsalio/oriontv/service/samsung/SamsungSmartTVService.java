/*
 * Drives a TV remote-control channel over a websocket and builds REST URLs for the same host.
 * Connecting runs on a background thread that replaces any earlier socket and attaches the shared
 * websocket adapter. The adapter queues incoming text and calls back here to pull the pairing
 * token from the oldest queued message. The token is cached in a field and stored in
 * SharedPreferences together with the host, and it is added to the wss URL when the port selects
 * SSL. Key presses and app launches are JSON commands; each is dropped, and the service marked
 * disconnected, unless the adapter reports a live connection.
 */
package com.pelsalio.oriontv.service.samsung;

import android.content.SharedPreferences;
import android.os.Build;

import com.pelsalio.oriontv.ICallback;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.util.Base64;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungSmartTVService {

    /**
     * The plain URL carries only host, port and the encoded device name, with no token.
     */
    private final String URL_FORMAT_PATTERN = "ws://%s:%d/api/v2/channels/samsung.remote.control?name=%s";
    /**
     * The secure URL also carries the token, which can be empty, giving a URL that ends in token=.
     */
    private final String SSL_URL_FORMAT_PATTERN = "wss://%s:%d/api/v2/channels/samsung.remote.control?name=%s&token=%s";
    /**
     * The REST URL uses a fixed port; the path after api/v2/ comes from formatRestUrl.
     */
    private final String REST_URL_FORMAT_PATTERN = "http://%s:8001/api/v2/%s";

    public static final String SAMSUNG_DEVICE_NAME = "SAMSUNG_DEVICE_NAME";
    /**
     * Written by setToken next to the token, so the stored token and the host it was paired with
     * are kept together.
     */
    public static final String SAMSUNG_IP_KEY = "SAMSUNG_IP_KEY";
    public static final String SAMSUNG_TOKEN_KEY = "SAMSUNG_TOKEN_KEY";

    private SamsungTVShortcuts samsungTVShortcuts;

    /**
     * An empty string means no token is known; getToken reloads it from preferences while it stays
     * empty.
     */
    private String token = "";
    private int port;
    private String host;
    public String name;
    /**
     * Fallback flag; isConnected checks the adapter first and reads this only when the adapter is
     * down.
     */
    private boolean connected = false;
    /**
     * Assigned on the background connect thread and read on the caller's thread by wsSend, connect
     * and close.
     */
    private WebSocket socket;
    private SamsungWebsocketAdapter samsungWebsocketAdapter;
    private SharedPreferences sharedpref;
    private ICallback iCallback = null;

    public void setiCallback(ICallback iCallback) {
        this.iCallback = iCallback;
    }

    public ICallback getiCallback() {
        return iCallback;
    }

    /**
     * Nothing connects here; connect or a send opens the socket later.
     */
    public SamsungSmartTVService(String host, int port, SharedPreferences sharedpref) {
        this.host = host;
        this.port = port;
        this.samsungTVShortcuts = new SamsungTVShortcuts(this);
        this.name = "SamsungTvRemote";
        this.samsungWebsocketAdapter = new SamsungWebsocketAdapter(this);
        this.sharedpref = sharedpref;
    }

    private boolean isSsl() {
        // Port 8002 selects the wss URL with the token; every other port uses plain ws.
        return this.port == 8002;
    }


    private String serializeString(String string) {
        // java.util.Base64 exists only from API 26, so older devices send the name unencoded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(string.getBytes());
        }
        return string;
    }
    
    public boolean isConnected() {
        if (this.samsungWebsocketAdapter != null && this.samsungWebsocketAdapter.isConnected()) {
            return true;
        }
        return connected;
    }

    public void setConnected(boolean connected) {
        // A request to set true is ignored unless the adapter is already connected; false is
        // always stored.
        if (connected) {
            if (this.samsungWebsocketAdapter != null && this.samsungWebsocketAdapter.isConnected()) {
                this.connected = connected;
            } else return;
        } else {
            this.connected = connected;
        }
    }

    public String getHost() {
        return this.host;
    }

    private String formatWebsocketUrl(boolean isSsl) {
        String url;
        String logUrl;
        String serialized = serializeString(this.name);
        if (isSsl) {
            url = String.format(this.SSL_URL_FORMAT_PATTERN, this.host, this.port, serialized, getToken());
            // the token is masked in the logged url
            logUrl = String.format(this.SSL_URL_FORMAT_PATTERN, this.host, this.port, serialized, "***");
        } else {
            url = String.format(this.URL_FORMAT_PATTERN, this.host, this.port, serialized);
            logUrl = url;
        }

        // Only the masked form is printed, so the token does not reach the log.
        System.out.println("url: " + logUrl);

        return url;
    }

    public String formatRestUrl(String formatString) {
        return String.format(this.REST_URL_FORMAT_PATTERN, this.host, formatString);
    }

    private String getToken() {
        // Reads preferences only while the cached token is empty; returns an empty string if no
        // token was ever stored.
        if ("".equals(this.token))
            this.token = sharedpref.getString(SAMSUNG_TOKEN_KEY, "");
        return this.token;
    }

    private void setToken(String token) {
        // The token and host are written in two separate apply calls; setConnected(true) then
        // takes effect only if the adapter is connected.
        sharedpref.edit().putString(SAMSUNG_TOKEN_KEY, token).apply();
        sharedpref.edit().putString(SAMSUNG_IP_KEY, this.host).apply();
        setConnected(true);
        this.token = token;
    }

    private void wsSend(JSONObject jsonObj) {
        // Reopens when the adapter is down or no socket exists; open() starts the connection on
        // another thread and returns at once.
        if (!this.samsungWebsocketAdapter.isConnected() || this.socket == null) {
            if (this.socket == null)
                System.out.println("socket is: null 1");
            System.out.println("connected? " + this.samsungWebsocketAdapter.isConnected());
            open();
        }
        System.out.println("Sending: " + jsonObj.toString());
        this.socket.sendText(jsonObj.toString());
    }

    public void connect() {
        if (!this.samsungWebsocketAdapter.isConnected() || this.socket == null) {
            if (this.socket == null)
                System.out.println("socket is: null 2");
            open();
        }
    }

    /**
     * The URL is built from the token already cached or stored; the token passed in is saved
     * afterwards by setToken.
     */
    public void connect(final String token) {
        if (!this.samsungWebsocketAdapter.isConnected() || this.socket == null) {
            openSocketAndSendConnectMessage();
            // Checked right after the thread starts; the adapter's onConnected also sets the flag
            // when the connection comes up.
            if (this.samsungWebsocketAdapter.isConnected()) {
                this.setConnected(true);
            }
            setToken(token);
        }
    }

    private void open() {
        openSocketAndSendConnectMessage();
        if (this.samsungWebsocketAdapter.isConnected()) {
            this.setConnected(true);
        }
    }

    /**
     * Returns at once if a token is known. Otherwise it waits 500 ms, then up to five more 500 ms
     * waits while the queue is empty, about 3 s at most.
     */
    public void saveTokenFromConnectMessage() {
        try {
            if (!"".equals(this.token)) return;
            Thread.sleep(500);
            int count = 0;
            while (this.samsungWebsocketAdapter.getMessages().size() == 0 && count != 5) {
                Thread.sleep(500);
                count++;
            }
            if (this.samsungWebsocketAdapter.getMessages().size() > 0) {
                // Consumes the oldest queued message; a JSON error gives null, which is stored as
                // an empty string.
                String token = fetchTokenFromResponse();
                System.out.println("got token");
                setToken(token != null ? token : "");
            }
            // A second attempt is made after another 500 ms if the first left the token empty.
            if ("".equals(this.token)) {
                Thread.sleep(500);
                this.token = fetchTokenFromResponse();
                setToken(this.token != null ? token : "");
            }
        } catch (InterruptedException e) {
            System.out.println("Error: " + e.toString());
        }
    }

    private void openSocketAndSendConnectMessage() {
        // The URL and factory are prepared on the caller's thread; only the socket work moves to
        // the new thread, because WebSocket.connect blocks.
        final String url = formatWebsocketUrl(this.isSsl());
        final WebSocketFactory factory = new WebSocketFactory();
        // The factory uses the SSLContext built by SamsungSSLContext, and hostname verification is
        // turned off by the next line; both matter only for the wss URL.
        factory.setSSLContext(SamsungSSLContext.getSSLInstance("SSL"));
        factory.setVerifyHostname(false);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Removing the old socket's listeners before disconnecting keeps its
                    // disconnect event from reaching the shared adapter and clearing isConnected
                    // for the new socket.
                    if (socket != null) {
                        socket.clearListeners();
                        socket.disconnect();
                    }
                    socket = factory.createSocket(url);
                    System.out.println("connecting to: " + host);
                    // The fresh socket is cleared and gets the adapter exactly once before
                    // connecting.
                    socket.clearListeners();
                    socket.addListener(samsungWebsocketAdapter);
                    socket.connect();
                } catch (Exception e) {
                    // Failures are only printed; the adapter stays disconnected, so later sendKey
                    // and runApp calls drop their commands.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Expects a message shaped like {"data": {"token": ...}}. data is turned into a string and
     * parsed again, so it works whether data is an object or a JSON string. An empty queue returns
     * an empty string; bad JSON or a missing token key returns null.
     */
    private String fetchTokenFromResponse() {
        try {
            String token = "";
            Queue<String> messages = this.samsungWebsocketAdapter.getMessages();
            if (messages != null && messages.size() > 0) {
                JSONObject msg = new JSONObject(messages.poll());
                String dataString = String.valueOf(msg.get("data"));
                JSONObject data = new JSONObject(dataString);
                token = data.getString("token");
            } else {
                System.out.println("messages is empty");
                return "";
            }
            return token;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void close() {
        if (this.socket != null) {
            this.socket.disconnect();
            // Clearing the field makes the next connect or wsSend open a new socket.
            this.socket = null;
        }
    }

    public void disconnect() {
        // Clears the stored token, so the next secure connection is made without one.
        setToken("");
        close();
    }

    /**
     * "KEY_HOME"
     * "KEY_POWER"
     * "KEY_MENU"
     * "KEY_SOURCE"
     * "KEY_GUIDE"
     * "KEY_TOOLS"
     * "KEY_INFO"
     * "KEY_VOLUP"
     * "KEY_VOLDOWN"
     * "KEY_MUTE"
     * "KEY_CHUP"
     * "KEY_CHDOWN"
     * "KEY_RIGHT"
     * "KEY_LEFT"
     * "KEY_UP"
     * "KEY_DOWN"
     * "KEY_ENTER"
     * "KEY_RETURN"
     * "KEY_CH_LIST"
     * "KEY_RED"
     * "KEY_GREEN"
     * "KEY_YELLOW"
     */
    void sendKey(String key) {
        // No reconnect is tried here; the command is dropped and the fallback flag is cleared.
        if (!samsungWebsocketAdapter.isConnected()) {
            connected = false;
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONObject paramsObj = new JSONObject();
        try {
            // Builds, for example,
            // {"method":"ms.remote.control","params":{"Cmd":"Click","DataOfCmd":"KEY_HOME","Option":"false","TypeOfRemote":"SendRemoteKey"}}.
            paramsObj.put("Cmd", "Click");
            paramsObj.put("DataOfCmd", key);
            paramsObj.put("Option", "false");
            paramsObj.put("TypeOfRemote", "SendRemoteKey");

            jsonObject.put("method", "ms.remote.control");
            jsonObject.put("params", paramsObj);
        } catch (JSONException e) {
            // A JSON error is only printed, and whatever was built so far is still sent.
            e.printStackTrace();
        }
        System.out.println("sending this: " + jsonObject.toString());
        wsSend(jsonObject);
    }

    /**
     * Wraps an app launch as an ed.apps.launch event addressed to the host and sent through
     * ms.channel.emit.
     */
    private void runApp(String app_id, String action_type, String meta_tag) {
        if (!samsungWebsocketAdapter.isConnected()) {
            connected = false;
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONObject paramsObjParent = new JSONObject();
        JSONObject paramsObjChild = new JSONObject();
        try {
            paramsObjChild.put("action_type", action_type);
            paramsObjChild.put("appId", app_id);
            paramsObjChild.put("metaTag", meta_tag);
            paramsObjParent.put("event", "ed.apps.launch");
            paramsObjParent.put("to", "host");
            paramsObjParent.put("data", paramsObjChild);
            jsonObject.put("method", "ms.channel.emit");
            jsonObject.put("params", paramsObjParent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("sending this runapp: " + jsonObject.toString());
        wsSend(jsonObject);
    }

    private void openBrowser(String url) {
        // Launches the browser app with the URL passed as its meta tag.
        runApp("org.tizen.browser", "NATIVE_LAUNCH", url);
    }

    public SamsungTVShortcuts shortcuts() {
        return this.samsungTVShortcuts;
    }

    public void sendKeyEvent(String keyCode, int keyEvent) {
        this.sendKey(keyCode);
    }

    public void sendKeyAppEvent(String keyCode, int keyEvent) {
        // keyCode is used as the app id, launched as DEEP_LINK with an empty meta tag.
        this.runApp(keyCode, "DEEP_LINK", "");
    }
}
