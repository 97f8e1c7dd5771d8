/*
 * Exercises three image helpers under Robolectric: the bitmap memory cache's least-recently-used
 * eviction by byte size, the loader's rule that a view shows only its latest request and keeps its
 * current image when a download fails, and word-aware truncation with an ellipsis.
 */
package app.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import ads.request.Ad2;
import app.ads.AdSdkTestRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** ImageLoader's caches and views, and TextTruncator. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    @Test
    public void theMemoryCacheEvictsTheLeastRecentlyUsedBitmapsBeyondItsSize() {
        MemoryCache cache = new MemoryCache();
        // The limit is written straight into the field so that exactly three 100×100 ARGB_8888
        // bitmaps fit: 4 bytes × 10,000 pixels is 40,000 bytes each, 120,000 in all.
        ReflectionHelpers.setField(cache, "maxSize", 3 * 40000L);
        Bitmap[] bitmaps = new Bitmap[5];
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // 40000 bytes each
        }
        cache.put("a", bitmaps[0]);
        cache.put("b", bitmaps[1]);
        cache.put("c", bitmaps[2]);
        // Reading "a" makes it the most recent, so adding "d" (160,000 bytes, over the limit)
        // evicts "b", the least recently used.
        cache.get("a");
        cache.put("d", bitmaps[3]);
        assertNull(cache.get("b"));
        // Putting a key again replaces it without counting it twice.
        cache.put("a", bitmaps[0]);
        // The order is now c, d, a, so adding "e" evicts "c" and leaves a, d and e.
        cache.put("e", bitmaps[4]);
        assertNull(cache.get("c"));
        assertSame(bitmaps[0], cache.get("a"));
        assertSame(bitmaps[3], cache.get("d"));
        assertSame(bitmaps[4], cache.get("e"));
        cache.clear();
        assertNull(cache.get("a"));
    }

    @Test
    public void aViewShowsTheLastImageAskedForItAndKeepsItsImageWhenADownloadFails() throws Exception {
        AdSdkTestRig rig = new AdSdkTestRig();
        try {
            rig.init();
            String images = rig.server.baseUrl() + "/adserver/img/";
            ImageView view = new ImageView(rig.activity);
            // Both loads target the same view, and only the second, icon.png, may end up shown;
            // the later width check of 4 relies on that.
            ErrorReporter.getInstance().loadImage(images + "image.png", view, Ad2.ImageScaling.ASPECT_FIT, false);
            ErrorReporter.getInstance().loadImage(images + "icon.png", view, Ad2.ImageScaling.ASPECT_FIT, false);
            assertTrue(rig.runUntil(() -> view.getDrawable() != null, 3000));
            rig.idle();
            assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            // ASPECT_FIT is expected to map to FIT_CENTER.
            assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());

            ErrorReporter.getInstance().loadImage(images + "missing.png", view, Ad2.ImageScaling.ASPECT_FILL, false);
            // Waiting until the server has seen the request and then idling lets the failed
            // download finish before the test checks that the previous bitmap stays.
            assertTrue(rig.runUntil(() -> rig.requests("missing.png").size() == 1, 3000));
            rig.idle();
            assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        } finally {
            rig.close();
        }
    }

    @Test
    public void textIsCutAtAWordWithRoomForTheEllipsis() {
        // "hello big" plus "..." would need 12 characters, so the cut falls back to the word
        // "hello". Outer spaces go before measuring. A single word with no break is cut hard to 5
        // letters plus the ellipsis, and a limit of 3 leaves no room for any text.
        assertEquals("hello...", TextTruncator.truncate("hello big world", 10));
        assertEquals("short", TextTruncator.truncate("  short  ", 10));
        assertEquals("abcde...", TextTruncator.truncate("abcdefghij", 8));
        assertEquals("", TextTruncator.truncate("abc def", 3));
    }
}
