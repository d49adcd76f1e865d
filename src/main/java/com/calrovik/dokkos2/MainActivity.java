/*
 * Shows a full-screen list of call targets as checkbox rows and "calls" the checked ones over
 * Wi-Fi or Bluetooth. Rows come from a fixed this-device row, bonded Bluetooth devices and strings
 * from WifiService, all as pipe-separated text that callSelected splits back into address,
 * protocol and port. WIFI rows go to WifiService.call, and BLUE rows go to a ConnectThread that
 * connects to the shared UUID and closes again. The AcceptThread listens on that UUID and opens
 * HackActivity through ring() for each incoming connection. Filter flags persist in the
 * "preferences" file that SettingsActivity also writes.
 */
package com.calrovik.dokkos2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /**
     * Both sides must use the same value: AcceptThread registers its service record under it and
     * ConnectThread's client socket looks it up, so devices holding different values cannot call
     * each other.
     */
    static final UUID MY_UUID = UUID.fromString("75d5a548-e283-4410-8a54-d5b5e4d8e682");
    BluetoothAdapter bluetoothAdapter;
    Intent enableBTIntent;

    /**
     * Replaced by the Refresh button or the "SendWifiDevices" broadcast, and each string is shown
     * verbatim. callSelected needs at least four pipe fields, with WIFI (any case) in the third
     * and an integer port in the fourth.
     */
    ArrayList<String> wifiDevices = new ArrayList<>();
    /**
     * Stays null until onServiceConnected runs after the asynchronous bind; bound goes true there
     * and false on disconnect or destroy, while wifiService itself is never cleared.
     */
    WifiService wifiService;
    boolean bound = false;
    AcceptThread acceptThread;

    CheckBox chkStatus;
    CheckBox chkFavorites;
    CheckBox chkTrusted;
    CheckBox chkThisDevice;

    ImageButton imgbtnRefresh;
    ImageButton imgbtnCams;
    ImageButton imgbtnDrone;
    ImageButton imgbtnHack;
    ImageButton imgbtnAlarm;
    ImageButton imgbtnSettings;

    TextView txtBattery;
    TextView txtPing;
    TextView txtInfos;

    ConstraintLayout layoutWhole;
    LinearLayout layoutDevice;
    ConstraintLayout statusBar;

    ScrollView scrolly;
    VideoView vidMain;

    /**
     * prefStatus, prefFavorites and prefTrusted mirror the three checkboxes and are written by
     * savePrefs here; prefBT and prefNotif are only read here and written by SettingsActivity.
     */
    boolean prefStatus;
    boolean prefFavorites;
    boolean prefTrusted;
    boolean prefBT;
    boolean prefNotif;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_v2);
        // The immersive flags are applied again in onResume.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Same file and keys as SettingsActivity; defaults are false for prefStatus and true for
        // the rest.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        prefStatus = preferences.getBoolean("prefStatus", false);
        prefFavorites = preferences.getBoolean("prefFavorites", true);
        prefTrusted = preferences.getBoolean("prefTrusted", true);
        prefBT = preferences.getBoolean("prefBT", true);
        prefNotif = preferences.getBoolean("prefNotif", true);

        layoutWhole = findViewById(R.id.layoutWhole);
        layoutDevice = findViewById(R.id.layoutDevice);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(BTReceiver, filter);
        // Requires the device to have a Bluetooth adapter, since the result is used without a null
        // check here and in every Bluetooth path.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The enable request is fire-and-forget, so setup continues at once whether or not the
        // user agrees.
        if (!bluetoothAdapter.isEnabled() && prefBT)
        {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        acceptThread = new AcceptThread();
        acceptThread.start();

        // Foreground start only on API 26+ with notifications allowed; the platform then requires
        // the service itself to call startForeground. Either way the service is also bound below
        // for the refresh and call paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prefNotif)
        {
            startForegroundService(new Intent(this, WifiService.class));
        } else {
            startService(new Intent(this, WifiService.class));
        }
        bindService(new Intent(this, WifiService.class), connection, Context.BIND_AUTO_CREATE);
        // Each broadcast carrying a "devices" string list replaces wifiDevices and rebuilds the
        // rows.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("SendWifiDevices"));

        // The rows are not clickable, so touches fall through to this container, whose
        // FlingListener toggles rows by position.
        layoutDevice.setOnTouchListener(new FlingListener());

        imgbtnRefresh = findViewById(R.id.imgbtnRefresh);
        imgbtnCams = findViewById(R.id.imgbtnCams);
        imgbtnDrone = findViewById(R.id.imgbtnDrone);
        imgbtnHack = findViewById(R.id.imgbtnHack);
        imgbtnAlarm = findViewById(R.id.imgbtnAlarm);
        imgbtnSettings = findViewById(R.id.imgbtnSettings);
        statusBar = findViewById(R.id.layoutStatusbar);
        scrolly = findViewById(R.id.scrollMain);
        vidMain = findViewById(R.id.vidMain);
        txtInfos = findViewById(R.id.txtInfos);
        txtInfos.setTypeface(Typeface.MONOSPACE);
        // Column header for the monospace rows, which use the same status, source, protocol and
        // info order.
        txtInfos.setText("[x] Status Source                    Protocol  Infos");
        txtInfos.setTextScaleX(0.8f);

        chkStatus = findViewById(R.id.chkStatus);
        chkFavorites = findViewById(R.id.chkFavorites);
        chkTrusted = findViewById(R.id.chkTrusted);

        chkStatus.setChecked(prefStatus);
        chkFavorites.setChecked(prefFavorites);
        chkTrusted.setChecked(prefTrusted);

        // Each filter toggle updates its flag and rebuilds the list at once; the flag reaches disk
        // only on pause or stop.
        chkStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefStatus = chkStatus.isChecked();
                listDevices();
            }
        });
        chkFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefFavorites = chkFavorites.isChecked();
                listDevices();
            }
        });
        chkTrusted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefTrusted = chkTrusted.isChecked();
                listDevices();
            }
        });
        imgbtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pulls the list from the service synchronously when bound; otherwise it just
                // rebuilds from the current list.
                if (wifiService != null) wifiDevices = wifiService.updateDevices();
                listDevices();
            }
        });
        imgbtnHack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSelected();
            }
        });
        imgbtnCams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the clip is showing; it hides itself on completion and is
                // also hidden in onResume.
                if (vidMain.getVisibility() == View.VISIBLE) return;
                vidMain.setVideoURI(Uri.parse("android.resource://com.calrovik.dokkos2/" + R.raw.screen));
                vidMain.start();
                vidMain.setVisibility(View.VISIBLE);
                vidMain.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        vidMain.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        imgbtnAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AlarmActivity.class));
            }
        });
        imgbtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // At this point the service has normally not delivered anything yet, so only the
        // this-device and bonded Bluetooth rows appear.
        listDevices();
    }

    /**
     * Per-gesture state for FlingListener: the row under ACTION_DOWN and the last row toggled by
     * dragging, both cleared on every ACTION_UP.
     */
    View lastDown;
    View lastFlung;
    /**
     * Hit-tests each row's bounds against the touch point, which is in the container's coordinates
     * like the child bounds. A drag toggles each row as the finger enters it, and a tap toggles
     * the row on release unless the drag already toggled it.
     */
    class FlingListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("ONTOUCH", event.getAction() + "");
            LinearLayout viewGroup = (LinearLayout) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View kid = viewGroup.getChildAt(i);
                // Rect.contains excludes the right and bottom edges, so with rows spanning 0–100
                // and 100–200 a touch at y=100 hits only the second row.
                if (new Rect(kid.getLeft(), kid.getTop(), kid.getRight(), kid.getBottom()).contains((int) event.getX(), (int) event.getY())) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.d("ONTOUCH", "down on " + i);
                            lastDown = kid;
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.d("ONTOUCH", "up on " + i);
                            // Example: DOWN and UP on row 2 with no move toggles it once. If MOVE
                            // events landed on row 2, lastFlung is row 2 and the UP does not
                            // toggle it back.
                            if (kid.equals(lastDown) && !kid.equals(lastFlung))
                                kid.performClick();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Log.d("ONTOUCH", "move on " + i);
                            // MOVE fires repeatedly, so comparing with lastFlung toggles a row
                            // only on entry. Re-entering a row after visiting another one toggles
                            // it again.
                            if (!kid.equals(lastFlung)) kid.performClick();
                            lastFlung = kid;
                            break;
                    }
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.d("ONTOUCH", "resetting shit");
                lastDown = null;
                lastFlung = null;
            }
            // Consuming every event keeps MOVE and UP arriving; returning false on DOWN would end
            // the gesture for this listener.
            return true;
        }
    }

    /**
     * Saves only the three filter flags; apply writes asynchronously, and prefBT and prefNotif are
     * left to SettingsActivity.
     */
    public void savePrefs() {
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("prefStatus", prefStatus);
        editor.putBoolean("prefFavorites", prefFavorites);
        editor.putBoolean("prefTrusted", prefTrusted);
        editor.apply();
    }

    /**
     * Rebuilds all rows from scratch, so every filter click, refresh or broadcast clears existing
     * check marks. Rows are added in order: this device, then bonded Bluetooth, then Wi-Fi.
     */
    public void listDevices() {
        layoutDevice.removeAllViews();

        if (prefFavorites) {
            // A new checkbox on each rebuild; callSelected recognises it by reference, so this
            // field must hold the row currently in the layout. When favorites are off the old
            // object is no longer a child and never matches.
            chkThisDevice = new CheckBox(this);
            chkThisDevice.setText(" 본인 |??:??:??:??:??:??   |FDMA   |THIS DEVICE");
            chkThisDevice.setTypeface(Typeface.MONOSPACE);
            chkThisDevice.setHorizontalFadingEdgeEnabled(true);
            chkThisDevice.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            chkThisDevice.setClickable(false);
            layoutDevice.addView(chkThisDevice);
        }
        if (prefBT) {
            // Prompts again on each rebuild while Bluetooth is off. getBondedDevices returns an
            // empty set when the adapter is not on, so those rows are missing until the list is
            // rebuilt afterwards.
            if (!bluetoothAdapter.isEnabled()) {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // With prefTrusted on, only bonded devices whose major class is PHONE are shown;
                // with it off, every bonded device is shown.
                if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE ||
                        !prefTrusted) {
                    // The four fields are status, MAC, protocol and name. callSelected takes the
                    // MAC from field two and never parses the name for BLUE rows.
                    String item = " ??? |" + device.getAddress() + "   |BLUE   |" + device.getName();
                    addDeviceGUI(item);
                }
            }
        }
        for (String item : wifiDevices) {
            addDeviceGUI(item);
        }
    }
    /**
     * Not clickable, so the row does not consume touches and the container's FlingListener
     * receives the whole gesture, toggling rows with performClick.
     */
    public void addDeviceGUI(String item) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(item);
        checkBox.setTypeface(Typeface.MONOSPACE);
        checkBox.setHorizontalFadingEdgeEnabled(true);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        checkBox.setClickable(false); // <- CLICK THE CHECKBOX WITH S.performClick();
        layoutDevice.addView(checkBox);
    }

    /**
     * For each checked row, the this-device row rings locally and every other row is split on '|'.
     * Example: "x|<mac>|WIFI|8080" gives protocol WIFI and port 8080 for WifiService.call. BLUE is
     * matched case-sensitively, and any other protocol is skipped.
     */
    public void callSelected() {
        // Does not wait for the user's answer, so BLUE calls may start while Bluetooth is still
        // off and end in the failure toast.
        if (!bluetoothAdapter.isEnabled() && prefBT) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        for (int i = 0; i < layoutDevice.getChildCount(); i++) {
            if (!(layoutDevice.getChildAt(i) instanceof CheckBox)) continue;
            CheckBox checkBox = (CheckBox)layoutDevice.getChildAt(i);
            if (checkBox.isChecked()) {
                if (layoutDevice.getChildAt(i) == chkThisDevice) {
                    ring();
                } else {
                    String[] split = String.valueOf(checkBox.getText()).split("\\|");
                    String mac = split[1].trim();
                    String protocol = split[2].trim();
                    String port = split[3].trim();
                    if (protocol.equalsIgnoreCase("WIFI")) {
                        wifiService.call(mac, Integer.parseInt(port));
                    } else if (protocol.equals("BLUE")) {
                        // One thread per checked Bluetooth row, all running concurrently.
                        ConnectThread connectThread = new ConnectThread(mac);
                        connectThread.start();
                    }
                }
            }
        }
    }

    // Connects to a paired device so that it rings
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        /**
         * getRemoteDevice rejects a malformed MAC with IllegalArgumentException. If socket
         * creation fails, mmSocket stays null and run does nothing.
         */
        public ConnectThread(String mac) {
            BluetoothSocket tmp = null;
            mmDevice = bluetoothAdapter.getRemoteDevice(mac);

            try {
                tmp = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.e("BT", "Socket's create() method failed", e);
            }
            mmSocket = tmp;
        }

        /**
         * Discovery is cancelled first because it slows connection attempts. A successful connect
         * means the peer's AcceptThread accepted and rang, so the socket is closed at once without
         * sending data.
         */
        public void run() {
            bluetoothAdapter.cancelDiscovery();

            try {
                if (mmSocket != null) mmSocket.connect();
            } catch (IOException connectException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Could not call " + mmDevice.getName(), Toast.LENGTH_SHORT).show();
                    }
                });
                try {
                    // mmSocket is non-null here, since connect is only called on a non-null
                    // socket.
                    mmSocket.close();
                } catch (IOException closeException) {
                    Log.e("BT", "Could not close the client socket", closeException);
                }
                return;
            }
            //Connect suc.
            cancel();
        }

        public void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e("BT", "Could not close the client socket", e);
            }
        }
    }
    // Listens for incoming connections and rings this device
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("SERVER", MY_UUID);
            } catch (IOException e) {
                Log.e("BT", "Socket's listen() method failed", e);
            }
            mmServerSocket = tmp;
        }

        /**
         * Accepts connections one after another, calling ring() from this background thread and
         * closing each socket. The loop ends only when accept throws, which is how cancel() in
         * onDestroy stops it by closing the server socket.
         */
        public void run() {
            BluetoothSocket socket = null;
            // without a listening socket there is nothing to wait for
            if (mmServerSocket == null) return;
            while (true) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e("BT", "mmServerSocket's accept() method " +
                            "failed", e);
                    break;
                }

                if (socket != null) {
                    // A connection was accepted: ring this device, then go on listening
                    ring();
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.e("BT", "Could not close the accepted socket", e);
                    }
                }
            }
        }

        public void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {
                Log.e("BT", "Could not close the connect socket", e);
            }
        }
    }

    /**
     * Called from the UI thread for the this-device row and from AcceptThread for incoming
     * Bluetooth calls.
     */
    public void ring() {
        startActivity(new Intent(MainActivity.this, HackActivity.class));
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            WifiService.WifiBinder b = (WifiService.WifiBinder) binder;
            wifiService = b.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a "devices" string-list extra and replaces the whole list with it.
            wifiDevices = intent.getStringArrayListExtra("devices");
            listDevices();
        }
    };

    private final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.getName();
                device.getAddress();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        savePrefs();
    }
    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        vidMain.setVisibility(View.INVISIBLE);

        // Reread so a Bluetooth toggle made in SettingsActivity applies on return; prefNotif is
        // read only in onCreate, as the settings toast says.
        prefBT = preferences.getBoolean("prefBT", true);
    }
    @Override
    public void onStop() {
        super.onStop();
        savePrefs();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(BTReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Closing the server socket makes the blocked accept throw, which ends AcceptThread's
        // loop.
        acceptThread.cancel();
        unbindService(connection);
        bound = false;
    }
}
