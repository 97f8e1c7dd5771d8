/* Stand-in (stubs/): Flutter's PlatformViewFactory, which makes the platform views of one view type; the host decodes the creation arguments that Dart sends with the factory's codec and hands them to create. */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    /**
     * The codec the creation arguments are decoded with.
     */
    public final MessageCodec<Object> getCreateArgsCodec() {
        return createArgsCodec;
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
