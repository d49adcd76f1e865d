/*
 * Tests WifiService's network service discovery through ShadowNsdManager. The service registers
 * "DokkOS" on port 6707 under _dokkos._tcp. and discovers peers of that type. It resolves found
 * peers one at a time through a queue and a single listener, lists each as a WIFI row, and removes
 * lost ones. The notification's kill action tears all of this down, and prefNotif false runs the
 * service without a foreground notification. Each test starts the app and leaves teardown to
 * @After.
 */
package com.calrovik.dokkos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    static final String TYPE = "_dokkos._tcp.";
    MainActivity main;

    @After
    public void stopService() {
        // Every test sets main, so no null check is made.
        main.wifiService.onDestroy();
    }

    ShadowNsdManager nsd() {
        return shadowOf((NsdManager) main.getSystemService(Context.NSD_SERVICE));
    }

    static NsdServiceInfo peer(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    /** Plays the network's answer to a resolve; like NsdManager, it frees the listener first. */
    static void resolve(NsdManager.ResolveListener listener, NsdServiceInfo info, int port) throws Exception {
        // reset() is static and clears every listener the shadow holds, so tests fetch the
        // registration and discovery listeners before resolving.
        ShadowNsdManager.reset();
        info.setHost(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        info.setPort(port);
        listener.onServiceResolved(info);
        // Runs the row update that the resolve posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastRow() {
        return ((CheckBox) main.layoutDevice.getChildAt(main.layoutDevice.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void foundPeerIsListedAndLostPeerGoes() throws Exception {
        main = AppLauncher.start().get();
        NsdManager.RegistrationListener registration = nsd().getRegistrationListener(peer("DokkOS", TYPE));
        // The registered port matches the call port used by MainActivityTest.
        assertEquals(6707, nsd().getRegisteredServiceInfo(registration).getPort());
        NsdManager.DiscoveryListener discovery = nsd().getDiscoveryListeners(TYPE).get(0);

        NsdServiceInfo other = peer("DokkOS (2)", TYPE);
        discovery.onServiceFound(other);
        resolve(nsd().getResolveListeners(other).get(0), other, 6708);
        assertEquals(" ??? |127.0.0.1           |WIFI   |6708", lastRow());

        NsdServiceInfo v6 = peer("DokkOS (3)", TYPE);
        discovery.onServiceFound(v6);
        v6.setHost(InetAddress.getByName("2001:db8:1234:5678:9abc:def0:1234:5678"));
        nsd().getResolveListeners(v6).get(0).onServiceResolved(v6);
        shadowOf(Looper.getMainLooper()).idle();
        // The port was never set, so the row shows 0, and the 38-character address runs past the
        // 20-character column without being cut.
        assertEquals(" ??? |2001:db8:1234:5678:9abc:def0:1234:5678|WIFI   |0", lastRow());

        // The loss is matched by name on a fresh NsdServiceInfo, leaving the device's own row and
        // the IPv6 row.
        discovery.onServiceLost(peer("DokkOS (2)", TYPE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.layoutDevice.getChildCount());
    }

    @Test
    public void discoveryIgnoresItselfAndOtherTypesQueuesResolvesAndOutlivesAFailedStart() throws Exception {
        main = AppLauncher.start().get();
        NsdManager.DiscoveryListener discovery = nsd().getDiscoveryListeners(TYPE).get(0);
        discovery.onServiceFound(peer("DokkOS", TYPE));
        discovery.onServiceFound(peer("DokkOS (9)", "_http._tcp."));
        // Neither its own name nor a foreign type starts a resolve.
        assertNull(nsd().getResolveListeners(peer("DokkOS", TYPE)));
        assertNull(nsd().getResolveListeners(peer("DokkOS (9)", "_http._tcp.")));

        NsdServiceInfo first = peer("DokkOS (2)", TYPE);
        NsdServiceInfo second = peer("DokkOS (3)", TYPE);
        discovery.onServiceFound(first);
        discovery.onServiceFound(peer("DokkOS (2)", TYPE));
        discovery.onServiceFound(second);
        // Three finds, one a repeat of "DokkOS (2)", leave 2 entries queued.
        assertEquals(2, main.wifiService.resolveQueue.size());
        NsdManager.ResolveListener listener = nsd().getResolveListeners(first).get(0);
        resolve(listener, first, 6708);
        resolve(listener, peer("DokkOS (2)", TYPE), 6708);
        // After two resolves, the same listener now serves "DokkOS (3)", so resolves run one after
        // another.
        assertEquals(listener, nsd().getResolveListeners(second).get(0));
        resolve(listener, second, 6709);
        // That leaves the device's own row plus one row each for (2) and (3); the repeated find
        // added no row.
        assertEquals(3, main.layoutDevice.getChildCount());
        assertTrue(lastRow().endsWith("|WIFI   |6709"));

        ShadowNsdManager.reset(); // like NsdManager, a failed start drops the listener before its callback
        // The test passes only if this callback returns without throwing.
        discovery.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
    }

    @Test
    public void killActionStopsTheServiceAndClosesTheCallPort() throws Exception {
        main = AppLauncher.start().get();
        main.wifiService.devices.add(MainActivityTest.WIFI_ROW + "6708");
        main.imgbtnRefresh.performClick();
        Notification notification = shadowOf(main.wifiService).getLastForegroundNotification();
        assertEquals("DokkOS active", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kill Process", notification.actions[0].title);

        // Sending the action's PendingIntent stops the service; idle() then lets the list update
        // on the main thread.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.layoutDevice.getChildCount());
        assertNull(nsd().getDiscoveryListeners(TYPE));
        assertNull(nsd().getRegistrationListener(peer("DokkOS", TYPE)));
        try (Socket call = new Socket(InetAddress.getLoopbackAddress(), 6707)) {
            // Reached only if port 6707 still accepts a connection; the expected ConnectException
            // skips it.
            throw new AssertionError("port 6707 still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void withoutPrefNotifTheServiceRunsWithoutNotification() {
        // Committed before start() so the service reads false when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("prefNotif", false).commit();
        main = AppLauncher.start().get();
        assertNull(shadowOf(main.wifiService).getLastForegroundNotification());
    }
}
