/*
 * Connects to an MQTT broker through the Paho Android client, subscribes to one topic and
 * publishes key strings to another, logging each step as an analytics event. The caller first sets
 * hostname, port, protocol and topics and calls createConnectionOptions, then calls connect with a
 * callback. connect builds a fresh client, adds a TLS socket factory from bundled key stores when
 * the protocol code is secured, and connects asynchronously. On success it subscribes, and only
 * then reports success. Messages on topics ending in sourcelist are queued for getMessage, and the
 * connected flag is updated from the connect, subscribe and connection-lost callbacks.
 */
package com.pelsalio.oriontv.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.EventsHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttCustomService {

    /**
     * Opens both the client key store and the trust store, and also unlocks the client key.
     */
    private static final String KEY_PASSWORD = "<KEY_PASSWORD>";
    private int mqttPort = 36669;
    /**
     * Values of 1001 or more select SSL; the default of 1 selects plain TCP, as decided by
     * isSecuredTransportProtocol.
     */
    private int transportProtocol = 1;
    private int timeout = 1000;
    private MqttAndroidClient client;
    /**
     * Set true when the broker connection succeeds or through setConnected; cleared by disconnect,
     * a lost connection, a subscribe failure or a connect exception.
     */
    private boolean connected = false;
    private String topicSubscribe;
    private String topicPublish;
    private FirebaseAnalytics firebaseAnalytics;
    private MqttConnectOptions mqttConnectOptions;
    private String hostname;
    private final Context context;
    /**
     * Filled by messageArrived with sourcelist payloads and drained one at a time by getMessage,
     * first in, first out.
     */
    private Queue<String> incomingMessages = new LinkedList<>();


    public MqttCustomService(Context context) {
        this.context = context;
        // The context must be an Orchestrator because the analytics instance is taken from it; any
        // other Context fails here with a ClassCastException.
        Orchestrator orchestrator = (Orchestrator) context;
        firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
    }

    /**
     * Must run before connect, which adds the socket factory to these options and passes them to
     * the client; the password must be non-null because it is converted with toCharArray.
     */
    public void createConnectionOptions(String userName, String password) {
        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setUserName(userName);
        mqttConnectOptions.setPassword(password.toCharArray());
    }

    /**
     * The client reference and the flag are cleared even when the disconnect call throws, so the
     * next connect starts with a new client.
     */
    public void disconnect() {
        try {
            if (client != null) {
                client.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        client = null;
        this.connected = false;
    }

    /**
     * The callback gets onSuccess only after both the connect and the topic subscription succeed.
     * onFailure comes either synchronously, from a thrown MqttException, or later from the Paho
     * listener.
     */
    public void connect(ICallback onConnectionFinishCallback) {
        final Bundle params = new Bundle();

        client = createClient();

        if (client != null) {
            try {
                // Trust material comes from the remoteca raw resource and client credentials from
                // remoteclientmobile. Both streams are closed once the socket factory has been
                // built, because the key stores have been loaded from them by then.
                if (isSecuredTransportProtocol()) {
                    InputStream trustKeyStream = context.getResources().openRawResource(R.raw.remoteca);
                    InputStream clientKeyStream = context.getResources().openRawResource(R.raw.remoteclientmobile);
                    SSLSocketFactory socketFactory = createSSLSocketFactory(clientKeyStream, trustKeyStream, KEY_PASSWORD, KEY_PASSWORD);
                    mqttConnectOptions.setSocketFactory(socketFactory);

                    if (trustKeyStream != null) {
                        try {
                            trustKeyStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (clientKeyStream != null) {
                        try {
                            clientKeyStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Port and protocol are attached to every connect analytics event, and failure
                // messages repeat them, so each log shows which configuration was tried.
                params.putString("try_v", String.valueOf(mqttPort));
                params.putString("v_protocol", String.valueOf(transportProtocol));

                client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i("MotionScene", "connect succeed");
                        // Marked connected before subscribing; if the subscription then fails,
                        // subscribeTopic clears the flag again.
                        connected = true;
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", "succeed connecting", "true");
                        subscribeTopic(onConnectionFinishCallback);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.i("MotionScene", "connect failed");
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", exception.getMessage() + " " + mqttPort + " " + transportProtocol, "false");

                        onConnectionFinishCallback.onFailure();
                    }
                });
            } catch (MqttException e) {
                connected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", e.getMessage() + " - couldn't connect " + mqttPort + " " + transportProtocol, "false");
                onConnectionFinishCallback.onFailure();
            }

        } else {
            connected = false;
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", "failed create client", "false");
            onConnectionFinishCallback.onFailure();
        }
    }

    /**
     * Loads a BKS trust store into X509 trust managers and a PKCS12 client store into X509 key
     * managers, then combines both in a TLS context. Any key store, algorithm or certificate error
     * is logged as an mqtt_create_key event and yields null instead of throwing.
     */
    private SSLSocketFactory createSSLSocketFactory(InputStream clientKeyStream, InputStream trustKeyStream,
                                                    String clientStorePassword, String trustStorePassword) {
        try {
            KeyStore trustkeyStore = KeyStore.getInstance("BKS");
            trustkeyStore.load(trustKeyStream, trustStorePassword.toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(trustkeyStore);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(clientKeyStream, clientStorePassword.toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, clientStorePassword.toCharArray());

            SSLContext sslContext = SSLContext.getInstance("tls");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

            return sslContext.getSocketFactory();
        } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException | CertificateException e) {
            Bundle params = new Bundle();
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "mqtt_create_key", "failed key: " + e.getMessage(), "false");
        }

        return null;
    }

    private MqttAndroidClient createClient() {
        // A random UUID gives every client, and so every reconnect, a distinct client id. The URL
        // is fixed from hostname, port and protocol at this moment, so those setters must be
        // called before connect.
        final MqttAndroidClient client = new MqttAndroidClient(context, generateConnectionURL(), UUID.randomUUID().toString());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.i("MotionScene", "connection lost");
                // Only the flag is reset here and no reconnect is attempted, so the caller has to
                // call connect again.
                connected = false;
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.i("MotionScene", "topic: " + topic + ", msg: " + new String(message.getPayload()));
                // Only messages whose topic ends with sourcelist are queued; all others are just
                // logged.
                if (topic.endsWith("sourcelist")) {
                    incomingMessages.add(message.toString());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.i("MotionScene", "msg delivered");
            }
        });

        return client;
    }

    /**
     * Returns and removes the oldest queued message, or null when the queue is empty.
     */
    public String getMessage() {

        if (incomingMessages.size() > 0) {
            return incomingMessages.poll();
        }
        return null;
    }

    private void subscribeTopic(ICallback onConnectionFinishCallback) {
        final Bundle params = new Bundle();
        try {
            // Subscribes with QoS 0 to the topic set by setTopicSubscribe; the caller's connection
            // callback is completed here rather than in connect.
            client.subscribe(getTopicSubscribe(), 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.w("Mqtt", "Subscribed!");
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "subscribe_topic_event", "succeed connecting", "true");
                    onConnectionFinishCallback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "subscribe_topic_event", "request failed", "false");
                    connected = false;
                    onConnectionFinishCallback.onFailure();
                }
            });
        } catch (MqttException e) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "subscribe_topic_event", e.getMessage(), "false");
            connected = false;
            onConnectionFinishCallback.onFailure();
        }
    }

    /**
     * Publishes the key's bytes to the publish topic. sent reflects only that publish did not
     * throw, because delivery is reported later through deliveryComplete.
     */
    public void sendKey(String key) {
        Bundle params = new Bundle();
        MqttMessage mqttMessage = key != null ? new MqttMessage(key.getBytes()) : null;

        boolean sent = true;
        try {
            client.publish(getTopicPublish(), mqttMessage);
        } catch (MqttException e) {
            e.printStackTrace();
            sent = false;
        }

        if (sent) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_mqtt_key_event", "success sending key", "true");
        } else {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_mqtt_key_event", "failed sending key", "false");
        }
    }

    private String generateConnectionURL() {
        if (isSecuredTransportProtocol()) {
            return "ssl://" + hostname + ":" + mqttPort;
        } else {
            return "tcp://" + hostname + ":" + mqttPort;
        }
    }

    /**
     * Threshold on the numeric protocol code: 1000 and below mean plain TCP, 1001 and above mean
     * SSL.
     */
    private boolean isSecuredTransportProtocol() {
        return transportProtocol >= 1001;
    }

    public String getTopicSubscribe() {
        return topicSubscribe;
    }

    public void setTopicSubscribe(String topicSubscribe) {
        this.topicSubscribe = topicSubscribe;
    }

    public String getTopicPublish() {
        return topicPublish;
    }

    public void setTopicPublish(String topicPublish) {
        this.topicPublish = topicPublish;
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public void setMqttPort(int mqttPort) {
        this.mqttPort = mqttPort;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(int transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public void setClient(MqttAndroidClient client) {
        this.client = client;
    }
}
