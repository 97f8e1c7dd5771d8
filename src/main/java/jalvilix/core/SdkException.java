/*
 * Unchecked, message-only exception; VideoSdk.init throws it when no config instance exists.
 */
package jalvilix.core;

public class SdkException extends RuntimeException {

    public SdkException(String msg) {
        super(msg);
    }
}
