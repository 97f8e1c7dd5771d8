/* Stand-in (stubs/): Flutter's BinaryMessenger, which carries channel messages between the platform side and Dart. Here in-process: a new BinaryMessenger is the platform's end and getPeer() the other end, for the host that plays Dart. A message sent from one end goes to the handler set for its channel on the other end, and the reply comes back; both are handed on through the main looper, as Flutter runs platform messages on the main thread. */
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    public interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    public interface BinaryReply {
        /**
         * @param reply the reply, or null when nothing on the other end handled the message
         */
        void reply(ByteBuffer reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BinaryMessenger peer;

    public BinaryMessenger() {
        peer = new BinaryMessenger(this);
    }

    private BinaryMessenger(BinaryMessenger peer) {
        this.peer = peer;
    }

    /**
     * The other end of this messenger.
     */
    public BinaryMessenger getPeer() {
        return peer;
    }

    /**
     * Sets the handler of the messages that the other end sends on channel; null removes it.
     */
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Sends message to the other end's handler of channel; callback, if any, hears its reply.
     */
    public void send(final String channel, final ByteBuffer message, final BinaryReply callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BinaryMessageHandler handler = peer.handlers.get(channel);
                if (handler == null) {
                    if (callback != null) {
                        callback.reply(null);
                    }
                    return;
                }
                // An exception thrown by the handler is not caught here and reaches the main
                // looper, unlike Flutter's own messenger, which logs it and sends an empty reply
                // instead.
                handler.onMessage(message, new BinaryReply() {
                    @Override
                    public void reply(final ByteBuffer reply) {
                        // Nothing stops a second reply to the same message, which Flutter rejects
                        // with an IllegalStateException.
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.reply(reply);
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
