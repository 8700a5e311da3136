/*
 * Inflates the preview_view layout into this vertical layout and links its pages view to the
 * indicator view.
 */
package com.quabevik.homepack.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quabevik.homepack.lib.R;

/**
 * The homepack's pages with their page indicator under them.
 */
public class PreviewView extends LinearLayout {
	private final PagedView pagedView;

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.preview_view, this, true);
		pagedView = findViewById(R.id.pages);
		// Linking installs the tap listener and pushes the current page count to the indicator;
		// pages added later reach it through onViewAdded.
		pagedView.setPageIndicatorView(findViewById(R.id.indicator));
	}

	public PagedView getPagedView() {
		return pagedView;
	}
}
