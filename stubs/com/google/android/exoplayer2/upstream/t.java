/* Stand-in (stubs/): ExoPlayer 2.12's DefaultDataSourceFactory, under its obfuscated name upstream.t: local files directly, everything else through its HTTP factory. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class t implements m_2.a_2 {
    private final Context context;
    private final m_2.a_2 baseDataSourceFactory;

    /**
     * With HTTP through upstream.v under userAgent.
     */
    public t(Context context, String userAgent) {
        this(context, null, new v(userAgent, null));
    }

    public t(Context context, r listener, m_2.a_2 baseDataSourceFactory) {
        this.context = context;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public m_2 createDataSource() {
        final m_2 base = baseDataSourceFactory.createDataSource();
        return new m_2() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                String scheme = uri.getScheme();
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
