/*
 * Shows a form as a list with pinned sections: type 1 rows are headers showing their text as a
 * title, and other rows show it as content. Each getView call inflates a fresh layout, then marks
 * rows whose Item has a bean with an arrow and blue text. A row whose text contains "联系电话"
 * (contact phone) gets a phone icon that opens the dialer. The number passed to the dialer is the
 * text after its first five characters.
 */
package com.syrevio.luzhoulj.newui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;
import com.hb.views.Item;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.List;

public class NewFormAdapter extends BaseAdapter implements
		PinnedSectionListView.PinnedSectionListAdapter {

	List<Item> items;
	Context context;
	/**
	 * Log tag for the dialed-number message.
	 */
	String tag = "NewFormAdapter";
	
	public NewFormAdapter(Context c) {
		context = c;
	}

	public void setData(List<Item> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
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
		// A new view is inflated on every call and convertView is ignored, so each GONE or VISIBLE
		// change below starts from the layout's defaults.
		View view = LayoutInflater.from(context).inflate(R.layout.demo, null);
		TextView title = (TextView) view.findViewById(R.id.content_title);
		TextView content = (TextView) view.findViewById(R.id.content_content);
		
		ImageView arrow = (ImageView) view.findViewById(R.id.new_arrow);
		ImageView phone = (ImageView)view.findViewById(R.id.new_phone);
		if (((Item) getItem(position)).type == 1) {
			title.setText(((Item) getItem(position)).text);
			content.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.GONE);
			content.setText(items.get(position).text);
		}

		// A non-null bean marks the row as leading further, so the arrow shows and the content is
		// tinted blue.
		if (items.get(position) != null && items.get(position).getBean() != null) {

			arrow.setVisibility(View.VISIBLE);
			content.setTextColor(Color.parseColor("#1874CD"));
			

		}
		// Example: for the text "联系电话:12345", substring(5) drops the four-character label and its
		// separator and dials "12345".
		if (items.get(position).text.contains("联系电话")) {
			phone.setVisibility(View.VISIBLE);
			phone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("tel:"+
							items.get(position).text.substring(5)
							);
					Log.i(tag, "tel:"+
							items.get(position).text.substring(5));
			        // ACTION_DIAL opens the dialer with the number filled in and leaves placing
			        // the call to the user.
			        Intent it = new Intent(Intent.ACTION_DIAL, uri);  
			        context.startActivity(it);						
					
				}
			});
			
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The item's type is used directly as the view type, so it must be 0 or 1 to fit
		// getViewTypeCount.
		return items.get(position).type;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == 1;
	}

	class ViewHolder {
		TextView title;
		TextView content;
		ImageView arrow;
		ImageView phone;
	}

}
