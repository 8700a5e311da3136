package com.quabevik.homepack.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages side by side, each the size of this view. A drag moves them with the finger and the
 * release snaps to the nearest page; the page indicator shows the page count and the current page,
 * and a tap on one of its dots goes to that page.
 */
public class PagedView extends ViewGroup {
	private PageIndicatorView pageIndicatorView;
	/**
	 * Kept within 0..pageCount-1, and 0 when there are no pages.
	 */
	private int currentPage = 0;
	private float lastTouchX;

	public PagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageIndicatorView(PageIndicatorView pageIndicatorView) {
		this.pageIndicatorView = pageIndicatorView;
		// Only taps on the indicator move the pager; drags on it are ignored.
		pageIndicatorView.setOnGestureListener(new PageIndicatorView.OnGestureListener() {
			@Override
			public void onScrollStart() {
			}

			@Override
			public void onScroll(float dX) {
			}

			@Override
			public void onTapUp(int index) {
				setCurrentPage(index);
			}

			@Override
			public void onScrollEnd(int index) {
			}
		});
		// Gives the indicator the pages added before it was attached.
		onPageCountChanged(getChildCount());
	}

	public void setCurrentPage(int page) {
		showPage(page, getChildCount());
	}

	private void showPage(int page, int pageCount) {
		// With no pages, min gives -1 and max brings it back to 0.
		currentPage = Math.max(0, Math.min(page, pageCount - 1));
		// Pages sit at multiples of the width, so page 3 at 480 px scrolls to 1440.
		scrollTo(currentPage * getWidth(), 0);
		if(pageIndicatorView != null)
			pageIndicatorView.setCurrentPage(currentPage);
	}

	private void onPageCountChanged(int pageCount) {
		if(pageIndicatorView != null)
			pageIndicatorView.setPageCount(pageCount);
		showPage(currentPage, pageCount);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		onPageCountChanged(getChildCount());
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		// removeView calls this while the child is still counted, removeAllViews after it is not.
		onPageCountChanged(getChildCount() - (indexOfChild(child) < 0 ? 0 : 1));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every page is measured to exactly this view's size.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for(int i = 0; i < getChildCount(); ++i)
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		// Page i spans i*width to (i+1)*width; page 2 at 480 px runs from 960 to 1440.
		for(int i = 0; i < getChildCount(); ++i)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		// A new width moves the pages, so the current one is brought back into view.
		scrollTo(currentPage * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			// Returning true on DOWN is what makes the later MOVE and UP events arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// The UP event's own motion is applied before snapping.
			scrollBy((int)(lastTouchX - event.getX()), 0);
			lastTouchX = event.getX();
			// Rounds to the nearest page: scrollX 700 at width 480 is 1.46, which gives page 1.
			// Skipped before layout, while the width is 0.
			if(event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0)
				setCurrentPage(Math.round((float)getScrollX() / getWidth()));
			return true;
		case MotionEvent.ACTION_CANCEL:
			// currentPage is not changed while dragging, so a cancelled drag returns to the page
			// it started on.
			setCurrentPage(currentPage);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
