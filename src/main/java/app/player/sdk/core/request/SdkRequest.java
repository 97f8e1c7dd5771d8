/*
 * Holds one queued request as three final fields set once in the constructor, so the object never
 * changes after it is built; none of the fields is checked for null.
 */
package app.player.sdk.core.request;

import android.os.Bundle;

import app.player.jalvilix.RequestHandler;

/**
 * One entry of the session's request queue: what to do, its arguments and its load options.
 */
public class SdkRequest {
    public final RequestHandler.RequestType type;
    public final Bundle bundle;
    public final Object payload;

    public SdkRequest(RequestHandler.RequestType type, Bundle bundle, Object payload) {
        this.type = type;
        this.bundle = bundle;
        this.payload = payload;
    }
}
