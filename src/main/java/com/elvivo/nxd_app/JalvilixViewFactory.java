/*
 * Turns each Dart request for the registered view type into a video view, whose channel is named
 * from the request id.
 */
package com.elvivo.nxd_app;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Creates one JalvilixVideoView per platform view request, sharing the messenger and activity
 * captured at registration.
 */
public class JalvilixViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Activity activity;

    public JalvilixViewFactory(BinaryMessenger messenger, Activity activity) {
        // Creation params are decoded with the standard codec, so a Dart map arrives as the
        // HashMap the view casts to.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int id, Object params) {
        return new JalvilixVideoView(context, messenger, id, activity, params);
    }
}
