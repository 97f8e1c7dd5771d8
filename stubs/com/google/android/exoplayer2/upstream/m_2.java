/* Stand-in (stubs/): ExoPlayer 2.12's DataSource and DataSource.Factory, under their obfuscated names upstream.m_2 / m_2.a_2. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface m_2 {

    /**
     * Opens uri for reading; the caller closes the stream.
     */
    InputStream open(Uri uri) throws IOException;

    interface a_2 {
        m_2 createDataSource();
    }
}
