/*
 * Tests UDP triggering with a datagram socket bound on the loopback address, which receives
 * whatever the app sends. The socket's port goes into a resource override and its address into an
 * English translation, and Wi-Fi is reported as connected. Stops are then opened directly through
 * MenuActivity.openStop, and the test reads what arrives for each one.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.ResourceOverrides;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import static com.aldenor.testing.AppFixture.openMenu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** D6: opening a stop sends its udp_cmd, or else its keycode, by UDP to the host and port configured. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UdpTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule()
            .put(R.bool.neo_udp_triggering, true).put(R.bool.neo_udp_triggering_is_master, true);

    /**
     * Blocks until a datagram arrives or the 10 s socket timeout throws; the 64-byte buffer cuts
     * off anything longer.
     */
    private static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
    }

    @Test
    public void openingAStopSendsItsUdpCommandOrElseItsKeycode() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket even when
        // the test fails.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(10000);
            // Put before the app starts, using the port actually bound.
            resources.put(R.integer.neo_upd_triggering_port, socket.getLocalPort());
            AppFixture.start(SERVER, "en");
            // The host is given as the English translation neo_udp_triggering_ip, added after the
            // app has started.
            TranslationManager.getInstance().addTranslation("en", "neo_udp_triggering_ip", "127.0.0.1");
            ConnectivityManager connectivity = (ConnectivityManager) AppFixture.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The shadow ConnectivityManager reports Wi-Fi as connected.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            Tour tour = AppFixture.openTour(SERVER, "demo-en");
            MenuActivity menu = openMenu(tour).get();

            menu.openStop(tour, TourMLManager.getInstance().getStopById(tour, "poi-audio"));
            // poi-audio has a udp_cmd, which is what arrives.
            assertEquals("PLAY 101", receive(socket));

            menu.openStop(tour, TourMLManager.getInstance().getStopById(tour, "poi-video"));
            String sent;
            // Reads until the first datagram that is not the audio command, skipping that
            // command's repeats.
            do {
                sent = receive(socket); // the rest of the audio stop's 5 sends come first
            } while (sent.equals("PLAY 101"));
            // poi-video arrives as its bare keycode 102.
            assertEquals("102", sent);
        }
    }
}
