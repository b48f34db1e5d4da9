/*
 * Turns app button codes into this TV protocol's key names through a static table and publishes
 * them with an MqttCustomService that is created on the first connect and reused by every later
 * one. Each connect stores the IP and configures host, topics and credentials, then changes port
 * and transport protocol only when XML given earlier through setServiceLocationXml holds those
 * elements, so that setter must run before connect to have any effect. Sending and disconnecting
 * both depend on the service reporting a live connection. The retry counter is only stored here:
 * callers raise and reset it. The init, start and stop methods do nothing.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.MqttCustomService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remote for TVs that run an MQTT broker (Hisense, and the fallback for Toshiba): key names are
 * published to the TV's remote-service topic through MqttCustomService.
 */
public class MqttRemote implements IRemoteControl {
    private static final String CLIENT_NAME = "remote";
    /**
     * Both topics embed the client name, so changing it moves publishing and subscribing together.
     */
    private static final String TOPIC_PUBLISH = "/remoteapp/tv/remote_service/" + CLIENT_NAME + "/actions/sendkey";
    private static final String TOPIC_SUBSCRIBE = "/remoteapp/mobile/" + CLIENT_NAME + "/ui_service/data/sourcelist";
    /**
     * These credentials go to createConnectionOptions on every connect, before the port and
     * protocol overrides.
     */
    private static final String USER_NAME = "hisenseservice";
    private static final String PASSWORD = "multimqttservice";
    /**
     * Elements of the TV's description XML that override the service's default port and
     * transport protocol.
     */
    private static final String XML_PORT_TAG = "mqtt_port";
    private static final String XML_TRANSPORT_PROTOCOL_TAG = "transport_protocol";

    /**
     * Static, so it is filled once when the class loads and shared by every instance; a code
     * missing here makes tryToTransmitButton return false without publishing.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "KEY_POWER");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "KEY_HOME");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "KEY_MENU");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "KEY_RETURNS");
        // EXIT and ESCAPE share one value.
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), "KEY_EXIT");

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "KEY_UP");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "KEY_DOWN");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "KEY_LEFT");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "KEY_RIGHT");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "KEY_OK");

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "KEY_VOLUMEUP");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "KEY_VOLUMEDOWN");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "KEY_MUTE");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "KEY_CHANNELUP");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "KEY_CHANNELDOWN");

        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "KEY_PLAY");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "KEY_PAUSE");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "KEY_STOP");
        // Rewind maps to KEY_BACK, while the app's Back button maps to KEY_RETURNS above.
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "KEY_FORWARDS");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "KEY_BACK");

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "KEY_0");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "KEY_1");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "KEY_2");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "KEY_3");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "KEY_4");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "KEY_5");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "KEY_6");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "KEY_7");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "KEY_8");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "KEY_9");
    }

    /**
     * Null until the first connect; isConnected checks for that, so calls made before connect
     * return false instead of throwing.
     */
    private MqttCustomService mqttService;
    /**
     * While this is null, findNumber returns null and connect calls neither port nor protocol
     * setter.
     */
    private String serviceLocationXml;
    private String ip;
    private String deviceName;
    /**
     * Starts at 0 and has no upper bound.
     */
    private int connectionRetries = 0;

    @Override
    public void init(Context context) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * The service is built once; host, topics, credentials, port and protocol are set again on
     * every connect. The callback gets onSuccess once the subscribe succeeded.
     */
    @Override
    public void connect(String ip, Context context, ICallback callback) {
        this.ip = ip;
        // A later connect with another context keeps the service built from the first context.
        if (mqttService == null) {
            mqttService = new MqttCustomService(context);
        }
        mqttService.setHostname(ip);
        mqttService.setTopicPublish(TOPIC_PUBLISH);
        mqttService.setTopicSubscribe(TOPIC_SUBSCRIBE);
        mqttService.createConnectionOptions(USER_NAME, PASSWORD);
        // For XML containing "<mqtt_port> 1234 </mqtt_port>", findNumber returns 1234 and the
        // service is told to use it; without the element no setter is called and the service keeps
        // whatever port it already has.
        Integer port = findNumber(XML_PORT_TAG);
        if (port != null) {
            mqttService.setMqttPort(port);
        }
        Integer transportProtocol = findNumber(XML_TRANSPORT_PROTOCOL_TAG);
        if (transportProtocol != null) {
            mqttService.setTransportProtocol(transportProtocol);
        }
        // Success or failure reaches the callback from the service, not from this class.
        mqttService.connect(callback);
    }

    /**
     * The number inside the first such element of the description XML, or null without XML or
     * element.
     */
    private Integer findNumber(String tag) {
        if (serviceLocationXml == null) {
            return null;
        }
        // Only digits with optional surrounding whitespace match, so an element with attributes or
        // a non-numeric value yields null; a digit run beyond int range makes Integer.valueOf
        // throw NumberFormatException out of connect.
        Matcher matcher = Pattern.compile("<" + tag + ">\\s*(\\d+)\\s*</" + tag + ">").matcher(serviceLocationXml);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    /**
     * Applies to the next connect only; a connect that has already run is not reconfigured.
     */
    public void setServiceLocationXml(String serviceLocationXml) {
        this.serviceLocationXml = serviceLocationXml;
    }

    /**
     * True means the key was published, not that the TV acted on it.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        if (!isConnected()) {
            return false;
        }

        String keyCode = remoteButton.getKeyCode();
        // A null key code and an unmapped one are treated alike: nothing is sent.
        if (keyCode != null && keyMappings.containsKey(keyCode)) {
            mqttService.sendKey(keyMappings.get(keyCode));
            return true;
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        return mqttService != null && mqttService.isConnected();
    }

    @Override
    public void disconnect() {
        // The service object is kept, so the next connect reconfigures and reuses it.
        if (isConnected()) {
            mqttService.disconnect();
        }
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
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }
}
