/*
 * Holds the state of one server connection and builds and parses its frames. open sets the address
 * and running flag and starts a SocketLoop thread. connect does a non-blocking connect and sends
 * the handshake frame. Other threads queue commands through sendCommand or sendHeartbeat, and the
 * loop turns them into frames with buildCommand. Incoming bytes are gathered in inBuffer by
 * parseInput, split into length-prefixed frames, and each opcode becomes a MessageDispatcher
 * message. Fields are public and shared between the loop thread and callers, with this object's
 * monitor used for wait and notify; closeChannels resets all per-connection state.
 */
package app.tcp;

import app.core.cast.config.AppConfig;
import app.core.cast.message.MessageDispatcher;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class TcpClient {
    public String host;
    public InetSocketAddress addr;
    public long timeoutMs = 10000L;

    /**
     * A queue of depth one for outgoing commands; 0 means empty, so a command byte of 0 can never
     * be queued.
     */
    public byte pendingCommand = 0;

    public static final byte CMD_HEARTBEAT = 0x14;
    public static final byte CMD_HEARTBEAT2 = 0x17;
    public static final byte CMD_PINGTEST = 0x31;
    public static final byte CMD_CONNECT_TV = 0x13;
    public static final byte CMD_VIDEO_START = 0x18;
    public static final byte CMD_VIDEO_STOP = 0x19;
    public static final byte CMD_START_EVENT_ACK = 0x77;
    public static final byte CMD_INPUT_EVENT = 0x55;
    public static final byte CMD_RESET_ENCODER = 0x20;

    /**
     * The last command written. parseInput reads it to interpret a 0x77 ack and resets it to 0
     * after every frame it handles.
     */
    public byte lastCommand = 0;
    public Selector selector = null;
    public SocketChannel channel = null;

    /**
     * Used for the handshake, for command frames and for socket reads; at 256 bytes it holds the
     * largest frame built here, 98 bytes.
     */
    public ByteBuffer outBuffer = ByteBuffer.allocate(256);
    /**
     * Collects bytes not yet parsed; its position is the count of buffered bytes. Any frame longer
     * than 256 bytes, including its 4-byte prefix, closes the connection.
     */
    public ByteBuffer inBuffer = ByteBuffer.allocate(256);
    public boolean running = false;
    public boolean connected = false;
    public boolean isHandshaked = false;   /* handshake 发送成功后置为true， disconnect时置为false */
    public Thread thread = null;
    public static TcpClient instance = null;
    public int width;
    public int height;
    /**
     * The port from the server's 0x99 reply; connect resets it to 0, so a stale port is never sent
     * after a reconnect.
     */
    public int port = 0;

    public TcpClient() {
        inBuffer.clear();
    }

    /**
     * These static accessors take the instance explicitly; SocketLoop reaches the client's fields
     * only through them.
     */
    public static boolean isRunning(TcpClient instance) {
        return instance.running;
    }

    public static SocketChannel getChannel(TcpClient instance) {
        return instance.channel;
    }

    public static boolean isHandshaked(TcpClient instance) {
        return instance.isHandshaked;
    }

    public static boolean tryConnect(TcpClient instance) {
        return instance.connect();
    }

    public static byte getPendingCommand(TcpClient instance) {
        return instance.pendingCommand;
    }

    public static boolean isConnected(TcpClient instance) {
        return instance.connected;
    }

    public static ByteBuffer getWriteBuffer(TcpClient instance) {
        return instance.outBuffer;
    }

    public static byte getLastCommand(TcpClient instance) {
        return instance.lastCommand;
    }

    public static boolean closeClient(TcpClient instance) {
        instance.closeChannels();
        return true;
    }

    public static int getPort(TcpClient instance) {
        return instance.port;
    }

    public static Selector getSelector(TcpClient instance) {
        return instance.selector;
    }

    public static void feedInput(TcpClient instance, ByteBuffer inBuffer) { instance.parseInput(inBuffer); }

    public static byte setLastCommand(TcpClient instance, byte cmd) {
        return (instance.lastCommand = cmd);
    }

    public static TcpClient getInstance() {
        if (instance == null) {
            instance = new TcpClient();
        }
        return instance;
    }

    /**
     * The dispatcher message 0 and the socket teardown happen only when a channel exists, but the
     * flags and both buffers are reset in every case. selectNow before close processes the keys
     * cancelled by closing the channel.
     */
    private boolean closeChannels() {
        if (channel != null) {
            MessageDispatcher.getInstance().sendMessage(0, null);
            try {
                if (channel != null) {
                    channel.socket().shutdownInput();
                    channel.close();
                }
            } catch (Exception e) {

            }
            channel = null;

            try {
                if (selector != null) {
                    selector.selectNow();
                    selector.close();
                }
            } catch (Exception e) {
            }
            selector = null;
        }

        pendingCommand = 0;
        lastCommand = 0;
        isHandshaked = false;
        connected = false;
        outBuffer.clear();
        inBuffer.clear();
        return true;
    }

    /**
     * Keeps at most 20 characters, then drops one character at a time until the encoded name is at
     * most 20 bytes, never below 5 characters. Example: a 20-character name with 3-byte characters
     * encodes to 60 bytes; the loop reaches 6 characters, 18 bytes, and stops. Names of 4
     * characters or fewer are returned unchanged.
     */
    private String getDeviceName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String local_name = adapter == null ? null : adapter.getName();
        if (local_name == null) {
            return "";
        }
        int len = 20;
        if (local_name.length() < 20) {
            len = local_name.length();
        }
        for (int i = len; i > 4; i--) {
            local_name = local_name.substring(0, i);
            if (local_name.getBytes().length <= 20) {
                break;
            }
        }
        return local_name;
    }

    /**
     * The selector is opened once and kept across attempts. OP_CONNECT is registered before
     * connect, so a completed connection shows up in select. Any exception leaves success false,
     * which closes the socket and selector below.
     */
    private boolean connect() {
        port = 0;
        try {
            if (selector == null)
                selector = Selector.open();
        } catch (IOException io) {
            return false;
        }
        boolean success = false;
        SocketChannel sChannel = null;
        try {
            sChannel = SocketChannel.open();
            sChannel.configureBlocking(false);
            sChannel.socket().setReuseAddress(true);
            sChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
            sChannel.connect(addr);
            int count = 0;
            // Gives up after 300 selects of 40 ms, about 12 s, or sooner if stop clears running.
            while (running && !success && sChannel.isOpen() && count++ < 300) {
                int n = selector.select(40);
                if (n > 0) {
                    Set<SelectionKey> keys = selector.selectedKeys();
                    for (Iterator<SelectionKey> it = keys.iterator(); it.hasNext(); ) {
                        SelectionKey sKey = it.next();
                        if (!sKey.isValid() || !sKey.isConnectable())
                            continue;
                        SocketChannel keyChannel = (SocketChannel) sKey.channel();
                        if (keyChannel.isConnectionPending()) {
                            // When finishConnect reports that the connection is not complete, the
                            // inner loop ends and the outer loop selects again.
                            if (!keyChannel.finishConnect()) {
                                break;
                            }
                        }

                        // The handshake is written once; isHandshaked and channel are set only
                        // when that write does not throw.
                        buildHandshake(outBuffer);
                        try {
                            keyChannel.write(outBuffer);
                        } catch (Exception e) {
                            keyChannel.close();
                            keyChannel = null;
                        }

                        if (keyChannel != null) {
                            keyChannel.configureBlocking(false);
                            isHandshaked = true;
                            success = true;
                            channel = sChannel;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        if (success == false) {
            try {
                if (sChannel != null && sChannel.isOpen())
                    sChannel.close();
                selector.selectNow();
                selector.close();
                selector = null;
            } catch (Exception e) {
            }
            // The failure message is posted only while still running, so a connect cut short by
            // stop posts nothing.
            if(running){
                MessageDispatcher.getInstance().sendMessage(0, null);
            }
        }
        return success;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Clearing running first lets the loop exit; notify ends its monitor wait and wakeup ends its
     * select. join then waits for the loop thread, so calling this from that thread would block
     * forever.
     */
    public void stop() {
        if (running == false) {
            return;
        }
        pendingCommand = 0;
        running = false;
        connected = false;
        isHandshaked = false;

        synchronized (this) {
            notify();
        }
        try {
            if (selector != null)
                selector.wakeup();
            if (channel != null)
                channel.close();

        } catch (Exception e) {
        }

        channel = null;
        try {
            if (thread != null) {
                thread.join();
            }
            thread = null;
        } catch (InterruptedException e1) {
            thread = null;
        }
        thread = null;
        channel = null;
        if (selector != null) {
            try {
                selector.selectNow();
                selector.close();
            } catch (IOException e) {
            }
            selector = null;
        }
    }

    public static byte setPendingCommand(TcpClient instance,byte cmd){
        return (instance.pendingCommand =cmd);
    }

    /**
     * A thread is created only when none exists; stop sets thread to null, so start after stop
     * launches a new loop.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(new SocketLoop(this));
            thread.start();
        }
    }

    public boolean open(String host, int port) {
        if (host.contains("_")) {
            host = host.substring(0, host.indexOf("_"));
        }
        //对服务器有重复connect操作则做如下处理
        if (thread != null && (this.host == null || !host.equalsIgnoreCase(this.host) || port != addr.getPort())) {
            stop();
            addr = new InetSocketAddress(host, port);
            this.host = host;
        } else if (thread == null) {
            addr = new InetSocketAddress(host, port);
            this.host = host;
        } else {
            synchronized (this) {
                notify();
            }
        }
        pendingCommand = 0;
        running = true;

        start();
        synchronized (this) {
            notify();
        }
        return true;
    }

    /**
     * Copies as much of the incoming buffer as fits, then handles every complete frame. A frame is
     * a 4-byte big-endian length counting the bytes after it, followed by an opcode byte.
     */
    private void parseInput(ByteBuffer buffer) {

        while (true) {
            while (buffer.hasRemaining() && inBuffer.hasRemaining()) {
                inBuffer.put(buffer.get());
            }

            int availableBytes = inBuffer.position();
            // Five bytes, the prefix plus the opcode, are the least a frame can hold, so four or
            // fewer buffered bytes wait for more input.
            if (availableBytes <= 4)
                break;

            /* 前 4 字节为大端的消息长度 */
            long messageLength = ((long) (inBuffer.get(0) & 0xFF) << 24) | ((inBuffer.get(1) & 0xFF) << 16) | ((inBuffer.get(2) & 0xFF) << 8) | (inBuffer.get(3) & 0xFF);
            // The length must be from 1 to 252 so the frame fits in inBuffer; otherwise the
            // connection is closed and the buffered data dropped. Example: prefix 00 00 00 11
            // gives 17, a 21-byte frame.
            if (messageLength < 1 || messageLength + 4 > inBuffer.capacity()) {
                closeChannels();
                return;
            }
            int messageBytes = (int) messageLength + 4;
            if (messageBytes > availableBytes)
                break;

            int opCode = inBuffer.get(4) & 0xFF;

            if (opCode == CMD_VIDEO_STOP) {
                MessageDispatcher.getInstance().sendMessageDelayed(25, CMD_VIDEO_STOP, 500L);
            } else if (opCode == 0x99) {
                connected = true;
                MessageDispatcher.getInstance().sendMessageDelayed(102, 20L);

                // In a 0x99 reply, bytes 8 to 11 hold the port and bytes 12 to 15 the stream id,
                // both big-endian. The FEC marker 0xFE at byte 16 counts only when
                // AppConfig.fecEnabled is set.
                port = (inBuffer.get(11) & 0xFF) | ((inBuffer.get(10) & 0xFF) << 8) | ((inBuffer.get(9) & 0xFF) << 16) | ((inBuffer.get(8) & 0xFF) << 24);
                boolean fec_flag = false;
                if (availableBytes > 16)
                    if ((inBuffer.get(16) & 0xFF) == 0xFE)
                        fec_flag = true;

                int videoSSRC = (inBuffer.get(15) & 0xFF) | ((inBuffer.get(14) & 0xFF) << 8) | ((inBuffer.get(13) & 0xFF) << 16) | ((inBuffer.get(12) & 0xFF) << 24);
                int isFec = 0;

                if (AppConfig.fecEnabled == true) {
                    if (fec_flag) {
                        isFec = 1;
                    }
                }
                MessageDispatcher.getInstance().sendMessageDelayed(4097, port, isFec, videoSSRC, 0L);
                MessageDispatcher.getInstance().sendMessageDelayed(8194, 300L);
            } else if (opCode == CMD_HEARTBEAT || opCode == CMD_HEARTBEAT2) {
                MessageDispatcher.getInstance().sendMessageDelayed(25, 0L);
            } else if (opCode == CMD_START_EVENT_ACK) {
                // An ack is tied to whatever command was written last; since lastCommand is
                // cleared after every frame, only the first ack after a command matches it.
                final byte lastCmd = getLastCommand(this);
                if (lastCmd == CMD_VIDEO_START) {
                    MessageDispatcher.getInstance().sendMessage(24, null);
                } else if (lastCmd == CMD_HEARTBEAT) {
                    MessageDispatcher.getInstance().sendMessage(8198, null);
                }
            } else if (opCode == 102) {
                MessageDispatcher.getInstance().sendMessageDelayed(102, 20L);
            } else if (opCode == CMD_PINGTEST) {
                MessageDispatcher.getInstance().sendMessage(0, null);
            } else if (opCode == 21) {
                MessageDispatcher.getInstance().sendMessage(21, null);
            } else if (opCode == 22) {
                MessageDispatcher.getInstance().sendMessage(22, null);
            } else if (opCode == CMD_INPUT_EVENT) {
                MessageDispatcher.getInstance().sendMessage(85, null);
            } else if (opCode == CMD_RESET_ENCODER) {  //encoder reset
                int byteResolution = inBuffer.get(5);
                byteResolution = byteResolution & 0xFF;
                // Byte 5 is the size code (5 is 1080p, 6 is 720p, 7 is 480p); the frame rate at byte 9
                // and the group of pictures at byte 13 are not used.
                MessageDispatcher.getInstance().sendMessageDelayed(32, byteResolution, 0L);
            }

            setLastCommand(this, (byte) 0);
            // Moves the bytes after the handled frame to the front. Example: 30 bytes buffered and
            // a 21-byte frame leave 9 bytes at offsets 0 to 8, with position 9.
            for (int i = messageBytes; i < availableBytes; i++) {
                inBuffer.put(i - messageBytes, inBuffer.get(i));
            }
            inBuffer.position(availableBytes - messageBytes);
        }

    }

    /**
     * With a channel open, this waits up to 8 × 20 ms for the loop to take the previous command,
     * waking it each time. After that it stores the new command anyway, replacing one still
     * pending. Only the low byte of cmd is kept, so 0x114 becomes 0x14.
     */
    public void sendCommand(final int cmd) {
        synchronized (this) {
            if (channel != null) {
                int i = 0;
                while (pendingCommand != 0 && i++ < 8) {
                    notify();
                    if (selector != null) {
                        selector.wakeup();
                    }
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
            }

            pendingCommand = ((byte) (cmd & 0xFF));
            notify();
            if (selector != null) {
                selector.wakeup();
            }
        }
    }

    /**
     * Does nothing when not running, and only wakes the selector when there is no channel. A
     * command still pending after a wakeup and 60 ms is discarded so that the heartbeat takes its
     * place.
     */
    public void sendHeartbeat() {

        if (!running) {
            return;
        }
        if (channel == null) {
            try {
                if (selector != null) {
                    selector.wakeup();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (pendingCommand != 0) {
            try {
                if (selector != null) {
                    selector.wakeup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(60);
            } catch (Exception e) {

            }
            pendingCommand = 0;
        }
        sendCommand(TcpClient.CMD_HEARTBEAT);
    }

    /**
     * Builds a 60-byte frame: length prefix 0x38 (56), opcode 0x99 at offset 4, 0x38 at offset 5,
     * the FEC flag at offset 28, and zeros elsewhere. flip readies it for writing from offset 0.
     */
    public void buildHandshake(ByteBuffer buf) {
        buf.clear();
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0x38);

        buf.put((byte) 0x99);
        buf.put((byte) 0x38);
        for (int i = 0; i < 22; i++)
            buf.put((byte) 0);

        if(AppConfig.fecEnabled){
            buf.put((byte)0xFE);
        }else{
            buf.put((byte) 0);
        }

        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        for (int i = 0; i < 12; i++)
            buf.put((byte) 0);

        for (int i = 0; i < 16; i++) {
            buf.put((byte) 0);
        }

        buf.flip();
    }

    /**
     * Each command ends up as a 21-byte frame: length 17, the command byte, then 16 zeros.
     */
    public void buildCommand(ByteBuffer buff, byte cmd) {
        buff.clear();

        // For connect-TV, a 77-byte frame comes first, with length 0x49 (73). It holds opcode
        // 0x30, then width and height in little-endian order. Example: width 1920 gives 80 07 00
        // 00. The device name is zero-padded to offset 47, and the connect info is zero-padded to
        // offset 77.
        if (cmd == CMD_CONNECT_TV) {
            buff.put((byte) 0);
            buff.put((byte) 0);
            buff.put((byte) 0);
            buff.put((byte) 0x49);

            buff.put((byte) 0x30);
            buff.put((byte) (width & 0xFF));
            buff.put((byte) (width >> 8 & 0xFF));
            buff.put((byte) (width >> 16 & 0xFF));
            buff.put((byte) (width >> 24 & 0xFF));
            buff.put((byte) (height & 0xFF));
            buff.put((byte) (height >> 8 & 0xFF));
            buff.put((byte) (height >> 16 & 0xFF));
            buff.put((byte) (height >> 24 & 0xFF));
            buff.put((byte) 0x07);
            buff.put((byte) 0x00);
            buff.put((byte) 0x00);
            buff.put((byte) 0x00);
            String deviceName = "android-" + getDeviceName();
            buff.put(deviceName.getBytes());
            for (int position = buff.position(); position < 47; position++) {
                buff.put((byte) 0x00);
            }
            if (!TextUtils.isEmpty(AppConfig.connectInfo)) {
                buff.put(AppConfig.connectInfo.getBytes());
            }
            for (int position = buff.position(); position < 77; position++) {
                buff.put((byte) 0x00);
            }
        }

        buff.put((byte) 0x00);
        buff.put((byte) 0x00);
        buff.put((byte) 0x00);
        buff.put((byte) 0x11);

        buff.put(cmd);

        for (int i = 0; i < 16; i++) {
            buff.put((byte) 0);
        }
        buff.flip();
    }


    /**
     * Waits for a pending command in the same way as sendCommand, then stores the size that the
     * next connect-TV frame will carry.
     */
    public void setVideoSize(int index, int width, int height) {

        synchronized (this) {
            if (channel != null) {
                int i = 0;
                while (pendingCommand != 0 && i++ < 8) {
                    notify();
                    if (selector != null) {
                        selector.wakeup();
                    }
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
            }
            this.width = width;
            this.height = height;
        }
    }
}
