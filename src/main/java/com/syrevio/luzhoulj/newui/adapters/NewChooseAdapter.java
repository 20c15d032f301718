/*
 * Binds a flat list of Item rows into a list with pinned sections, where rows of type 1 are group
 * headers that stick to the top and all other rows are checkable entries. setData must run before
 * the list asks for rows; until then getCount reports zero. getView uses one layout for both
 * kinds, hiding the content part for headers and the title part for entries. The checkbox state is
 * written back into the Item, so checks survive scrolling and view recycling.
 */
package com.syrevio.luzhoulj.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;
import com.hb.views.Item;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.List;

public class NewChooseAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Held by reference from setData, so the checkbox listener's setChecked calls change the
	 * caller's own Item objects.
	 */
	List<Item> items;
	Context context;

	public void setData(List<Item> items) {
		this.items = items;
	}

	public NewChooseAdapter(Context c) {
		context = c;
	}

	@Override
	public int getCount() {
		// A null list counts as empty so the adapter can be attached before setData; getItem and
		// getView assume the list is set.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A new row inflates the layout once and caches its child views in a ViewHolder through
		// setTag; a recycled row takes the holder back from getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(
					R.layout.role_item_content, null);
			holder.group = (TextView) convertView.findViewById(R.id.section_title);
			holder.collapse = (ImageView) convertView
					.findViewById(R.id.role_section_icon);
			holder.section_title_all = (FrameLayout) convertView
					.findViewById(R.id.section_title_all);
			holder.content =  (RelativeLayout) convertView.findViewById(R.id.section_content_all);
			holder.rbt = (CheckBox) convertView.findViewById(R.id.role_checked);
			holder.username = (TextView) convertView.findViewById(R.id.role_name);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Type 1 marks a header: its text goes in the section title and the entry part is hidden;
		// any other type fills the name and hides the title.
		if (((Item) getItem(position)).getType() == 1) {// 是否是分组
			
			holder.group.setText(((Item) getItem(position)).text);
			holder.content.setVisibility(View.GONE);
			
		} else {
			holder.section_title_all.setVisibility(View.GONE);
			holder.username.setText(((Item) getItem(position)).text);

		}

		// A fresh listener is set on every bind so the box writes back to the item now at this
		// position, not the one the recycled view showed before; then the box shows that item.
		holder.rbt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				items.get(position).setChecked(isChecked);
			}
		});
		holder.rbt.setChecked(items.get(position).isChecked());
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, which are the Item types, so item types
		// outside 0 and 1 would be out of range for the list.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return ((Item) getItem(position)).getType();
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only type 1 rows are pinned, so a header stays at the top while its entries scroll under
		// it.
		return viewType == 1;
	}

	/**
	 * Caches the looked-up child views of one row so binding skips repeated findViewById calls.
	 */
	class ViewHolder {
		TextView group;
		ImageView collapse;
		FrameLayout section_title_all;
		RelativeLayout content;
		CheckBox rbt;
		TextView username;
	}

}
