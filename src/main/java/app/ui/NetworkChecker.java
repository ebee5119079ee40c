/*
 * Checks whether the network is reachable by opening a TCP connection to probeHost:probePort on a
 * new thread for each instance. The boolean result is posted through a main-looper Handler, so the
 * callback always runs on the UI thread, whatever the outcome.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Creating a checker starts the check: a background thread tries a TCP connection to the probe
 * address, and the answer goes to the callback on the main thread.
 */
public class NetworkChecker {
    /**
     * The probe address, a setting: runs and tests point it at this machine.
     */
    public static String probeHost = "8.8.8.8";
    public static int probePort = 53;
    /**
     * This bounds only the connect call. A probe that neither accepts nor refuses ends as a
     * failure after at most two seconds.
     */
    private static final int TIMEOUT_MILLIS = 2000;

    public interface NetworkCheckCallback {
        void onChecked(Boolean isConnected);
    }

    public NetworkChecker(final NetworkCheckCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                // Try-with-resources closes the socket on both paths, so a successful probe never
                // leaves a connection open.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(probeHost, probePort), TIMEOUT_MILLIS);
                    connected = true;
                } catch (IOException e) {
                    // Every IOException counts as offline. This includes a connect timeout and an
                    // unresolved host.
                    connected = false;
                }
                // This final copy is needed because the anonymous Runnable cannot capture
                // connected, which is assigned in two branches.
                final boolean isConnected = connected;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onChecked(isConnected);
                    }
                });
            }
        }).start();
    }
}
