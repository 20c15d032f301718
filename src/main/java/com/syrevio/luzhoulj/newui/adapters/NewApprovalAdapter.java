/*
 * Feeds a ListView with TaskItemHistoryBean entries, one new_approval_item row each, showing
 * author, action, comment and time. setData only swaps the list reference, so the caller must call
 * notifyDataSetChanged for the list to redraw.
 */
package com.syrevio.luzhoulj.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.newui.beans.TaskItemHistoryBean;

import java.util.LinkedList;

/**
 * History of a task: who acted, the action, the comment and when.
 */
public class NewApprovalAdapter extends BaseAdapter {

	LinkedList<TaskItemHistoryBean> beans;
	Context context;

	public NewApprovalAdapter(Context c) {
		context = c;
	}

	public void setData(LinkedList<TaskItemHistoryBean> beans) {
		this.beans = beans;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setData is called.
		return beans == null ? 0 : beans.size();
	}

	@Override
	public Object getItem(int position) {
		// Only valid once setData has supplied a list; the positions come from getCount.
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The four TextViews are inflated and looked up once per new row view. Recycled rows reuse
		// them through the holder stored in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.new_approval_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.approval_name);
			holder.state = (TextView) convertView.findViewById(R.id.approval_state);
			holder.content = (TextView) convertView.findViewById(R.id.approval_content);
			holder.time = (TextView) convertView.findViewById(R.id.approval_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TaskItemHistoryBean bean = beans.get(position);
		holder.name.setText(bean.getAuthorName());
		holder.state.setText(bean.getAction());
		holder.content.setText(bean.getComment());
		holder.time.setText(bean.getCreateTime());
		return convertView;
	}

	/**
	 * Caches a row's TextViews so that getView skips findViewById on recycled rows.
	 */
	class ViewHolder {
		TextView name, state, content, time;
	}
}
