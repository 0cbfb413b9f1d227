/*
 * Runs one mirroring session, driven by the main looper. startMirror opens the control connection
 * to a new device. TcpClient's replies come back through MessageDispatcher into handleMessage,
 * which records the video port and SSRC and marks the receiver ready. On the start message it
 * creates the VideoSender, feeds the encoder into it and schedules the heartbeat. end tears all of
 * this down and clears the state, and lose does the same and reports an error.
 */
package app.mirror.sdk.core;

import app.capture.ScreenEncoder;
import app.mirror.sdk.config.MirrorConfig;
import app.mirror.sdk.listener.MirrorListener;
import app.mirror.sdk.model.DeviceModel;
import app.tcp.TcpClient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.example.WIFPTV.R;

import java.net.SocketException;

/**
 * The mirroring session: the control connection to the receiver through TcpClient, whose numbered
 * messages MessageDispatcher hands in here on the main looper, then the encoder, the video stream
 * and the heartbeat.
 */
public class MirrorManager {
    public static final int CONTROL_PORT = 48690;
    public static final long HEARTBEAT_MS = 2000;
    private static final MirrorManager instance = new MirrorManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TcpClient tcpClient = TcpClient.getInstance();
    private final ScreenEncoder encoder = new ScreenEncoder();
    private final Runnable heartbeat = this::heartbeat;
    private Context context;
    private VideoSender sender;
    private int width;
    private int height;
    private int videoPort;
    private int ssrc;
    private boolean fec;
    private boolean ready;
    private boolean mirroring;
    private long lastAnswer;

    public static MirrorManager getInstance() {
        return instance;
    }

    /** viewId names the screen's view; the timeout is how long the heartbeat may go unanswered. */
    public void setup(Context context, int viewId, long timeoutMs) {
        this.context = context;
        tcpClient.timeoutMs = timeoutMs;
    }

    /**
     * res is a CMD_RESET_ENCODER size code. A device other than the session's starts a new session to
     * it; the session's own device, once the receiver is ready, starts mirroring.
     */
    public void startMirror(DeviceModel device, int res) {
        // lastTarget is null after end, so after any lost or stopped session even the same device
        // reconnects from scratch.
        if (!device.equals(MirrorConfig.lastTarget)) {
            end();
            MirrorConfig.lastTarget = device;
            setSize(res);
            tcpClient.setVideoSize(res, width, height);
            tcpClient.open(device.ip, CONTROL_PORT);
        } else if (ready && !mirroring) {
            tcpClient.sendCommand(TcpClient.CMD_VIDEO_START);
        }
    }

    /** Tells the receiver to stop, then closes the session. */
    public void stopMirror() {
        tcpClient.sendCommand(TcpClient.CMD_VIDEO_STOP);
        // The socket loop takes the queued command within its 40 ms waits; none is taken before the
        // receiver's handshake reply, so this gives up after 200 ms.
        int tries = 0;
        // This waits on the caller's thread, which is the main thread when the call comes from the
        // stop button.
        do {
            sleep(20);
        } while (TcpClient.getPendingCommand(tcpClient) != 0 && ++tries < 10);
        end();
    }

    public boolean isMirroring() {
        return mirroring;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 102:
                tcpClient.sendCommand(TcpClient.CMD_CONNECT_TV);
                break;
            case 4097:
                videoPort = msg.arg1;
                // Only a message that carries obj updates the SSRC and the FEC flag; one without
                // obj changes just the port.
                if (msg.obj != null) {
                    fec = msg.arg2 == 1;
                    ssrc = (Integer) msg.obj;
                }
                break;
            case 8194:
                // ready is set once per session, and only while TcpClient still runs, so a message
                // that arrives late after end announces nothing.
                if (!ready && TcpClient.isRunning(tcpClient)) {
                    ready = true;
                    for (MirrorListener listener : MirrorConfig.mirrorListeners) {
                        listener.onMakeComplete();
                    }
                }
                break;
            case 24:
                startStream();
                break;
            case 8198:
                lastAnswer = SystemClock.elapsedRealtime();
                break;
            case 32:
                // While mirroring, a new size restarts the encoder at once; otherwise the size is
                // used at the next startStream.
                setSize(msg.arg1);
                if (mirroring) {
                    encoder.start(width, height, MirrorConfig.hardwareCodec, sender);
                }
                break;
            case 25:
                lose(R.string.mirror_ended);
                break;
            case 0:
                lose(R.string.connection_lost);
                break;
            default:
                break;
        }
    }

    private void setSize(int res) {
        // res 5 gives 1920x1080 and 7 gives 854x480. Anything else, such as the 6 the screens
        // pass, gives 1280x720.
        width = res == 5 ? 1920 : res == 7 ? 854 : 1280;
        height = res == 5 ? 1080 : res == 7 ? 480 : 720;
    }

    private void startStream() {
        // Ignores a repeated start, and also a start that comes before the receiver was reported
        // ready.
        if (mirroring || !ready) {
            return;
        }
        try {
            sender = new VideoSender(tcpClient.host, videoPort, ssrc, fec);
        } catch (SocketException e) {
            lose(R.string.connection_lost);
            return;
        }
        mirroring = true;
        encoder.start(width, height, MirrorConfig.hardwareCodec, sender);
        // The answer clock starts now, so the first heartbeat check has a full timeout to wait.
        lastAnswer = SystemClock.elapsedRealtime();
        handler.postDelayed(heartbeat, HEARTBEAT_MS);
        for (MirrorListener listener : MirrorConfig.mirrorListeners) {
            listener.onMirrorStarted();
        }
    }

    private void heartbeat() {
        // With a 6000 ms timeout and no answers, the checks at 2000, 4000 and 6000 ms pass, and
        // the check at 8000 ms ends the session.
        if (SystemClock.elapsedRealtime() - lastAnswer > tcpClient.timeoutMs) {
            lose(R.string.connection_lost);
            return;
        }
        tcpClient.sendHeartbeat();
        handler.postDelayed(heartbeat, HEARTBEAT_MS);
    }

    /** Ends a running session that the receiver or the network ended, and says so. */
    private void lose(int text) {
        if (!TcpClient.isRunning(tcpClient)) {
            return;
        }
        end();
        for (MirrorListener listener : MirrorConfig.mirrorListeners) {
            listener.onMirrorError(context.getString(text));
        }
    }

    private void end() {
        // The heartbeat is cancelled first so it can't fire on a half-closed session. The encoder
        // stops before the sender it writes into is closed.
        handler.removeCallbacks(heartbeat);
        encoder.stop();
        if (sender != null) {
            sender.close();
            sender = null;
        }
        tcpClient.stop();
        MirrorConfig.lastTarget = null;
        ready = false;
        mirroring = false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt makes every later sleep throw at once, so an interrupted
            // stopMirror runs through its ten tries without waiting.
            Thread.currentThread().interrupt();
        }
    }
}
