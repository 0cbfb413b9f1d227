/*
 * Hands numbered messages from any thread to MirrorManager.handleMessage, which always runs on the
 * main looper through the one shared Handler. Every overload funnels into the five-argument form,
 * which defaults arg1, arg2 and obj to 0, 0 and null, and the delay to zero.
 */
package app.core.cast.message;

import app.mirror.sdk.core.MirrorManager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Carries the control session's numbered messages from its thread to MirrorManager on the main looper.
 */
public class MessageDispatcher {
    private static final MessageDispatcher instance = new MessageDispatcher();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MirrorManager.getInstance().handleMessage(msg);
        }
    };

    public static MessageDispatcher getInstance() {
        return instance;
    }

    public void sendMessage(int what, Object obj) {
        sendMessageDelayed(what, 0, 0, obj, 0L);
    }

    public void sendMessage(int what, int arg1, Object obj) {
        sendMessageDelayed(what, arg1, 0, obj, 0L);
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        sendMessageDelayed(what, 0, 0, null, delayMillis);
    }

    public void sendMessageDelayed(int what, int arg1, long delayMillis) {
        sendMessageDelayed(what, arg1, 0, null, delayMillis);
    }

    /**
     * Even a zero delay only queues the message, so it is handled after whatever the main thread
     * is doing now, in the order the messages were sent.
     */
    public void sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delayMillis);
    }
}
