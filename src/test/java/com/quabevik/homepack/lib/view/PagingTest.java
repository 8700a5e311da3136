package com.quabevik.homepack.lib.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page indicator past nine pages, and the pager that follows it. With no drawables set, each
 * indicator item is 40 px wide: the current page yellow, the others gray, the "more" markers red.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagingTest {
    /**
     * Item width in px, so slot k is centred at k*40+20.
     */
    private static final int ITEM = 40;
    /** The left marker, nine pages and the right marker. */
    private static final int SLOTS = 11;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void indicatorListsANineDotWindowWithMarkersAndMapsTapsToPages() {
        PageIndicatorView indicator = new PageIndicatorView(context);
        // Twelve pages is more than the nine-dot window holds, so markers appear.
        indicator.setPageCount(12);

        // At the start the window begins at the current page, and the left marker is hidden;
        // a tap on a hidden marker gives the current page.
        indicator.setCurrentPage(0);
        assertEquals(".CNNNNNNNNR", items(indicator));
        // Slots 1..9 give pages 0..8, and the right marker steps one page forward, to 1.
        assertEquals("[0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 1]", taps(indicator).toString());

        // In the middle the window stays on pages 1..9 and the current page is marked in it.
        indicator.setCurrentPage(5);
        assertEquals("RNNNNCNNNNR", items(indicator));
        // The markers step one page from the current page: 4 and 6 around page 5.
        assertEquals("[4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 6]", taps(indicator).toString());

        // At the end the window ends at the current page, and the right marker is hidden.
        indicator.setCurrentPage(11);
        assertEquals("RNNNNNNNNC.", items(indicator));
        // The window is pages 3..11, nine pages ending at the current page.
        assertEquals("[10, 3, 4, 5, 6, 7, 8, 9, 10, 11, 11]", taps(indicator).toString());
    }

    @Test
    public void pagerFollowsMarkerTapsAndKeepsTheIndicatorInStep() {
        PreviewView preview = new PreviewView(context, null);
        PagedView pages = preview.getPagedView();
        for (int i = 0; i < 12; i++) {
            pages.addView(new View(context));
        }
        // At 480 px wide, page k scrolls to k*480.
        preview.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        preview.layout(0, 0, 480, 800);
        // Child 1 is the indicator, laid out under the pages.
        PageIndicatorView indicator = (PageIndicatorView) preview.getChildAt(1);
        assertEquals(12, (int) ReflectionHelpers.getField(indicator, "pageCount"));

        tap(indicator, ITEM / 2); // the hidden left marker at the first page stays there
        assertEquals(0, pages.getScrollX());
        assertEquals(0, currentPage(indicator));

        pages.setCurrentPage(11);
        // Slot 10 is centred at 420 px.
        tap(indicator, 10 * ITEM + ITEM / 2); // the hidden right marker at the last page stays there
        assertEquals(11 * 480, pages.getScrollX());
        assertEquals(11, currentPage(indicator));

        // Removing the current page, which is the last, clamps to page 10 and scrolls to 4800.
        pages.removeViewAt(11);
        assertEquals(11, (int) ReflectionHelpers.getField(indicator, "pageCount"));
        assertEquals(10, currentPage(indicator));
        assertEquals(10 * 480, pages.getScrollX());

        // Here the removed child is no longer counted when onViewRemoved runs, so the count drops
        // to 0.
        pages.removeAllViews();
        assertEquals(0, (int) ReflectionHelpers.getField(indicator, "pageCount"));
    }

    private static int currentPage(PageIndicatorView indicator) {
        return ReflectionHelpers.getField(indicator, "currentPage");
    }

    /** One letter a slot: C current page, N other page, R marker, . hidden. */
    private static String items(PageIndicatorView indicator) {
        // Unspecified specs let the indicator choose its own size.
        indicator.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        indicator.layout(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        StringBuilder items = new StringBuilder();
        for (int slot = 0; slot < SLOTS; slot++) {
            // Samples the centre pixel of each slot; any other colour counts as hidden.
            int color = bitmap.getPixel(slot * ITEM + ITEM / 2, bitmap.getHeight() / 2);
            items.append(color == Color.YELLOW ? 'C' : color == Color.GRAY ? 'N' : color == Color.RED ? 'R' : '.');
        }
        return items.toString();
    }

    private static List<Integer> taps(PageIndicatorView indicator) {
        final List<Integer> pages = new ArrayList<Integer>();
        // Replaces the indicator's listener, so taps go only to this list.
        indicator.setOnGestureListener(new PageIndicatorView.OnGestureListener() {
            @Override public void onScrollStart() {}
            @Override public void onScroll(float dX) {}
            @Override public void onTapUp(int index) { pages.add(index); }
            @Override public void onScrollEnd(int index) {}
        });
        for (int slot = 0; slot < SLOTS; slot++) {
            tap(indicator, slot * ITEM + ITEM / 2);
        }
        return pages;
    }

    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same spot make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }
}
