/*
 * Base class for the adapters of AmazingListView. Subclasses supply the row views, the section
 * header binding, the pinned header setup and page requests, while the SectionIndexer methods
 * decide which rows open a section. getView is final, so every row passes through
 * bindSectionHeader.
 */
package com.syrevio.luzhoulj.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Sectioned list adapter for AmazingListView: each row is drawn by getAmazingView, then
 * bindSectionHeader shows its section header when the row is the first of its section.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		// A row opens its section exactly when the first position of its section is the row
		// itself. With sections starting at 0 and 3, this is true for rows 0 and 3 and false for
		// rows 1, 2 and 4.
		bindSectionHeader(res, position, getPositionForSection(getSectionForPosition(position)) == position);
		return res;
	}

	/** Asks for the rows of a further page. */
	protected abstract void onNextPageRequested(int page);

	/** Shows or hides the section header inside a row view. */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Sets up the pinned header for the section of the row at position. */
	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
