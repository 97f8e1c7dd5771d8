/* Stand-in (stubs/): Flutter's PlatformView, an Android view that the host embeds in the Flutter UI, and disposes of when Dart drops it. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {

    View getView();

    void dispose();
}
