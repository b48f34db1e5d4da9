/*
 * Drives a network TV remote over HTTP. `connect` gets a device description either from a stored
 * XML string or by a GET to the service location URL, whose Application-URL header supplies the
 * port. It then parses that description for a device name and a dial version. A parse that
 * succeeds sets `isConnected` and calls `onSuccess`; every failure path logs an event through
 * `EventsHelper` and calls `onFailure`. Button presses are then looked up in a static table of
 * integer key codes and POSTed asynchronously as a small XML document, whose path and quoting
 * depend on the parsed version.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.model.RemoteButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The instance fields are written both by caller threads and by OkHttp callbacks, so a connect
 * attempt's results land after `connect` has returned.
 */
public class VestelRemote implements IRemoteControl {
    /**
     * The version 1 path, which `getUrl` picks for every dial version other than exactly
     * `VERSION_2`.
     */
    private static final String V1_PATH = "vr/remote";
    private static final String V2_PATH = "SmartCenter";
    /**
     * Compared with `equals`, so only the exact text "2.0" selects the version 2 path and payload;
     * "2" or "2.00" fall back to version 1.
     */
    private static final String VERSION_2 = "2.0";
    private static final String APPLICATION_URL = "Application-URL";
    /**
     * Key payloads are XML but are sent with this plain-text media type.
     */
    private static final MediaType PLAIN = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Shared by all instances and filled once in the static initializer, keyed by `ButtonKeyCode`
     * string values. `sendCommand` unboxes the looked-up Integer only after
     * `isButtonTransmitValid` has confirmed the key is present, so the lookup never yields null
     * there.
     */
    private static Map<String, Integer> keyMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), 1012);
        keyMappings.put(ButtonKeyCode.MENU.getValue(), 1048);
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), 1043);
        keyMappings.put(ButtonKeyCode.TV.getValue(), 1056);

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), 1000);
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), 1001);
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), 1002);
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), 1003);
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), 1004);
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), 1005);
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), 1006);
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), 1007);
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), 1008);
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), 1009);

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), 1016);
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), 1017);
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), 1032);
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), 1033);

        keyMappings.put(ButtonKeyCode.ENTER.getValue(), 1053);
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), 1037);
        keyMappings.put(ButtonKeyCode.BACK.getValue(), 1010);
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), 1013);

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), 1020);
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), 1019);
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), 1021);
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), 1022);

        keyMappings.put(ButtonKeyCode.THREE_D.getValue(), 1040);
        keyMappings.put(ButtonKeyCode.INFO.getValue(), 1018);
        keyMappings.put(ButtonKeyCode.INTERNET.getValue(), 1046);

        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), 1027);
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), 1028);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), 1025);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), 1049);
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), 1024);
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), 1051);
        keyMappings.put(ButtonKeyCode.MEDIA_OPEN.getValue(), 1057);

        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), 1031);
        keyMappings.put(ButtonKeyCode.LANGUAGE.getValue(), 1015);
        keyMappings.put(ButtonKeyCode.EPG.getValue(), 1047);
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), 1255);

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), 1055);
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), 1050);
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), 1052);
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), 1054);

        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), 0);
        keyMappings.put(ButtonKeyCode.YOUTUBE.getValue(), 1);
    }

    /**
     * Becomes true only in `resolveDialVersion` after a successful parse. It is set back to false
     * before each fetch or parse attempt and by `disconnect`.
     */
    private boolean isConnected;
    private String deviceName;
    private String ip;
    /**
     * Zero means no port is known. It is filled by `setPort` or from the Application-URL header,
     * and the XML connect path refuses to run while it is still zero.
     */
    private int port;
    /**
     * Reset to "1" at the start of every parse and overwritten by the text of a `dial_version`
     * element if one is found.
     */
    private String dialVersion;
    private String serviceLocation;
    /**
     * When non-null, this takes precedence over `serviceLocation` in `connect`, and no HTTP fetch
     * happens.
     */
    private String serviceLocationXML;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Only `updateConnectionRetries` and `resetConnectionRetries` change this counter; nothing
     * else in this class reads it.
     */
    private int connectionRetries = 0;

    @Override
    public void init(Context context) {
        // The cast throws `ClassCastException` for any non-null `Context` that is not an
        // `Orchestrator`.
        setFirebaseAnalytics((Orchestrator) context);
    }

    @Override
    public void stop() {

    }

    private void setFirebaseAnalytics(Orchestrator context) {
        // Only the first non-null instance is kept; later calls leave it unchanged.
        if (context != null && firebaseAnalytics == null) {
            firebaseAnalytics = context.getFirebaseAnalyticsInstance();
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void connect(String address, Context context, ICallback onConnectionFinishCallback) {
        setFirebaseAnalytics((Orchestrator) context);

        // The address is stored before branching because `getUrl` builds every key URL from it.
        // The URL path fetches `serviceLocation` instead and does not use this address for the
        // fetch.
        this.ip = address;
        if (serviceLocationXML != null) {
            this.connectWithServiceLocationXML(onConnectionFinishCallback);
        } else {
            this.connectWithServiceLocationUrl(onConnectionFinishCallback);
        }
    }

    private void connectWithServiceLocationXML(ICallback onConnectionFinishCallback) {
        Bundle params = new Bundle();

        // The XML path has no response header to supply a port, so `setPort` must have been called
        // beforehand.
        if (this.port == 0) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "port is empty, disconnecting", "false");
            if (onConnectionFinishCallback != null) {
                onConnectionFinishCallback.onFailure();
            }
        } else {
            this.isConnected = false;
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "trying to get dial from location xml", "true");
            this.resolveDialVersion(this.serviceLocationXML.trim(), onConnectionFinishCallback);
        }
    }

    private void connectWithServiceLocationUrl(ICallback onConnectionFinishCallback) {
        Bundle params = new Bundle();

        // This failure is reported synchronously, before any request is made, and it tolerates a
        // null callback.
        if (this.serviceLocation == null) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "serviceLocation is null. disconnecting...", "false");
            if (onConnectionFinishCallback != null) {
                onConnectionFinishCallback.onFailure();
            }
            return;
        }

        this.isConnected = false;
        // The request is enqueued, so `connect` returns before the outcome and the callback is
        // later invoked on an OkHttp thread.
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(this.serviceLocation).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));

                // Only exactly 200 proceeds; for example, 204 takes the failure branch with
                // "response code is not 200: 204".
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String applicationUrl = response.header(VestelRemote.APPLICATION_URL);

                    if (applicationUrl != null) {
                        try {
                            // Only the port of the Application-URL is kept. Its host and path are
                            // discarded, and key URLs use the address passed to `connect`.
                            URI uri = new URI(applicationUrl);
                            // URI.getPort returns -1 when the Application-URL header has no
                            // explicit port; the key URL is plain HTTP, so that is port 80.
                            VestelRemote.this.port = uri.getPort() != -1 ? uri.getPort() : 80;
                        } catch (URISyntaxException e) {
                            // The response is closed on every failure branch; on the success
                            // branch `ResponseBody.string()` reads and closes the body instead.
                            response.close();
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "failed parsing uri", "false");
                            onConnectionFinishCallback.onFailure();
                            return;
                        }

                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "trying to get dial version", "true");
                            // The port is set before parsing, so by the time `onSuccess` fires
                            // both `ip` and `port` are ready for `getUrl`.
                            VestelRemote.this.resolveDialVersion(responseBody.string().trim(), onConnectionFinishCallback);
                        } else {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "response body is null", "false");
                            onConnectionFinishCallback.onFailure();
                        }
                    } else {
                        response.close();
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "response header is null", "false");
                        onConnectionFinishCallback.onFailure();
                    }
                } else {
                    response.close();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "response code is not 200: " + response.code(), "false");
                    onConnectionFinishCallback.onFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", e.getMessage(), "false");
                call.cancel();
                onConnectionFinishCallback.onFailure();
            }
        });
    }

    private void resolveDialVersion(String serviceLocationXML, ICallback onConnectionFinishCallback) {
        Bundle params = new Bundle();

        // Starting at "1" means a description without a `dial_version` element still connects and
        // uses the version 1 path and payload.
        this.dialVersion = "1";

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(serviceLocationXML));
            // `nextTag` skips whitespace to the first start tag, and `require` throws
            // `XmlPullParserException` unless that tag is named `root`. That exception lands in
            // the catch block and reports failure.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "root");
            // This walks only the direct children of `root` until root's end tag. A `locale`
            // nested inside any other child is skipped along with that child, so it is never read.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("locale")) {
                    this.parseDialVersionFromXml(parser);
                } else {
                    VestelRemote.skip(parser);
                }
            }

            // This check can only fail if a parsed dial_version element set the version to null,
            // which parseDialVersionFromXml never does. In practice any well-formed root document
            // reaches onSuccess.
            if (this.dialVersion != null) {
                // The flag is set before `onSuccess` so that the callback already sees the remote
                // as connected.
                this.isConnected = true;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "get_dial_event", "got dial version " + this.dialVersion, "true");
                onConnectionFinishCallback.onSuccess();
            } else {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "get_dial_event", "no dial version", "false");
                onConnectionFinishCallback.onFailure();
            }
        } catch (XmlPullParserException | IOException e) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "get_dial_event", e.getMessage(), "false");
            onConnectionFinishCallback.onFailure();
        }
    }

    private void parseDialVersionFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Text is read only when an element's first event is text. `nextTag` then moves onto that
        // element's end tag, so the loop continues with the next sibling.
        parser.require(XmlPullParser.START_TAG, null, "locale");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    // This overwrites any name given earlier through `setDeviceName`.
                    this.deviceName = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (name.equals("dial_version")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    this.dialVersion = parser.getText().trim();
                    parser.nextTag();
                }
            } else {
                VestelRemote.skip(parser);
            }
        }
    }

    /**
     * Starting on a start tag, this consumes events until the matching end tag by counting depth.
     * For `<a><b/></a>`: start a gives 1, start b gives 2, end b gives 1, end a gives 0. The
     * parser is left on a's end tag, so the caller's next `next()` reaches the following sibling.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
            }
        }
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        // Returns false without any network traffic until a connect attempt has succeeded.
        if (!isConnected()) {
            return false;
        }
        return sendCommand(button.getKeyCode());
    }

    private boolean sendCommand(String buttonKeyCode) {
        if (isButtonTransmitValid(buttonKeyCode)) {
            final Bundle params = new Bundle();

            int intKeyCode = keyMappings.get(buttonKeyCode);
            String url = getUrl();
            String payload = getPayload(intKeyCode);

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(payload, PLAIN);
            client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    params.putString("response_code", String.valueOf(response.code()));
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "success sending key", "true");
                    response.close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed sending key", "false");
                }
            });
            // True only means the request was queued; whether the TV accepted it is just logged in
            // the callback.
            return true;
        }
        return false;
    }

    private String getPayload(int intKeyCode) {
        // The two payloads carry the same element and differ only in attribute quoting: single
        // quotes for version 2, double quotes otherwise.
        if (VERSION_2.equals(dialVersion)) {
            return "<?xml version='1.0' ?><remote><key code='" + intKeyCode + "'/></remote>";
        } else {
            return "<?xml version=\"1.0\" ?><remote><key code=\"" + intKeyCode + "\"/></remote>";
        }
    }

    private String getUrl() {
        String path;
        if (VERSION_2.equals(dialVersion)) {
            path = V2_PATH;
        } else {
            path = V1_PATH;
        }
        // The URL is rebuilt on every call from the current `ip`, `port` and `dialVersion`.
        return "http://" + ip + ":" + port + "/apps/" + path;
    }

    private boolean isButtonTransmitValid(String buttonKeyCode) {
        // Null, empty or unmapped key codes make `sendCommand` return false before any request is
        // built.
        return buttonKeyCode != null && buttonKeyCode.length() > 0 && keyMappings.containsKey(buttonKeyCode);
    }

    @Override
    public boolean isConnected() {
        return this.isConnected;
    }

    @Override
    public void disconnect() {
        // Only the flag is cleared. The `ip`, `port`, `dialVersion` and both service locations are
        // kept, so a later `connect` reuses them.
        this.isConnected = false;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String getDeviceIp() {
        return ip;
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        this.connectionRetries += 1;
    }

    @Override
    public void resetConnectionRetries() {
        this.connectionRetries = 0;
    }

    public String getServiceLocation() {
        return serviceLocation;
    }

    public void setServiceLocation(String serviceLocation) {
        this.serviceLocation = serviceLocation;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServiceLocationXML(String serviceLocationXML) {
        this.serviceLocationXML = serviceLocationXML;
    }

}
