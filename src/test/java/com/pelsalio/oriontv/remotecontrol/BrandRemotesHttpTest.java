package com.pelsalio.oriontv.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.MainActivity;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.TestSupport;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteButton;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Roku, Panasonic, Sony and Philips remotes joined as the connect screen joins them, each against
 * a stand-in TV (MockWebServer) on 127.0.0.1 at the port the remote uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandRemotesHttpTest {

    /**
     * Every remote is connected to this loopback address, so tv starts each server on it.
     */
    private static final String TV = "127.0.0.1";
    /** The shared key the TV and the app sign Philips pairing grants with. */
    private static final String PHILIPS_SECRET = "JCqdZ8GwfKBtFSloCl3CU4l6gquekcSxQNrdJfBvTOj8Hai3UOVEkfj1fHhKQMZt1rNVGAhBUh29rcTNfXnPvQdE";

    /**
     * tv adds each server it starts; stopTvs shuts each one down after every test, so the same
     * fixed ports can be bound again by the next test.
     */
    private final List<MockWebServer> servers = new ArrayList<>();

    @After
    public void stopTvs() throws IOException {
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    @Test
    public void rokuConnectsAndSendsKeypressAndLaunch() throws Exception {
        // Port 8060; every request gets a minimal device-info body, and the test expects connect
        // to report success on that.
        MockWebServer tv = tv(8060, null, request -> new MockResponse().setBody("<device-info/>"));
        MainActivity activity = TestSupport.launch();
        Report report = new Report();
        IRemoteControl remote = join(activity, RemoteType.ROKU, report);

        assertTrue(report.await());
        // Connecting is a single GET of the device-info path, which is therefore the first request
        // queued.
        assertEquals("GET /query/device-info", line(take(tv)));
        assertTrue(remote.tryToTransmitButton(key(ButtonKeyCode.VOLUME_UP)));
        RecordedRequest keypress = take(tv);
        assertEquals("POST /keypress/VolumeUp", line(keypress));
        // A key press is a POST with an empty body; the key name travels only in the path, here
        // VolumeUp.
        assertEquals(0, keypress.getBodySize());
        assertTrue(remote.tryToTransmitButton(key(ButtonKeyCode.NETFLIX)));
        assertEquals("POST /launch/12", line(take(tv)));
        // THREE_D has no mapping for this remote, so the call returns false.
        assertFalse(remote.tryToTransmitButton(key(ButtonKeyCode.THREE_D)));
    }

    @Test
    public void panasonicConnectsAndSendsSoapKeyAndLaunch() throws Exception {
        // Port 55000; every path gets an empty root element, so the description fetch and each
        // later SOAP call succeed.
        MockWebServer tv = tv(55000, null, request -> new MockResponse().setBody("<root/>"));
        MainActivity activity = TestSupport.launch();
        Report report = new Report();
        IRemoteControl remote = join(activity, RemoteType.PANASONIC, report);

        assertTrue(report.await());
        assertEquals("GET /nrc/ddd.xml", line(take(tv)));
        assertTrue(remote.tryToTransmitButton(key(ButtonKeyCode.VOLUME_UP)));
        RecordedRequest sendKey = take(tv);
        assertEquals("POST /nrc/control_0", line(sendKey));
        // All keys go to one control path as SOAP calls told apart by the SOAPAction header, with
        // the key code in the X_KeyEvent element.
        assertEquals("\"urn:panasonic-com:service:p00NetworkControl:1#X_SendKey\"",
                sendKey.getHeader("SOAPAction"));
        assertTrue(sendKey.getBody().readUtf8().contains("<X_KeyEvent>NRC_VOLUP-ONOFF</X_KeyEvent>"));
        assertTrue(remote.tryToTransmitButton(key(ButtonKeyCode.BACK)));
        // BACK is sent as the NRC_RETURN code, so the app's key names and the TV's codes are not
        // the same words.
        assertTrue(take(tv).getBody().readUtf8().contains("<X_KeyEvent>NRC_RETURN-ONOFF</X_KeyEvent>"));
        assertTrue(remote.tryToTransmitButton(key(ButtonKeyCode.NETFLIX)));
        RecordedRequest launch = take(tv);
        assertTrue(launch.getHeader("SOAPAction").endsWith("#X_LaunchApp\""));
        // App buttons use a separate X_LaunchApp action carrying a product id keyword instead of a
        // key event.
        assertTrue(launch.getBody().readUtf8()
                .contains("<X_LaunchKeyword>product_id=0010000200000001</X_LaunchKeyword>"));
        assertFalse(remote.tryToTransmitButton(key(ButtonKeyCode.SEARCH)));
    }

    @Test
    public void sonyPairsWithPinAndSendsTheTvsOwnIrccCode() throws Exception {
        // Basic credentials with an empty user name and the PIN as password; accessControl accepts
        // a request only when its Authorization header equals exactly this value, and answers 401
        // otherwise.
        String pinAuth = Credentials.basic("", "1234");
        // Sent back on successful registration; the later IRCC request must carry only its
        // name=value part.
        String cookie = "auth=tv-cookie; Path=/sony/; Max-Age=1209600";
        MockWebServer tv = tv(80, null, request -> {
            switch (request.getPath()) {
                case "/sony/accessControl":
                    return pinAuth.equals(request.getHeader("Authorization"))
                            ? new MockResponse().setBody("{\"result\":[],\"id\":13}")
                                    .addHeader("Set-Cookie", cookie)
                            : new MockResponse().setResponseCode(401);
                case "/sony/system":
                    // The second result entry holds one code, VolumeUp, so once this list is in
                    // use the remote knows no other key.
                    return new MockResponse().setBody("{\"result\":[{\"bundled\":true},"
                            + "[{\"name\":\"VolumeUp\",\"value\":\"TVOWNVOLUP==\"}]],\"id\":10}");
                default:
                    return new MockResponse();
            }
        });
        MainActivity activity = TestSupport.launch();
        Report report = new Report();
        IRemoteControl remote = join(activity, RemoteType.SONY, report);

        // The TV refuses the first actRegister: the pairing screen asks for the PIN it shows.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_pairing, 5000));
        RecordedRequest register = take(tv);
        assertEquals("POST /sony/accessControl", line(register));
        // The first registration carries no credentials, which is why the server answers it with
        // 401.
        assertNull(register.getHeader("Authorization"));
        JSONObject payload = new JSONObject(register.getBody().readUtf8());
        assertEquals("actRegister", payload.getString("method"));
        assertEquals("Living room:1", payload.getJSONArray("params").getJSONObject(0).getString("clientid"));
        enterPin(activity, "1234");

        assertTrue(report.await());
        // After the PIN is entered the registration is repeated with exactly the basic credentials
        // built from it.
        assertEquals(pinAuth, take(tv).getHeader("Authorization"));
        // The remote screen the connect screen leads to fetches the TV's IRCC codes.
        activity.getNavigation().navigate(R.id.action_nav_pairing_to_nav_remote);
        // Idling runs the remote screen's start-up so its system request reaches the server before
        // the take below.
        TestSupport.idle();
        assertEquals("POST /sony/system", line(take(tv)));
        // Once the TV's list has arrived it replaces the built-in one: Power is built in, not on this TV.
        assertTrue(TestSupport.idleUntil(() -> !remote.tryToTransmitButton(key(ButtonKeyCode.POWER)), 5000));
        assertTrue(remote.tryToTransmitButton(key(ButtonKeyCode.VOLUME_UP)));
        // Polls above may have sent requests, so this skips to the one carrying the TV's own code;
        // signed is false because IRCC requests authenticate with the cookie, not an Authorization
        // header.
        RecordedRequest ircc = takeUntil(tv, "TVOWNVOLUP==", false);
        assertEquals("POST /sony/IRCC", line(ircc));
        // Path and Max-Age from the Set-Cookie header are dropped; only auth=tv-cookie is sent
        // back.
        assertEquals("auth=tv-cookie", ircc.getHeader("Cookie"));
        assertEquals("\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", ircc.getHeader("SOAPAction"));
        // NETFLIX is not in the TV's list, so it is refused.
        assertFalse(remote.tryToTransmitButton(key(ButtonKeyCode.NETFLIX)));
    }

    @Test
    public void philipsFindsApiPairsByDigestAndSendsKeys() throws Exception {
        String authKey = "tv-auth-key";
        // Port 1925 answers only /6/system, reporting API version 6 and digest pairing; every
        // other path gets 404.
        MockWebServer api = tv(1925, null, request -> "/6/system".equals(request.getPath())
                ? new MockResponse().setBody("{\"api_version\":{\"Major\":6},\"featuring\":"
                        + "{\"systemfeatures\":{\"pairing_type\":\"digest_auth_pairing\"}}}")
                : new MockResponse().setResponseCode(404));
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(TV).build();
        // Holds the device id once the pair request is read; until then digestValid gets a null
        // user and fails, so signed requests get the 401 challenge.
        Map<String, String> device = new HashMap<>();
        // Port 1926 over HTTPS: pair/request always succeeds with the auth key and timestamp
        // 12345; any other path needs a valid digest, else it gets a 401 challenge naming realm
        // XTV, the realm digestValid hashes.
        MockWebServer tv = tv(1926, certificate, request -> {
            if ("/6/pair/request".equals(request.getPath())) {
                return new MockResponse().setBody("{\"error_id\":\"SUCCESS\",\"auth_key\":\""
                        + authKey + "\",\"timestamp\":12345}");
            }
            return digestValid(request, device.get("id"), authKey) ? new MockResponse().setBody("{}")
                    : new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate",
                            "Digest realm=\"XTV\", nonce=\"tv-nonce\", qop=\"auth\"");
        });
        MainActivity activity = TestSupport.launch();
        Report report = new Report();
        IRemoteControl remote = join(activity, RemoteType.PHILIPS, report);

        assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_pairing, 5000));
        // Versions 1 and 5 are probed first and get 404, then 6 answers.
        assertEquals("GET /1/system", line(take(api)));
        assertEquals("GET /5/system", line(take(api)));
        assertEquals("GET /6/system", line(take(api)));
        RecordedRequest pairRequest = take(tv);
        assertEquals("POST /6/pair/request", line(pairRequest));
        JSONObject request = new JSONObject(pairRequest.getBody().readUtf8());
        // The third entry of the requested scope must be control.
        assertEquals("control", request.getJSONArray("scope").getString(2));
        // The id the app generated for itself becomes the digest user name, so it is recorded
        // before the PIN leads to signed requests.
        device.put("id", request.getJSONObject("device").getString("id"));
        enterPin(activity, "5678");

        assertTrue(report.await());
        // Any request without both auth_signature in its body and an Authorization header, such as
        // a challenged attempt, is skipped.
        RecordedRequest grant = takeUntil(tv, "auth_signature", true);
        assertEquals("POST /6/pair/grant", line(grant));
        JSONObject auth = new JSONObject(grant.getBody().readUtf8()).getJSONObject("auth");
        assertEquals("5678", auth.getString("pin"));
        // Expected from the timestamp the pair response gave and the PIN typed: "12345" and
        // "5678".
        assertEquals(signature("12345", "5678"), auth.getString("auth_signature"));
        assertTrue(remote.tryToTransmitButton(key(ButtonKeyCode.VOLUME_UP)));
        RecordedRequest key = takeUntil(tv, "VolumeUp", true);
        assertEquals("POST /6/input/key", line(key));
        // The key must carry a digest made from the recorded device id and the auth key returned
        // by the pairing.
        assertTrue(digestValid(key, device.get("id"), authKey));
        assertEquals("VolumeUp", new JSONObject(key.getBody().readUtf8()).getString("key"));
        // POWER has no mapping for this remote, so it returns false.
        assertFalse(remote.tryToTransmitButton(key(ButtonKeyCode.POWER)));
    }

    @Test
    public void unreachableTvsAndRefusedPinReportFailure() throws Exception {
        MainActivity activity = TestSupport.launch();
        for (RemoteType type : new RemoteType[] {RemoteType.ROKU, RemoteType.PANASONIC,
                RemoteType.SONY, RemoteType.PHILIPS}) {
            Report report = new Report();
            IRemoteControl remote = join(activity, type, report);
            assertFalse(type.getValue(), report.await());
            // A remote whose connect failed refuses keys.
            assertFalse(type.getValue(), remote.tryToTransmitButton(key(ButtonKeyCode.VOLUME_UP)));
        }
        // An unreachable TV never opens the pairing screen.
        assertEquals(R.id.nav_home, TestSupport.destination(activity));

        // A Sony TV that refuses the PIN too: failure is reported, not another PIN prompt.
        tv(80, null, request -> new MockResponse().setResponseCode(401));
        // The server just started answers 401 to every request, so the registration with the PIN
        // is refused as well.
        Report report = new Report();
        IRemoteControl sony = join(activity, RemoteType.SONY, report);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_pairing, 5000));
        enterPin(activity, "0000");
        assertFalse(report.await());
        assertFalse(sony.isConnected());
    }

    /** The join of ConnectFragment.connectToRemoteAddress, with the test's own callback. */
    private static IRemoteControl join(MainActivity activity, RemoteType type, ICallback callback) {
        // Type and remote are set on the activity before connect, the same order the connect
        // screen uses.
        activity.setRemoteType(type.getValue());
        IRemoteControl remote = Utils.getRemoteControl(type);
        // This name becomes the clientid of the registration with ":1" appended.
        remote.setDeviceName("Living room");
        activity.setRemoteControl(remote);
        remote.connect(TV, activity, callback);
        return remote;
    }

    private static void enterPin(MainActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(pin);
        activity.findViewById(R.id.pairing_ok).performClick();
    }

    /**
     * Builds a server for one port; with a certificate it serves HTTPS, and the false argument
     * means it does not act as a tunnelling proxy.
     */
    private MockWebServer tv(int port, HeldCertificate certificate, Answer answer) throws IOException {
        MockWebServer server = new MockWebServer();
        if (certificate != null) {
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                    .sslSocketFactory(), false);
        }
        // Responses come from the Answer for each request rather than from a queue, so they depend
        // on the path and not on request order.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer.to(request);
            }
        });
        // Binding a fixed port throws if the port is still held, which is why servers are shut
        // down after each test.
        server.start(InetAddress.getByName(TV), port);
        servers.add(server);
        return server;
    }

    private static RecordedRequest take(MockWebServer server) throws InterruptedException {
        // Waits up to 5 s; a null result means nothing arrived and becomes an assertion failure.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        if (request == null) {
            throw new AssertionError("the TV received nothing");
        }
        return request;
    }

    /** Skips requests (digest challenges, earlier presses) until one whose body holds the text. */
    private static RecordedRequest takeUntil(MockWebServer server, String text, boolean signed)
            throws InterruptedException {
        while (true) {
            RecordedRequest request = take(server);
            // clone reads a copy of the body buffer, so the returned request's body can still be
            // read by the caller. The loop ends only on a match or when take times out.
            if (request.getBody().clone().readUtf8().contains(text)
                    && (!signed || request.getHeader("Authorization") != null)) {
                return request;
            }
        }
    }

    private static String line(RecordedRequest request) {
        return request.getMethod() + " " + request.getPath();
    }

    private static RemoteButton key(ButtonKeyCode code) {
        return new RemoteButton(code.getValue());
    }

    /** HMAC-SHA1 of timestamp and PIN with the shared key, hex, then Base64, as the TV checks it. */
    private static String signature(String timestamp, String pin) throws Exception {
        // For timestamp "12345" and PIN "5678" the MAC is taken over "123455678" with the
        // Base64-decoded key; its 20 bytes become 40 hex characters, and those characters are
        // Base64-encoded.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(PHILIPS_SECRET), "HmacSHA1"));
        String hex = Hex.encodeHexString(mac.doFinal((timestamp + pin).getBytes()));
        return Base64.getEncoder().encodeToString(hex.getBytes());
    }

    /** Checks a digest Authorization (RFC 2617, qop=auth) against the user and password. */
    private static boolean digestValid(RecordedRequest request, String user, String password) {
        String header = request.getHeader("Authorization");
        if (header == null || user == null) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        // Matches key=value pairs; group 2 holds a quoted value such as nonce="tv-nonce", group 3
        // a bare one such as nc=00000001 or qop=auth.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        // HA1 is MD5 of user:XTV:password, using the realm the 401 challenge names.
        String ha1 = DigestUtils.md5Hex(user + ":XTV:" + password);
        String ha2 = DigestUtils.md5Hex(request.getMethod() + ":" + p.get("uri"));
        // The qop=auth response is MD5 of HA1:nonce:nc:cnonce:qop:HA2; a missing field becomes the
        // text null and the result will not match.
        String expected = DigestUtils.md5Hex(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":"
                + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        // The uri field must also equal the path actually requested, so a digest made for another
        // path is rejected.
        return user.equals(p.get("username")) && request.getPath().equals(p.get("uri"))
                && expected.equals(p.get("response"));
    }

    private interface Answer {
        MockResponse to(RecordedRequest request);
    }

    /** What the remote reported through ICallback. */
    private static final class Report implements ICallback {
        /**
         * Null means no report yet; volatile because a callback may arrive on another thread while
         * await polls on the test thread.
         */
        private volatile Boolean success;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFailure() {
            success = false;
        }

        boolean await() {
            // Fails the test if neither callback has come within 5 s; otherwise the reported
            // result is unboxed.
            assertTrue("no report", TestSupport.idleUntil(() -> success != null, 5000));
            return success;
        }
    }
}
