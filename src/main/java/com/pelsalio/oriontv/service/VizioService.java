/*
 * Pairs with a TV over HTTPS and then sends it key presses and app-launch requests authorized by a
 * token. connect walks the candidate port list, sending a pairing-start PUT to each port until one
 * answers with status SUCCESS, and keeps the returned request token in a field. The UI then
 * switches to a PIN-entry screen, whose listener sends a pairing-pair PUT with that token and the
 * entered PIN. A successful pair response stores the auth token and marks the service connected,
 * after which sendCommand and launchApp reuse the port that was found and the token. Every request
 * is an asynchronous OkHttp enqueue, so results arrive on callback threads, which write the shared
 * fields (port, portCounter, pairingReqToken, authToken, isConnected), and each outcome is logged
 * as an analytics event through EventsHelper.
 */
package com.pelsalio.oriontv.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.ui.connect.CustomizedPairingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairing with a Vizio TV works as follows.
 * PUT /pairing/start with the payload:
 * "_url": "/pairing/start",
 * "DEVICE_ID": "AndroidRemote",
 * "DEVICE_NAME": "AndroidRemote Vizio"
 * The request is tried on each of the candidate ports until one succeeds.
 * If it succeeds, then the response looks like this:
 * {
 * "ITEM": {
 * "PAIRING_REQ_TOKEN": 0
 * },
 * "STATUS": {
 * "RESULT": "SUCCESS",
 * "DETAIL": ""
 * }
 * }
 * The "PAIRING_REQ_TOKEN" is kept to finish the pairing process later.
 * <p>
 * NOTE: a successful response from here, doesn't guarantee a successful pairing later on.
 * Once "PAIRING_REQ_TOKEN" is obtained, we need to finish off the pairing as follows.
 * <p>
 * PUT /pairing/pair with the payload:
 * "_url": "/pairing/pair",
 * "DEVICE_ID": "AndroidRemote",
 * "DEVICE_NAME": "AndroidRemote Vizio",
 * "CHALLENGE_TYPE": 1,
 * "PAIRING_REQ_TOKEN": 0,
 * "RESPONSE_VALUE": "1111"
 * <p>
 * Which will return the auth_token that, in turn, will be sent as the "AUTH" in the header for the next requests:
 * {
 * "ITEM": {
 * "auth_token": "<auth_token>"
 * },
 * "STATUS": {
 * "RESULT": "SUCCESS",
 * "DETAIL": ""
 * }
 * }
 * <p>
 * Once we have the auth_token, then we can launch apps and send commands.
 */
public class VizioService {

    /**
     * Content type for every request body; each payload is a JSON object serialized to a string.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /**
     * Created once in the constructor and handed out by getPairingListener, so the PIN screen's
     * completion reads the same pairingReqToken field that the start request wrote.
     */
    private CustomizedPairingFragment.Listener pairingListener;

    private String host;
    private FirebaseAnalytics firebaseAnalytics;

    private boolean isConnected = false;
    private Orchestrator orchestrator;
    private ICallback onConnectionFinishCallback;
    private Context context;
    /**
     * Written by a successful pairing-start response and read when the PIN listener fires, so the
     * pair request is only meaningful after a start has succeeded.
     */
    private int pairingReqToken;
    private String pinCode;
    /**
     * Port in use; connect sets it and each start failure advances it, and getUrl reuses it
     * afterwards for pair, key and launch requests.
     */
    private int port;
    /**
     * Candidate ports, tried in array order with portCounter as the index; with eleven entries,
     * one connect makes at most eleven start attempts before reporting failure.
     */
    private int[] availablePorts = new int[]{7345, 9000, 1234, 2870, 5101, 7892, 8009, 8099, 9080, 13000, 52113};
    /**
     * Index into availablePorts, reset to 0 by connect; after pairing it still points at the port
     * that answered, and sendCommand and launchApp log it as try_number.
     */
    private int portCounter = 0;
    /**
     * Null until a pair request succeeds; sendCommand and launchApp send nothing while it is null.
     */
    private String authToken;


