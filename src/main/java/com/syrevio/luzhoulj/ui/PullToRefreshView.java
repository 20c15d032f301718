/*
 * LinearLayout that finds its first AdapterView child after inflation and puts a refresh_header
 * above it, hidden by a negative top margin equal to its height. Touches are intercepted only for
 * a downward drag past the touch slop while the list is at its top. The header then follows half
 * the finger distance. Releasing once it is fully out calls headerRefreshing, which locks touch
 * handling until onHeaderRefreshComplete hides the header again.
 */
package com.syrevio.luzhoulj.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;

/**
 * Vertical layout around a list: pulling down at the top of the list shows the refresh_header
 * above it, and releasing once the whole header is out calls the listener.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	private View header;
	private ProgressBar progress;
	private TextView text;
	private TextView updatedAt;
	private int headerHeight;
	private AdapterView<?> list;
	private OnHeaderRefreshListener listener;
	/**
	 * While this is true, both touch methods return false at once, so no drag can start during a
	 * refresh.
	 */
	private boolean refreshing;
	/**
	 * Raw Y of the last ACTION_DOWN seen by onInterceptTouchEvent; onTouchEvent measures the pull
	 * from this point.
	 */
	private float downY;
	private final int touchSlop;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first AdapterView is used. If there is none, list stays null and listAtTop
		// treats the list as being at its top.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				list = (AdapterView<?>) getChildAt(i);
				break;
			}
		}
		header = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured without limits because the header has not been laid out yet. Its height becomes
		// both its fixed height and the margin that hides it.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		lp.topMargin = -headerHeight;
		// Index 0 places the header above the list, and the negative margin moves it fully off the
		// top edge.
		addView(header, 0, lp);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		this.listener = listener;
	}

	public void setLastUpdated(String lastUpdated) {
		// Call only after inflation has finished, because updatedAt is assigned in
		// onFinishInflate.
		updatedAt.setText(lastUpdated);
		updatedAt.setVisibility(View.VISIBLE);
	}

	/** Shows the header in its refreshing state and calls the listener. */
	public void headerRefreshing() {
		refreshing = true;
		setHeaderTop(0);
		progress.setVisibility(View.VISIBLE);
		text.setText("加载中...");
		if (listener != null) {
			// The listener runs after the header shows its refreshing state. It must lead to
			// onHeaderRefreshComplete, or touch handling stays locked.
			listener.onHeaderRefresh(this);
		}
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		progress.setVisibility(View.GONE);
		text.setText("下拉刷新");
		setHeaderTop(-headerHeight);
	}

	private void setHeaderTop(int top) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = top;
		header.setLayoutParams(lp);
	}

	private boolean listAtTop() {
		// A missing or empty list counts as being at the top, so a pull is always allowed then.
		if (list == null || list.getCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		// At the top means position 0 is first and its top has not scrolled above the padding.
		// Having no child yet also counts.
		return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (refreshing) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Taking over the gesture needs a downward move beyond the slop; upward or short moves
			// stay with the list.
			return e.getRawY() - downY > touchSlop && listAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (refreshing) {
			return false;
		}
		// The pull is half the finger distance, so the header moves slower than the finger. With a
		// 60 px header, a 130 px drag gives 65 and releasing refreshes; a 100 px drag gives 50 and
		// the header springs back.
		int pulled = (int) ((e.getRawY() - downY) / 2);
		switch (e.getAction()) {
		// Claiming the down event keeps the following moves coming here when no child took them.
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			// The margin runs from -height up to pulled minus height and never goes below fully
			// hidden. With a height of 60 and a pull of 20, the margin is -40.
			setHeaderTop(Math.max(-headerHeight, pulled - headerHeight));
			text.setText(pulled >= headerHeight ? "松开刷新" : "下拉刷新");
			return true;
		case MotionEvent.ACTION_UP:
			if (pulled >= headerHeight) {
				headerRefreshing();
			} else {
				setHeaderTop(-headerHeight);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			setHeaderTop(-headerHeight);
			return true;
		}
		return super.onTouchEvent(e);
	}
}
