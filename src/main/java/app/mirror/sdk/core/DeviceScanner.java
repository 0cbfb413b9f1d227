/*
 * Keeps the set of receivers heard on UDP port 48689 and reports it to the discovery listeners.
 * startScan starts one background listen thread if none is alive, then ages out silent devices and
 * reports the set that remains. The listen thread adds or refreshes entries through heard. Both
 * paths lock the scanner, so the map is never changed by the two at once.
 */
package app.mirror.sdk.core;

import app.mirror.sdk.config.MirrorConfig;
import app.mirror.sdk.listener.DiscoveryListener;
import app.mirror.sdk.model.DeviceModel;
import app.sender.ui.util.ParamDecoder;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Finds receivers by listening for their announcements, a UDP datagram "dev=ID&name=NAME" to port
 * 48689 each second; a receiver's IP is its datagram's source. It sends nothing itself.
 */
public class DeviceScanner {
    public static final int PORT = 48689;
    public static final long SILENCE_MS = 5000;
    private static final DeviceScanner instance = new DeviceScanner();

    /** The devices heard, with when each was last heard. */
    private final HashMap<DeviceModel, Long> heard = new HashMap<>();
    private Thread thread;

    public static DeviceScanner getInstance() {
        return instance;
    }

    /** Starts listening if it isn't, drops the devices silent for over 5 s and reports the rest. */
    public synchronized void startScan() {
        // A thread that died on a socket error is replaced, so calling startScan again retries
        // binding the port.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this::listen);
            thread.start();
        }
        long now = SystemClock.elapsedRealtime();
        HashSet<DeviceModel> removed = new HashSet<>();
        // Devices are collected first and removed afterwards, because removing from the map inside
        // forEach would fail. A device last heard at 1000 ms is dropped at 6001 ms, as 5001 >
        // 5000.
        heard.forEach((device, time) -> {
            if (now - time > SILENCE_MS) {
                removed.add(device);
            }
        });
        heard.keySet().removeAll(removed);
        HashSet<DeviceModel> found = new HashSet<>(heard.keySet());
        for (DiscoveryListener listener : MirrorConfig.discoveryListeners) {
            listener.onDevicesRemoved(removed);
            listener.onDevicesFound(found);
        }
    }

    private void listen() {
        // If the port can't be bound or a receive fails, the loop ends, the listeners get
        // onDiscoveryError and the thread exits.
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            byte[] buffer = new byte[512];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (true) {
                socket.receive(packet);
                heard(packet.getAddress().getHostAddress(), new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            for (DiscoveryListener listener : MirrorConfig.discoveryListeners) {
                listener.onDiscoveryError("Discovery on port " + PORT + ": " + e.getMessage());
            }
        }
    }

    private synchronized void heard(String ip, String announcement) {
        DeviceModel device = new DeviceModel(ip, ParamDecoder.getValue(announcement, "dev"));
        String name = ParamDecoder.getValue(announcement, "name");
        // The existing key object is kept and its name is changed in place, which works because
        // name plays no part in equality or the hash. Listeners hear onListChanged only when the
        // name really differs.
        for (DeviceModel known : heard.keySet()) {
            if (known.equals(device)) {
                heard.put(known, SystemClock.elapsedRealtime());
                if (!Objects.equals(known.name, name)) {
                    known.name = name;
                    for (DiscoveryListener listener : MirrorConfig.discoveryListeners) {
                        listener.onListChanged();
                    }
                }
                return;
            }
        }
        device.name = name;
        heard.put(device, SystemClock.elapsedRealtime());
        for (DiscoveryListener listener : MirrorConfig.discoveryListeners) {
            listener.onDeviceFound(device);
        }
    }
}
