/* Stand-in (stubs/): ExoPlayer 2.12's DataSource and DataSource.Factory. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * ExoPlayer's DataSource opens a DataSpec and is read and closed through itself, not through a
 * returned stream.
 */
public interface DataSource {

    /**
     * Opens uri for reading; the caller closes the stream.
     */
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
