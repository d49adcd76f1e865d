package com.calrovik.dokkos2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Background service that advertises this device over NSD as SERVICE_TYPE, discovers other DokkOS
 * instances, and answers calls on TCP port 6707. The services and devices lists it keeps are also
 * broadcast to the UI.
 */
public class WifiService extends Service {

    // Binder given to clients
    public IBinder binder = new WifiBinder();

    //---Info for registering and discovering services
    private String SERVICE_NAME = "DokkOS";
    private String SERVICE_TYPE = "_dokkos._tcp.";
    private NsdManager mNsdManager;  // Handles registering & discovering nsd services

    // found services waiting for the resolve listener to be free
    ArrayList<NsdServiceInfo> resolveQueue = new ArrayList<>();
    /**
     * Parallel to devices: index i in both lists describes the same peer. Entries are only added
     * together and removed together, so the indexes must stay aligned.
     */
    ArrayList<String> services = new ArrayList<>();
    ArrayList<String> devices = new ArrayList<>();
    int hostPort;              // port of the last resolved device
    String mServiceName;
    InetAddress hostAddress;
    ServerSocket serverSocket; // listens for calls on 6707 until the service ends

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class WifiBinder extends Binder {
        /**
         * This is only valid for clients in the same process, as the binder is never marshalled.
         */
        WifiService getService() {
            // Return this instance of WifiService so clients can call public methods
            return WifiService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void ringSelf(){
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        Intent intent = new Intent(this, HackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void sendToMain(){
        // Receivers must register for this exact action string on LocalBroadcastManager to get
        // device updates.
        Intent intent = new Intent("SendWifiDevices");
        intent.putStringArrayListExtra("devices", devices);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "Killing DokkOS background wifi service.", Toast.LENGTH_SHORT).show();
            // The kill action runs the full teardown directly. That teardown also unregisters this
            // receiver.
            onDestroy();
        }
    };

    public void onCreate() {
        super.onCreate();
        Log.d("NSD", "wifiservice onCreate called");

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // The preference defaults to true. When it is off, there is no foreground notification and
        // no kill receiver, but advertising and listening still start.
        if (preferences.getBoolean("prefNotif", true)) {

            // This action string must match the one in notificationIntent below, or the kill
            // button reaches no receiver.
            IntentFilter intentFilter = new IntentFilter("activate instant kill");
            registerReceiver(myReceiver, intentFilter);

            //create "kill notification" which is actually a pending intent of the broadcastreceiver
            //that will call the onDestroy() method of the service.
            Intent notificationIntent = new Intent("activate instant kill");
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same action and
            // request code 4, so buttons on stale notifications stop working.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 4, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            String channel_id ="dokkos";
            // NotificationChannel exists only from API 26. On older versions the channel id passed
            // to the builder is ignored.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel channel = new NotificationChannel(
                        channel_id,
                        "DokkOS",
                        NotificationManager.IMPORTANCE_LOW);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id)
                    .setContentTitle("DokkOS active")
                    .setContentText("DokkOS is visible on the network.")
                    .setSmallIcon(R.mipmap.imglaunchericon)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("DokkOS is running a service in the background to remain visible on the wifi network.\n" +
                                    "To stop the process and make your device uncallable by other devices via DokkOS, press the kill button."))
                    // Add kill button
                    .addAction(R.drawable.chkmainpressed, "Kill Process",
                            pendingIntent);
            // attach notification to Foreground priority service
            startForeground(6707, builder.build());
        }

        // start advertising this service on local network
        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        // This port must match the ServerSocket port in startServerSocket. Otherwise peers resolve
        // a port nothing listens on.
        registerService(6707);

