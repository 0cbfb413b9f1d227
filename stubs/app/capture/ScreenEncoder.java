// Stand-in for the screen capture and hardware encoder (a device): from start until stop it hands out
// one frame buffer every 1/30 s, a key frame each second, sized from the width and height and holding
// no picture. The codec choice changes nothing here.
package app.capture;

import java.util.Arrays;

public class ScreenEncoder {
    public interface FrameCallback {
        void onFrame(byte[] frame, int size, boolean keyFrame);
    }

    private Thread thread;

    public synchronized void start(int width, int height, boolean hardwareCodec, FrameCallback callback) {
        stop();
        thread = new Thread(() -> {
            for (int n = 0; ; n++) {
                boolean keyFrame = n % 30 == 0;
                byte[] frame = new byte[width * height / (keyFrame ? 40 : 400)];
                Arrays.fill(frame, (byte) n);
                callback.onFrame(frame, frame.length, keyFrame);
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }
}
