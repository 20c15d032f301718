/*
 * ListView that paints a pinned section header over the rows after they are drawn. setAdapter
 * keeps the adapter only when it is an AmazingAdapter. dispatchDraw then asks that adapter to fill
 * the header for the first visible row, measures the header to the list's inner width and shifts
 * it up when the next section begins. Nothing is drawn until setPinnedHeaderView supplies a
 * header.
 */
package com.syrevio.luzhoulj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syrevio.luzhoulj.adapter.AmazingAdapter;

/**
 * ListView over an AmazingAdapter that draws a pinned header, set up by the adapter for the first
 * visible row, over the top of the list; the next section's first row pushes it up.
 */
public class AmazingListView extends ListView {

	private View header;
	private AmazingAdapter adapter;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		header = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Any other adapter leaves this null, which turns the pinned header off while the list
		// itself still works.
		this.adapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Header views added with addHeaderView come before the adapter's rows, so their count is
		// subtracted. A negative result means one of those views is at the top, and no pinned
		// header is drawn.
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (header == null || adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		adapter.configurePinnedHeader(header, position, 255);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Width is fixed to the list minus its side padding, and the height is left free so the
		// header takes its natural height.
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = header.getMeasuredHeight();
		header.layout(0, 0, width, height);
		int top = 0;
		View first = getChildAt(0);
		int next = position + 1;
		// the first row of the next section pushes the header up
		if (first != null && next < adapter.getCount()
				&& adapter.getPositionForSection(adapter.getSectionForPosition(next)) == next && first.getBottom() - getPaddingTop() < height) {
			// The shift equals how far the first row's bottom sits above the header's bottom. With
			// a header height of 40 and the bottom 25 px below the top padding, top is -15.
			top = first.getBottom() - getPaddingTop() - height;
		}
		// Save and restore keep the translation from affecting later drawing on the same canvas.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + top);
		header.draw(canvas);
		canvas.restore();
	}
}