        //---run socket continually to listen for calls from other DokkOSes---
        startServerSocket();
    }

    //---cancel service method---
    public void onDestroy() {
        // The list is cleared before broadcasting, so the UI receives an empty device list. Each
        // teardown step below catches its own exception, so a listener or receiver that was never
        // registered does not stop the later steps.
        devices.clear();
        sendToMain();
        Log.d("NSDs", "wifiservice onDestroy called.");
        // stop service from being discoverable
        try {
            // NsdManager throws IllegalArgumentException for a listener it does not currently
            // hold, for example when registration never happened.
            mNsdManager.unregisterService(mRegistrationListener);
            Log.d("NSDs", "Unregistering service.");
        }
        catch (IllegalArgumentException e){
            Log.d("NSDs", "Caught trying to close unused registrationListened in onDestroy().");
        }
        // stop discovering other devices on that list thang
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            Log.d("NSDs", "Stopping discovery");
        }
        catch (IllegalArgumentException e){
            Log.d("NSDs", "Caught trying to close unused discoveryListener in onDestroy().");
        }
        try {
            unregisterReceiver(myReceiver);
            Log.d("NSDs", "Unregistering intent receiver");
        }
        catch (Exception e){
            Log.d("NSDs", "Caught trying to unregister intent receiver in onDestroy().");
        }
        // stop answering calls, so this device is no longer callable
        try {
            if (serverSocket != null) serverSocket.close();
        }
        catch (IOException e){
            Log.d("NSDs", "Caught trying to close the server socket in onDestroy().");
        }
        // true also removes the notification posted by startForeground.
        stopForeground(true);
        stopSelf();
        super.onDestroy();

        Log.d("NSDs", "Stopping foreground and stopping service and destroying.");
    }

    public void registerService(int port) {
        // Create the NsdServiceInfo object, and populate it.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // The name is subject to change based on conflicts with other services advertised on the same network.

        serviceInfo.setServiceName(SERVICE_NAME);
        // onServiceFound and onServiceLost compare against this exact string with equals, so its
        // form must match what discovery reports.
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(port);

        // attempt to register service
        try{
            mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
        }
        catch (IllegalArgumentException e){
            // The same listener object can only be registered once, so a second call lands here.
            Log.d("NSDs", "caught error trying to register service. RegistrationListener already in use.");
        }

    }
    NsdManager.RegistrationListener mRegistrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            // Save the service name.  Android may have changed it in order to
            // resolve a conflict, so update the name you initially requested
            // with the name Android actually used.
            mServiceName = serviceInfo.getServiceName();
            Log.d("NSDg", "Registered self as: " + mServiceName);

            // start looking for services
            try{
                // Discovery starts only after registration succeeds, so mServiceName already holds
                // the final name the self-filters compare against.
                mNsdManager.discoverServices(
                        SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            }
            catch (IllegalArgumentException e){
                Log.d("NSDg", "caught error trying to start discovery. DiscoveryListener already in use.");
            }

        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Registration failed!  Put debugging code here to determine why.
            Log.d("NSDg", "nsd register service registration failed: " + errorCode);
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            // Service has been unregistered.  This only happens when you call unregisterService().
            Log.d("NSDg", "Unregistered self: " + serviceInfo.getServiceName());
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Unregistration failed.  Put debugging code here to determine why.
            Log.d("NSDg", "nsd register service failed to unregister: " + errorCode);
        }
    };

    //----- NSD discovery methods
    NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onDiscoveryStarted(String regType) {
            // Called as soon as service discovery begins.
            Log.d("NSDd", "nsd discovery started");
        }

        //---finds a service with the desired service type---
        @Override
        public void onServiceFound(NsdServiceInfo service) {

            //---if not the DokkOS service type, only log it.---
            if (!service.getServiceType().equals(SERVICE_TYPE)) {
                // Service type is the string containing the protocol and
                // transport layer for this service. ex. "_dokkos._tcp."
                Log.d("NSDd", "found " + service.getServiceName() + ", which is of unknown Service Type: " + service.getServiceType());
            }

            //---ignore self service name---
            else if (service.getServiceName().equals(mServiceName)) {
                Log.d("NSDd", "found " + service.getServiceName() + ", which is this machine: " + mServiceName);
            }

            //---if this is another instance of DokkOS---
            else if (service.getServiceName().contains(SERVICE_NAME)) {
                //---if is not already found, then resolve---
                if (!services.contains(service.getServiceName())) {
                    // Names Android changes to settle a conflict still contain SERVICE_NAME, so
                    // they pass the check above. A resolve failure is not recorded in services, so
                    // that name is tried again if found again.
                    Log.d("NSDd", "Found one: " + service.getServiceName() + ". Attempting resolve.");
                    //---attempt to resolve it---
                    try {
                        // attempt quickly
                        mNsdManager.resolveService(service, mResolveListener);
                    }
                    catch (Exception e) {
                        //---add it to the list and will resolve after---
                        resolveQueue.add(service);
                        Log.d("NSDd", "Resolve listener in use. Adding to queue: " + service);
                    }
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Log.d("NSDd", "nsd service lost: " + service);

            //---Service type is the string containing the protocol and
            // transport layer for this service. Ignore other services.---
            if (!service.getServiceType().equals(SERVICE_TYPE)) {
                Log.d("NSDd", "lost " + service.getServiceName() + ", which is of unknown Service Type: " + service.getServiceType());
            }
            //---ignore self name---
            else if (service.getServiceName().equals(mServiceName)) {
                Log.d("NSDd", "lost " + service.getServiceName() + ", which is this machine: " + mServiceName);
            }
            //---then we're lookin at another DokkOS.---
            else if (service.getServiceName().contains(SERVICE_NAME)) {
                Log.d("NSDd", "Lost one: " + service.getServiceName() + ". Removing from services and devices.");
                //---remove it from service and device list---
                if (services.contains(service.getServiceName())) {
                    Log.d("NSDd", "Removing " + service.getServiceName() + " from services and devices.");
                    // indexOf must run before services.remove, because removing the name first
                    // would shift or lose the index. This works only while both lists were filled
                    // in the same order.
                    devices.remove(services.indexOf(service.getServiceName()));
                    services.remove(service.getServiceName());
                    sendToMain();
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d("NSDd", "nsd discovery stopped: " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.d("NSDd", "nsd discovery failed to start: Error code:" + errorCode);
            try {
                mNsdManager.stopServiceDiscovery(this);
            }
            catch (IllegalArgumentException e){
                Log.d("NSDd", "Caught trying to stop a discoveryListener that NsdManager already dropped.");
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.d("NSDd", "nsd discovery failed to stop: Error code:" + errorCode);
            try {
                mNsdManager.stopServiceDiscovery(this);
            }
            catch (IllegalArgumentException e){
                Log.d("NSDd", "Caught trying to stop a discoveryListener that NsdManager already dropped.");
            }
        }
    };

    NsdManager.ResolveListener mResolveListener = new NsdManager.ResolveListener() {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.d("NSDr", "Failed to resolve " + serviceInfo.getServiceName() + ". Error code: " + errorCode);
            resolveNextQueued();
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.d("NSDr", "nsd resolve Succeeded. " + serviceInfo);

            // These are set before the self and duplicate checks, so they hold the last resolved
            // peer even when that peer is then ignored.
            hostPort = serviceInfo.getPort();
            hostAddress = serviceInfo.getHost();

            // was resolving self
            if (serviceInfo.getServiceName().equals(mServiceName)) {
                Log.d("NSDr", "Was resolving self. Cancelled.");
                resolveNextQueued();
                return;
            }

            //---Was a service to add to services and device list---
            if (services.contains(serviceInfo.getServiceName())) {
                Log.d("NSDr", "Service to be resolved was already in services list. Ignoring.");
                resolveNextQueued();
                return;
            }

            // here, serviceInfo is a DokkOS that was never added before.
            String ip = hostAddress.toString().substring(1);

            //---add the service name to list of services---
            Log.d("NSDr", "Adding " + serviceInfo.getServiceName() + " (" + ip + ", " + hostPort +") to services");
            services.add(serviceInfo.getServiceName());

            //---adds ip(s) to list of devices---
            Log.d("NSDr", "Adding " + ip + ", " + hostPort +" to devices");
            devices.add(" ??? |" + String.format("%-20s", ip) + "|WIFI   |" + hostPort);
            sendToMain();

            // check if more are in the resolve queue anf if so, continue the bidness
            resolveNextQueued();
        }

        // move on to the next queued service, if any
        void resolveNextQueued() {
            if (!resolveQueue.isEmpty()) {
                // The head is handed to resolveService before it is removed, so the queue is
                // first-in first-out. If this call throws, the entry is not removed.
                mNsdManager.resolveService(resolveQueue.get(0), mResolveListener);
                resolveQueue.remove(0);
            }
        }
    };

    public void call(final String ip, final int port){
        // Network I/O is run off the calling thread because Android rejects sockets on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            Socket socket = new Socket(ip, port);
            OutputStream outputStream = socket.getOutputStream();
            PrintWriter printWriter = new PrintWriter(outputStream);
            // This text must equal the string checked in startServerSocket exactly. println adds
            // the line end that readLine strips.
            printWriter.println("beadybiddle says hi");
            printWriter.flush();
            printWriter.close();
            outputStream.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("NSDs", "failed to call. error: " + e);
        }
        }}).start();

    }

    /**
     * Returns the live list the service mutates, not a copy.
     */
    public ArrayList<String> updateDevices(){
        return devices;
    }

    public void startServerSocket()
    {

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Socket socket = null;
                try
                {
                    // If binding fails, for example because the port is taken, the IOException
                    // ends this thread and the device is no longer callable. Closing serverSocket
                    // in onDestroy makes accept() throw, which is the only way this loop ends.
                    serverSocket = new ServerSocket(6707);
                    //---run continually so multiple people can call to you in order---
                    while (true) {
                        //---Get a connection---
                        socket = serverSocket.accept();

                        //do things connection says to do.
                        try {
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            // Only the first line is read. It is null if the caller closes without
                            // sending, and the null-safe comparison below then skips ringing.
                            String line = bufferedReader.readLine();
                            if ("beadybiddle says hi".equals(line)) {
                                ringSelf();
                            }

                            try
                            {
                                Thread.sleep(500);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            //---Close connection; request is complete---
                            bufferedReader.close();
                        } catch (IOException e) {
                            // a caller's broken connection ends only that call; keep listening
                            e.printStackTrace();
                        }
                        socket.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
