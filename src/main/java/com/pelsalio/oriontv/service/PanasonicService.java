/*
 * Sends SOAP commands over HTTP to a device at a fixed port and probes whether that device
 * answers. sendCommand and launchApp each build an XML argument fragment. buildSoapRequest wraps
 * it in a SOAP envelope, and sendSoapRequest posts it asynchronously with a matching SOAPAction
 * header, logging only the response. getResponseFromHost fetches the device description to test
 * reachability, then sets isConnected and completes the caller's callback. Every outcome is
 * recorded as an analytics event.
 */
package com.pelsalio.oriontv.service;

import android.content.Context;
import android.os.Bundle;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.common.EventsHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PanasonicService {

    /**
     * Content type for every SOAP request body.
     */
    private final static MediaType XML = MediaType.parse("text/xml");
    private static final String PATH_CONTROL_NRC = "nrc/control_0";
    private static final String PATH_CONTROL_NRC_DDD = "nrc/ddd.xml";
    private static final String URN_REMOTE_CONTROL = "panasonic-com:service:p00NetworkControl:1";
    private final int port = 55000;
    private String host;
    private FirebaseAnalytics firebaseAnalytics;
    private boolean isConnected = false;

    public PanasonicService(String host, Context context) {
        Orchestrator orchestrator = (Orchestrator) context;
        firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        this.host = host;
    }

    private String getUrl(String host, int port, String path) {
        return "http://" + host + ":" + port + "/" + path;
    }

    public void launchApp(String key) {
        String arg = "<X_AppType>vc_app</X_AppType>";

        // A key of exactly 16 characters is sent as a product_id and any other length as a
        // resource_id; for example, a 10-character key becomes resource_id= followed by the key.
        if (key.length() != 16) {
            arg += "<X_LaunchKeyword>resource_id=" + key + "</X_LaunchKeyword>";
        } else {
            arg += "<X_LaunchKeyword>product_id=" + key + "</X_LaunchKeyword>";
        }

        buildSoapRequest(PATH_CONTROL_NRC, URN_REMOTE_CONTROL, "X_LaunchApp", arg);
    }

    public void sendCommand(String code) {
        String arg = "<X_KeyEvent>" + code + "</X_KeyEvent>";
        buildSoapRequest(PATH_CONTROL_NRC, URN_REMOTE_CONTROL, "X_SendKey", arg);
    }

    /**
     * Puts the method element, in the namespace urn: plus the given urn, and its argument inside a
     * SOAP body. Method and argument are inserted without escaping, so callers pass ready-made
     * XML.
     */
    private void buildSoapRequest(String path, String urn, String method, String arg) {
        String requestXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                "<m:" + method + " xmlns:m=\"urn:" + urn + "\">" + arg + "</m:" + method + ">" +
                "</s:Body>" +
                "</s:Envelope>";

        sendSoapRequest(path, urn, method, requestXML);
    }

    private void sendSoapRequest(String path, String urn, String method, String requestXML) {
        final Bundle params = new Bundle();
        String url = getUrl(host, port, path);

        OkHttpClient httpclient = new OkHttpClient();

        RequestBody requestBody = RequestBody.create(requestXML, XML);

        // The SOAPAction header is the quoted urn, a hash and the method name, matching the
        // element in the body. Content-Length is taken from the character count of the XML string.
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Host", host + ":" + port)
                .addHeader("Content-Length", String.valueOf(requestXML.length()))
                .addHeader("SOAPAction", "\"urn:" + urn + "#" + method + "\"")
                .build();

        // The call runs asynchronously and its result is only logged, never returned to the
        // caller. A 200 response is read in full to log its length, and any other status is closed
        // unread.
        httpclient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                int responseLength = 0;
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody body = response.body();
                    responseLength = body != null ? body.string().length() : 0;
                } else {
                    responseLength = 0;
                    response.close();
                }
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "response length: " + responseLength, "true");
            }

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed to connect", "false");
            }
        });
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Probes the host with an HTTP GET of the device description. Any HTTP response, whatever its
     * status code, marks the service connected and reports success; only a transport failure
     * reports onFailure.
     */
    public void getResponseFromHost(ICallback onConnectionFinishCallback) {
        final Bundle params = new Bundle();
        String url = getUrl(host, port, PATH_CONTROL_NRC_DDD);

        OkHttpClient httpclient = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        httpclient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                ResponseBody body = response.body();
                int responseLength = body!= null? body.string().length(): 0;

                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "got response length: " + responseLength, "true");
                // Set on OkHttp's background thread just before the callback runs, so the callback
                // already sees isConnected as true.
                isConnected = true;
                onConnectionFinishCallback.onSuccess();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                isConnected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "failed to connect", "false");
                onConnectionFinishCallback.onFailure();
            }
        });
    }

}
