// Stand-in for the TV receiver (a TV program), a plain Java main:
//   java -cp target/classes app.receiver.Receiver NAME ID
// It announces itself each second over UDP to port 48689, serves the control session on TCP 48690 in
// TcpClient's frames (a 4-byte big-endian length, then the opcode), prints each command and, each
// second, the video datagrams it got. Lines typed on its input: stop (0x19), cancel (0x14), reset N
// (0x20 with N at byte 5). -Dhost=ADDRESS sets the address it binds and so the IP the app lists
// (default 127.0.0.1; 127.0.0.2 lets a second one run beside it); -Dannounce=ADDRESS where it
// announces to (default 127.0.0.1).
package app.receiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class Receiver {
    private final String name;
    private final String id;
    private final InetAddress host;
    private final DatagramSocket video;
    private volatile OutputStream out;
    private volatile boolean fec;

    public static void main(String[] args) throws Exception {
        Receiver receiver = new Receiver(args[0], args[1]);
        receiver.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            receiver.command(line.trim());
        }
    }

    public Receiver(String name, String id) throws IOException {
        this.name = name;
        this.id = id;
        host = InetAddress.getByName(System.getProperty("host", "127.0.0.1"));
        video = new DatagramSocket(0, host);
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, 48690));
        daemon(this::announce);
        daemon(() -> serve(server));
        daemon(this::countVideo);
        System.out.println("receiver " + name + " (" + id + ") on " + host.getHostAddress());
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private void announce() {
        byte[] text = ("dev=" + id + "&name=" + name).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0, host)) {
            InetAddress to = InetAddress.getByName(System.getProperty("announce", "127.0.0.1"));
            while (true) {
                socket.send(new DatagramPacket(text, text.length, to, 48689));
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.out.println("announce stopped: " + e);
        }
    }

    private void serve(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                System.out.println("connected: " + socket.getRemoteSocketAddress());
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    handle(frame);
                }
            } catch (IOException e) {
                out = null;
                System.out.println("disconnected: " + e);
            }
        }
    }

    /** One frame without its length: the opcode at 0, so a byte at n of the whole frame is at n - 4. */
    private void handle(byte[] frame) throws IOException {
        int opcode = frame[0] & 0xFF;
        if (opcode == 0x99) {
            fec = frame.length > 24 && (frame[24] & 0xFF) == 0xFE;
            int ssrc = new Random().nextInt();
            System.out.println("handshake: fec " + fec + ", video port " + video.getLocalPort() + ", ssrc " + Integer.toHexString(ssrc));
            send(ByteBuffer.allocate(17).putInt(13).put((byte) 0x99).put(new byte[3])
                    .putInt(video.getLocalPort()).putInt(ssrc).put((byte) (fec ? 0xFE : 0)).array());
        } else if (opcode == 0x30) {
            ByteBuffer size = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            System.out.println("command 0x30: " + size.getInt(1) + "x" + size.getInt(5) + ", name " + text(frame, 13, 43) + ", info " + text(frame, 43, frame.length));
        } else {
            System.out.println("command 0x" + Integer.toHexString(opcode));
            if (opcode == 0x18 || opcode == 0x14) {
                send(frame(0x77, 0));
            }
        }
    }

    private static String text(byte[] frame, int from, int to) {
        return new String(frame, from, to - from, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static byte[] frame(int opcode, int argument) {
        byte[] frame = new byte[21];
        frame[3] = 0x11;
        frame[4] = (byte) opcode;
        frame[5] = (byte) argument;
        return frame;
    }

    private synchronized void send(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }

    public void command(String line) throws IOException {
        String[] words = line.split(" +");
        int opcode = words[0].equals("stop") ? 0x19 : words[0].equals("cancel") ? 0x14 : words[0].equals("reset") && words.length > 1 ? 0x20 : 0;
        if (opcode == 0 || out == null) {
            System.out.println(out == null ? "no session" : "commands: stop, cancel, reset N");
            return;
        }
        send(frame(opcode, opcode == 0x20 ? Integer.parseInt(words[1]) : 0));
    }

    private void countVideo() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        long count = 0;
        long bytes = 0;
        long next = System.currentTimeMillis() + 1000;
        try {
            video.setSoTimeout(200);
            while (true) {
                try {
                    video.receive(packet);
                    count++;
                    bytes += packet.getLength();
                } catch (SocketTimeoutException e) {
                    // a quiet moment: the count below still runs each second
                }
                if (System.currentTimeMillis() >= next) {
                    if (count > 0) {
                        System.out.println("video: " + count + " datagrams, " + bytes + " bytes, ssrc " + Integer.toHexString(ByteBuffer.wrap(buffer).getInt(8)) + (fec ? ", fec units" : ", plain"));
                    }
                    count = 0;
                    bytes = 0;
                    next = System.currentTimeMillis() + 1000;
                }
            }
        } catch (IOException e) {
            System.out.println("video stopped: " + e);
        }
    }
}
