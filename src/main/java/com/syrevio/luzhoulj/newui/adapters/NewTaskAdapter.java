/*
 * Lists task summaries (Authors) with a fixed icon, the title, a subtitle made of author and time,
 * and the source label, reusing rows through a ViewHolder. setData takes a status that picks
 * refresh or paging: NORMAL and PULL_DOWN replace the whole list, and PULL_UP appends a page to
 * it. The list is kept by reference, so appending also changes the list passed in earlier.
 */
package com.syrevio.luzhoulj.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.newui.beans.Authors;

import java.util.LinkedList;

public class NewTaskAdapter extends BaseAdapter {

	LinkedList<Authors> authors;
	Context context;

	/**
	 * Status values for setData: a plain load, a pull-down refresh, or a pull-up for the next
	 * page.
	 */
	public static final int NORMAL = 0;
	public static final int PULL_DOWN = 1;
	public static final int PULL_UP = 2;

	public LinkedList<Authors> getAuthors() {
		return authors;
	}

	public void setAuthors(LinkedList<Authors> authors) {
		this.authors = authors;
	}

	public NewTaskAdapter(Context c) {
		context = c;
	}

	@Override
	public int getCount() {
		// A null list counts as empty until data arrives.
		return authors == null ? 0 : authors.size();
	}

	@Override
	public Object getItem(int position) {
		return authors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.new_task_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.category_item_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.categoty_item_title);
			holder.subTitle = (TextView) convertView
					.findViewById(R.id.categoty_item_vicetitle);

			holder.type = (TextView) convertView
					.findViewById(R.id.categoty_item_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.icon.setImageResource(R.drawable.text);
		// Adding "" turns a null title into the text "null" rather than passing null to setText.
		holder.title.setText(authors.get(position).getTaskTitle() + "");
		// Author and time are joined with one space into a single subtitle line.
		holder.subTitle.setText(authors.get(position).getAuthor() + " "
				+ authors.get(position).getTaskTime());
		holder.type.setText(authors.get(position).getTaskFrom());
		return convertView;
	}

	public void setData(LinkedList<Authors> result, int status) {

		switch (status) {
		case NORMAL:

			authors = result;
			break;
		case PULL_DOWN:
			authors = result;
			break;
		case PULL_UP:
			// Appending needs an existing list from an earlier NORMAL or PULL_DOWN call or from
			// setAuthors. Any status other than the three constants leaves the list unchanged.
			authors.addAll(result);
			break;
		}

	}

	class ViewHolder {

		ImageView icon;
		TextView title;
		TextView subTitle;
		TextView type;

	}

}
