/*
 * Tests the start's ImageLoader. A PNG written to app storage is loaded through a MetaData whose
 * primary actions hold its URI, then decoded, cached and later served without reading the file
 * again. An unsupported URI scheme is refused, and bad image data arriving through the live link's
 * handler is logged rather than thrown. done counts successful completions across a test, so each
 * assertion checks how many loads have finished.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The visual editor's images, through the start's loader: images loaded, decoded and cached; an unsupported scheme refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ImageLoaderTest {
    /**
     * A one-element array lets the anonymous callback increment the count. onFailure counts
     * nothing, so a failure shows only as an unchanged count.
     */
    private final int[] done = new int[1];
    private final CompletionCallback callback = new CompletionCallback() {
        @Override
        public void onSuccess() {
            done[0]++;
        }

        @Override
        public void onFailure() {
        }
    };

    private static MetaData metaData(final List<Flags> values) {
        // Only collectPrimaryActions supplies data to the loader here; the other methods return
        // fixed empty values.
        return new MetaData() {
            @Override
            public JSONObject toJson() {
                return new JSONObject();
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public List<String> getVariantNames() {
                return Collections.emptyList();
            }

            @Override
            public List<Flags> collectPrimaryActions() {
                return values;
            }
        };
    }

    @Test
    public void loadsDecodesAndCachesAnImageThenServesItFromTheCache() throws Exception {
        ImageLoader loader = Apptimize.getCore().imageLoader;
        File file = new File(Apptimize.getCore().context.getFilesDir(), "image.png");
        // The bitmap is 6 by 5; the width of 6 is checked after decoding to show that the written
        // file was read.
        Bitmap source = Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A value whose name is the (hidden, "") image key, holding the image's URI.
        List<Flags> values = Collections.singletonList(new Flags("", file.toURI().toString(), ""));
        assertFalse(loader.isCached(values));

        // loadBitmaps completes before it returns, since done is already 1 without idling the
        // looper.
        loader.loadBitmaps(metaData(values), callback);
        assertEquals(1, done[0]);
        assertTrue(loader.isCached(values));
        // The handler returns the cached drawable for the same URI.
        BitmapDrawable drawable = (BitmapDrawable) loader.createHandler().addUri(file.toURI());
        assertNotNull(drawable);
        assertEquals(6, drawable.getBitmap().getWidth());

        // The second request finds every image cached and completes on the UI thread without reading.
        file.delete();
        loader.load(values, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, done[0]);
    }

    @Test
    public void refusesAUriWhoseSchemeItDoesNotSupport() {
        ImageLoader loader = Apptimize.getCore().imageLoader;
        List<Flags> values = Collections.singletonList(new Flags("", "ftp://example.invalid/a.png", ""));
        // The supported schemes are hidden strings: a named scheme matches none of them and is not loaded.
        assertFalse(ImageLoader.isSupportedScheme("ftp"));
        loader.load(values, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, done[0]);
        assertFalse(loader.isCached(values));
    }

    @Test
    public void imageDataThatIsNotBase64IsLoggedAndNotThrown() throws Exception {
        // The keys (data, URI) are hidden strings, so one "" holds the data; the link's handler hands it on (a throw would
        // end the link's reading thread and close it).
        Apptimize.getCore().liveLink.eventHandler.onMessage(new JSONObject().put("", "not base64!"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable instanceof IOException));
    }
}
