/*
 * Controls a networked TV over HTTP: it registers with the TV, optionally using a pairing PIN,
 * keeps the session cookie the TV returns, and sends remote-key codes as SOAP requests. connect
 * starts registration at /sony/accessControl. A failed first try without a PIN opens the pairing
 * screen, and the PIN entered there comes back through the pairing listener for a second try that
 * reports straight to the connect callback. sendCommand needs the stored cookie and looks up key
 * codes first in the map fetched from /sony/system by fetchIrcCodesFromTv, then in a built-in
 * table. Network replies arrive on OkHttp's callback threads, so UI navigation is posted to the
 * main thread, and the context must be both an Orchestrator and an Activity.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonyService {

    /**
     * Content type of the JSON-RPC bodies posted to the system and access-control endpoints.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /**
     * Content type of the SOAP envelope that sendCommand posts to the IRCC endpoint.
     */
    private static final MediaType XML = MediaType.parse("text/xml");

    /**
     * Set true by either auth callback on success, and false on auth failure or when sendCommand
     * finds no cookie; it is written from OkHttp callback threads and read through isConnected().
     */
    private boolean isConnected;

    private String host;
    private Context context;

    /**
     * Raw Set-Cookie header from the last registration answered with 200, or null after a non-200
     * answer; sendCommand sends nothing while it is null.
     */
    private String authCookie;

    private CustomizedPairingFragment.Listener pairingListener;

    private String deviceName;

    /**
     * Key name to code map filled from the TV's reply on an OkHttp callback thread while callers
     * may read it, hence the concurrent map; it stays empty until a fetch succeeds.
     */
    private Map<String, String> ircCodes;

    /**
     * Set by connect and told the final result of every auth path, so connect must have run before
     * the pairing listener fires.
     */
    private ICallback onConnectionFinishCallback;

    /**
     * PIN kept after pairing, so later connect calls send it directly and skip the pairing screen.
     */
    private String pinCode;

    private FirebaseAnalytics firebaseAnalytics;
    private Orchestrator orchestrator;

    /**
     * Builds the fallback code table here, so getIrcCodes and sendCommand have codes before any
     * fetch from the TV.
     */
    public SonyService(String host, String deviceName, Context context) {
        this.isConnected = false;
        this.ircCodes = new ConcurrentHashMap<>();
        this.hardCodedIrcCodes = new HashMap<>();
        this.deviceName = deviceName;
        this.host = host;
        this.context = context;
        // Throws ClassCastException unless the context is an Orchestrator; navToPinRequestFragment
        // also casts it to Activity.
        this.orchestrator = (Orchestrator) context;
        this.firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        this.pairingListener = createPairingListener();
        createHardCodedIrcCodes();
    }

    /**
     * Every URL is rebuilt from host per request, so a new host affects only requests started
     * after this call.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Fallback codes, assigned in the constructor before createHardCodedIrcCodes fills them; used
     * per key by sendCommand and as a whole by getIrcCodes when the fetched map is empty.
     */
    private HashMap<String, String> hardCodedIrcCodes;

    /**
     * Key names must match exactly, case included, the names callers pass to sendCommand, because
     * lookups are plain map gets.
     */
    private void createHardCodedIrcCodes() {
        hardCodedIrcCodes.put("Power", "AAAAAQAAAAEAAAAVAw==");
        hardCodedIrcCodes.put("Input", "AAAAAQAAAAEAAAAlAw==");
        hardCodedIrcCodes.put("SyncMenu", "AAAAAgAAABoAAABYAw==");
        hardCodedIrcCodes.put("Hdmi1", "AAAAAgAAABoAAABaAw==");
        hardCodedIrcCodes.put("Hdmi2", "AAAAAgAAABoAAABbAw==");
        hardCodedIrcCodes.put("Hdmi3", "AAAAAgAAABoAAABcAw==");
        hardCodedIrcCodes.put("Hdmi4", "AAAAAgAAABoAAABdAw==");
        hardCodedIrcCodes.put("Num0", "AAAAAQAAAAEAAAAJAw==");
        hardCodedIrcCodes.put("Num1", "AAAAAQAAAAEAAAAAAw==");
        hardCodedIrcCodes.put("Num2", "AAAAAQAAAAEAAAABAw==");
        hardCodedIrcCodes.put("Num3", "AAAAAQAAAAEAAAACAw==");
        hardCodedIrcCodes.put("Num4", "AAAAAQAAAAEAAAADAw==");
        hardCodedIrcCodes.put("Num5", "AAAAAQAAAAEAAAAEAw==");
        hardCodedIrcCodes.put("Num6", "AAAAAQAAAAEAAAAFAw==");
        hardCodedIrcCodes.put("Num7", "AAAAAQAAAAEAAAAGAw==");
        hardCodedIrcCodes.put("Num8", "AAAAAQAAAAEAAAAHAw==");
        hardCodedIrcCodes.put("Num9", "AAAAAQAAAAEAAAAIAw==");
        hardCodedIrcCodes.put("Dot(.)", "AAAAAgAAAJcAAAAdAw==");
        hardCodedIrcCodes.put("CC", "AAAAAgAAAJcAAAAoAw==");
        hardCodedIrcCodes.put("Red", "AAAAAgAAAJcAAAAlAw==");
        hardCodedIrcCodes.put("Green", "AAAAAgAAAJcAAAAmAw==");
        hardCodedIrcCodes.put("Yellow", "AAAAAgAAAJcAAAAnAw==");
        hardCodedIrcCodes.put("Blue", "AAAAAgAAAJcAAAAkAw==");
        hardCodedIrcCodes.put("Up", "AAAAAQAAAAEAAAB0Aw==");
        hardCodedIrcCodes.put("Down", "AAAAAQAAAAEAAAB1Aw==");
        hardCodedIrcCodes.put("Right", "AAAAAQAAAAEAAAAzAw==");
        hardCodedIrcCodes.put("Left", "AAAAAQAAAAEAAAA0Aw==");
        hardCodedIrcCodes.put("Confirm", "AAAAAQAAAAEAAABlAw==");
        hardCodedIrcCodes.put("Help", "AAAAAgAAAMQAAABNAw==");
        hardCodedIrcCodes.put("Display", "AAAAAQAAAAEAAAA6Aw==");
        hardCodedIrcCodes.put("Options", "AAAAAgAAAJcAAAA2Aw==");
        hardCodedIrcCodes.put("Back", "AAAAAgAAAJcAAAAjAw==");
        hardCodedIrcCodes.put("Home", "AAAAAQAAAAEAAABgAw==");
        hardCodedIrcCodes.put("VolumeUp", "AAAAAQAAAAEAAAASAw==");
        hardCodedIrcCodes.put("VolumeDown", "AAAAAQAAAAEAAAATAw==");
        hardCodedIrcCodes.put("Mute", "AAAAAQAAAAEAAAAUAw==");
        hardCodedIrcCodes.put("Audio", "AAAAAQAAAAEAAAAXAw==");
        hardCodedIrcCodes.put("ChannelUp", "AAAAAQAAAAEAAAAQAw==");
        hardCodedIrcCodes.put("ChannelDown", "AAAAAQAAAAEAAAARAw==");
        hardCodedIrcCodes.put("Play", "AAAAAgAAAJcAAAAaAw==");
        hardCodedIrcCodes.put("Pause", "AAAAAgAAAJcAAAAZAw==");
        hardCodedIrcCodes.put("Stop", "AAAAAgAAAJcAAAAYAw==");
        hardCodedIrcCodes.put("FlashPlus", "AAAAAgAAAJcAAAB4Aw==");
        hardCodedIrcCodes.put("FlashMinus", "AAAAAgAAAJcAAAB5Aw==");
        hardCodedIrcCodes.put("Prev", "AAAAAgAAAJcAAAA8Aw==");
        hardCodedIrcCodes.put("Next", "AAAAAgAAAJcAAAA9Aw==");
    }


    private CustomizedPairingFragment.Listener createPairingListener() {
        return new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(String pin) {
                // Stored before the attempt, so a later connect reuses this PIN even if the
                // attempt now fails.
                pinCode = pin;
                // Uses the no-retry callback, so a rejected PIN reports failure to the connect
                // callback instead of opening the pairing screen again.
                attemptAuth(getAttemptAuthCallbackNoRetry(), pinCode);
            }

            // Cancelling does nothing, so the connect callback is not told of any result.
            @Override
            public void onPairingCancelled() {
            }
        };
    }

    /**
     * Requests the ircCode list from the TV.
     */
    public void fetchIrcCodesFromTv() {
        // Shared with the async callback, which adds response_code before logging the outcome.
        final Bundle params = new Bundle();
        final String url = "http://" + host + "/sony/system";

        JSONObject payload = null;
        try {
            // On a JSONException the payload stays null.
            payload = getIrcCodesPayload();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new client is made for each request.
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(payload.toString(), JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("SOAPAction", "urn:schemas-sony-com:service:IRCC:1#X_SendIRCC")
                .build();

        // Returns right away; ircCodes is filled later on the callback thread, and until then
        // lookups use the built-in table.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", e.getMessage(), "false");
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int responseCode = response.code();
                params.putString("response_code", String.valueOf(responseCode));

                // Only a 200 reply is parsed; any other code is just logged.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            resolveIrcCodesFromResponse(responseBody);
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "got irc", "true");
                        } catch (JSONException e) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", e.getMessage(), "false");
                        }
                    } else {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "response body is null", "false");
                    }
                } else {
                    // Closed here because only the 200 path reads the body, and reading it with
                    // string() closes it.
                    response.close();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "response code is not 200: " + responseCode, "false");
                }
            }
        });
    }

    /**
     * Populates ircCodes with data of the getRemoteControllerInfo TV call
     *
     * @param responseBody response body received from TV
     */
    private void resolveIrcCodesFromResponse(ResponseBody responseBody) throws IOException, JSONException {
        // string() reads the whole body and closes it.
        JSONObject jsonResponse = new JSONObject(responseBody.string());
        // Expects result to be an array whose item at index 1 is an array of name/value objects,
        // e.g. {"result":[{}, [{"name":"Mute","value":"v"}]]} puts Mute to v; another shape throws
        // JSONException or ClassCastException.
        JSONArray jsonArray = (JSONArray) jsonResponse.getJSONArray("result").get(1);

        // put overwrites a repeated name, so the later entry wins, and names from an earlier fetch
        // that the new reply lacks are kept.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonKeyValue = (JSONObject) jsonArray.get(i);
            ircCodes.put(
                    jsonKeyValue.getString("name"),
                    jsonKeyValue.getString("value")
            );
        }
    }

    /**
     * Builds the payload for the getRemoteControllerInfo TV call to get the Ircc codes of TV
     *
     * @return body payload
     */
    private JSONObject getIrcCodesPayload() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("method", "getRemoteControllerInfo");
        String[] emptyParams = new String[]{};
        params.put("params", new JSONArray(emptyParams));
        // The request id is fixed and the reply is not matched against it.
        params.put("id", 10);
        params.put("version", "1.0");
        return params;
    }

    /**
     * Without a stored PIN it first tries registering bare, and a failure opens the pairing
     * screen; with a PIN it tries once and reports the result.
     */
    public void connect(ICallback callback) {
        onConnectionFinishCallback = callback;
        if (pinCode == null) {
            attemptAuth(getAttemptAuthCallbackPINRetry());
        } else {
            attemptAuth(getAttemptAuthCallbackNoRetry(), pinCode);
        }
    }

    /**
     * Produces an attemptAuthCallback that, in case of failure, navigates to the PIN
     * pairing screen.
     *
     * @return attemptAuthCallback
     */
    private ICallback getAttemptAuthCallbackPINRetry() {
        return new ICallback() {
            @Override
            public void onSuccess() {
                // On success both callbacks report straight to the connect callback.
                isConnected = true;
                onConnectionFinishCallback.onSuccess();
            }

            @Override
            public void onFailure() {
                isConnected = false;
                // The connect callback is not called here; the result comes later from the PIN
                // attempt started by the pairing listener.
                navToPinRequestFragment();
            }
        };
    }

    /**
     * Produces an attemptAuthCallback that, in case of failure, does not retry and reports
     * the failure to the connection callback directly.
     *
     * @return attemptAuthCallback
     */
    private ICallback getAttemptAuthCallbackNoRetry() {
        return new ICallback() {
            @Override
            public void onSuccess() {
                isConnected = true;
                onConnectionFinishCallback.onSuccess();
            }

            @Override
            public void onFailure() {
                isConnected = false;
                onConnectionFinishCallback.onFailure();
            }
        };
    }

    /**
     * Auth callbacks run on OkHttp threads, so navigation is posted to the UI thread of the
     * context, which must be an Activity.
     */
    private void navToPinRequestFragment() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The remote type is set before navigating, so it is already set when the pairing
                // destination opens.
                orchestrator.setRemoteType(RemoteType.SONY.getValue());
                orchestrator.getNavigation().navigate(R.id.nav_pairing);
            }
        });
    }

    /**
     * Attempts authentication to the TV without a PIN.
     */
    private void attemptAuth(ICallback attemptAuthCallback) {
        // A null PIN means no Authorization header is added.
        attemptAuth(attemptAuthCallback, null);
    }

    /**
     * Sends the actRegister call to the TV, with basic auth when a PIN is given, and
     * stores the returned auth cookie on success.
     *
     * @param attemptAuthCallback Callback to implement in case of success/failure
     * @param pin                 PIN to be used, or null for none
     */
    private void attemptAuth(ICallback attemptAuthCallback, String pin) {
        final Bundle params = new Bundle();
        // Logged with the outcome to tell PIN and bare attempts apart.
        params.putString("using_pin", pin == null ? "false" : "true");
        final String url = "http://" + host + "/sony/accessControl";
        // The client id is the device name plus ":1", e.g. "Phone" gives "Phone:1", and is sent in
        // both parameter objects.
        String connectedDeviceId = deviceName + ":1";

        JSONObject payload;
        try {
            payload = getAuthPayload(connectedDeviceId);
        } catch (JSONException e) {
            // A payload error goes to the connect callback directly, bypassing
            // attemptAuthCallback, so no pairing screen opens.
            onConnectionFinishCallback.onFailure();
            return;
        }

        RequestBody body = RequestBody.create(payload.toString(), JSON);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);

        // Must run before build(), because it adds the Authorization header to the builder.
        OkHttpClient client = getAuthAttemptOkHttpClient(pin, requestBuilder);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                // Transport errors also bypass attemptAuthCallback, so even the PIN-retry path
                // reports failure without navigating, and isConnected is left unchanged.
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closed first; status code and headers stay readable without the body.
                response.close();
                params.putString("response_code", String.valueOf(response.code()));
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // The Set-Cookie header is stored as the auth value whose cookie sendCommand
                    // later sends. It may be null if the TV answers 200 without that header, and
                    // sendCommand then refuses to send keys.
                    authCookie = response.header("Set-Cookie");
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "done pairing, starting auth", "true");
                    attemptAuthCallback.onSuccess();
                } else {
                    // Cleared so sendCommand refuses to send keys until a later registration
                    // succeeds.
                    authCookie = null;
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response code is not 200: " + response.code(), "false");
                    attemptAuthCallback.onFailure();
                }
            }
        });
    }

    /**
     * Returns a new OkHttpClient, adding a basic Authorization header with the PIN to the
     * request builder when a PIN is given.
     *
     * @param pin             PIN code to be used, or null for none
     * @param requestBuilder  builder of the auth request
     * @return the client
     */
    private OkHttpClient getAuthAttemptOkHttpClient(String pin, Request.Builder requestBuilder) {
        OkHttpClient client = new OkHttpClient();
        if (pin != null) {
            // Basic credentials use an empty user name and the PIN as password, giving "Basic "
            // followed by the Base64 of ":" plus the PIN.
            requestBuilder.addHeader("Authorization", Credentials.basic("", pin));
        }
        return client;
    }

    /**
     * Builds the payload of the call to attemptAuth TV API
     *
     * @param clientId clientID of the actual device
     * @return Body payload
     */
    private JSONObject getAuthPayload(String clientId) throws JSONException {
        JSONObject params = new JSONObject();
        // Fixed request id, like the one used for the code fetch.
        params.put("id", 13);
        params.put("method", "actRegister");
        params.put("version", "1.0");
        JSONObject clientParam = new JSONObject();
        clientParam.put("clientid", clientId);
        clientParam.put("nickname", deviceName);
        JSONObject wolParam = new JSONObject();
        wolParam.put("clientid", clientId);
        wolParam.put("value", "yes");
        wolParam.put("nickname", deviceName);
        wolParam.put("function", "WOL");
        // Params become [clientParam, [wolParam]]; the inner Java array is wrapped by org.json
        // into a nested JSON array.
        Object[] paramsArray = new Object[]{clientParam, new JSONObject[]{wolParam}};
        params.put("params", new JSONArray(paramsArray));
        return params;
    }

    /**
     * Sends the IRCC code matching the given key name, taken from the codes read from the TV
     * or else from the hardcoded ones.
     *
     * @param irccName key to be looked for in the ircCodes variable (attributes of TV)
     */
    public void sendCommand(String irccName) {
        final Bundle params = new Bundle();

        // Without a cookie the key is dropped, the service marks itself disconnected, and only a
        // log event is sent.
        if (authCookie == null) {
            isConnected = false;
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "authToken is null. disconnecting...", "false");
            return;
        }
        String url = "http://" + host + "/sony/IRCC";
        String ircc;
        // A name present in the fetched map wins; otherwise the built-in table is used, and a name
        // in neither yields null, which format writes as the text null.
        if (ircCodes.size() > 0 && ircCodes.containsKey(irccName)) {
            ircc = ircCodes.get(irccName);
        } else {
            ircc = hardCodedIrcCodes.get(irccName);
        }

        // The code is inserted as is inside IRCCCode, with no XML escaping.
        String body = "" +
                String.format("<?xml version=\"1.0\"?>"
                                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                                + "<s:Body>"
                                + "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">"
                                + "<IRCCCode>%s</IRCCCode>"
                                + "</u:X_SendIRCC>"
                                + "</s:Body>"
                                + "</s:Envelope>",
                        ircc
                );

        // A new client is made for every key press.
        OkHttpClient client = new OkHttpClient();
        RequestBody bodyContent = RequestBody.create(body, XML);
        // The non-ASCII-tolerant add is used because the stored value is the raw Set-Cookie text,
        // whose name=value part is the cookie. The quotes around the SOAPAction value are part of
        // the header value itself.
        Headers headers = new Headers.Builder()
                .addUnsafeNonAscii("Cookie", authCookie.split(";")[0])
                .add("SOAPAction", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"")
                .build();

        client.newCall(new Request.Builder()
                .url(url)
                .post(bodyContent)
                .headers(headers)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are only logged; isConnected is not changed.
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", e.getMessage(), "false");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Logged as success with "true" for any HTTP status; the actual status is only in
                // response_code.
                params.putString("response_code", String.valueOf(response.code()));
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "success sending key", "true");
                response.close();
            }
        });
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getHost() {
        return host;
    }

    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }

    /**
     * Returns the live map, not a copy; once the fetched map has any entry, the built-in table is
     * hidden completely, unlike the per-key fallback in sendCommand.
     */
    public Map<String, String> getIrcCodes() {
        if (ircCodes.size() > 0){
            return ircCodes;
        } else {
            return hardCodedIrcCodes;
        }
    }
}
