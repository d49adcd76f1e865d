/*
 * Exercises MainActivity started through AppLauncher.start(), which binds a live WifiService
 * instance. The tests cover the layout texts, the list filters and their saving, tap and drag
 * toggling of rows, the video, and the ring paths: a local ring, a call line sent to a Wi-Fi row's
 * port, a call line received on port 6707, and Bluetooth RFCOMM in both directions. The @After
 * method shuts down the service each test created; tests that start twice destroy the first one
 * themselves.
 */
package com.calrovik.dokkos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String WIFI_ROW = " ??? |127.0.0.1           |WIFI   |";
    ActivityController<MainActivity> controller;
    MainActivity main;

    void start() {
        controller = AppLauncher.start();
        main = controller.get();
    }

    @After
    public void stopService() {
        // Guards against a test that failed before start() or before the service was bound.
        if (main != null && main.wifiService != null) main.wifiService.onDestroy();
    }

    static BluetoothDevice pair(String mac, int deviceClass) {
        // The name "dev" + class lets expected rows be built from the class constant; callers
        // still have to bond the device through setBondedDevices.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName("dev" + deviceClass);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < main.layoutDevice.getChildCount(); i++) {
            rows.add(((CheckBox) main.layoutDevice.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Polls up to 100 × 50 ms, about 5 s, because the start request may come from another thread;
     * getNextStartedActivity() removes each recorded intent, so non-matching ones are dropped
     * along the way.
     */
    static void awaitStarted(Class<?> activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) return;
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    @Test
    public void startOpensFullScreenBindsServiceAndAsksForBluetooth() {
        // With the adapter disabled, MainActivity asks to enable Bluetooth, which the last
        // assertion checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("[x] Status Source                    Protocol  Infos", main.txtInfos.getText().toString());
        assertEquals("Favorites", main.chkFavorites.getText().toString());
        assertNotNull(main.imgbtnDrone);
        assertEquals(WifiService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertNotNull(main.wifiService);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void listFollowsFiltersAndRefresh() {
        // Only the phone appears under the default filters; the headphones are not listed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                pair("00:11:22:33:44:55", BluetoothClass.Device.PHONE_SMART),
                pair("00:11:22:33:44:66", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES))));
        start();
        // The row is added to the service's list directly, and the refresh click pulls it into the
        // screen.
        main.wifiService.devices.add(WIFI_ROW + "6708");
        main.imgbtnRefresh.performClick();
        assertEquals(Arrays.asList(" 본인 |??:??:??:??:??:??   |FDMA   |THIS DEVICE",
                " ??? |00:11:22:33:44:55   |BLUE   |dev" + BluetoothClass.Device.PHONE_SMART,
                WIFI_ROW + "6708"), rows());

        main.chkTrusted.performClick();
        // Toggling chkTrusted grows the list from 3 rows to 4.
        assertEquals(4, rows().size());
        main.chkFavorites.performClick();
        // Toggling chkFavorites then drops it to 3, and the device's own row is no longer first.
        assertEquals(3, rows().size());
        assertFalse(rows().get(0).contains("THIS DEVICE"));
    }

    @Test
    public void filtersAreSavedOnPauseAndReadAtNextStart() {
        start();
        main.chkStatus.performClick();
        main.chkFavorites.performClick();
        controller.pause();
        assertTrue(main.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("prefStatus", false));
        // The first service is destroyed before the second start(), so two instances never run at
        // once.
        main.wifiService.onDestroy();

        start();
        // chkStatus and chkFavorites were each toggled once before the pause and are read back
        // flipped; chkTrusted was untouched and stays checked.
        assertTrue(main.chkStatus.isChecked());
        assertFalse(main.chkFavorites.isChecked());
        assertTrue(main.chkTrusted.isChecked());
    }

    static MotionEvent touch(int action, View row) {
        // The coordinates are taken in layoutDevice's own space, at the middle of the row, because
        // the events are sent to layoutDevice.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, row.getWidth() / 2f, (row.getTop() + row.getBottom()) / 2f, 0);
    }

    @Test
    public void tapTogglesARowAndDragTogglesEachRowOnce() {
        start();
        main.wifiService.devices.addAll(Arrays.asList(WIFI_ROW + "1", WIFI_ROW + "2"));
        main.imgbtnRefresh.performClick();
        // Running the main looper lets layout finish, so the rows have the bounds the touch points
        // are computed from.
        shadowOf(Looper.getMainLooper()).idle();
        View first = main.layoutDevice.getChildAt(0);
        View second = main.layoutDevice.getChildAt(1);
        View third = main.layoutDevice.getChildAt(2);

        main.layoutDevice.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, second));
        main.layoutDevice.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, second));
        // A down and an up on the same row toggle it once.
        assertTrue(((CheckBox) second).isChecked());

        // The down and two moves over the first row toggle it only once.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE}) {
            main.layoutDevice.dispatchTouchEvent(touch(action, first));
        }
        main.layoutDevice.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, second));
        main.layoutDevice.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, third));
        main.layoutDevice.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, third));
        // Moving on to the second row toggles it back off, entering the third toggles it on, and
        // the up on the third adds no further toggle.
        assertTrue(((CheckBox) first).isChecked());
        assertFalse(((CheckBox) second).isChecked());
        assertTrue(((CheckBox) third).isChecked());
    }

    @Test
    public void camsPlaysTheVideoUntilItEnds() {
        start();
        main.imgbtnCams.performClick();
        assertEquals(View.VISIBLE, main.vidMain.getVisibility());
        assertEquals("android.resource://com.calrovik.dokkos2/" + R.raw.screen, shadowOf(main.vidMain).getVideoURIString());
        main.vidMain.pause();
        main.imgbtnCams.performClick();
        // With the video paused, a second click leaves it in the PAUSE state.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(main.vidMain).getCurrentVideoState());
        shadowOf(main.vidMain).getOnCompletionListener().onCompletion(null);
        // The completion callback hides the view.
        assertEquals(View.INVISIBLE, main.vidMain.getVisibility());

        main.imgbtnCams.performClick();
        // After a third click, a pause and resume of the activity leave the video hidden.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, main.vidMain.getVisibility());
    }

    @Test
    public void ringingThisDeviceOpensTheRingScreen() {
        start();
        main.chkThisDevice.performClick();
        main.imgbtnHack.performClick();
        assertEquals(HackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiRowSendsTheCallLine() throws Exception {
        start();
        // Port 0 picks a free loopback port, and the backlog of 1 is enough for one call; row 0 is
        // the device's own, so child 1 is this Wi-Fi row.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            main.wifiService.devices.add(WIFI_ROW + peer.getLocalPort());
            main.imgbtnRefresh.performClick();
            main.layoutDevice.getChildAt(1).performClick();
            main.imgbtnHack.performClick();
            try (Socket call = peer.accept()) {
                assertEquals("beadybiddle says hi", new BufferedReader(new InputStreamReader(call.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void callLineOnPort6707OpensTheRingScreenAfterABrokenCall() throws Exception {
        start();
        Socket socket = null;
        // Retries every 50 ms because the listener on 6707 may not be up yet; past 51 failures the
        // ConnectException is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), 6707);
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(50);
            }
        }
        // A zero linger makes close() reset the connection, giving the broken call; the second
        // connection then has to open the ring screen anyway.
        socket.setSoLinger(true, 0);
        socket.close();
        socket = new Socket(InetAddress.getLoopbackAddress(), 6707);
        new PrintWriter(socket.getOutputStream(), true).println("beadybiddle says hi");
        awaitStarted(HackActivity.class);
        socket.close();
    }

    @Test
    public void blueRowConnectsOverRfcomm() throws Exception {
        BluetoothDevice phone = pair("00:11:22:33:44:55", BluetoothClass.Device.PHONE_SMART);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(phone)));
        start();
        BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(MainActivity.MY_UUID);
        shadowOf(socket).blockConnect();
        main.layoutDevice.getChildAt(1).performClick();
        main.imgbtnHack.performClick();
        // Waits up to about 5 s for the connect that the row click triggers; unblockConnect() then
        // releases the blocked connect so no thread stays stuck.
        for (int i = 0; i < 100 && !socket.isConnected(); i++) Thread.sleep(50);
        assertTrue(socket.isConnected());
        shadowOf(socket).unblockConnect();
    }

    ShadowBluetoothServerSocket listening() {
        Object acceptThread = main.acceptThread;
        // Reads the private mmServerSocket field to reach the shadow of the server socket that
        // MainActivity's accept thread listens on.
        return shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(acceptThread, "mmServerSocket"));
    }

    @Test
    public void acceptedBluetoothConnectionOpensTheRingScreenAndIsClosed() throws Exception {
        start();
        // deviceConnected() plays an incoming connection and returns its socket, which the test
        // then waits to see closed after the ring screen starts.
        BluetoothSocket socket = listening().deviceConnected(pair("00:11:22:33:44:77", BluetoothClass.Device.PHONE_SMART));
        awaitStarted(HackActivity.class);
        for (int i = 0; i < 100 && socket.isConnected(); i++) Thread.sleep(50);
        assertFalse(socket.isConnected());
    }

    @Test
    public void destroyStopsTakingWifiListsAndClosesTheBluetoothListener() throws Exception {
        start();
        ShadowBluetoothServerSocket listening = listening();
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("SendWifiDevices")
                .putStringArrayListExtra("devices", new ArrayList<>(Arrays.asList(WIFI_ROW + "6708"))));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast after destroy adds no row, so the list still holds only the device's own
        // row.
        assertEquals(1, main.layoutDevice.getChildCount());
        // The shadow's private closed flag shows that the listening socket was closed.
        assertTrue((Boolean) ReflectionHelpers.getField(listening, "closed"));
    }
}
