/* Stand-in (stubs/): ExoPlayer 2.12's DefaultDataSourceFactory: local files directly, everything else through its HTTP factory. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    /**
     * With HTTP through upstream.v (DefaultHttpDataSourceFactory) under userAgent.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new v(userAgent, null));
    }

    /**
     * listener is ignored here; ExoPlayer passes it to the data sources it creates.
     */
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener, DataSource.Factory baseDataSourceFactory) {
        this.context = context;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        final DataSource base = baseDataSourceFactory.createDataSource();
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                String scheme = uri.getScheme();
                // Asset and data URIs, and file URIs under android_asset, go to HTTP here;
                // ExoPlayer's DefaultDataSource reads them locally.
                if (scheme == null || scheme.equals("file")) {
                    return new FileInputStream(uri.getPath());
                } else if (scheme.equals("content") || scheme.equals("android.resource")) {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("Cannot open " + uri);
                    }
                    return in;
                }
                return base.open(uri);
            }
        };
    }
}
