/* Stand-in (stubs/): ExoPlayer 2.12's MediaSourceEventListener, under its obfuscated name c.f.b.b.f2.g0: told of a media source's loads, on the handler it was added with. */
package c.f.b.b.f2;

import android.net.Uri;

import java.io.IOException;

public interface g0 {
    default void onLoadStarted(Uri uri) {
    }

    default void onLoadCompleted(Uri uri) {
    }

    default void onLoadError(Uri uri, IOException error) {
    }
}
