package com.pelsalio.oriontv.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.MainActivity;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.TestSupport;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteButton;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vizio, Vestel, Sharp and Sky Q remotes, joined by the connect screen, against stand-in TVs on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BrandRemotesTcpTest {

    /**
     * Every socket server and MockWebServer binds here, the address the remotes reach as
     * 127.0.0.1.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void sharpProbesThenSendsPaddedCommandPerKey() throws Exception {
        // Port 10002 with a backlog of 5; closing the socket at the end of the try also makes
        // accept throw, which ends lineTv's loop.
        try (ServerSocket tv = new ServerSocket(10002, 5, LOOPBACK)) {
            BlockingQueue<String> got = lineTv(tv);
            MainActivity activity = openConnectScreen(RemoteType.SHARP);
            TestSupport.typeIp(activity, "127.0.0.1");
            // Only after connecting to the listening socket succeeds does navigation reach
            // choose-remote; there is no pairing step here.
            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_choose_remote, 5000));

            IRemoteControl remote = activity.getRemoteControl();
            assertTrue(remote instanceof SharpRemote);
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.POWER.getValue())));
            // Each command is space-padded to eight characters and ended by a carriage return:
            // "RCKY12" gets two spaces, "MUTE0" three.
            assertEquals("RCKY12  \r", got.poll(5, TimeUnit.SECONDS));
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_MUTE.getValue())));
            assertEquals("MUTE0   \r", got.poll(5, TimeUnit.SECONDS));
            // YOUTUBE has no command for this remote, so it returns false.
            assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.YOUTUBE.getValue())));
        }
    }

    @Test
    public void skyQEchoesHandshakeThenSendsKeyDownAndUp() throws Exception {
        try (ServerSocket tv = new ServerSocket(49160, 5, LOOPBACK)) {
            BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
            daemon(() -> {
                try (Socket box = tv.accept()) {
                    box.setSoTimeout(5000);
                    OutputStream out = box.getOutputStream();
                    DataInputStream in = new DataInputStream(box.getInputStream());
                    // The box sends its version line and expects the same 12 bytes back, then
                    // sends 1,1 and reads one byte, then four zero bytes and reads one byte, then
                    // 24 zero bytes and reads the 16-byte key message.
                    byte[] version = "SKY 000.001\n".getBytes(StandardCharsets.US_ASCII);
                    out.write(version);
                    got.add(read(in, 12));
                    out.write(new byte[] {1, 1});
                    got.add(read(in, 1));
                    out.write(new byte[4]);
                    got.add(read(in, 1));
                    out.write(new byte[24]);
                    got.add(read(in, 16));
                }
            });
            MainActivity activity = openConnectScreen(RemoteType.SKY);
            TestSupport.typeIp(activity, "127.0.0.1");
            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_choose_remote, 5000));

            IRemoteControl remote = activity.getRemoteControl();
            assertTrue(remote instanceof SkyQRemote);
            // VOLUME_UP has no mapping for this remote, so it is refused.
            assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.HOME.getValue())));
            assertEquals("SKY 000.001\n", new String(got.poll(5, TimeUnit.SECONDS), StandardCharsets.US_ASCII));
            // The app answers the box's 1,1 with a single 1, and the four zero bytes with a single
            // 0.
            assertArrayEquals(new byte[] {1}, got.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(new byte[] {0}, got.poll(5, TimeUnit.SECONDS));
            byte e0 = (byte) 0xe0;
            // Two 8-byte messages for one press: the first starts 4,1 (key down), the second 4,0
            // (key up), and both end with 0xe0 and 11, the code sent for HOME.
            assertArrayEquals(new byte[] {4, 1, 0, 0, 0, 0, e0, 11, 4, 0, 0, 0, 0, 0, e0, 11},
                    got.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void vestelReadsDialDescriptionAndPostsKeys() throws Exception {
        MockWebServer tv = new MockWebServer();
        // Port 80 on loopback, the port both the DIAL device below and the portless
        // Application-URL later resolve to.
        tv.start(LOOPBACK, 80);
        try {
            // Discovery hands over the DIAL description and port of a v2 TV.
            ConnectableDevice device = new ConnectableDevice("127.0.0.1", "Living room", tv.getPort(), "DIAL");
            // This description names dial_version 2.0; keys from this remote go to
            // /apps/SmartCenter with single-quoted XML, while the later remote, whose description
            // has no dial_version, posts to /apps/vr/remote with double quotes.
            device.getServiceByName("DIAL").getServiceDescription().setLocationXML(
                    "<?xml version=\"1.0\"?><root><device><manufacturer>Vestel</manufacturer></device>"
                            + "<locale><name>Living room</name><dial_version>2.0</dial_version></locale></root>");
            MainActivity activity = openConnectScreen(RemoteType.VESTEL);
            // Announcing the device makes it appear in the connect screen's hubs list; the wait
            // requires exactly one entry before it is clicked.
            DiscoveryManager.getInstance().announce(device);
            ListView hubs = activity.findViewById(R.id.hubs);
            assertTrue(TestSupport.idleUntil(() -> hubs.getAdapter().getCount() == 1, 5000));
            hubs.performItemClick(hubs.getAdapter().getView(0, null, hubs), 0, 0);
            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_choose_remote, 5000));

            IRemoteControl remote = activity.getRemoteControl();
            assertTrue(remote instanceof VestelRemote);
            // This server has no dispatcher, so one response is queued for each request a key is
            // expected to make.
            tv.enqueue(new MockResponse());
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
            RecordedRequest key = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST /apps/SmartCenter", key.getMethod() + " " + key.getPath());
            assertEquals("<?xml version='1.0' ?><remote><key code='1016'/></remote>", key.getBody().readUtf8());
            // SMARTCAST has no code for this remote, so it returns false.
            assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.SMARTCAST.getValue())));

            // An SSDP-found TV gives its description's location; an Application-URL without a port
            // means HTTP's port 80.
            VestelRemote located = (VestelRemote) Utils.getRemoteControl(RemoteType.TOSHIBA);
            located.setServiceLocation(tv.url("/dd.xml").toString());
            // Queued in request order: this answers the description fetch, the empty response
            // below answers the key.
            tv.enqueue(new MockResponse().setHeader("Application-URL", "http://127.0.0.1/apps/")
                    .setBody("<?xml version=\"1.0\"?><root><locale><name>Den</name></locale></root>"));
            tv.enqueue(new MockResponse());
            assertEquals("success", await(located, activity));
            // The description is fetched from the location set above.
            assertEquals("/dd.xml", tv.takeRequest(5, TimeUnit.SECONDS).getPath());
            assertTrue(located.tryToTransmitButton(new RemoteButton(ButtonKeyCode.POWER.getValue())));
            key = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/apps/vr/remote", key.getPath());
            assertEquals("<?xml version=\"1.0\" ?><remote><key code=\"1012\"/></remote>", key.getBody().readUtf8());
        } finally {
            tv.shutdown();
        }
    }

    @Test
    public void vizioPairsWithPinThenSendsKeysAndAppsWithAuthToken() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // Points the JVM trust-store properties at a store holding only this certificate; the
        // previous values are returned and put back in the finally block.
        String[] trustProperties = trustByDefault(certificate);
        MockWebServer tv = new MockWebServer();
        tv.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Four responses in request order: pairing start returns token 4711, the PIN step returns
        // auth token Zm9v, then the key and the app launch each get an empty 200.
        tv.enqueue(new MockResponse().setBody("{\"ITEM\":{\"PAIRING_REQ_TOKEN\":4711},\"STATUS\":{\"RESULT\":\"SUCCESS\"}}"));
        tv.enqueue(new MockResponse().setBody("{\"ITEM\":{\"AUTH_TOKEN\":\"Zm9v\"},\"STATUS\":{\"RESULT\":\"SUCCESS\"}}"));
        tv.enqueue(new MockResponse());
        tv.enqueue(new MockResponse());
        // HTTPS on port 7345, started after the responses are queued.
        tv.start(LOOPBACK, 7345);
        try {
            MainActivity activity = openConnectScreen(RemoteType.VIZIO);
            TestSupport.typeIp(activity, "127.0.0.1");
            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_pairing, 5000));
            RecordedRequest start = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("PUT /pairing/start", start.getMethod() + " " + start.getPath());

            ((EditText) activity.findViewById(R.id.pairing_pin)).setText("1234");
            activity.findViewById(R.id.pairing_ok).performClick();
            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_remote, 5000));
            String pair = tv.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
            // The PIN request must echo the token from the start response together with the typed
            // PIN.
            assertTrue(pair, pair.contains("\"PAIRING_REQ_TOKEN\":4711") && pair.contains("\"RESPONSE_VALUE\":\"1234\""));

            IRemoteControl remote = activity.getRemoteControl();
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
            RecordedRequest key = tv.takeRequest(5, TimeUnit.SECONDS);
            // The auth token from pairing is sent in the AUTH header of later requests.
            assertEquals("PUT /key_command/ Zm9v", key.getMethod() + " " + key.getPath() + " " + key.getHeader("AUTH"));
            // VOLUME_UP is sent as codeset 5, code 1, action KEYPRESS.
            assertTrue(key.getBody().readUtf8().contains("{\"CODESET\":5,\"CODE\":1,\"ACTION\":\"KEYPRESS\"}"));
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.NETFLIX.getValue())));
            RecordedRequest app = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/app/launch/ Zm9v", app.getPath() + " " + app.getHeader("AUTH"));
            String launch = app.getBody().readUtf8();
            // ButtonKeyCode.NETFLIX is launched by app id "1" in name space 3.
            assertTrue(launch, launch.contains("\"APP_ID\":\"1\"") && launch.contains("\"NAME_SPACE\":3"));
            assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.SEARCH.getValue())));
        } finally {
            tv.shutdown();
            // Runs even after a failed assertion, so later tests see the JVM's earlier trust
            // settings.
            restore(trustProperties);
        }
    }

    @Test
    public void unreachableTvsFailAndLostBoxDisconnects() throws Exception {
        MainActivity activity = TestSupport.launch();
        // Nothing listens for these types here, so each connect should report failure within
        // await's 10 s.
        for (RemoteType type : new RemoteType[] {RemoteType.SHARP, RemoteType.VIZIO, RemoteType.HAIER}) {
            IRemoteControl remote = Utils.getRemoteControl(type);
            assertEquals(type.getValue(), "failure", await(remote, activity));
            assertFalse(type.getValue(), remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.POWER.getValue())));
        }

        // Sky Q only learns the box is gone when a key finds neither port open.
        IRemoteControl sky = Utils.getRemoteControl(RemoteType.SKY);
        // Connect reports success here even with no box listening.
        assertEquals("success", await(sky, activity));
        // The send itself still returns true; the disconnect follows asynchronously, hence the
        // wait.
        assertTrue(sky.tryToTransmitButton(new RemoteButton(ButtonKeyCode.POWER.getValue())));
        assertTrue(TestSupport.idleUntil(() -> !sky.isConnected(), 5000));
    }

    /** Starts the app as one of the given brand's remote apps and opens the connect screen from the drawer. */
    private static MainActivity openConnectScreen(RemoteType type) {
        MainActivity activity = TestSupport.launch();
        // Sets originalRemoteType by reflection and the current remote type, so the app behaves as
        // this brand's app.
        TestSupport.setAppRemoteType(activity, type);
        // The menu_smart_state drawer item leads to the connect screen, checked next.
        activity.findViewById(R.id.menu_smart_state).performClick();
        TestSupport.idle();
        assertEquals(R.id.nav_connect, TestSupport.destination(activity));
        return activity;
    }


    /**
     * Returns "success" or "failure" from the first callback, or null if none comes within 10 s;
     * the queue carries the result across threads.
     */
    private static String await(IRemoteControl remote, MainActivity activity) throws InterruptedException {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        remote.connect("127.0.0.1", activity, new ICallback() {
            @Override
            public void onSuccess() {
                result.add("success");
            }

            @Override
            public void onFailure() {
                result.add("failure");
            }
        });
        return result.poll(10, TimeUnit.SECONDS);
    }

    /** A TV that reads one CR-ended command per connection and answers it. */
    private static BlockingQueue<String> lineTv(ServerSocket server) {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        daemon(() -> {
            // Accepts clients until the ServerSocket is closed, then accept throws and the daemon
            // wrapper swallows it.
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    // A client that sends no carriage return within 3 s makes the read throw,
                    // which leaves the loop and ends this TV.
                    client.setSoTimeout(3000);
                    InputStream in = client.getInputStream();
                    StringBuilder command = new StringBuilder();
                    // Reads byte by byte up to and including the carriage return or to end of
                    // stream; a connection that sends nothing adds no entry.
                    for (int c = in.read(); c != -1; c = in.read()) {
                        command.append((char) c);
                        if (c == '\r') {
                            break;
                        }
                    }
                    if (command.length() > 0) {
                        got.add(command.toString());
                        // Each command is answered with "OK\r".
                        client.getOutputStream().write("OK\r".getBytes(StandardCharsets.US_ASCII));
                    }
                }
            }
        });
        return got;
    }

    private interface Job {
        void run() throws IOException;
    }

    /**
     * Daemon threads never keep the JVM alive; an IOException, such as a closed socket, ends the
     * job silently.
     */
    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the stand-in closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until all bytes arrive and throws EOFException if the stream ends
        // first.
        in.readFully(bytes);
        return bytes;
    }

    private static final String[] TRUST_KEYS = {
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    /** Makes the JVM's default trust (what a plain OkHttpClient uses) hold only the stand-in TV's certificate. */
    private static String[] trustByDefault(HeldCertificate certificate) throws Exception {
        // A PKCS12 store holding only this certificate is written to a temp file with password
        // changeit and deleted when the JVM exits.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("tv", certificate.certificate());
        File file = File.createTempFile("tv-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        String[] old = new String[TRUST_KEYS.length];
        String[] values = {file.getPath(), "changeit", "PKCS12"};
        for (int i = 0; i < TRUST_KEYS.length; i++) {
            // setProperty returns the previous value, or null if the property was unset, which
            // restore needs.
            old[i] = System.setProperty(TRUST_KEYS[i], values[i]);
        }
        return old;
    }

    private static void restore(String[] old) {
        for (int i = 0; i < TRUST_KEYS.length; i++) {
            // A property that was unset is cleared rather than set, because System.setProperty
            // throws on a null value.
            if (old[i] == null) {
                System.clearProperty(TRUST_KEYS[i]);
            } else {
                System.setProperty(TRUST_KEYS[i], old[i]);
            }
        }
    }
}
