/* Stand-in (stubs/): Flutter's MethodChannel, a named channel of method calls over a BinaryMessenger, both ways: calls from the other end go to the MethodCallHandler and its Result is sent back as the reply; invokeMethod calls the other end. Calls and replies are encoded with StandardMessageCodec. */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error(code, message, details); here a handler has no way to report
     * an error.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Sets the handler of the calls that arrive on this channel; null stops them being handled.
     */
    public void setMethodCallHandler(final MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply reply) {
                // Calls come as a two-item list of method and arguments, and results go back as a
                // one-item list, not in the format of Flutter's StandardMethodCodec, so only this
                // stub's other end reads them.
                List<?> call = (List<?>) CODEC.decodeMessage(message);
                handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(CODEC.encodeMessage(Collections.singletonList(result)));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /**
     * Calls method on the other end; callback, if any, hears the result.
     */
    public void invokeMethod(String method, Object arguments, final Result callback) {
        messenger.send(name, CODEC.encodeMessage(Arrays.asList(method, arguments)), callback == null ? null : new BinaryMessenger.BinaryReply() {
            @Override
            public void reply(ByteBuffer reply) {
                if (reply == null) {
                    callback.notImplemented();
                } else {
                    callback.success(((List<?>) CODEC.decodeMessage(reply)).get(0));
                }
            }
        });
    }
}
