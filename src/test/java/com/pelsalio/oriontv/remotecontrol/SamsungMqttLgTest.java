package com.pelsalio.oriontv.remotecontrol;

import static com.pelsalio.oriontv.TestSupport.typeIp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.pelsalio.oriontv.MainActivity;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.TestSupport;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.samsung.SamsungSmartTVService;
import com.pelsalio.oriontv.ui.remote.RemoteFragment;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Samsung (websocket), Hisense (MQTT) and LG (Connect SDK) remotes, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class SamsungMqttLgTest {

    /**
     * Used both as the address the servers bind to and as the IP typed into the connect screen. It
     * is also the certificate's subject alternative name.
     */
    private static final String LOCALHOST = "127.0.0.1";

    /**
     * Written on MockWebServer's thread in onOpen and read on the test thread in shutDown, hence
     * volatile. It stays null when no client ever opened a socket.
     */
    private volatile WebSocket tvSocket;

    /**
     * Paho's service reports through the support library's LocalBroadcastManager singleton; a late
     * report from this test's client (the broker gone, a refused retry) must not reach the next test.
     */
    @After
    public void forgetPahoBroadcasts() {
        // With mInstance null, the next getInstance call builds a fresh manager with no receivers
        // left from this test.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * TLS on 8002 with a greeting that carries a token: the test checks the upgrade path, that the
     * token is saved, and the shape of two different key messages.
     */
    @Test
    public void samsungConnectsOverWssKeepsTheTokenAndSendsAKey() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The greeting is sent as soon as the socket opens, so the token arrives before any key is
        // pressed.
        MockWebServer tv = samsungTv(8002, "{\"event\":\"ms.channel.connect\",\"data\":{\"token\":\"48151623\"}}", received);
        try {
            MainActivity activity = connectScreenOf(RemoteType.SAMSUNG);
            typeIp(activity, LOCALHOST);

            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_remote, 5000));
            // The first recorded request is the websocket upgrade. It has already happened by the
            // time the remote screen shows, so one second is enough.
            assertTrue(tv.takeRequest(1, TimeUnit.SECONDS).getPath()
                    .startsWith("/api/v2/channels/samsung.remote.control?name="));
            SharedPreferences settings = activity.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
            // The default "" makes a missing key fail the comparison rather than throw.
            assertTrue(TestSupport.idleUntil(() -> "48151623".equals(
                    settings.getString(SamsungSmartTVService.SAMSUNG_TOKEN_KEY, "")), 5000));

            press(activity, "KEYCODE_VOLUME_UP");
            // poll returns null after five seconds when nothing was sent, which assertNotNull
            // turns into a failure instead of a hang.
            String sent = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(sent);
            JSONObject message = new JSONObject(sent);
            assertEquals("ms.remote.control", message.getString("method"));
            assertEquals("Click", message.getJSONObject("params").getString("Cmd"));
            assertEquals("KEY_VOLUP", message.getJSONObject("params").getString("DataOfCmd"));

            // The app-launch key is not sent as a remote.control click. It goes as a channel emit
            // whose event is ed.apps.launch.
            press(activity, "KEYCODE_NETFLIX");
            sent = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(sent);
            message = new JSONObject(sent);
            assertEquals("ms.channel.emit", message.getString("method"));
            assertEquals("ed.apps.launch", message.getJSONObject("params").getString("event"));
        } finally {
            // In finally so the fixed port is released even when an assertion fails, leaving it
            // free for the next test.
            shutDown(tv);
        }
    }

    /** Nothing answers on 8002: the attempt fails after the wait, and the retry goes to ws on 8001. */
    @Test
    public void samsungUnansweredWssFailsAndTheRetryUsesWs() throws Exception {
        // Only 8001 listens, plainly and with no greeting, so the TLS attempt on 8002 gets no
        // answer.
        MockWebServer tv = samsungTv(8001, null, new LinkedBlockingQueue<>());
        try {
            MainActivity activity = connectScreenOf(RemoteType.SAMSUNG);
            typeIp(activity, LOCALHOST);
            // Captured before the waits so that the same object's retry count is read throughout.
            IRemoteControl remote = activity.getRemoteControl();
            assertTrue(remote instanceof SamsungRemote);

            // idleFor advances the main looper's clock. After 4 seconds no retry has been counted
            // and the connect screen still shows; after 2 more seconds the count is 1. The first
            // attempt therefore gives up between 4 and 6 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(0, remote.getConnectionRetries());
            assertEquals(R.id.nav_connect_from_nav_remote, TestSupport.destination(activity));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, remote.getConnectionRetries());

            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_remote, 5000));
            // The only request the 8001 server sees is the retry's. It must carry no token= query,
            // since no greeting delivered one here.
            String path = tv.takeRequest(1, TimeUnit.SECONDS).getPath();
            assertTrue(path, path.startsWith("/api/v2/channels/samsung.remote.control?name="));
            assertFalse(path, path.contains("token="));
            assertTrue(remote.isConnected());
        } finally {
            shutDown(tv);
        }
    }

    /**
     * The MQTT path: a broker on the TV's default port records each publish as "topic payload".
     */
    @Test
    public void hisenseConnectsToTheBrokerAndPublishesAKey() throws Exception {
        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        Server broker = startBroker(published);
        try {
            // Must come before launch so that the app's bindService call receives the real service
            // binder.
            bindMqttService();
            MainActivity activity = connectScreenOf(RemoteType.HISENSE);
            typeIp(activity, LOCALHOST);

            // A longer wait than the websocket tests, covering the MQTT service's connect.
            assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_remote, 10000));
            assertTrue(activity.getRemoteControl() instanceof MqttRemote);
            press(activity, "KEYCODE_VOLUME_UP");
            String message = published.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
            // The recorded string is topic, a space, then payload. So this checks both the topic's
            // tail and the whole payload.
            assertTrue(message, message.endsWith("/actions/sendkey KEY_VOLUMEUP"));
        } finally {
            // Stops the broker so port 36669 is free for later tests.
            broker.stopServer();
        }
    }

    @Test
    public void hisenseWithoutBrokerReportsFailure() throws Exception {
        // No broker is started, so every connection to the default port is refused.
        bindMqttService();
        MainActivity activity = connectScreenOf(RemoteType.HISENSE);
        typeIp(activity, LOCALHOST);
        IRemoteControl remote = activity.getRemoteControl();
        assertTrue(remote instanceof MqttRemote);

        // At least one retry shows the first attempt failed and the ladder moved on.
        assertTrue(TestSupport.idleUntil(() -> remote.getConnectionRetries() >= 1, 10000));
        assertFalse(remote.isConnected());
        // The ladder runs to its end, so no connection attempt outlives the test.
        String wrong = activity.getString(R.string.something_went_wrong);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.showsText(activity, wrong), 20000));
    }

    /**
     * A Connect SDK device whose port is this test's socket; keys are expected as one text line
     * each.
     */
    @Test
    public void lgListedTvPairsByPinAndTakesKeys() throws Exception {
        // Port 0 lets the system pick a free port; backlog 1 on 127.0.0.1. try-with-resources
        // closes it at the end.
        try (ServerSocket tv = new ServerSocket(0, 1, InetAddress.getByName(LOCALHOST))) {
            // accept below throws after five seconds if the app never connects, instead of
            // blocking the test.
            tv.setSoTimeout(5000);
            DiscoveryManager.getInstance().announce(
                    new ConnectableDevice(LOCALHOST, "LG webOS TV", tv.getLocalPort(), "webOS TV"));
            MainActivity activity = connectScreenOf(RemoteType.LG);
            ListView list = activity.findViewById(R.id.hubs);
            // Exactly one row: the announced device.
            assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1, 3000));

            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertTrue(TestSupport.idleUntil(
                    () -> TestSupport.destination(activity) == R.id.nav_pairing_connect_sdk, 5000));
            // accept returns once the app has opened its connection, which happens after the row
            // is picked.
            try (Socket connection = tv.accept()) {
                ((EditText) activity.findViewById(R.id.pairing_pin)).setText("0000");
                activity.findViewById(R.id.pairing_ok).performClick();
                assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_remote, 5000));
                assertTrue(activity.getRemoteControl() instanceof ConnectSDKRemote);

                press(activity, "KEYCODE_DPAD_UP");
                press(activity, "KEYCODE_NETFLIX");
                // readLine then fails after five seconds instead of hanging when a key never
                // arrives.
                connection.setSoTimeout(5000);
                BufferedReader tvReads = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Lines arrive in press order: the direction key first, then the app launch with
                // its argument.
                assertEquals("KeyControl.up", tvReads.readLine());
                assertEquals("Launcher.launchNetflix 70217913", tvReads.readLine());
            }
        }
    }

    /**
     * Starts the app as one whose bundled remotes are of the given type (the type is read from the
     * first bundled remote, and the bundled ones are Android TV remotes), picks the first remote
     * and answers "yes" to the remote screen's offer to search for the TV.
     */
    private static MainActivity connectScreenOf(RemoteType type) throws Exception {
        MainActivity activity = TestSupport.launch();
        // Set before the remote is chosen, since the type is read when the remote is picked (per
        // the method's comment).
        TestSupport.setAppRemoteType(activity, type);

        activity.findViewById(R.id.btn_layout_choose_remote).performClick();
        TestSupport.idle();
        RecyclerView remotes = activity.findViewById(R.id.recyclerView);
        // RecyclerView only creates view holders once laid out. Without this,
        // findViewHolderForAdapterPosition(0) would return null.
        TestSupport.layOut(activity, 1080, 1920);
        TestSupport.idle();
        remotes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remoteImageView).performClick();
        TestSupport.idle();
        assertEquals(R.id.nav_remote, TestSupport.destination(activity));

        // The latest dialog is the search offer the remote screen shows on arrival.
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.redirect_yes).performClick();
        TestSupport.idle();
        assertEquals(R.id.nav_connect_from_nav_remote, TestSupport.destination(activity));
        return activity;
    }


    /** A touch at the centre of the shown remote's button with that key code. */
    @SuppressWarnings("unchecked")
    private static void press(MainActivity activity, String keyCode) throws Exception {
        // Lays the window out so the remote's buttons get their on-screen rectangles.
        TestSupport.layOut(activity, 1080, 1920);
        // remoteButtons is private to RemoteFragment, so it is read by reflection from the current
        // fragment.
        Field field = RemoteFragment.class.getDeclaredField("remoteButtons");
        field.setAccessible(true);
        // A one-element array because the lambda cannot assign a local variable.
        RemoteButton[] found = new RemoteButton[1];
        assertTrue(keyCode, TestSupport.idleUntil(() -> {
            try {
                for (RemoteButton button : (List<RemoteButton>) field.get(TestSupport.currentFragment(activity))) {
                    // A button whose rect is still empty has not been placed yet, so the loop
                    // keeps waiting rather than tapping at 0,0.
                    if (keyCode.equals(button.getKeyCode()) && !button.getRect().isEmpty()) {
                        found[0] = button;
                        return true;
                    }
                }
            } catch (IllegalAccessException e) {
                // Rethrown unchecked because the lambda cannot throw the checked exception.
                throw new AssertionError(e);
            }
            return false;
        }, 5000));
        Rect rect = found[0].getRect();
        // One ACTION_DOWN at the rectangle's exact centre, with zero times and no meta state.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0);
        // Dispatched to the whole button layer, which picks the button from the point.
        activity.findViewById(R.id.remoteButtons).dispatchTouchEvent(down);
        TestSupport.idle();
    }

    /** A Samsung TV's remote-control websocket on 127.0.0.1 (TLS on 8002) that greets with greeting. */
    private MockWebServer samsungTv(int port, String greeting, BlockingQueue<String> received) throws Exception {
        MockWebServer tv = new MockWebServer();
        // Only the 8002 server speaks TLS; any other port serves plain ws.
        if (port == 8002) {
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(LOCALHOST).build();
            // The second argument false means no proxy tunnelling; the socket factory serves the
            // held certificate.
            tv.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        }
        // A single queued response, so only the first request is upgraded to a websocket.
        tv.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Kept so shutDown can close the socket before the server stops.
                tvSocket = webSocket;
                if (greeting != null) {
                    // A null greeting sends nothing, as in the retry test, where no token is
                    // given.
                    webSocket.send(greeting);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Every text frame the app sends is queued in order for the test to poll.
                received.add(text);
            }
        }));
        tv.start(InetAddress.getByName(LOCALHOST), port);
        return tv;
    }

    private void shutDown(MockWebServer tv) throws Exception {
        if (tvSocket != null) {
            // Closes with code 1000, the normal-closure code, before the server shuts down.
            tvSocket.close(1000, null);
        }
        tv.shutdown();
    }

    /** Robolectric starts no bound service: bindService gets a real MqttService's binder. */
    private static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate, so the binder handed out belongs to a started
        // service.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        // Registers the binder for MqttService's component, so a bindService call for that
        // component connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
    }

    /** A broker on the TV's default MQTT port (MqttCustomService's), recording "topic payload". */
    private static Server startBroker(BlockingQueue<String> published) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", LOCALHOST);
        config.setProperty("port", "36669");
        // Lets clients connect without credentials.
        config.setProperty("allow_anonymous", "true");
        // No persisted store, so no sessions or messages carry over between tests.
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(config));
        // Added after start; it sees every publish the broker accepts.
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "tv";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                // The payload buffer is decoded as UTF-8 and joined to the topic with one space.
                published.add(message.getTopicName() + " "
                        + message.getPayload().toString(StandardCharsets.UTF_8));
            }
        });
        return broker;
    }
}
