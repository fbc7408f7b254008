/*
 * Tracks one requested Android network per interface type and binds sockets to it. addListen
 * registers a ConnectivityManager request for a transport type, and its callback stores the
 * reported network in a NetworkRecord keyed by that interface type. bindSocket looks that record
 * up and binds a file descriptor to its network. init must run first, because it stores the
 * context that addListen uses and sets the permission flag that bindSocket checks. Public methods
 * synchronize on the one shared instance, and the optional handler is told each time a network
 * comes or goes.
 */
package com.renberex.unet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class UNetDetector {
    /**
     * These are the interface type values accepted by addListen and bindSocket. castTransportType
     * maps them to platform transport constants, and any other value makes addListen throw.
     */
    public static final int IT_ETHERNET = 1;
    public static final int IT_WIFI = 2;
    public static final int IT_CELLULAR = 3;
    /**
     * These are bindSocket's return codes, and 0 means success. openTcp/openUdp carry them in a
     * UNetException.
     */
    public static final int ERR_VERSION = -1;
    public static final int ERR_PERMISSION = -2;
    public static final int ERR_NOT_LISTEN = -3;
    public static final int ERR_UNAVAILABLE = -4;
    public static final int ERR_BIND_FAILED = -5;
    private static final UNetDetector mInstance = new UNetDetector();
    /**
     * Keyed by interface type. An entry exists from the first addListen for that type onward, and
     * its network stays null until the callback reports one.
     */
    private final HashMap<Integer, NetworkRecord> mNetworks = new HashMap<>(3);
    private Context mContext;
    /**
     * True only when checkManifestPermission found all three permissions granted. It stays false
     * until init runs with a non-null context.
     */
    private boolean mPermissionGranted;
    private IUNetHandler mHandler = null;

    public UNetDetector() {
    }

    public static UNetDetector getInstance() {
        return mInstance;
    }

    /**
     * A context is stored only while none is held, so later calls keep the first one and do not
     * recheck permissions. The method returns true even when the permission check fails.
     */
    public synchronized boolean init(Context context) {
        if (this.mContext == null) {
            this.mContext = context;
            this.checkManifestPermission();
        }

        return true;
    }

    public synchronized boolean hasNetwork(int interfaceType) {
        NetworkRecord record = this.mNetworks.get(interfaceType);
        // False both when the type was never listened to and when its network has not been
        // reported yet or was lost.
        return record != null && record.getNetwork() != null;
    }

    public synchronized void registerHandler(IUNetHandler handler) {
        this.mHandler = handler;
    }

    /**
     * Wraps a raw descriptor number by writing it into the private descriptor field of a new
     * FileDescriptor through reflection, then uses the FileDescriptor overload. A reflection
     * failure returns ERR_BIND_FAILED.
     */
    public synchronized int bindSocket(int fd, int interfaceType) {
        try {
            FileDescriptor descriptor = new FileDescriptor();
            Field fd_field = FileDescriptor.class.getDeclaredField("descriptor");
            fd_field.setAccessible(true);
            fd_field.setInt(descriptor, fd);
            return this.bindSocket(descriptor, interfaceType);
        } catch (Exception e) {
            Log.e("UNet", String.format("bind socket failed, socketFd: %d, exception: %s", fd, e.toString()));
            return ERR_BIND_FAILED;
        }
    }

    /**
     * Checks run in a fixed order, and the first one that fails decides the code. An API level
     * below 23 gives ERR_VERSION. Missing permissions give ERR_PERMISSION. No addListen for the
     * type gives ERR_NOT_LISTEN. No current network gives ERR_UNAVAILABLE. An exception from the
     * platform bind gives ERR_BIND_FAILED.
     */
    public synchronized int bindSocket(FileDescriptor fd, int interfaceType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ERR_VERSION;
        } else if (!this.mPermissionGranted) {
            return ERR_PERMISSION;
        } else {
            NetworkRecord record = this.mNetworks.get(interfaceType);
            if (record == null) {
                return ERR_NOT_LISTEN;
            } else {
                Network network = record.getNetwork();
                if (network == null) {
                    return ERR_UNAVAILABLE;
                } else {
                    try {
                        this.networkBind(network, fd);
                        // getSocketFd reads the descriptor number back only for this log message.
                        Log.d("UNet", String.format("bindSocket success: socketFd: %d, netId: %d", this.getSocketFd(fd), this.getNetId(network)));
                        return 0;
                    } catch (Exception e) {
                        Log.e("UNet", String.format("bind socket failed, socketFd: %d, netId: %d, exception: %s", this.getSocketFd(fd), this.getNetId(network), e.toString()));
                        return ERR_BIND_FAILED;
                    }
                }
            }
        }
    }

    /**
     * Calling again for the same type unregisters the earlier callback and clears the stored
     * network before registering a new one, so each type has at most one live request. An invalid
     * type throws before the map is touched. init must have stored a context first, because
     * getSystemService is called on it.
     */
    public synchronized void addListen(final int interfaceType) throws Exception {
        int transportType = this.castTransportType(interfaceType);
        final String ifcName = this.castInterfaceName(interfaceType);
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRecord networkRecord = this.mNetworks.get(interfaceType);
        if (networkRecord == null) {
            this.mNetworks.put(interfaceType, new UNetDetector.NetworkRecord());
            networkRecord = this.mNetworks.get(interfaceType);
        }

        ConnectivityManager.NetworkCallback callback = networkRecord.getCallback();
        if (callback != null) {
            Log.d("UNet", "unregisterNetworkCallback:" + ifcName);
            connectivityManager.unregisterNetworkCallback(callback);
            networkRecord.setCallback(null);
            networkRecord.setNetwork(null);
        }

        // The anonymous callback needs an effectively final reference to the record it updates.
        final UNetDetector.NetworkRecord finalNetworkRecord = networkRecord;
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            // Here synchronized locks the callback object itself, not the detector whose lock
            // bindSocket and addListen hold.
            public synchronized void onAvailable(Network network) {
                // The network is stored before the handler runs, so hasNetwork already returns
                // true inside onChanged.
                finalNetworkRecord.setNetwork(network);
                Log.d("UNet", "onAvailable:" + ifcName);
                if (UNetDetector.this.mHandler != null) {
                    UNetDetector.this.mHandler.onChanged(interfaceType, true);
                }

            }

            public synchronized void onLost(Network network) {
                // Both lost and unavailable clear the network. Later bindSocket calls for this
                // type then return ERR_UNAVAILABLE until onAvailable fires again.
                finalNetworkRecord.setNetwork(null);
                Log.d("UNet", "onLost:" + ifcName);
                if (UNetDetector.this.mHandler != null) {
                    UNetDetector.this.mHandler.onChanged(interfaceType, false);
                }

            }

            public synchronized void onUnavailable() {
                finalNetworkRecord.setNetwork(null);
                Log.d("UNet", "onUnavailable:" + ifcName);
                if (UNetDetector.this.mHandler != null) {
                    UNetDetector.this.mHandler.onChanged(interfaceType, false);
                }

            }
        };
        networkRecord.setCallback(networkCallback);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(transportType);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The request asks for the chosen transport with internet capability and drops NOT_VPN
        // from the builder's default capabilities, so VPN networks may also match.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        NetworkRequest requestNetwork = builder.build();
        // The request stays active until its callback is unregistered, which happens only on the
        // next addListen for the same type.
        connectivityManager.requestNetwork(requestNetwork, networkCallback);
        Log.d("UNet", "requestNetwork:" + ifcName);
    }

    /**
     * Returns true whenever the check itself completed, even if permissions are missing; the
     * outcome is kept in mPermissionGranted. A null context returns false and leaves the flag
     * unchanged, and an exception sets it false.
     */
    public boolean checkManifestPermission() {
        if (this.mContext == null) {
            Log.d("UNet", "checkManifestPermission mContext == null");
            return false;
        } else {
            try {
                String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
                ArrayList<String> missingPermissions = new ArrayList<>();

                for (int i = 0; i < permissions.length; ++i) {
                    String permission = permissions[i];
                    int res = this.mContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
                    // Any result other than PERMISSION_GRANTED is recorded as missing.
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission);
                        Log.w("UNet", "checkManifestPermission:" + permission + " has no permission");
                    } else {
                        Log.d("UNet", "checkManifestPermission:" + permission + " have permission");
                    }
                }

                // An empty missing list means all three permissions were granted.
                this.mPermissionGranted = missingPermissions.isEmpty();
                return true;
            } catch (Exception e) {
                this.mPermissionGranted = false;
                return false;
            }
        }
    }

    /**
     * Builds a FileDescriptor from a raw number in the same reflective way as the public
     * bindSocket(int, int).
     */
    private void networkBind(Network network, int socketFd) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new Exception("Android 6.0 required");
        } else {
            FileDescriptor fileDescriptor = new FileDescriptor();
            Field fd_field = FileDescriptor.class.getDeclaredField("descriptor");
            fd_field.setAccessible(true);
            fd_field.setInt(fileDescriptor, socketFd);
            this.networkBind(network, fileDescriptor);
        }
    }

    private void networkBind(Network network, FileDescriptor fileDescriptor) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new Exception("Android 6.0 required");
        } else {
            network.bindSocket(fileDescriptor);
        }
    }

    /**
     * Derived from the Network's hash code and used only in log messages.
     */
    private int getNetId(Network network) {
        return network.hashCode() / 11;
    }

    /**
     * Returns -1 when the reflective read fails, so logging a bind result never throws from here.
     */
    private int getSocketFd(FileDescriptor fileDescriptor) {
        try {
            Field fd_field = FileDescriptor.class.getDeclaredField("descriptor");
            fd_field.setAccessible(true);
            return fd_field.getInt(fileDescriptor);
        } catch (Exception e) {
            Log.w("UNet", "getSocketFd failed: " + e.toString());
            return -1;
        }
    }

    private int castTransportType(int interfaceType) throws Exception {
        switch (interfaceType) {
            case IT_ETHERNET:
                return NetworkCapabilities.TRANSPORT_ETHERNET;
            case IT_WIFI:
                return NetworkCapabilities.TRANSPORT_WIFI;
            case IT_CELLULAR:
                return NetworkCapabilities.TRANSPORT_CELLULAR;
            default:
                throw new Exception(String.format("invalid interfaceType: %d", interfaceType));
        }
    }

    /**
     * Produces the names used in log messages, and throws on the same values as castTransportType.
     */
    private String castInterfaceName(int interfaceType) throws Exception {
        switch (interfaceType) {
            case IT_ETHERNET:
                return "IT_ETHERNET";
            case IT_WIFI:
                return "IT_WIFI";
            case IT_CELLULAR:
                return "IT_CELLULAR";
            default:
                throw new Exception(String.format("invalid interfaceType: %d", interfaceType));
        }
    }

    /**
     * A mutable holder pairing the current network of one interface type with the callback that
     * updates it. addListen writes it under the detector lock, and the callback methods write it
     * under their own lock.
     */
    public static class NetworkRecord {
        private Network network = null;
        private ConnectivityManager.NetworkCallback callback = null;

        public NetworkRecord() {
        }

        public Network getNetwork() {
            return this.network;
        }

        public void setNetwork(Network network) {
            this.network = network;
        }

        public ConnectivityManager.NetworkCallback getCallback() {
            return this.callback;
        }

        public void setCallback(ConnectivityManager.NetworkCallback callback) {
            this.callback = callback;
        }
    }
}
