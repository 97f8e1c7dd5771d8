/*
 * Maps each URL to a file in the ad_images folder of the app cache. It creates the folder but
 * never reads or writes the files itself.
 */
package app.imageloader;

import android.content.Context;

import java.io.File;

/**
 * Image files in the app's cache folder, one per URL, named by the URL's hash.
 */
public class DiskCache {
    private final File cacheDir;

    public DiskCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "ad_images");
        cacheDir.mkdirs();
    }

    /** The cache file for the URL; it may not exist yet. */
    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
