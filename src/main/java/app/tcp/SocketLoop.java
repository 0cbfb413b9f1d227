/*
 * Runs the client's network thread. On each pass it connects when there is no channel, sends any
 * queued one-byte command, then polls the selector and passes received bytes to the client's
 * parser. It reaches all client state through TcpClient's static accessors, and it uses the
 * client's write buffer both for outgoing frames and for socket reads. The loop ends only when the
 * client's running flag is cleared. Its waits on the client's monitor can be cut short by notify
 * calls from open, stop or sendCommand.
 */
package app.tcp;

import app.core.cast.message.MessageDispatcher;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.Set;

public class SocketLoop implements Runnable {
    /**
     * The client whose fields this loop reads and changes; its monitor is also the one the waits
     * below block on.
     */
    public final TcpClient client;

    public SocketLoop(TcpClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        long lastCheckTime = SystemClock.elapsedRealtime();
        long timeout;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        while (TcpClient.isRunning(client)) {
            // tryConnect can block for up to 300 selects of 40 ms each, about 12 s, unless running
            // is cleared meanwhile.
            if (TcpClient.getChannel(client) == null) {
                TcpClient.tryConnect(client);
            }

            /* 重连尝试之后，channel 为空，则等待一定间隔后继续重试。否则进行与服务器交互环节 */
            if (!TcpClient.isRunning(client)) {
                break;
            } else if (TcpClient.getChannel(client) == null) {
                try {
                    synchronized (client) {
                        // With no channel after the attempt, this waits up to 2 s before retrying;
                        // open and stop notify the client so the retry or exit happens at once.
                        client.wait(2000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }

            /* 组建控制命令往服务器发送 */
            byte pendingCommand = TcpClient.getPendingCommand(client);
            // A command queued before the server's 0x99 reply sets connected stays pending and is
            // sent on a later pass.
            if (pendingCommand != 0 && TcpClient.isConnected(client)) {
                // buildCommand clears, fills and flips the shared buffer, so the write below sends
                // from offset 0 to the end of the frame.
                client.buildCommand(TcpClient.getWriteBuffer(client), pendingCommand);
                // Recording the command lets the parser match a following 0x77 ack to it;
                // resetting pending to 0 is what sendCommand's retry loop waits for.
                TcpClient.setLastCommand(client, TcpClient.getPendingCommand(client));
                TcpClient.setPendingCommand(client, (byte) 0);
                lastCheckTime = SystemClock.elapsedRealtime();
                try {
                    int writen = TcpClient.getChannel(client).write(TcpClient.getWriteBuffer(client));
                    if (writen < 0) {
                        TcpClient.closeClient(client);
                    } else if (TcpClient.getLastCommand(client) == TcpClient.CMD_CONNECT_TV && TcpClient.getPort(client) > 0) {
                        MessageDispatcher.getInstance().sendMessage(4097, TcpClient.getPort(client), null);
                        MessageDispatcher.getInstance().sendMessage(8194, null);
                    }
                } catch (Exception e) {
                    TcpClient.closeClient(client);
                }
            }

            // closeClient sets the channel to null, so a failed write skips polling on this pass.
            if (TcpClient.getChannel(client) == null)
                continue;

            /* 与服务器交互过程中的异常处理 */
            try {
                // An idle pass takes at most about 60 ms: 20 ms in select plus 40 ms on the
                // monitor. sendCommand's wakeup and notify cut either wait short.
                int keysAdded = TcpClient.getSelector(client).select(20);
                if (keysAdded <= 0) {
                    try {
                        synchronized (client) {
                            client.wait(40);
                        }
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                Set<SelectionKey> keys = TcpClient.getSelector(client).selectedKeys();
                for (Iterator<SelectionKey> it = keys.iterator(); it.hasNext(); ) {
                    SelectionKey sKey = it.next();
                    // A key left in the selected set is not counted by later selects.
                    it.remove();
                    if (!sKey.isValid()) {
                        continue;
                    }

                    if (sKey.isReadable()) {
                        timeout = SystemClock.elapsedRealtime();
                        // Reads go into the same 256-byte buffer used for outgoing frames; clear
                        // resets it to full capacity before the read.
                        TcpClient.getWriteBuffer(client).clear();
                        try {
                            int readLen = TcpClient.getChannel(client).read(TcpClient.getWriteBuffer(client));
                            // read returns -1 at end of stream, and a 0-byte read is treated the
                            // same way, closing the client.
                            if (readLen < 1) {
                                TcpClient.closeClient(client);
                            } else {
                                // flip limits the buffer to the bytes just read, so the parser
                                // sees only this read's data.
                                TcpClient.getWriteBuffer(client).flip();
                                TcpClient.feedInput(client, TcpClient.getWriteBuffer(client));
                            }
                        } catch (Exception e) {
                            TcpClient.closeClient(client);
                        }
                    } else if (sKey.isWritable()) {
                        /* 只有在 handshake 尚未完成时才写出缓冲区 */
                        if (!TcpClient.isHandshaked(client)) {
                            try {
                                int writeLen = TcpClient.getChannel(client).write(TcpClient.getWriteBuffer(client));
                                if (writeLen < 0) {
                                    TcpClient.closeClient(client);
                                }
                            } catch (Exception e) {
                                TcpClient.closeClient(client);
                            }
                        }
                    }

                    // A close above nulls the channel and closes the selector, so the remaining
                    // selected keys are not processed.
                    if (TcpClient.getChannel(client) == null) {
                        break;
                    }
                }
            } catch (IOException  e) {
            }catch(CancelledKeyException e){
                e.printStackTrace();
            }
        }
    }
}
