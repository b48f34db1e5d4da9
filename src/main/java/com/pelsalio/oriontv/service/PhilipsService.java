/*
 * Drives a networked TV for a remote-control app. It probes the TV's system endpoint across
 * candidate API versions and takes the API version, protocol and port from the replies. It then
 * either reports success at once or runs a PIN-based pairing handshake, after which key presses
 * can be posted. init must run first, because sendCommand builds its URL from apiv, protocol and
 * port, which only the probe sets. Every network call is asynchronous through OkHttp, so the
 * fields shared between steps are written and read on callback threads, and results reach the
 * caller only through the ICallback stored by init. Pairing pauses between pair/request and
 * pair/grant while a pairing screen collects the PIN and returns it through the listener built
 * here.
 */
package com.pelsalio.oriontv.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.ui.connect.CustomizedPairingFragment;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhilipsService {

    private final static String DEFAULT_PROTOCOL = "http://";
    private final static String SECURED_PROTOCOL = "https://";

    private final static String DEFAULT_PORT = "1925";
    /**
     * Used for https when the probe reports digest_auth_pairing; pairRequest and pairConfirm use
     * this port and SECURED_PROTOCOL regardless of what the probe chose.
     */
    private final static String SECURED_PORT = "1926";

    private final static String INPUT_KEY_PATH = "input/key";
    private final static String PAIR_REQUEST_PATH = "pair/request";
    private final static String PAIR_GRANT_PATH = "pair/grant";

    /**
     * Base64 text that decodeBase64 turns into the HMAC-SHA1 key used by getAuthJsonObject to sign
     * the timestamp and PIN.
     */
    private final static String secret_key = "JCqdZ8GwfKBtFSloCl3CU4l6gquekcSxQNrdJfBvTOj8Hai3UOVEkfj1fHhKQMZt1rNVGAhBUh29rcTNfXnPvQdE";
    /**
     * 62-character alphabet; createRandomDeviceId picks each of its 16 characters uniformly from
     * it.
     */
    final private static String DEVICE_ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final static MediaType JSON = MediaType.parse("application/json");
    /**
     * Static, so every instance draws device ids from the same generator.
     */
    private static SecureRandom rnd = new SecureRandom();

    private String host;
    /**
     * Major API version as text, used as the first path segment of every command URL; null until a
     * probe succeeds, and null is what makes init start a scan.
     */
    private String apiv;

    /**
     * Candidate versions probed in this order, indexed by apiScanCounter.
     */
    private int[] apiVersions = new int[]{1, 5, 6};
    private FirebaseAnalytics firebaseAnalytics;

    private Context context;
    private boolean isConnected = false;
    private Orchestrator orchestrator;
    /**
     * Device id generated by pair and used as the digest username; null until pairing starts, and
     * not reset by this class.
     */
    private String user;
    /**
     * auth_key returned by pair/request, used as the digest password; sendCommand uses digest
     * authentication only when both user and pass are non-null.
     */
    private String pass;
    private CustomizedPairingFragment.Listener pairingListener;

    /**
     * Replaced on every init call; later asynchronous outcomes report to whichever callback the
     * latest init stored.
     */
    private ICallback onConnectionFinishCallback;
    /**
     * Index of the next version to probe. It is incremented right after a probe is enqueued and
     * reset to 0 once the whole list has been tried.
     */
    private int apiScanCounter = 0;
    private String protocol;
    /**
     * Both protocol and port stay null until a probe succeeds, so sendCommand before a successful
     * init builds a URL starting with "null".
     */
    private String port;

    /**
     * dataForAuth, authTimestamp and pinCode keep the pairing state across the pause while the
     * user types the PIN.
     */
    private JSONObject dataForAuth;
    private String authTimestamp;
    private String pinCode;

    /**
     * The context must implement Orchestrator, or the cast throws ClassCastException;
     * navToPinRequestFragment also casts it to Activity.
     */
    public PhilipsService(String hostAddress, Context context) {
        this.host = hostAddress;
        this.context = context;
        this.orchestrator = (Orchestrator) context;
        this.firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        this.pairingListener = createPairingListener();
    }

    /**
     * onPairingCompleted resumes the handshake with the PIN, using the device data and timestamp
     * saved by startAuthProtocol. Cancelling does nothing, so no connection callback fires in that
     * case.
     */
    private CustomizedPairingFragment.Listener createPairingListener() {
        return new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(String pin) {
                pinCode = pin;
                try {
                    continueAuthProtocolAfterPinInput(dataForAuth, authTimestamp, pinCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onConnectionFinishCallback.onFailure();
                }
            }

            @Override
            public void onPairingCancelled() {
                // not in use
            }
        };
    }

    /**
     * Runs once the API version is known. A TV that counts as paired gets success without any
     * network call; otherwise pair() generates credentials and starts the handshake, and only a
     * JSON failure reports failure here.
     */
    private void connectRemote() {
        Bundle bundle = new Bundle();
        // isPaired is true for any http TV, and for an https TV only when both user and pass are
        // already set.
        if (isPaired()) {
            bundle.putString("try_v", apiv);
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", "already paired. we are connected", "true");
            isConnected = true;
            onConnectionFinishCallback.onSuccess();
        } else {
            isConnected = false;
            try {
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", "start pairing", "true");
                pair();
            } catch (JSONException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", e.getMessage(), "false");
                onConnectionFinishCallback.onFailure();
            }
        }
    }

    // main PUBLIC methods

    /**
     * Firstly we need to check what api of philips remote is being used currently,
     * we have 3 options (1,5,6)
     * <p>
     * also for starting remote we use connect or pair
     */
    public void init(ICallback onConnectionFinishCallback) {
        this.onConnectionFinishCallback = onConnectionFinishCallback;

        // A null apiv means no probe has succeeded yet, so a full scan starts with a callback that
        // keeps going until every version has been tried.
        if (apiv == null) {
            findApiVersion(getApiFoundCallback(onConnectionFinishCallback));
        } else {
            // When already connected, nothing happens and the callback passed in is never invoked.
            if (!isConnected) {
                connectRemote();
            }
        }
    }

    /**
     * Success and failure both advance the scan, so all three versions are probed even after one
     * answers. Later successful probes overwrite apiv, protocol and port. For example, if versions
     * 1 and 6 both answer, the values from the version 6 reply are kept.
     */
    private ICallback getApiFoundCallback(ICallback onConnectionFinishCallback) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                continueApiScan();
            }

            @Override
            public void onFailure() {
                continueApiScan();
            }

            private void continueApiScan() {
                // With three versions, this branch is reached after the third probe reports,
                // because findApiVersion has raised the counter to 3.
                if (apiScanCounter >= apiVersions.length) {
                    apiScanCounter = 0;
                    if (apiv == null) {
                        onConnectionFinishCallback.onFailure();
                    } else {
                        connectRemote();
                    }
                } else {
                    findApiVersion(this);
                }
            }
        };
    }

    /**
     * Posts {"key": command} to input/key using the protocol and port found by the probe. The
     * outcome is only logged; no callback reports it to the caller.
     */
    public void sendCommand(String command) {
        Bundle params = new Bundle();
        params.putString("try_v", apiv);

        final String commandUrl = getRunCommandUrl(protocol, port, INPUT_KEY_PATH);

        JSONObject keyJson = new JSONObject();
        try {
            keyJson.put("key", command);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Make Http call
        OkHttpClient client;
        // Digest authentication is added only when both credentials exist, which happens after
        // pairing in this instance.
        if (user == null || pass == null) {
            client = getHTTPClient(false).build();
        } else {
            client = getHTTPClient(true).build();
        }


        RequestBody body = RequestBody.create(keyJson.toString(), JSON);
        Request request = new Request.Builder()
                .url(commandUrl)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed sending key", "false");
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "success sending key", "true");
                response.close();
            }
        });
    }

    private String getRunCommandUrl(String protocol, String port, String endpoint) {
        return protocol + host + ":" + port + "/" + apiv + "/" + endpoint;
    }

    /**
     * Builds {"scope":["read","write","control"],"device":{...}} and sends it to pair/request.
     */
    private void pair() throws JSONException {

        final JSONObject appObj = new JSONObject();
        appObj.put("application_id", "app.id");
        appObj.put("device_id", createRandomDeviceId());

        // The device id is stored as user before the request, because it later becomes the digest
        // username for pair/grant and commands.
        user = appObj.getString("device_id");

        final JSONObject devObj = new JSONObject();
        String[] scope = new String[]{"read", "write", "control"};
        devObj.put("scope", new JSONArray(scope));
        devObj.put("device", getDeviceSpecJson(appObj));

        pairRequest(devObj);
    }

    private String createRandomDeviceId() {
        StringBuilder randomString = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            randomString.append(DEVICE_ID_CHARS.charAt(rnd.nextInt(DEVICE_ID_CHARS.length())));
        }
        return randomString.toString();
    }

    private void pairRequest(JSONObject devObj) {
        Bundle params = new Bundle();
        params.putString("try_v", apiv);

        // Make Http call
        final String commandUrl = getRunCommandUrl(SECURED_PROTOCOL, SECURED_PORT, PAIR_REQUEST_PATH);
        // Pair requests always go over https on 1926 through the builder from
        // getUnsafeOkHttpClient, with no digest authenticator, since no auth_key exists yet.
        OkHttpClient client = getUnsafeOkHttpClient().build();

        RequestBody body = RequestBody.create(devObj.toString(), JSON);
        Request request = new Request.Builder()
                .url(commandUrl)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                call.cancel();
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                // Success needs both HTTP 200 and an error_id of SUCCESS (case-insensitive). Every
                // other path logs the reason and reports failure.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody resBody = response.body();
                    if (resBody != null) {
                        // string() reads the whole body and closes the response, so this branch
                        // needs no explicit close.
                        String responseBodyString = resBody.string();
                        try {
                            JSONObject responseObj = new JSONObject(responseBodyString);
                            String responseStatusString = responseObj.getString("error_id");
                            if ("SUCCESS".equalsIgnoreCase(responseStatusString)) {
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "done pairing, starting auth", "true");
                                startAuthProtocol(responseObj, devObj);
                            } else {
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "responseStatusString is not SUCCESS: " + responseStatusString, "false");
                                onConnectionFinishCallback.onFailure();
                            }
                        } catch (JSONException e) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                            onConnectionFinishCallback.onFailure();
                        }
                    } else {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response body is null", "false");
                        onConnectionFinishCallback.onFailure();
                    }
                } else {
                    response.close();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response code is not 200: " + response.code(), "false");
                    onConnectionFinishCallback.onFailure();
                }
            }
        });
    }

    /**
     * Stores auth_key as the digest password and copies it into the device object, keeps the
     * device data and timestamp in fields, then switches to the pairing screen. The handshake
     * resumes only when the pairing listener receives the PIN.
     */
    private void startAuthProtocol(JSONObject responseObj, JSONObject devObj) throws JSONException {
        final String authTimestamp = responseObj.getString("timestamp");
        pass = responseObj.getString("auth_key");
        final JSONObject deviceJsonObj = devObj.getJSONObject("device");
        deviceJsonObj.put("auth_key", responseObj.getString("auth_key"));
        devObj.put("device", deviceJsonObj);

        this.dataForAuth = devObj;
        this.authTimestamp = authTimestamp;

        navToPinRequestFragment();
    }

    private void continueAuthProtocolAfterPinInput(final JSONObject devObj, String authTimestamp, String pinCode) throws JSONException {
        JSONObject grantRequestObj = getGrantRequestJsonObject(devObj, getAuthJsonObject(authTimestamp, pinCode));
        pairConfirm(grantRequestObj);
    }

    /**
     * Writes application_id and device_id onto devObj so getDeviceSpecJson can read them. The
     * result is {"auth":{...},"device":{...}}, with the device id taken from user.
     */
    private JSONObject getGrantRequestJsonObject(JSONObject devObj, JSONObject authObj) throws JSONException {
        JSONObject grantObj = new JSONObject();
        grantObj.put("auth", authObj);

        devObj.put("application_id", "app.id");
        devObj.put("device_id", user);
        grantObj.put("device", getDeviceSpecJson(devObj));
        return grantObj;
    }

    private JSONObject getAuthJsonObject(String authTimestamp, String pinCode) throws JSONException {
        JSONObject authObj = new JSONObject();
        authObj.put("auth_AppId", "1");
        authObj.put("pin", pinCode);
        authObj.put("auth_timestamp", authTimestamp);
        // The signed message is the timestamp bytes followed by the PIN bytes, in the platform
        // default charset. For example, timestamp "123" and PIN "4567" sign the bytes of
        // "1234567".
        String signature = createSignature(decodeBase64(secret_key.getBytes()), authTimestamp.getBytes(), pinCode.getBytes());
        authObj.put("auth_signature", signature);
        return authObj;
    }

    private byte[] decodeBase64(byte[] bytes) {
        // java.util.Base64 exists only from API 26, so older devices use android.util.Base64.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getDecoder().decode(bytes);
        } else {
            return android.util.Base64.decode(bytes, android.util.Base64.DEFAULT);
        }
    }

    /**
     * HMAC-SHA1 yields 20 bytes, which become 40 hex characters. Those 40 characters, not the raw
     * MAC bytes, are then Base64-encoded, giving 56 characters before any line break the encoder
     * adds.
     */
    private String createSignature(byte[] auth_key, byte[] timestamp_bytes, byte[] pin_bytes) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            // A ByteArrayOutputStream only declares IOException through the OutputStream
            // signature; writing to memory does not throw it here.
            bOut.write(timestamp_bytes);
            bOut.write(pin_bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String messageSignature = calculateMessageSignature(bOut.toByteArray(), auth_key);

        return new String(encodeBase64(messageSignature));
    }

    private byte[] encodeBase64(String messageSignature) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encode(messageSignature.getBytes());
        } else {
            return android.util.Base64.encode(messageSignature.getBytes(), android.util.Base64.DEFAULT);
        }
    }

    private String calculateMessageSignature(byte[] message, byte[] auth_key) {
        byte[] signature = null;
        SecretKeySpec signingKey = new SecretKeySpec(auth_key, "HmacSHA1");
        Mac mac;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            signature = mac.doFinal(message);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // Lowercase hex; the caller Base64-encodes this text.
        return Hex.encodeHexString(signature);
    }

    /**
     * Copies application_id and device_id from the given object into app_id and id, next to fixed
     * name, OS, app and type values; a JSON error is printed and the partly filled object is still
     * returned.
     */
    private JSONObject getDeviceSpecJson(final JSONObject appObj) {
        JSONObject deviceSpecJson = new JSONObject();
        try {
            deviceSpecJson.put("device_name", "heliotrope");
            deviceSpecJson.put("device_os", "Android");
            deviceSpecJson.put("app_name", "RCRemote");
            deviceSpecJson.put("type", "native");
            deviceSpecJson.put("app_id", appObj.get("application_id"));
            deviceSpecJson.put("id", appObj.get("device_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceSpecJson;
    }

    private void pairConfirm(JSONObject grantReqObj) {
        Bundle params = new Bundle();

        // Make Http call
        final String commandUrl = getRunCommandUrl(SECURED_PROTOCOL, SECURED_PORT, PAIR_GRANT_PATH);
        // Digest authentication with the user and pass set during pairing; the grant request is
        // the first call that uses them.
        OkHttpClient client = getHTTPClient(true).build();


        RequestBody body = RequestBody.create(grantReqObj.toString(), JSON);
        Request request = new Request.Builder()
                .url(commandUrl)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isConnected = false;
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", e.getMessage(), "false");
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not needed, and the status code stays readable after close.
                response.close();
                params.putString("response_code", String.valueOf(response.code()));
                // Only here does pairing set isConnected; any other status reports failure without
                // changing the flag.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "done pairing, and we are connected", "true");
                    isConnected = true;
                    onConnectionFinishCallback.onSuccess();
                } else {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "response code is not 200: " + response.code(), "false");
                    onConnectionFinishCallback.onFailure();
                }
            }
        });
    }

    /**
     * signIn true builds on getUnsafeOkHttpClient and adds a digest authenticator plus a cache
     * keyed by host. The cache is created per call, so each client answers its first request's
     * challenge on its own and no challenge is shared between separate sendCommand calls. signIn
     * false returns a default builder.
     */
    private OkHttpClient.Builder getHTTPClient(boolean signIn) {
        if (signIn) {
            DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(user, pass));

            ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

            return getUnsafeOkHttpClient()
                    .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                    .addInterceptor(new AuthenticationCacheInterceptor(authCache));
        } else {
            return new OkHttpClient.Builder();
        }
    }

    /**
     * Base builder for the https calls to the TV: pairRequest uses it directly, and
     * getHTTPClient(true) adds digest authentication on top. Any failure while setting up the TLS
     * context is rethrown unchecked.
     */
    private static OkHttpClient.Builder getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Network callbacks run on OkHttp threads, so the remote type is set and navigation to
     * nav_pairing happens on the UI thread.
     */
    private void navToPinRequestFragment() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                orchestrator.setRemoteType(RemoteType.PHILIPS.getValue());
                orchestrator.getNavigation().navigate(R.id.nav_pairing);
            }
        });
    }

    private boolean isPaired() {
        return !(SECURED_PROTOCOL.equals(protocol) && (user == null || pass == null));
    }

    private void findApiVersion(ICallback onApiFoundCallback) {
        if (apiScanCounter < apiVersions.length) {
            int apiVersion = apiVersions[apiScanCounter];
            String versionUrl = DEFAULT_PROTOCOL + this.host + ":" + DEFAULT_PORT + "/" + apiVersion + "/system";
            tryGetPortProtocolFromURLResponse(versionUrl, onApiFoundCallback, apiVersion);
            apiScanCounter++;
        } else {
            onApiFoundCallback.onFailure();
        }
    }

    private void tryGetPortProtocolFromURLResponse(String urlAsString, final ICallback onApiFoundCallback, final int apiVersion) {
        Bundle params = new Bundle();
        // try_number is captured before findApiVersion increments the counter, so the first probe
        // is logged as 0.
        params.putString("try_number", String.valueOf(apiScanCounter));
        OkHttpClient client = getHTTPClient(false).build();

        Request request = new Request.Builder()
                .url(urlAsString)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", e.getMessage(), "false");
                onApiFoundCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody resBody = response.body();
                    if (resBody != null) {
                        String responseBodyString = resBody.string();
                        try {
                            JSONObject systemJson = new JSONObject(responseBodyString);
                            // When api_version is present, apiv comes from its Major field, which
                            // may differ from the probed number, and the protocol and port come
                            // from the reported features. Otherwise the probed number is used with
                            // http on 1925.
                            if (systemJson.has("api_version")) {
                                JSONObject apiVersionObject = systemJson.getJSONObject("api_version");
                                apiv = String.valueOf(apiVersionObject.get("Major"));
                                determinePortAndProtocolFromRes(systemJson);
                            } else {
                                apiv = String.valueOf(apiVersion);
                                protocol = DEFAULT_PROTOCOL;
                                port = DEFAULT_PORT;
                            }
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "got init settings on try: " + apiScanCounter, "true");
                            onApiFoundCallback.onSuccess();
                        } catch (JSONException e) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", e.getMessage(), "false");
                            onApiFoundCallback.onFailure();
                        }
                    } else {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "response body is null", "false");
                        onApiFoundCallback.onFailure();
                    }
                } else {
                    response.close();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "response code is not 200: " + response.code(), "false");
                    onApiFoundCallback.onFailure();
                }
            }
        });
    }

    /**
     * Defaults to http on 1925. Only featuring.systemfeatures.pairing_type equal to
     * digest_auth_pairing (case-insensitive) switches to https on 1926; any missing level keeps
     * the defaults.
     */
    private void determinePortAndProtocolFromRes(JSONObject systemJson) throws JSONException {
        protocol = DEFAULT_PROTOCOL;
        port = DEFAULT_PORT;
        if (systemJson.has("featuring")) {
            JSONObject jsonFeaturing = systemJson.getJSONObject("featuring");
            if (jsonFeaturing.has("systemfeatures")) {
                JSONObject jsonSystemFeatures = jsonFeaturing.getJSONObject("systemfeatures");
                if (jsonSystemFeatures.has("pairing_type")
                        && "digest_auth_pairing".equalsIgnoreCase(jsonSystemFeatures.getString("pairing_type"))) {
                    protocol = SECURED_PROTOCOL;
                    port = SECURED_PORT;
                }
            }
        }
    }


    public boolean isConnected() {
        return isConnected;
    }

    public String getHost() {
        return host;
    }

    public CustomizedPairingFragment.Listener getPairingListener() {
        return this.pairingListener;
    }

}
