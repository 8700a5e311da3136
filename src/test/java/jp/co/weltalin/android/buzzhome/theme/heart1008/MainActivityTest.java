/*
 * Drives MainActivity under Robolectric with native graphics. Before each test, Wi-Fi is connected
 * and the activity is set up. PreviewLoad.await then runs the main looper until the preview pages
 * hold their screenshots. The tests check those pages, how a swipe and a dot tap move PagedView
 * and PageIndicatorView together, and the ad request logged under the ad client's tag.
 */
package jp.co.weltalin.android.buzzhome.theme.heart1008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quabevik.homepack.lib.R;
import com.quabevik.homepack.lib.view.PageIndicatorView;
import com.quabevik.homepack.lib.view.PagedView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Runs before the activity is built, so the activity sees an active network with a type
        // name while it is created and started.
        Host.connectWifi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsOnePagePerPanelWithItsScreenshotThenHidesTheSplash() throws Exception {
        // Checked before any looper run: the splash shows until the previews have loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_group).getVisibility());

        PagedView pages = PreviewLoad.await(activity);

        assertEquals(View.GONE, activity.findViewById(R.id.splash_group).getVisibility());
        assertEquals(3, pages.getChildCount());
        Set<Integer> colors = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            Bitmap screenshot = ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals(90, screenshot.getWidth());
            colors.add(screenshot.getPixel(45, 80));
        }
        // Three distinct colors at the same point (45, 80) mean each page shows its own screenshot
        // rather than one image repeated.
        assertEquals(3, colors.size());
    }

    @Test
    public void swipeAndDotTapMoveThePreviewAndTheIndicatorFollows() throws Exception {
        PagedView pages = PreviewLoad.await(activity);
        PageIndicatorView indicator = activity.findViewById(R.id.indicator);
        int width = pages.getWidth();
        // The scroll checks below are multiples of this width, so a zero width would make them
        // meaningless.
        assertNotEquals(0, width);
        assertEquals(3, (int) ReflectionHelpers.getField(indicator, "pageCount"));

        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.8f, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, width * 0.5f, 100, 0));
        // Before release, the page follows the finger: with width 480, down at 384 and a move to
        // 240 give scrollX 144.
        assertEquals((int) (width * 0.3f), pages.getScrollX());
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, width * 0.2f, 100, 0));
        // Lifting at 0.2 of the width ends a leftward drag of 0.6 width. That snaps to the next
        // page, so scrollX is one full width.
        assertEquals(width, pages.getScrollX());
        assertEquals(1, (int) ReflectionHelpers.getField(indicator, "currentPage"));

        // The third dot: each dot is 40 px wide.
        now += 1000;
        // x = 100 falls in 80..119, the span of the third dot.
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 10, 0));
        assertEquals(2 * width, pages.getScrollX());
        assertEquals(2, (int) ReflectionHelpers.getField(indicator, "currentPage"));
    }

    @Test
    public void startRequestsAnAdWithTheAppsIds() {
        boolean requested = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdViewForInstance")) {
            // All three parts must appear in one log line. This test runs no looper, so the
            // request must be logged by the time setup() returns in start().
            requested |= item.msg.contains("appliId=" + MainActivity.AD_APPLI_ID) && item.msg.contains("spaceId=" + MainActivity.AD_SPACE_ID)
                    && item.msg.contains("position=pv");
        }
        assertTrue(requested);
    }
}
