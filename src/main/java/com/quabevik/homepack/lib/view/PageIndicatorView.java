/*
 * Draws a row of page dots and highlights the current page. Beyond nine pages it shows a sliding
 * window of nine dots between left and right "more" markers. Setters for pages and drawables call
 * resetIndicator, which rebuilds indicatorItemList. onDraw and tap hit-testing walk that list left
 * to right, stepping by each item's intrinsic width plus spacingWidth, and onMeasure computes the
 * same total from counts. Single taps become a page index reported through onTapUp. Drawables that
 * are not set fall back to oval shapes built on first use.
 */
package com.quabevik.homepack.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quabevik.homepack.lib.R;

import java.util.ArrayList;
import java.util.List;

public class PageIndicatorView extends View {

	public interface OnGestureListener {
		void onScrollStart();
		void onScroll(float dX);
		void onTapUp(int index);
		void onScrollEnd(int index);
	}
	
	private GestureDetector gestureDetector;
	
	// Data Model
	private int pageCount = 0;
	/**
	 * -1 means no current page: no dot is highlighted when there are nine pages or fewer, and
	 * measureContentWidth counts no current dot.
	 */
	private int currentPage = -1;
	
	/**
	 * Above this many pages, resetIndicator adds two marker items and shows only a nine-dot
	 * window.
	 */
	private static final int MAX_VISIBLE_COUNT = 9;
	
	/**
	 * Window state set by resetIndicator: visibleStartPoint is the first page of the centred
	 * window, visibleEndPoint is exclusive, and overPage counts the pages outside the window.
	 */
	private int visibleEndPoint;
	private int overPage;
	private int visiblePageCount;
	private int visibleStartPoint;
	private int spacingWidth;

	/**
	 * Items are rebuilt first, because measuring and drawing read the rebuilt count.
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		
		resetIndicator();
		requestLayout();
		invalidate();
	}
	
	/**
	 * A rebuild is needed because the highlighted dot, and past nine pages the pages the window
	 * shows, both depend on currentPage.
	 */
	public void setCurrentPage(int currentPage) {
		int beforePage = this.currentPage;
		this.currentPage = currentPage;
		
		resetIndicator();

		if(pageCount > MAX_VISIBLE_COUNT && beforePage != 0/*이전 페이지가 첫 페이지가 아닌경우만*/) {
		}
		
		invalidate();
	}
	
	private Drawable normalPageDrawable;
	
	public void setNormalPageDrawable(Drawable normalPageDrawable) {
		this.normalPageDrawable = normalPageDrawable;
		resetIndicator();
		requestLayout();
		invalidate();
	}
	
	private Drawable currentPageDrawable;
	
	public void setCurrentPageDrawable(Drawable currentPageDrawable) {
		this.currentPageDrawable = currentPageDrawable;
		resetIndicator();
		requestLayout();
		invalidate();
	}
	
	private Drawable moreRightDrawable;
	
	private void setMoreRightDrawable(Drawable moreRightDrawable) {
		this.moreRightDrawable = moreRightDrawable;
		resetIndicator();
		requestLayout();
		invalidate();
	}
	
	private Drawable moreLeftDrawable;
	
	private void setMoreLeftDrawable(Drawable moreLeftDrawable) {
		this.moreLeftDrawable = moreLeftDrawable;
		resetIndicator();
		requestLayout();
		invalidate();
	}
	
	/**
	 * Spacing changes the measured width and the hit areas but not the item list, so no rebuild is
	 * done.
	 */
	public void setSpacingWidth(int spacingWidth) {
		this.spacingWidth = spacingWidth;
		requestLayout();
	}
	
	private OnGestureListener onGestureListener;
	
	public void setOnGestureListener(OnGestureListener onGestureListener) {
		this.onGestureListener = onGestureListener;
	}
	
	public PageIndicatorView(Context context) {
		this(context, null);
	}

