/*
 * Keeps decoded bitmaps keyed by URL and tracks their total byte size. Once the total passes a
 * quarter of the VM's maximum heap, it evicts the least recently used entries. put adjusts the
 * running size and trims; get counts as an access.
 */
package app.imageloader;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * The access-order flag (true) makes iteration start at the least recently used entry, which
     * trimToSize removes first.
     */
    private Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long currentSize = 0;
    private long maxSize = 1000000; // 1Mb - default

    public MemoryCache() {
        // Example: a 256 MB heap limit gives a 64 MB cap. The constructor always replaces the
        // 1,000,000 default.
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);
    }

    private void trimToSize() {
        if (currentSize > maxSize) {
            Iterator<Map.Entry<String, Bitmap>> iterator = bitmaps.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Bitmap> entry = iterator.next();
                currentSize -= sizeOf(entry.getValue());
                iterator.remove();

                if (currentSize <= maxSize) {
                    break;
                }
            }
        }
    }

    private long sizeOf(Bitmap value) {
        if (value == null) {
            return 0;
        }
        else {
            // Bytes per row times row count gives the size of the bitmap's pixel data.
            return value.getRowBytes() * value.getHeight();
        }
    }

    private void setMaxSize(long size) {
        maxSize = size;
    }

    public void clear() {
        try {
            bitmaps.clear();
            currentSize = 0;
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public Bitmap get(String id) {
        try {
            if (!bitmaps.containsKey(id)) {
                return null;
            }
            return bitmaps.get(id);
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void put(String id, Bitmap bitmap) {
        try {
            // Replacing an existing key subtracts the old bitmap's size first, so that entry is
            // not counted twice.
            if (bitmaps.containsKey(id)) {
                currentSize -= sizeOf(bitmaps.get(id));
            }
            bitmaps.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