    public VizioService(String host, Context context) {
        this.host = host;
        this.context = context;
        // The same context is cast here to Orchestrator and later to Activity in
        // navToPinRequestFragment, so it must be both; any other context throws
        // ClassCastException.
        this.orchestrator = (Orchestrator) context;
        this.firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        this.pairingListener = createPairingListener();
    }

    private CustomizedPairingFragment.Listener createPairingListener() {
        return new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(String pinCode) {
                // The PIN is stored and sent together with the token kept by the most recent
                // successful start request.
                VizioService.this.pinCode = pinCode;
                sendPairingPairRequest(pairingReqToken, pinCode);
            }

            // Cancelling sends no request and never calls onConnectionFinishCallback, so the
            // caller of connect gets no result.
            @Override
            public void onPairingCancelled() {

            }
        };
    }

    /**
     * Each call restarts the scan at the first port. The callback passed here is told of failure
     * only once every port has failed, or later by the pair request; a successful start alone does
     * not reach it.
     */
    public void connect(ICallback onConnectionFinishCallback) {
        portCounter = 0;
        this.onConnectionFinishCallback = onConnectionFinishCallback;
        port = availablePorts[portCounter];
        sendPairingStartRequest(getPairingRequestCallback(onConnectionFinishCallback));
    }

    private ICallback getPairingRequestCallback(ICallback onConnectionFinishCallback) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                navToPinRequestFragment();
            }

            @Override
            public void onFailure() {
                // The retry callback passes itself along, so the chain continues until a port
                // succeeds or the list runs out. Example: if 7345 and 9000 fail and 1234 answers
                // SUCCESS, portCounter ends at 2 and port at 1234.
                portCounter++;
                if (portCounter < availablePorts.length) {
                    port = availablePorts[portCounter];
                    sendPairingStartRequest(this);
                } else
                    onConnectionFinishCallback.onFailure();
            }
        };
    }

    /**
     * {
     * "ITEM": {
     * "PAIRING_REQ_TOKEN": 0
     * },
     * "STATUS": {
     * "RESULT": "SUCCESS",
     * "DETAIL": ""
     * }
     * }
     */
    private void sendPairingStartRequest(ICallback pairingRequestCallback) {
        String url = getUrl("pairing/start");
        JSONObject pairingStartPayload = getPairingStartPayload();
        Bundle params = new Bundle();
        // In this method try_number holds the port number itself, for example "9000" on the second
        // attempt, whereas sendCommand and launchApp store portCounter under the same key.
        params.putString("try_number", String.valueOf(port));
        RequestBody body = RequestBody.create(pairingStartPayload.toString(), JSON);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .put(body);
        OkHttpClient client = new OkHttpClient();
        // Callbacks run on an OkHttp worker thread rather than the UI thread, which is why a
        // success goes through navToPinRequestFragment's runOnUiThread.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                pairingRequestCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                // Any status other than 200 counts as a failure, so the next port is tried; the
                // response is closed before returning.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    response.close();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response code is not 200: " + response.code(), "false");
                    pairingRequestCallback.onFailure();
                    return;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response body is null", "false");
                    pairingRequestCallback.onFailure();
                    return;
                }

                // string() reads the whole body into memory and closes it, so the body is not read
                // again.
                String responseStringOfJson = responseBody.string();
                JSONObject responseJson;

                try {
                    responseJson = new JSONObject(responseStringOfJson);
                    // Keys are matched ignoring case. A missing STATUS object makes the next
                    // lookup throw JSONException, which the catch treats as a failure; a missing
                    // RESULT yields null, and equalsIgnoreCase then returns false, which is also a
                    // failure.
                    JSONObject status = (JSONObject) getValFromJsonIgnoreCase(responseJson, "STATUS");
                    String responseStatusString = (String) getValFromJsonIgnoreCase(status, "RESULT");
                    if (!"SUCCESS".equalsIgnoreCase(responseStatusString)) {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "responseStatusString is not SUCCESS: " + responseStatusString, "false");
                        pairingRequestCallback.onFailure();
                        return;
                    }

                    JSONObject item = (JSONObject) getValFromJsonIgnoreCase(responseJson, "ITEM");
                    // Stored in the field that the pairing listener later passes to
                    // sendPairingPairRequest.
                    pairingReqToken = (int) getValFromJsonIgnoreCase(item, "PAIRING_REQ_TOKEN");
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "done requesting pairing. obtained pairingReqToken", "true");
                    pairingRequestCallback.onSuccess();

                } catch (JSONException e) {
                    // A body that is not valid JSON is handled like any other failure, so the next
                    // port is tried.
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                    pairingRequestCallback.onFailure();
                    return;
                }
            }
        });
    }

    /**
     * {
     * "ITEM": {
     * "auth_token": "<auth_token>"
     * },
     * "STATUS": {
     * "RESULT": "SUCCESS",
     * "DETAIL": ""
     * }
     * }
     */
    private void sendPairingPairRequest(int pairingReqToken, String pinCode) {
        // Sent to the port on which the start request succeeded.
        String url = getUrl("pairing/pair");
        JSONObject pairingPairPayload = getPairingPairPayload(pairingReqToken, pinCode);
        Bundle params = new Bundle();

        RequestBody body = RequestBody.create(pairingPairPayload.toString(), JSON);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .put(body);
        OkHttpClient client = new OkHttpClient();
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "request failed", "false");
                // A failed pair goes straight to the connect caller; no other port is tried and no
                // new start request is made.
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    response.close();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "response code is not 200: " + response.code(), "false");
                    onConnectionFinishCallback.onFailure();
                    return;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "response body is null", "false");
                    onConnectionFinishCallback.onFailure();
                    return;
                }

                String responseStringOfJson = responseBody.string();
                JSONObject responseJson;

                try {
                    responseJson = new JSONObject(responseStringOfJson);
                    JSONObject status = (JSONObject) getValFromJsonIgnoreCase(responseJson, "STATUS");
                    String responseStatusString = (String) getValFromJsonIgnoreCase(status, "RESULT");
                    if (!"SUCCESS".equalsIgnoreCase(responseStatusString)) {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "responseStatusString is not SUCCESS: " + responseStatusString, "false");
                        onConnectionFinishCallback.onFailure();
                        return;
                    }

                    JSONObject item = (JSONObject) getValFromJsonIgnoreCase(responseJson, "ITEM");
                    // The token is stored and isConnected set before onSuccess runs, so the
                    // callback can call sendCommand or launchApp at once.
                    authToken = (String) getValFromJsonIgnoreCase(item, "auth_token");
                    isConnected = true;
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "done pairing, and we are connected", "true");
                    onConnectionFinishCallback.onSuccess();

                } catch (JSONException e) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", e.getMessage(), "false");
                    onConnectionFinishCallback.onFailure();
                    return;
                }
            }
        });
    }

    /**
     * Method may return null, if the key was not found.
     */
    private static Object getValFromJsonIgnoreCase(final JSONObject json, final String key) throws JSONException {
        if (json == null)
            throw new JSONException("Main object was null");

        Iterator<?> it = json.keys();
        while (it.hasNext()) {
            String k = (String) it.next();

            if (k.equalsIgnoreCase(key)) {
                return json.get(k);
            }
        }
        return null;
    }

    /**
     * CHALLENGE_TYPE is fixed at 1, and RESPONSE_VALUE carries the PIN exactly as entered, as a
     * string.
     */
    private JSONObject getPairingPairPayload(int pairingReqToken, String pinCode) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("_url", "/pairing/pair");
            payload.put("DEVICE_ID", "AndroidRemote");
            payload.put("DEVICE_NAME", "AndroidRemote Vizio");
            payload.put("CHALLENGE_TYPE", 1);
            payload.put("PAIRING_REQ_TOKEN", pairingReqToken);
            payload.put("RESPONSE_VALUE", pinCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }

    /**
     * Same device identity as the pair payload, but without a token or PIN.
     */
    private JSONObject getPairingStartPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("_url", "/pairing/start");
            payload.put("DEVICE_ID", "AndroidRemote");
            payload.put("DEVICE_NAME", "AndroidRemote Vizio");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    private String getUrl(String specific) {
        return "https://" + host + ":" + port + "/" + specific;
    }

    /**
     * Runs on the UI thread because it is called from an OkHttp callback thread; the remote type
     * is set before navigating to the pairing screen.
     */
    private void navToPinRequestFragment() {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                orchestrator.setRemoteType(RemoteType.VIZIO.getValue());
                orchestrator.getNavigation().navigate(R.id.nav_pairing);
            }
        });
    }

    /**
     * Sends a single key press, authorized by the "AUTH" header.
     */
    public void sendCommand(int codeset, int code) {
        Bundle params = new Bundle();
        // Logs the index of the port found during pairing, not the port number.
        params.putString("try_number", String.valueOf(portCounter));

        // Without a token nothing is sent and nothing is thrown; only isConnected drops to false,
        // and the caller gets no other signal.
        if (authToken == null) {
            isConnected = false;
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "authToken is null. disconnecting...", "false");
            return;
        }

        String url = getUrl("key_command/");
        String payload = getCommandPayload(codeset, code);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(payload, JSON);
        // The token from the pair response is sent as the AUTH header on the port found during
        // pairing.
        Request request = new Request.Builder().url(url).put(body).addHeader("AUTH", authToken).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed sending key", "false");
            }

            // Any HTTP response, whatever its code, is logged as "success sending key" with the
            // code in params; no body is read and the response is closed.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "success sending key", "true");
                response.close();
            }
        });

    }

    /**
     * EXAMPLE:
     * {
     *   "_url": "/key_command/",
     *   "KEYLIST": [
     *     {
     *       "CODESET": 5,
     *       "CODE": 3,
     *       "ACTION": "KEYPRESS"
     *     }
     *   ]
     * }
     */
    private String getCommandPayload(int codeset, int code) {
        // KEYLIST always holds exactly one entry with ACTION KEYPRESS, so each call sends a single
        // press of the given codeset and code.
        JSONObject payload = new JSONObject();
        try {
            JSONObject keyListItem = new JSONObject();
            keyListItem.put("CODESET", codeset);
            keyListItem.put("CODE", code);
            keyListItem.put("ACTION", "KEYPRESS");
            payload.put("_url", "/key_command/");
            // Builds the one-element array that holds the key entry.
            payload.put("KEYLIST", new JSONArray(new JSONObject[]{keyListItem}));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * EXAMPLE payload:
     * {"_url": "/app/launch", "VALUE": {"APP_ID": "3", "NAME_SPACE": 4, "MESSAGE": ""}}
     */
    public void launchApp(int nameSpace, String appId, String message) {
        Bundle params = new Bundle();
        // As in sendCommand, try_number is the port index from pairing.
        params.putString("try_number", String.valueOf(portCounter));

        // Same token check as sendCommand: with no token, no launch request is sent.
        if (authToken == null) {
            isConnected = false;
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "launch_app_event", "authToken is null. disconnecting...", "false");
            return;
        }

        String url = getUrl("app/launch/");
        String payload = getLaunchAppPayload(nameSpace, appId, message);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(payload, JSON);
        Request request = new Request.Builder().url(url).put(body).addHeader("AUTH", authToken).build();
        // As with key commands, every HTTP response is logged as a success along with its code;
        // only network failures are logged as failed.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "launch_app_event", "failed launching app", "false");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "launch_app_event", "success launching app", "true");
                response.close();
            }
        });
    }

    /**
     * APP_ID goes in as a string and NAME_SPACE as a number; with org.json, a null message removes
     * the MESSAGE key rather than storing a null.
     */
    private String getLaunchAppPayload(int nameSpace, String appId, String message) {
        JSONObject payload = new JSONObject();
        JSONObject valJson = new JSONObject();
        try {
            valJson.put("APP_ID", appId);
            valJson.put("NAME_SPACE", nameSpace);
            valJson.put("MESSAGE", message);
            payload.put("_url", "/app/launch");
            payload.put("VALUE", valJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * Becomes true only when a pair request succeeds, and false only when sendCommand or launchApp
     * finds no token.
     */
    public boolean isConnected() {
        return isConnected;
    }

    public String getHost() {
        return host;
    }

    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }
}