	public PageIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.pageIndicatorStyle);
	}
	
	/**
	 * init runs first so the gesture detector exists. Each drawable setter below rebuilds the
	 * items, and a missing attribute leaves its field null so the getters build defaults.
	 */
	public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView, defStyle, 0);
		setNormalPageDrawable(ta.getDrawable(R.styleable.PageIndicatorView_normalPageDrawable));
		setCurrentPageDrawable(ta.getDrawable(R.styleable.PageIndicatorView_currentPageDrawable));
		setMoreLeftDrawable(ta.getDrawable(R.styleable.PageIndicatorView_moreLeftDrawable));
		setMoreRightDrawable(ta.getDrawable(R.styleable.PageIndicatorView_moreRightDrawable));
		// Set directly, with no layout request, because the view is still under construction.
		spacingWidth = ta.getDimensionPixelSize(R.styleable.PageIndicatorView_spacingWidth, 0);
		ta.recycle();
	}
	
	private void init() {
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if(onGestureListener != null) {
					// e.getX() is in view coordinates, matching the padding-based offsets that
					// getPageIndexByX walks.
					int index = getPageIndexByX((int)e.getX());
					onGestureListener.onTapUp(index);
				}

				return true;
			}
		});
		// With long press disabled, a press held in place and then released still reaches
		// onSingleTapUp.
		gestureDetector.setIsLongpressEnabled(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
		// coming here, so the detector sees the up event.
		gestureDetector.onTouchEvent(event);
		
		return true;
	}
	
	/**
	 * Each item owns the span from its left edge to half the spacing past its right edge, and
	 * hidden items count too. With 30px items, spacing 4 and left padding p, the first item covers
	 * x < p+32 and the second x < p+66. Past every item it returns pageCount - 1, which is -1 when
	 * there are no pages.
	 */
	private int getPageIndexByX(int x) {
		int left = getPaddingLeft();

		for(int itemIndex = 0; itemIndex < indicatorItemList.size(); ++itemIndex) {
			IndicatorItem item = indicatorItemList.get(itemIndex);
			
			Drawable drawable = item.drawable;
			int width = drawable.getIntrinsicWidth();
			int right = left + width + spacingWidth / 2;
			// The right marker is always last, so reaching it means x passed every earlier item;
			// hidden on the last page, it gives that page.
			if(item.index == IndicatorItem.RIGHT_DRAWABLE_INDEX) {
				return Math.min(currentPage + 1, pageCount - 1);
			}
			else if(x < right) {
				// Tapping the left marker means the previous page (the first page where it is
				// hidden); a page item gives its own index.
				return item.index == IndicatorItem.LEFT_DRAWABLE_INDEX ? Math.max(currentPage - 1, 0) : item.index;
			}
			
			left += spacingWidth + width;
		}
		
		return pageCount - 1;
	}
	
	/**
	 * Default: a gray 30x30 oval wrapped in a 5px inset on each side, built once and kept in the
	 * field.
	 */
	private Drawable getNormalPageDrawable() {
		if(normalPageDrawable == null) {
			ShapeDrawable sd = new ShapeDrawable(new OvalShape());
			sd.getPaint().setColor(Color.GRAY);
			sd.setIntrinsicWidth(30);
			sd.setIntrinsicHeight(30);
			normalPageDrawable = new InsetDrawable(sd, 5);
		}
		
		return normalPageDrawable;
	}
	
	/**
	 * Same default shape as the normal dot, but yellow.
	 */
	private Drawable getCurrentPageDrawable() {
		if(currentPageDrawable == null) {
			ShapeDrawable sd = new ShapeDrawable(new OvalShape());
			sd.getPaint().setColor(Color.YELLOW);
			sd.setIntrinsicWidth(30);
			sd.setIntrinsicHeight(30);
			currentPageDrawable = new InsetDrawable(sd, 5);
		}
		return currentPageDrawable;
	}
	
	/**
	 * An EXACTLY spec is used as given; otherwise the size is content plus padding, capped by the
	 * spec size under AT_MOST.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int contentWidth, contentHeight;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		if(widthMode == MeasureSpec.EXACTLY) {
			contentWidth = widthSize;
		} else {
			contentWidth = measureContentWidth() + getPaddingLeft() + getPaddingRight();
			
			if(widthMode == MeasureSpec.AT_MOST) {
				contentWidth = Math.min(contentWidth, widthSize);
			}
		}
		
		if(heightMode == MeasureSpec.EXACTLY) {
			contentHeight = heightSize;
		} else {
			contentHeight = measureContentHeight() + getPaddingTop() + getPaddingBottom();
			
			if(heightMode == MeasureSpec.AT_MOST) {
				contentHeight = Math.min(contentHeight, heightSize);
			}
		}
		
		setMeasuredDimension(contentWidth, contentHeight);
	}
	
	private int measureContentWidth() {
		int contentWidth = 0;
		Drawable normalDrawable = getNormalPageDrawable();
		Drawable currentDrawable = getCurrentPageDrawable();
		
		int currentPageCount = 0;
		if(currentPage != -1)
			currentPageCount = 1;
		
		// left drawable의 너비 + spacing
		Drawable left = getMoreLeftDrawable();
		
		// Markers are counted even when hidden, and both are sized by the left drawable, so the
		// width stays the same as the current page reaches either end.
		int overDrawableCount = 0; 
		if(overPage > 0)
			overDrawableCount = 2;
		
		// Normal dots are all pages minus those outside the window minus the current one: with 12
		// pages and a current page, 12 - 3 - 1 = 8.
		contentWidth += normalDrawable.getIntrinsicWidth() * (pageCount - overPage - currentPageCount);
		contentWidth += currentDrawable.getIntrinsicWidth() * currentPageCount;
		contentWidth += left.getIntrinsicWidth() * overDrawableCount;
		
		// Gaps = items - 1. Example: 12 pages, spacing 4 gives overPage 3, 9 dots + 2 markers, and
		// (12-3-1+2)*4 = 40px. Clamped so 0 pages gives 0.
		contentWidth += Math.max(pageCount - overPage - 1 + overDrawableCount, 0) * spacingWidth;
		return contentWidth;
	}
	
	private int measureContentHeight() {
		Drawable normalDrawable = getNormalPageDrawable();
		Drawable currentDrawable = getCurrentPageDrawable();
		
		// Only the two page-dot drawables set the height; onDraw centres every item, markers
		// included, within it.
		return Math.max(normalDrawable.getIntrinsicHeight(), currentDrawable.getIntrinsicHeight());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int x = getPaddingLeft();
		final int top = getPaddingTop();
		final int height = getHeight() - top - getPaddingBottom();

		for(int i = 0; i < indicatorItemList.size(); ++i) {
			IndicatorItem item = indicatorItemList.get(i);
			Drawable drawable = item.drawable;
			
			final int width = drawable.getIntrinsicWidth();
			final int drawableHeight = drawable.getIntrinsicHeight();
			// Each drawable is centred vertically in the padded height by its own intrinsic
			// height.
			final int y = top + (height - drawableHeight) / 2;
			
			// Hidden markers are skipped, but x still advances, so positions stay in step with
			// getPageIndexByX and the measured width.
			if(item.visible) {
				drawable.setBounds(x, y, x + width, y + drawableHeight);
				drawable.draw(canvas);
			}
			
			x += spacingWidth + width;
		}
	}
	

	/**
	 * Default marker: a red 30x30 oval with a 5px inset; the left default below is the same.
	 */
	private Drawable getMoreRightDrawable() {
		if(moreRightDrawable == null) {
			ShapeDrawable sd = new ShapeDrawable(new OvalShape());
			sd.getPaint().setColor(Color.RED);
			sd.setIntrinsicWidth(30);
			sd.setIntrinsicHeight(30);
			moreRightDrawable = new InsetDrawable(sd, 5);
		}
		return moreRightDrawable;
	}
	
	private Drawable getMoreLeftDrawable() {
		if(moreLeftDrawable == null) {
			ShapeDrawable sd = new ShapeDrawable(new OvalShape());
			sd.getPaint().setColor(Color.RED);
			sd.setIntrinsicWidth(30);
			sd.setIntrinsicHeight(30);
			moreLeftDrawable = new InsetDrawable(sd, 5);
		}
		return moreLeftDrawable;
	}
	
	/**
	 * Left-to-right items, rebuilt by resetIndicator and read by onDraw and getPageIndexByX.
	 */
	private List<IndicatorItem> indicatorItemList = new ArrayList<IndicatorItem>();
	/**
	 * indicator item
	 *
	 */
	private class IndicatorItem {
		/**
		 * Markers use negative indices so they never match a page index, which starts at 0.
		 */
		private static final int LEFT_DRAWABLE_INDEX = -1;
		private static final int RIGHT_DRAWABLE_INDEX = -2;
		
		private Drawable drawable;
		private int index;
		/**
		 * Only the markers are ever set invisible, by resetIndicator at the first or last page.
		 */
		private boolean visible = true;
	}

	/**
	 * indicator 데이터 결
	 */
	public void resetIndicator() {
		overPage = Math.max(pageCount - MAX_VISIBLE_COUNT, 0);
		// This is min(pageCount, 9).
		visiblePageCount = pageCount - overPage;
		
		//visibleList 를 위한데이터
		visibleStartPoint = Math.max((pageCount - MAX_VISIBLE_COUNT)/2,0);
		visibleEndPoint = Math.min(visibleStartPoint + MAX_VISIBLE_COUNT,pageCount);
		
		indicatorItemList.clear();
		
		Drawable cd = getCurrentPageDrawable();
		Drawable nd = getNormalPageDrawable();
		
		//MAX_VISIBLE_COUNT 를 넘는 개수
		if(overPage > 0) {
			IndicatorItem leftItem = new IndicatorItem();
			leftItem.index = IndicatorItem.LEFT_DRAWABLE_INDEX;
			leftItem.drawable = getMoreLeftDrawable();
			
			indicatorItemList.add(leftItem);
			//현재 페이지 처음일경우 not visible
			if(currentPage != 0 ) {
				leftItem.visible = true;
			} else {
				leftItem.visible = false;
			}
			
			int listCount = visiblePageCount;
			IndicatorItem newListItem = new IndicatorItem();
			// Window starts at the current page, so its dot comes first.
			if(currentPage <= visibleStartPoint) {
				//처음과 끝페이지 일경우
				int index = currentPage;
				for(int i=0; i<listCount; i++) {
					newListItem = new IndicatorItem();
					if(i==0) {
						newListItem.drawable = cd;	//현재페이지
					} else {
						newListItem.drawable = nd;
					}
					newListItem.index = index++;
					indicatorItemList.add(newListItem);
				}
				
			} else if(currentPage >= visibleEndPoint) {
				//처음과 끝페이지 일경우
				int index = currentPage - visiblePageCount + 1;		//0부터스타트 +1
				for(int i=0; i<listCount; i++) {
					newListItem = new IndicatorItem();
					if(i==visiblePageCount-1) {
						newListItem.drawable = cd;	//현재페이지
					} else {
						newListItem.drawable = nd;
					}
					newListItem.index = index++;
					indicatorItemList.add(newListItem);
				}
				
			} else {
				// Middle case: the window stays at visibleStartPoint and the matching dot is
				// highlighted.
				int index = visibleStartPoint;
				//중간페이지로 선택될경우 겹쳐서 그리기 위한부분
				for(int i=0; i<listCount; i++) {
					newListItem = new IndicatorItem();
					
					if(visibleStartPoint + i == currentPage) {
						newListItem.drawable = cd;	//현재페이지
					} else {
						newListItem.drawable = nd;
					}
					newListItem.index = index++;
					
					indicatorItemList.add(newListItem);
				}
			}
			
			IndicatorItem rightItem = new IndicatorItem();
			rightItem.index = IndicatorItem.RIGHT_DRAWABLE_INDEX;
			rightItem.drawable = getMoreRightDrawable();
			indicatorItemList.add(rightItem);
			//현재 페이지가 마지막 일경우 not visible
			if(currentPage + 1 != pageCount) {
				rightItem.visible = true;
			} else {
				rightItem.visible = false;
			}
		} else {
			int listCount = pageCount;
			IndicatorItem newListItem;
			for(int i=0; i<listCount; i++) {
				newListItem = new IndicatorItem();
				// A currentPage of -1, or one past the end, matches no i, so no dot is
				// highlighted.
				if(i == currentPage) {
					newListItem.drawable = cd;	//현재페이지
				} else {
					newListItem.drawable = nd;
				}
				newListItem.index = i;
				indicatorItemList.add(newListItem);
			}
		}
	}
}
