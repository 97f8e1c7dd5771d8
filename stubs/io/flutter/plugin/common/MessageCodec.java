/* Stand-in (stubs/): Flutter's MessageCodec, which turns the messages of a channel into bytes and back. */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {

    /**
     * @return the bytes, read from position 0; null for a null message
     */
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
