/*
 * Robolectric tests, with native graphics, that serve a generated PNG from a local test server and
 * load it through two image loaders. Each test starts the server and points a loader at its url.
 * It then waits in waitFor, which pumps the main looper and sleeps, because the results are posted
 * back asynchronously. A second load of the same url checks the memory cache: either the same
 * Bitmap object with a single server hit, or a fromCache flag that turns true. The server is
 * stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.torbedor.iReader.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VolleyLoaderTest {

    /** A picture from the server reaches its ImageView, is kept at its cache path and is then answered from memory. */
    @Test
    public void pictureIsShownSavedAndThenServedFromMemory() throws Exception {
        // The server answers only this path, with a 40x30 red PNG from png; the width 40 is what
        // the later assertion checks.
        LocalHost host = LocalHost.start().answer("/cover.png", 200, "image/png", png(40, 30));
        try {
            final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            view.setId(R.id.cover_iv);
            final String url = host.base() + "/cover.png";
            // The file name is appended to the cache dir string with no separator added in
            // between.
            final String file = PATH.getCacheDir() + "cover_test.png";
            VolleyLoader.getInstance().get(view, url, file, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // The guard skips callbacks that carry no bitmap, so the view gets a drawable
                    // only from one that does.
                    if (response.getBitmap() != null) {
                        view.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
            // Both conditions are awaited: the view shows the picture and the cache file is
            // non-empty. The second load therefore starts after the save has finished.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return view.getDrawable() != null && new File(file).length() > 0;
                }
            });
            Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(40, shown.getWidth());

            final Bitmap[] again = new Bitmap[1];
            // No view and 0, 0 sizes this time. The assertion right after the call, with no wait,
            // relies on the callback running during get when the bitmap is held in memory.
            VolleyLoader.getInstance().get(url, file, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    again[0] = response.getBitmap();
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, 0, 0);
            // assertSame, not equals: the very Bitmap object the view shows must come back, which
            // a decode of the saved file would not give.
            assertSame(shown, again[0]);
            // A single request reached the server, so the second load did not go to the network.
            assertEquals(1, host.hits.size());
        } finally {
            host.stop();
        }
    }

    /** Views match a result to the url they wait for and fade in only what did not come from memory. */
    @Test
    public void repeatedLoadNamesItsUrlAndComesFromMemory() throws Exception {
        LocalHost host = LocalHost.start().answer("/face.png", 200, "image/png", png(20, 20));
        try {
            String url = host.base() + "/face.png";
            final Object[] first = load(url);
            assertEquals(url, first[0]);
            // The first load of the url comes from the server, so fromCache is false; the second
            // load of the same url reports true.
            assertFalse((Boolean) first[1]);
            Object[] second = load(url);
            assertEquals(url, second[0]);
            assertTrue((Boolean) second[1]);
        } finally {
            host.stop();
        }
    }

    /**
     * Runs one ZyImageLoader load and returns {url, fromCache}. On error, got[0] holds the
     * exception and got[1] stays null, so the caller's asserts fail instead of passing.
     */
    private static Object[] load(String url) throws Exception {
        final Object[] got = new Object[2];
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bm, String url, boolean fromCache) {
                got[0] = url;
                got[1] = fromCache;
            }

            @Override
            public void onError(Exception e, String url, Drawable placeholder) {
                got[0] = e;
            }
        }, 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both callbacks set got[0], so this ends the wait on success and on error alike.
                return got[0] != null;
            }
        });
        return got;
    }

    /**
     * Encodes a solid red bitmap of the given size as PNG bytes; the quality 100 has no effect on
     * PNG.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Polls the condition for up to 20 s. Each round advances the main looper by 20 ms, running
     * posted callbacks, then sleeps 20 ms of real time so work on other threads can progress. fail
     * throws, which ends the loop on timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
