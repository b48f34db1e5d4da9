/*
 * Connects the Android TV remote to local servers on 127.0.0.x loopback addresses and checks
 * connect-screen behaviour. Each Tv accepts connections on its own thread and queues every line
 * the app writes, so tests assert on key lines. tv() records each Tv so the @After hook closes its
 * server. The static helpers launchOnWifi, openRemote, remoteButtons, pair and touch set the
 * network state, reach the remote, pair by code and tap points given in a 300x600 design. Other
 * remote types enter only to check overlays, the Connect SDK listing and the retry ladder.
 */
package com.pelsalio.oriontv.ui.connect;

import static com.pelsalio.oriontv.TestSupport.idleFor;
import static com.pelsalio.oriontv.TestSupport.typeIp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.pelsalio.oriontv.MainActivity;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.TestSupport;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.remotecontrol.AndroidBasedSmartRemote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConnectAndroidTvTest {

    private final List<Tv> tvs = new ArrayList<>();

    @After
    public void closeTvs() throws IOException {
        for (Tv tv : tvs) {
            // Closing the server makes its blocked accept throw, which ends that Tv's accept
            // thread. A Tv whose server a test already closed is closed again here, which has no
            // effect.
            tv.server.close();
        }
    }

    @Test
    public void typedIpPairsThenPressesArriveAsKeyDownAndUp() throws Exception {
        Tv tv = tv("127.0.0.1", 6466);
        MainActivity activity = launchOnWifi(true);
        openRemote(activity);

        // The toolbar switch opens the connect screen; with no device the no-devices overlay shows.
        activity.getActionBarSwitch().performClick();
        idleFor(300);
        assertEquals(R.id.nav_connect_from_nav_remote, TestSupport.destination(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_devices_error_overlay).getVisibility());

        typeIp(activity, "127.0.0.1");
        pair(activity, "1234");

        // The status text for a TV typed in by address, with its spaces as shown.
        assertEquals(" (Added manually) ", ((TextView) activity.findViewById(R.id.connection_status_text)).getText());
        View buttons = remoteButtons(activity);
        // Design coordinates; touch scales them to the button layer's real size.
        touch(buttons, 150, 95); // HOME
        // Each key arrives as two lines with the same code: first the KEY 0 line, then the KEY 1
        // line.
        assertEquals("KEY 0 3", tv.line());
        assertEquals("KEY 1 3", tv.line());
        touch(buttons, 150, 520); // NETFLIX
        // The launch key goes as an INTENT line carrying the app's URI rather than as key lines.
        assertTrue(tv.line().startsWith("INTENT nflx://www.netflix.com/"));

        // Turning the toolbar switch off disconnects.
        activity.getActionBarSwitch().performClick();
        assertFalse(activity.getRemoteControl().isConnected());
        // After the switch is off, no further line arrives within a second.
        assertNull(tv.line());
    }

    @Test
    public void discoveredTvIsListedConnectsAndReconnectsAfterADrop() throws Exception {
        // Its own address and port, the ones found() reports for the NSD result.
        Tv tv = tv("127.0.0.2", 6467);
        MainActivity activity = launchOnWifi(true);
        activity.findViewById(R.id.switch_smart_device_id).performClick();
        TestSupport.idle();
        assertEquals(R.id.nav_connect, TestSupport.destination(activity));

        ListView hubs = activity.findViewById(R.id.hubs);
        // found() plays the NSD search and resolve, so the row is the resolved TV.
        View row = found(activity);
        assertEquals("Living Room TV", ((TextView) row.findViewById(R.id.list_item_hub)).getText().toString());
        assertEquals("127.0.0.2", ((TextView) row.findViewById(R.id.list_item_hub_ip)).getText().toString());
        hubs.performItemClick(row, 0, 0);
        pair(activity, "5678");

        // The TV drops the connection: the app connects again and keeps the remote screen.
        tv.client.close();
        assertTrue(TestSupport.idleUntil(() -> tv.accepted.get() == 2
                && activity.getRemoteControl().isConnected(), 5000));
        assertEquals(R.id.nav_remote, TestSupport.destination(activity));
        touch(remoteButtons(activity), 235, 95); // BACK
        assertEquals("KEY 0 4", tv.line());
        assertEquals("KEY 1 4", tv.line());

        // Another drop whose reconnect fails; picking the TV again on the connect screen leads on.
        tv.server.close();
        tv.client.close();
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Failed to connect"), 5000));
        // A new Tv binds the same address; reuseAddress lets it bind again, and tv() registers it
        // for cleanup.
        tv("127.0.0.2", 6467);
        // Back to the connect screen, keeping it on the stack.
        activity.getNavigation().popBackStack(R.id.nav_connect, false);
        TestSupport.idle();
        hubs = activity.findViewById(R.id.hubs);
        hubs.performItemClick(found(activity), 0, 0);
        // Picking the TV again leads to the remote chooser this time, with the connection up.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_choose_remote, 5000));
        assertTrue(activity.getRemoteControl().isConnected());
    }

    /** The connect screen's NSD search finds the TV at 127.0.0.2:6467; returns its list row. */
    private static View found(MainActivity activity) throws Exception {
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Living Room TV");
        found.setServiceType("_androidtvremote._tcp");
        // The last registered listener belongs to the connect screen's most recent search for this
        // type.
        List<NsdManager.DiscoveryListener> searches = shadowOf(nsd).getDiscoveryListeners("_androidtvremote._tcp");
        // Reported first with name and type only, as a search result comes in.
        searches.get(searches.size() - 1).onServiceFound(found);
        TestSupport.idle();
        // Host and port are filled in only now, so the resolve callback hands over the complete
        // address.
        found.setHost(InetAddress.getByName("127.0.0.2"));
        found.setPort(6467);
        // The resolve listeners the app registered for this service info; the latest is answered.
        List<NsdManager.ResolveListener> resolves = shadowOf(nsd).getResolveListeners(found);
        resolves.get(resolves.size() - 1).onServiceResolved(found);
        TestSupport.idle();
        // Laying out makes the ListView create row 0 so getChildAt(0) can return it.
        TestSupport.layOut(activity, 1080, 1920);
        return ((ListView) activity.findViewById(R.id.hubs)).getChildAt(0);
    }

    @Test
    public void overlaysFollowTheNetworkAndTheManualDialogChecksTheIp() throws Exception {
        MainActivity activity = launchOnWifi(false);
        activity.findViewById(R.id.switch_smart_device_id).performClick();
        idleFor(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_wifi_error_overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_cannot_find_device).getVisibility());

        // Wi-Fi comes up: the connectivity broadcast swaps in the no-devices overlay; its tap refreshes.
        wifi(true);
        // A real-time pause before the connectivity broadcast is sent.
        Thread.sleep(250);
        // Sent by hand so the connect screen rereads the network state now on.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        View noDevices = activity.findViewById(R.id.no_devices_error_overlay);
        assertEquals(View.VISIBLE, noDevices.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_wifi_error_overlay).getVisibility());
        noDevices.performClick();
        TestSupport.idle();
        // Tapping the no-devices overlay refreshes, shown by the refresh toast.
        assertEquals(activity.getString(R.string.refresh), ShadowToast.getTextOfLatestToast());

        // Only three dotted parts, so the address is rejected with the invalid-IP text.
        typeIp(activity, "192.168.1");
        assertTrue(TestSupport.showsText(activity, activity.getString(R.string.invalid_ip_address)));
        Thread.sleep(300);
        TestSupport.idle();
        // The latest toast is still the refresh one, so the invalid address started no connection.
        assertEquals(activity.getString(R.string.refresh), ShadowToast.getTextOfLatestToast());

        // A valid address where no TV answers: the failure toast.
        typeIp(activity, "127.0.0.4");
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"), 7000));
    }

    @Test
    public void connectSdkTvFoundAfterTheNoDevicesOverlayIsListed() {
        MainActivity activity = launchOnWifi(true);
        activity.findViewById(R.id.switch_smart_device_id).performClick();
        idleFor(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_devices_error_overlay).getVisibility());

        // Announced after the no-devices overlay is up; the list must replace the overlay.
        DiscoveryManager.getInstance().announce(new ConnectableDevice("127.0.0.6", "LG webOS TV", 3000, "webOS TV"));
        TestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hubs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_devices_error_overlay).getVisibility());
    }

    @Test
    public void unreachableBrandTvWalksTheRetryLadderToSomethingWentWrong() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        ServerSocket roku = new ServerSocket();
        roku.bind(new InetSocketAddress("127.0.0.3", 8060));
        new Thread(() -> {
            while (true) {
                // Each connection is counted and closed at once by try-with-resources. Once
                // roku.close() runs, accept throws and the thread returns.
                try (Socket s = roku.accept()) {
                    attempts.incrementAndGet();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        MainActivity activity = launchOnWifi(true);
        try {
            // As in a build whose bundled remotes are Roku remotes.
            TestSupport.setAppRemoteType(activity, RemoteType.ROKU);
            activity.findViewById(R.id.switch_smart_device_id).performClick();
            idleFor(300);

            typeIp(activity, "127.0.0.3");
            String wrong = activity.getString(R.string.something_went_wrong);
            assertTrue(TestSupport.idleUntil(() -> TestSupport.showsText(activity, wrong), 10000));
        } finally {
            // In finally so the accept thread always ends, even if the wait fails.
            roku.close();
        }
        // Six connections reach the server over the whole ladder before the error text shows.
        assertEquals(6, attempts.get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
        assertTrue(activity.getRemoteControl() instanceof AndroidBasedSmartRemote);
        // Once the ladder has ended, the retry count reads 0 and the remote type is still the one
        // set above.
        assertEquals(0, activity.getRemoteControl().getConnectionRetries());
        assertEquals(RemoteType.ROKU, activity.getRemoteType());
    }

    // ---- steps shared by the connect and touchpad tests

    public static MainActivity launchOnWifi(boolean on) {
        // Set before launch so the app sees this network state when it starts.
        wifi(on);
        return TestSupport.launch();
    }

    static void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments after the state are type, subtype, available (always true here) and connected,
        // which follows on.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** Home → Choose remote → the first remote; returns its button layer. */
    public static View openRemote(MainActivity activity) {
        activity.findViewById(R.id.btn_layout_choose_remote).performClick();
        TestSupport.idle();
        TestSupport.layOut(activity, 1080, 1920);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remoteImageView).performClick();
        TestSupport.idle();
        return remoteButtons(activity);
    }

    /** Waits for the remote image; its buttons are placed at the window's own layout. */
    static View remoteButtons(MainActivity activity) {
        ImageView image = activity.findViewById(R.id.remoteImage);
        // The buttons are placed only after the remote image has a drawable; the extra 100 ms lets
        // that placement finish.
        assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null, 5000));
        idleFor(100);
        return activity.findViewById(R.id.remoteButtons);
    }


    /** Waits for the pairing screen, enters the code and waits for the remote screen. */
    public static void pair(MainActivity activity, String code) {
        // The pairing screen shows only after the app has reached the TV.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_pairing, 5000));
        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(code);
        activity.findViewById(R.id.pairing_ok).performClick();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.destination(activity) == R.id.nav_remote, 5000));
        assertTrue(activity.getRemoteControl().isConnected());
    }

    /** Touches the button layer at a point of the 300x600 design. */
    static void touch(View buttons, float x, float y) {
        // Scales design points to the layer's size. For a 1080x1920 layer, (150, 95) becomes
        // (150*1080/300, 95*1920/600) = (540, 304).
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                x * buttons.getWidth() / 300, y * buttons.getHeight() / 600, 0);
        buttons.dispatchTouchEvent(down);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        down.recycle();
        TestSupport.idle();
    }



    Tv tv(String host, int port) throws IOException {
        // Registered so closeTvs can close its server after the test.
        Tv tv = new Tv(host, port);
        tvs.add(tv);
        return tv;
    }

    /** A TV on host:port: records each line the app writes on its current connection. */
    public static final class Tv {
        /**
         * Created unbound so that reuseAddress can be set before bind, where it takes effect.
         */
        public final ServerSocket server = new ServerSocket();
        /**
         * Lines from every connection go into one queue, in arrival order.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Counts accepted connections, so a reconnect shows as a second one.
         */
        final AtomicInteger accepted = new AtomicInteger();
        /**
         * The latest accepted socket. It is written on the accept thread and closed from the test
         * to simulate a drop, hence volatile.
         */
        volatile Socket client;

        public Tv(String host, int port) throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, port));
            new Thread(() -> {
                try {
                    while (true) {
                        // Blocks until the app connects; throws once the server is closed, which
                        // ends the loop.
                        Socket s = server.accept();
                        client = s;
                        accepted.incrementAndGet();
                        // A reader thread per connection keeps the accept loop free for the next
                        // connection.
                        new Thread(() -> {
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                                // readLine returns null when the app closes its side, ending that
                                // reader.
                                for (String line; (line = in.readLine()) != null; ) {
                                    lines.add(line);
                                }
                            } catch (IOException e) {
                                // dropped
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        /** The next line, or null when none comes within a second. */
        public String line() throws InterruptedException {
            return lines.poll(1, TimeUnit.SECONDS);
        }
    }
}
