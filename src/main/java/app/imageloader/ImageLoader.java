/*
 * Loads images from URLs into views on a five-thread pool, backed by a memory cache and a disk
 * cache. displayImage records the newest URL for each view in viewUrls, then either shows a
 * memory-cached bitmap at once or queues a DownloadRunnable. That runnable decodes the disk file,
 * downloading it first if needed, scaled to the view height. It caches the result in memory and
 * posts a DisplayRunnable to the Handler. viewUrls is checked before the download, after it and
 * before display, so a view rebound to another URL does not receive the old image.
 */
package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.error.ServiceException;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static final Logger log = LoggerFactory.getLogger(ImageLoader.class.getName());
    private MemoryCache memoryCache = new MemoryCache();
    private DiskCache diskCache;
    /**
     * Weak keys let views be garbage collected. The map holds the latest URL requested for each
     * view and is what isStale compares against. It is synchronized because pool threads read it
     * while displayImage writes it.
     */
    private Map<View, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<>());
    private ExecutorService executor;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the loader, and
     * every DisplayRunnable runs on that thread.
     */
    private Handler handler = new Handler();

    public ImageLoader(Context context) {
        this.diskCache = new DiskCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Close failures are swallowed so that cleanup paths cannot replace the real outcome with an
     * IOException.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (IOException e) {

        }
    }

    /**
     * Copies until end of stream; read or write failures are rethrown unchecked, so the caller
     * does not decode a partly written file.
     */
    private static void copyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1) {
                return;
            }
            os.write(bytes, 0, count);
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds to get the pixel size; the second
     * decodes with a power-of-two inSampleSize. Any failure is reported and null is returned.
     */
    private Bitmap decodeFile(View view, File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // The target is the display height, unless the view has already been laid out with a
            // nonzero height.
            int REQUIRED_SIZE = ErrorReporter.getInstance().getDisplaySize().y;
            if (view.getHeight() != 0) {
                REQUIRED_SIZE = view.getHeight();
            }

            //find scale
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            // Halves both dimensions while both halves stay at least REQUIRED_SIZE. Example:
            // 4000x3000 with REQUIRED_SIZE 700 goes to 2000x1500 (scale 2), then 1000x750 (scale
            // 4), then stops because 500 < 700, so scale is 4.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }

                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //decode with input size
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().reportError(ex);
        }
        return null;
    }

    /**
     * Reuses the disk-cache file when it decodes; otherwise downloads into that file and decodes
     * it. Returns null for a non-200 response or on failure.
     */
    private Bitmap downloadBitmap(View view, String url) {

        File f = diskCache.getFile(url);
        HttpURLConnection connection = null;
        OutputStream os = null;
        Bitmap bitmap = null;
        try {

            // A file that exists but does not decode falls through and is overwritten by a fresh
            // download.
            if (f.exists()) {
                bitmap = decodeFile(view, f);
                if (bitmap != null) {
                    return bitmap;
                }
            }

            URL imageUrl = new URL(url);
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            // Content length is -1 when unknown, so only responses that declare more than
            // 30,000,000 bytes are rejected. This happens before the file is opened for writing.
            if (connection.getContentLength() > 30_000_000) {
                throw new ServiceException(" Html Content length " + connection.getContentLength() + " image view height " + view.getHeight() + " image view width " + view.getWidth());
            }

            os = new FileOutputStream(f);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                copyStream(is, os);
                bitmap = decodeFile(view, f);
            } else {
                log.debug("could not download image: " + connection.getResponseCode());
            }
        }
        catch (ServiceException ex) {
            ErrorReporter.getInstance().reportError(ex);
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().reportError(ex);
            closeQuietly(os);
            f.delete();
            memoryCache.clear();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            closeQuietly(os);
        }
        return bitmap;
    }

    /**
     * True when the view is now bound to a different URL or has no entry at all.
     */
    private boolean isStale(ImageRequest request) {
        String requestUrl = viewUrls.get(request.view);
        return requestUrl == null || !requestUrl.equals(request.url);
    }

    private void submitRequest(String url, View view) {
        executor.submit(new DownloadRunnable(new ImageRequest(url, view)));
    }

    /**
     * The URL is recorded first so that any request still in flight for an earlier URL on this
     * view becomes stale. A cache hit sets the bitmap directly, so this runs on the caller's
     * thread.
     */
    public void displayImage(String url, final ImageView view) {
        viewUrls.put(view, url);

        Bitmap bitmap = memoryCache.get(url);

        if (bitmap != null) {
            // A cached bitmap over 30,000,000 bytes is neither shown nor re-requested.
            if (bitmap.getByteCount() > 30_000_000) {
                // too large to display, skip it
            } else {
                view.setImageBitmap(bitmap);
            }
        } else {
            submitRequest(url, view);
        }
    }

    /**
     * Pairs a URL with its target view; comparing it against viewUrls decides staleness.
     */
    private class ImageRequest {
        String url;
        View view;

        ImageRequest(String url, View view) {
            this.url = url;
            this.view = view;
        }
    }

    /**
     * Runs on the Handler's thread. Staleness is rechecked because the view may be rebound between
     * posting and running.
     */
    private class DisplayRunnable implements Runnable {

        Bitmap bitmap;
        ImageRequest request;

        DisplayRunnable(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            if (isStale(request)) {
                return;
            }

            if (bitmap.getByteCount() > 30_000_000) {
                // too large to display, skip it
            } else {
                if (bitmap != null) {
                    // An ImageView gets the bitmap as its image content; any other view gets it as
                    // a background drawable.
                    if (request.view instanceof ImageView) {
                        ((ImageView) request.view).setImageBitmap(bitmap);
                    } else {
                        request.view.setBackground(new BitmapDrawable(request.view.getResources(), bitmap));
                    }
                }
                else {
                    if (request.view instanceof ImageView) {
                        ((ImageView) request.view).setImageResource(android.R.drawable.sym_def_app_icon);
                    } else {
                        request.view.setBackgroundResource(android.R.drawable.sym_def_app_icon);
                    }
                }
            }
        }
    }

    /**
     * Runs on the pool. It fetches the bitmap from disk or the network, caches it in memory and
     * hands display over to the Handler.
     */
    private class DownloadRunnable implements Runnable {

        ImageRequest request;

        DownloadRunnable(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                // Check if this request is now stale (the view is reused for another request)
                if (isStale(request)) {
                    return;
                }
                Bitmap bitmap = downloadBitmap(request.view, request.url);

                if (bitmap != null) {
                    memoryCache.put(request.url, bitmap);

                    // Checked again because the download can take long enough for the view to be
                    // rebound; the bitmap stays in the memory cache either way.
                    if (isStale(request)) {
                        return;
                    }
                    handler.post(new DisplayRunnable(bitmap, request));
                    log.debug("loading: " + request.url);
                }
            }
            catch (Exception ex) {
                // Failures are reported, not rethrown, so a failed request leaves the view
                // unchanged and the pool thread free.
                ErrorReporter.getInstance().reportError(ex);
            }
        }
    }
}
